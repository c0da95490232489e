package com.draverio.doctorapp.rest;

import com.draverio.doctorapp.configs.JavaAppConfigs;
import com.draverio.doctorapp.helper.Statics;

import retrofit2.Retrofit;

/**
 * Retrofit for the main API (ApiInterface) on BASE_URL. JavaAppConfigs.setConfigsFromServer
 * changes BASE_URL; the next getClient() then builds a client on the new address.
 */
public class ApiClient {

    public static String BASE_URL = JavaAppConfigs.main;

    private static Retrofit retrofit = null;

    /**
     * The base url the cached retrofit was built on.
     */
    private static String retrofitBaseUrl = null;

    public static synchronized Retrofit getClient() {
        String baseUrl = BASE_URL;
        if (retrofit == null || !baseUrl.equals(retrofitBaseUrl)) {
            retrofit = ChatApiClient.build(baseUrl, Statics.TIME_OUT);
            retrofitBaseUrl = baseUrl;
        }
        return retrofit;
    }
}
