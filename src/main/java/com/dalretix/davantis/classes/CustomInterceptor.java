package com.dalretix.davantis.classes;

import android.content.Context;
import android.util.Log;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomInterceptor implements Interceptor {

	/**
	 * Defaults only; intercept overwrites all three fields on every call, and protocol falls back
	 * to "https" when the stored value is null.
	 */
	private Boolean localMode = false;
	private String ip_port = "";
	private String protocol = "https";

	/**
	 * Group 1 captures the path after the host and group 2 the version segment, which
	 * cleanApiUrlPart strips. String.matches requires the whole URL to match, so a query string
	 * after "/token" makes this pattern fail.
	 */
	final String oauthpattern = ".*\\/api.vendor.example(\\/oauth(\\/v[0-9]+)\\/token)";
	final String apiuserpattern = ".*\\/api.vendor.example(\\/api\\/user)";
	final String apisitepattern = ".*\\/api.vendor.example(\\/api\\/site)";
	final String apicompanypattern = ".*\\/api.vendor.example(\\/api\\/company)";
	final String apisiteinstallationpattern = ".*\\/api.vendor.example(\\/api\\/site(\\/[0-9]+)\\/installation)";

	final String pushtokenspattern = ".*\\/api.vendor.example(\\/api\\/push\\/tokens)";
	final String pushtokenpattern = ".*\\/api.vendor.example(\\/api\\/push\\/token.*)";

	final String alarmspattern = ".*\\/api.vendor.example(\\/api\\/site(\\/[0-9]+)\\/alarms.*)";
	final String cameraspattern = ".*\\/api.vendor.example(\\/api\\/site(\\/[0-9]+)\\/cameras.*)";
	final String eventspattern = ".*\\/api.vendor.example(\\/api\\/site(\\/[0-9]+)\\/events.*)";
	final String relayspattern = ".*\\/api.vendor.example(\\/api\\/site(\\/[0-9]+)\\/relays.*)";
	final String inputspattern = ".*\\/api.vendor.example(\\/api\\/site(\\/[0-9]+)\\/inputs.*)";

	/**
	 * Maps a remote API URL to the same resource on the local device by matching the patterns in
	 * order. Alarms, relays, inputs, cameras and events drop the "/api/site/{id}" prefix and keep
	 * everything after the resource name. A URL matching no pattern is returned unchanged.
	 */
	private String cleanApiUrlPart(String url) {
		Log.i("Davantis", "CustomInterceptor in ACTION. cleanApiUrlPart from: " + url);
		if (url.matches(oauthpattern)) {
			Pattern r;
			Matcher m;
			r = Pattern.compile(oauthpattern);
			m = r.matcher(url);
			m.find();

			url = protocol + "://" + ip_port + m.group(1).replace(m.group(2), "");

		} else if (url.matches(alarmspattern)) {
            String[] parts = url.split("/alarms");
            String id = "";
            if (parts.length > 1) {
                id = parts[1];
            }
            url = protocol + "://" + ip_port + "/alarms" + id;

        } else if (url.matches(relayspattern)) {
            String[] parts = url.split("/relays");
            String id = "";
            if (parts.length > 1) {
                id = parts[1];
            }
            url = protocol + "://" + ip_port + "/relays" + id;

        } else if (url.matches(inputspattern)) {
            String[] parts = url.split("/inputs");
            String id = "";
            if (parts.length > 1) {
                id = parts[1];
            }
            url = protocol + "://" + ip_port + "/inputs" + id;

        } else if (url.matches(cameraspattern)) {
            String[] parts = url.split("/cameras");
            String id = "";
            if (parts.length > 1) {
                id = parts[1];
            }
            url = protocol + "://" + ip_port + "/cameras" + id;

        } else if (url.matches(eventspattern)) {
            String[] parts = url.split("/events");
            String id = "";
            if (parts.length > 1) {
                id = parts[1];
            }
            url = protocol + "://" + ip_port + "/events" + id;
		} else if (url.matches(apisiteinstallationpattern)) {
			String[] parts = url.split("/installation");
			String id = "";
			if (parts.length > 1) {
				id = parts[1];
			}
			url = protocol + "://" + ip_port + "/installation" + id;

		}
		Log.i("Davantis", "CustomInterceptor in ACTION. cleanApiUrlPart result:" + url);
		return url;
	}

	/**
	 * Serialises a request body into an okio Buffer and reads it as UTF-8. A null body gives "",
	 * and an IOException gives the literal "did not work", which callers treat as ordinary text.
	 */
	public static String bodyToString(final RequestBody request) {
		try {
			final Buffer buffer = new Buffer();
			if (request != null)
				request.writeTo(buffer);
			else
				return "";
			return buffer.readUtf8();
		} catch (final IOException e) {
			return "did not work";
		}
	}



	/**
	 * Copies the string's default-charset bytes through a 1024-byte buffer; the result holds the
	 * same bytes as inputStr.getBytes().
	 */
	private byte[] toByteArray(String inputStr) throws IOException {
        InputStream inputStream = new ByteArrayInputStream(inputStr.getBytes());
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int buffersize = 1024;
        byte[] buffer = new byte[buffersize];

        int len = 0;
        while ((len = inputStream.read(buffer, 0, buffersize)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        byteBuffer.flush();
        return byteBuffer.toByteArray();
    }


    /**
     * Turns a flat JSON object into "key=value" pairs joined by "&", with values stringified and
     * not URL-encoded. Example: {"grant_type":"password","username":"u"} becomes
     * "grant_type=password&username=u", in the order the keys iterator yields. Unparsable input,
     * including "" from an empty body, is logged and gives "". A key whose value cannot be read is
     * skipped.
     */
    private  String jsonToPlainTextParameters(String json) {
		String inputParameters = "";
		try {
			JSONObject jObject = new JSONObject(json);
			Iterator<?> keys = jObject.keys();

			while( keys.hasNext() ) {
				String key = (String)keys.next();
				try {
					String value = "" + jObject.get(key);
					inputParameters+= "&" + key + "=" + value;


				} catch (JSONException e) {

				}
			}
		} catch (JSONException x) {
			Log.i("Davantis", "CustomInterceptor in ACTION. Error parsing json:" + json);
		}
		// Removes the leading "&" that the loop puts before the first pair.
		if (inputParameters.length() > 1) {
			inputParameters = inputParameters.substring(1);
		}
		return inputParameters;
	}

	@Override
	public Response intercept(Chain chain) throws IOException {

		// Reloads state on every request so a mode or address change takes effect without
		// rebuilding the client.
		localMode = Appstate.instance().fetchValueBoolean("local_mode");
		ip_port = Appstate.instance().fetchValueString("local_ip_port");
		protocol = Appstate.instance().fetchValueString("protocol");

		Log.i("Davantis", "CustomInterceptor in ACTION. Selected protocol:" + protocol);
		Log.i("Davantis", "CustomInterceptor in ACTION. Selected LocalMode?:" + localMode.toString());

		if (protocol == null) {
			protocol = "https";
			Log.i("Davantis", "CustomInterceptor in ACTION. No protocol => " + protocol);
		}

		Log.i("Davantis", "CustomInterceptor in ACTION. X1");

		Request request = chain.request();

		Request newReq;
		Response response = null;
		Log.i("Davantis", "CustomInterceptor in ACTION. X2");

		// This copy is what gets sent when local mode is off; the local branch replaces it with a
		// rewritten request.
		newReq = request.newBuilder()
			.build();

		Log.i("Davantis", "CustomInterceptor in ACTION. X3");

        Log.i("Davantis", "CustomInterceptor in ACTION. If LocalMode?:" + localMode.toString());

		if (localMode) {
            String responseString = "";

            Log.i("Davantis", "CustomInterceptor in ACTION. localMode!");

            // Requests the local device answers itself are redirected to it; the rest get simulated responses
            if (request.urlString().matches(oauthpattern)
                    || request.urlString().matches(alarmspattern)
                    || request.urlString().matches(relayspattern)
                    || request.urlString().matches(inputspattern)
                    || request.urlString().matches(cameraspattern)
                    || request.urlString().matches(eventspattern)
                    || request.urlString().matches(apisiteinstallationpattern)
                    ) {

                Log.i("Davantis", "CustomInterceptor in ACTION. Initial url string:" + request.urlString());
                Log.i("Davantis", "CustomInterceptor in ACTION. Initial url:" + request.url());
                Log.i("Davantis", "CustomInterceptor in ACTION. Initial body length:" + bodyToString(request.body()).length());
                Log.i("Davantis", "CustomInterceptor in ACTION. Initial method:" + request.method());
                Log.i("Davantis", "CustomInterceptor in ACTION. Initial header names:" + request.headers().names().toString());

				String cameraid = "";
				String siteid = "";

				if (request.urlString().matches(cameraspattern) && request.urlString().contains("snapshot")) {
					String url_sample = request.urlString().replaceAll("https://", "").replaceAll("http://", "");
					String[] array_url_sample = url_sample.split("/");
					List<String> url_sample_list = Arrays.asList(array_url_sample);
					siteid = url_sample_list.get(3);
					cameraid = url_sample_list.get(5);

				}

                // Called only after the fields are refreshed above, because the new URL is built
                // from protocol and ip_port.
                String url = cleanApiUrlPart(request.urlString());
                URL theurl = new URL(url);
                Log.i("Davantis", "CustomInterceptor in ACTION. Request body:" + request.body());
                // The body is converted from JSON to key=value text for every matched request, but
                // only the oauth branch attaches it.
                RequestBody myBody = RequestBody.create(MediaType.parse("text/plain"), jsonToPlainTextParameters(bodyToString(request.body())));

                // Only the token request is forced to POST with the converted body. Other paths
                // keep their original method, body and headers and change only the URL.
                if (request.urlString().matches(oauthpattern)) {
                    newReq = request.newBuilder().method("POST", myBody).url(theurl).build();
                } else {
                    newReq = request.newBuilder().url(theurl).build();
                }
                Log.i("Davantis", "CustomInterceptor in ACTION Request url string changed to:" + newReq.urlString());
                Log.i("Davantis", "CustomInterceptor in ACTION Request url changed to:" + newReq.url());
                Log.i("Davantis", "CustomInterceptor in ACTION. final body length:" + bodyToString(newReq.body()).length());
                Log.i("Davantis", "CustomInterceptor in ACTION. final method:" + newReq.method());
                Log.i("Davantis", "CustomInterceptor in ACTION. final header names:" + newReq.headers().names().toString());

                response = chain.proceed(newReq);

				// A JPEG reply is written to the app-private "camerasnapshots" directory as
				// photo_s{site}_c{camera}.jpg, replacing any earlier file with that name. Reading
				// bytes() consumes the body, so the response is then replaced by a JSON reply
				// carrying the file's URI.
				if ("image/jpeg".equals(response.header("Content-Type"))){
					Log.i("Davantis", "CustomInterceptor in RESPONSE ACTION . response: JPEG RECEIVED");

					Context context = Appstate.instance().context;
					File directory = context.getDir("camerasnapshots", Context.MODE_PRIVATE);
					// Create the snapshots directory
					if(!directory.exists()){
						directory.mkdirs();
					}

					// Create a file to save the image
					File mypath = new File(directory.getPath(), "photo_s" + siteid + "_c" + cameraid + ".jpg");
					// check if a previous file exists
					if (mypath.exists()) {
						mypath.delete();
					}
					try (FileOutputStream fos = new FileOutputStream(mypath.getPath())) {
						fos.write(response.body().bytes());
					} catch (java.io.IOException ioe) {
						Log.e("PictureDemo", "Exception in photoCallback", ioe);
					}

					Log.i("Davantis", "CustomInterceptor in RESPONSE ACTION . response:" + mypath.toURI());

					// The file URI is URL-encoded before it is placed under "fileURI". A non-JPEG
					// reply from the device leaves responseString empty and is returned as
					// received.
					JSONObject obj = new JSONObject();
					try {
                        obj.put("fileURI",  URLEncoder.encode(mypath.toURI().toString(), "UTF8"));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					responseString = obj.toString();
				}

            } else if (request.urlString().matches(apiuserpattern)) {

				Log.i("Davantis", "CustomInterceptor in ACTION Request url matches apiuserpattern");
				responseString = "{'id':1,'username':'local','username_canonical':'local','email':'local@local.com','email_canonical':'local@local.com','enabled':true,'last_login':'2019-07-01T12:47:19+0200','confirmation_token':null,'groups':[],'locked':false,'expired':false,'expires_at':null,'roles':[],'credentials_expired':false,'credentials_expire_at':null,'permissions_names':['alerts','cameras','inputs','outputs'],'company':{'id':1,'name':'local','logo':'','phone':null},'permissions':[1,2,3,4],'push_tokens':[],'name':'','surname':''}";
			} else if (request.urlString().matches(apisitepattern)) {

                Log.i("Davantis", "CustomInterceptor in ACTION Request url matches apisitepattern");
                responseString = "[{'id':0,'ip':'x203.0s.113.58:6502','alias':'LOCAL','user':1}]";
            } else if (request.urlString().matches(apicompanypattern)) {

                Log.i("Davantis", "CustomInterceptor in ACTION Request url matches apicompanypattern");
                responseString = "{'id':1,'name':'local','logo':'','phone':null}";
            } else if (request.urlString().matches(pushtokenspattern)) {

                // The tokens pattern must be tested before the token pattern, because
                // ".../api/push/token.*" also matches ".../api/push/tokens".
                Log.i("Davantis", "CustomInterceptor in ACTION Request url matches pushtokenspattern");
                responseString = "{'os':'android','locale':'en','enabled':false,'token':'FAKE_PUSH_TOKEN_PLACEHOLDER'}";
            } else if (request.urlString().matches(pushtokenpattern)) {

                Log.i("Davantis", "CustomInterceptor in ACTION Request url matches pushtokenpattern");
                responseString = "{'locale':'en','enabled':false,'token':''}";
            } else {
                Log.i("Davantis", "CustomInterceptor URL NOT MATCHED:" + request.urlString());


            }

            // Only a non-empty responseString replaces the response. The reply is a 200 tied to
            // the original, un-rewritten request, uses the JSON text as its status message, and
            // has an application/json body.
            if (responseString.length() > 0) {
                Log.i("Davantis", "CustomInterceptor simulated responseString:" + responseString);

                response = new Response.Builder()
                        .code(200)
                        .request(chain.request())
                        .protocol(Protocol.HTTP_2)
                        .message(responseString)
                        .body(ResponseBody.create(MediaType.parse("application/json"), toByteArray(responseString)))
                        .addHeader("content-type", "application/json")
                        .build();
            }
		} else {

            // With local mode off, the request goes to its original host and the real response is
            // returned untouched.
            response = chain.proceed(newReq);
        }

		return response;
	}
}
