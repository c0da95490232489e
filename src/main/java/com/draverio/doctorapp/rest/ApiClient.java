package com.draverio.doctorapp.rest;

import android.os.Handler;
import android.os.Looper;

import com.draverio.doctorapp.configs.JavaAppConfigs;
import com.draverio.doctorapp.helper.Statics;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit for the main API (ApiInterface) on BASE_URL. JavaAppConfigs.setConfigsFromServer
 * changes BASE_URL; the next getClient() then builds a client on the new address.
 */
public class ApiClient {

    public static String BASE_URL = JavaAppConfigs.main;

    /**
     * Callbacks run on the main thread, as the callers update views from them (Retrofit's own
     * choice on Android; set here so that it holds on any runtime).
     */
    private static final Executor MAIN_THREAD = command -> new Handler(Looper.getMainLooper()).post(command);

    private static Retrofit retrofit = null;

    /**
     * The base url the cached retrofit was built on.
     */
    private static String retrofitBaseUrl = null;

    public static synchronized Retrofit getClient() {
        String baseUrl = BASE_URL;
        if (retrofit == null || !baseUrl.equals(retrofitBaseUrl)) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(Statics.TIME_OUT, TimeUnit.MILLISECONDS)
                    .readTimeout(Statics.TIME_OUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(Statics.TIME_OUT, TimeUnit.MILLISECONDS)
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(okHttpClient)
                    .callbackExecutor(MAIN_THREAD)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            retrofitBaseUrl = baseUrl;
        }
        return retrofit;
    }
}
