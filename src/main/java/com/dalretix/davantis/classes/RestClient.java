package com.dalretix.davantis.classes;

import com.dalretix.davantis.BuildConfig;
import com.dalretix.davantis.interfaces.DavantisClient;
import com.squareup.okhttp.OkHttpClient;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

/**
 * Builds the one DavantisClient of the app: Retrofit 1 on OkHttp 2, with CustomInterceptor in
 * front of every call.
 */
public class RestClient {

    /**
     * API root, ending in "/". The JVM property davantis.base_url, when set, points the app at
     * another server.
     */
    public static final String ROOT = System.getProperty("davantis.base_url", BuildConfig.BASE_URL);

    private static DavantisClient client;

    public static synchronized DavantisClient get() {
        if (client == null) {
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.interceptors().add(new CustomInterceptor());
            client = new RestAdapter.Builder()
                    .setEndpoint(ROOT)
                    .setClient(new OkClient(okHttpClient))
                    .build()
                    .create(DavantisClient.class);
        }
        return client;
    }
}
