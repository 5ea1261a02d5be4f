/*
 * Declares the Retrofit REST contract for the backend: an OAuth token endpoint, password-reset
 * emails, and resources for sites, cameras, relays, inputs, events, alarms, push tokens, the user
 * and the company. Every method returns void and delivers its parsed result or its failure
 * asynchronously to the trailing Callback, so callers must act inside the callback rather than
 * after the call returns. Every method after the four session calls takes the complete
 * Authorization header value from the caller, because the interface adds no scheme or token
 * itself.
 */
package com.dalretix.davantis.interfaces;

import com.dalretix.davantis.classes.Alert;
import com.dalretix.davantis.classes.Camera;
import com.dalretix.davantis.classes.Company;
import com.dalretix.davantis.classes.Event;
import com.dalretix.davantis.classes.InOutPut;
import com.dalretix.davantis.responses.LoginResponse;
import com.dalretix.davantis.responses.PushResponse;
import com.dalretix.davantis.responses.SitesResponse;
import com.dalretix.davantis.responses.StreamResponse;
import com.dalretix.davantis.responses.UserResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.QueryMap;

public interface DavantisClient {

    // Recursos de Sesión

    @POST("/oauth/v2/token")
    void Login(@Body HashMap<String, String> objeto, Callback<LoginResponse> response);

    /**
     * Posts to the same token endpoint as Login, so only the body map built by the caller tells a
     * token renewal apart from a first login.
     */
    @POST("/oauth/v2/token")
    void ResetToken(@Body HashMap<String, String> objeto, Callback<LoginResponse> response);

    /**
     * Sends no Authorization header, since the session calls run before any token exists. The
     * reply is parsed into a plain Object, so the callback gets an untyped value.
     */
    @POST("/api/resetting/send-email")
    void ResetPassword(@Body HashMap<String, String> objeto, Callback<Object> response);

    /**
     * Same request as ResetPassword, but with an /es path prefix, so the language is chosen by the
     * URL rather than by an Accept-Language header.
     */
    @POST("/es/api/resetting/send-email")
    void ResetPasswordES(@Body HashMap<String, String> objeto, Callback<Object> response);


    // Recursos de Sitios

    @GET("/api/site")
    void SitesList(@Header("Authorization") String authorization, Callback<List<SitesResponse>> response);

    /**
     * Path values are URL-encoded into the template, so a site_id of 7 requests /api/site/7.
     */
    @GET("/api/site/{site_id}")
    void getSiteById(@Header("Authorization") String authorization,
                     @Path("site_id") String site_id,
                     Callback<SitesResponse> response);

    /**
     * Uses the same site id as getSiteById but reads the /installation sub-resource, parsed into
     * the same SitesResponse type.
     */
    @GET("/api/site/{site_id}/installation")
    void getSite(@Header("Authorization") String authorization,
               @Path("site_id") String site_id,
               Callback<SitesResponse> response);

    /**
     * Relays and inputs both parse into InOutPut, so only the path decides which list comes back.
     */
    @GET("/api/site/{site_id}/relays")
    void getRelays(@Header("Authorization") String authorization,
                   @Path("site_id") String site_id,
                   Callback<List<InOutPut>> response);

    @GET("/api/site/{site_id}/inputs")
    void getInputs(@Header("Authorization") String authorization,
                   @Path("site_id") String site_id,
                   Callback<List<InOutPut>> response);

    // Obtener Camara
    @GET("/api/site/{site_id}/cameras/{camera_id}")
    void getCamera(@Header("Authorization") String authorization,
                   @Path("site_id") String site_id,
                   @Path("camera_id") String camera_id,
                   Callback<Camera> response);

    /**
     * Returns every camera of one site. getCamera above fetches a single camera of the same site.
     */
    @GET("/api/site/{site_id}/cameras")
    void CamerasListBySite(@Header("Authorization") String authorization,
                           @Path("site_id") String site_id,
                           Callback<List<Camera>> response);

    // Enviar push token
    @POST("/api/push/tokens")
    void PushToken(@Header("Authorization") String authorization,
                      @Body Map<String, Object> objeto,
                      Callback<PushResponse> response);

    /**
     * Needs only the token, with no site id, because the server resolves the user from the
     * Authorization value.
     */
    @GET("/api/user")
    void getUser(@Header("Authorization") String authorization,
                 Callback<UserResponse> response);

    @GET("/api/company")
    void getCompany(@Header("Authorization") String authorization,
                 Callback<Company> response);

    /**
     * Accept-Language is passed through per call, and the same pattern is used for alarms, so the
     * caller supplies the language code each time.
     */
    @GET("/api/site/{site_id}/events")
    void getEvents(@Header("Authorization") String authorization,
                   @Header("Accept-Language") String language,
                   @Path("site_id") String site_id,
                   Callback<List<Event>> response);

    /**
     * Each QueryMap entry becomes a query parameter, so a map holding a=1 turns site 7 into
     * /api/site/7/alarms?a=1. An empty map adds nothing.
     */
    @GET("/api/site/{site_id}/alarms")
    void AlertsListBySite(@Header("Authorization") String authorization,
                          @Header("Accept-Language") String language,
                          @Path("site_id") String site_id,
                          @QueryMap Map<String,String> params,
                          Callback<List<Alert>> response);

    /**
     * Identifies one alarm by both the site and the alarm id, as in the list call above.
     */
    @GET("/api/site/{site_id}/alarms/{alert_id}")
    void getAlert(@Header("Authorization") String authorization,
                  @Header("Accept-Language") String language,
                  @Path("site_id") String site_id,
                  @Path("alert_id") String alert_id,
                  Callback<Alert> response);

    /**
     * input_id is a long and is written in its decimal form, so 42L yields /inputs/42, the same
     * URL that a String "42" would give. The body map holds only the fields to change.
     */
    @PATCH("/api/site/{site_id}/inputs/{input_id}")
    void changeInput(@Header("Authorization") String authorization,
                       @Path("site_id") String site_id,
                       @Path("input_id") long input_id,
                       @Body Map<String, String> objeto,
                       Callback<Object> response);

    /**
     * Addresses a relay that belongs to a camera, which is a different path from the site-level
     * relay in changeOutput.
     */
    @PATCH("/api/site/{site_id}/cameras/{camera_id}/relays/{output_id}")
    void changeOutputCamera(@Header("Authorization") String authorization,
                            @Path("site_id") String site_id,
                            @Path("camera_id") long camera_id,
                            @Path("output_id") long output_id,
                            @Body HashMap<String, String> objeto,
                            Callback<Object> response);

    /**
     * PATCHes the camera resource itself with the fields in the body map. Relays are changed
     * through the calls around it.
     */
    @PATCH("/api/site/{site_id}/cameras/{camera_id}")
    void changeStatusCamera(@Header("Authorization") String authorization,
                            @Path("site_id") String site_id,
                            @Path("camera_id") long camera_id,
                            @Body HashMap<String, String> objeto,
                            Callback<Object> response);

    @PATCH("/api/site/{site_id}/relays/{output_id}")
    void changeOutput(@Header("Authorization") String authorization,
                            @Path("site_id") String site_id,
                            @Path("output_id") long output_id,
                            @Body Map<String, String> objeto,
                            Callback<Object> response);

    /**
     * Password changes go through the generic /api/profile resource, with the password fields
     * carried in the body map.
     */
    @PATCH("/api/profile")
    void changePassword(@Header("Authorization") String authorization,
                      @Body HashMap<String, String> objeto,
                      Callback<Object> response);

    /**
     * Updates use the singular /token/{id} path with an int id, while creation posts to the plural
     * /tokens.
     */
    @PUT("/api/push/token/{id_push}")
    void UpdatePushToken(@Header("Authorization") String authorization,
                         @Path("id_push") int id_push,
                         @Body Map<String, Object> objeto,
                        Callback<PushResponse> response);

    /**
     * Uses the same singular path and int id as UpdatePushToken and sends no body.
     */
    @DELETE("/api/push/token/{id_push}")
    void DeletePushToken(@Header("Authorization") String authorization,
                         @Path("id_push") int id_push,
                         Callback<Object> response);

    /**
     * The snapshot reply is parsed into a plain Object, so its shape is left to the caller.
     */
    @GET("/api/site/{site_id}/cameras/{camera_id}/snapshot")
    void getCameraSnapshot(@Header("Authorization") String authorization,
                         @Path("site_id") String site_id,
                         @Path("camera_id") String camera_id,
                         Callback<Object> response);

    /**
     * camera_id is a long here but a String in getCamera. Both produce the same URL text for the
     * same number.
     */
    @GET("/api/site/{site_id}/cameras/{camera_id}/relays")
    void getCameraRelays(@Header("Authorization") String authorization,
                           @Path("site_id") String site_id,
                           @Path("camera_id") long camera_id,
                           Callback<List<InOutPut>> response);

    @GET("/api/site/{site_id}/cameras/{camera_id}/stream")
    void getCameraStream(@Header("Authorization") String authorization,
                       @Path("site_id") String site_id,
                       @Path("camera_id") String camera_id,
                       Callback<StreamResponse> response);

}
