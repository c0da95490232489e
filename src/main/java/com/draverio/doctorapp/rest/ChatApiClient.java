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
 * Retrofit for the chat API (ChatApiInterface) on JavaAppConfigs.mainMerva as it is at call time,
 * so a server chosen later is used by the next call.
 */
public class ChatApiClient {

    /**
     * Streamed downloads may take long between reads of a large file.
     */
    private static final long DOWNLOAD_READ_TIME_OUT_MINUTES = 5;

    /**
     * Callbacks run on the main thread, as the callers update views from them (Retrofit's own
     * choice on Android; set here so that it holds on any runtime).
     */
    private static final Executor MAIN_THREAD = command -> new Handler(Looper.getMainLooper()).post(command);

    private static Retrofit retrofit = null;
    private static Retrofit downloadRetrofit = null;
    private static String retrofitBaseUrl = null;
    private static String downloadRetrofitBaseUrl = null;

    /**
     * @param isDownload true for streamed file downloads: a longer read time out.
     */
    public static synchronized Retrofit getClient(boolean isDownload) {
        String baseUrl = JavaAppConfigs.mainMerva;
        if (isDownload) {
            if (downloadRetrofit == null || !baseUrl.equals(downloadRetrofitBaseUrl)) {
                downloadRetrofit = build(baseUrl, TimeUnit.MINUTES.toMillis(DOWNLOAD_READ_TIME_OUT_MINUTES));
                downloadRetrofitBaseUrl = baseUrl;
            }
            return downloadRetrofit;
        }
        if (retrofit == null || !baseUrl.equals(retrofitBaseUrl)) {
            retrofit = build(baseUrl, Statics.TIME_OUT);
            retrofitBaseUrl = baseUrl;
        }
        return retrofit;
    }

    /**
     * A Retrofit with Gson on baseUrl whose callbacks run on the main thread; ApiClient builds on
     * it too.
     */
    static Retrofit build(String baseUrl, long readTimeOutMillis) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(Statics.TIME_OUT, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeOutMillis, TimeUnit.MILLISECONDS)
                .writeTimeout(Statics.TIME_OUT, TimeUnit.MILLISECONDS)
                .build();
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .callbackExecutor(MAIN_THREAD)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
