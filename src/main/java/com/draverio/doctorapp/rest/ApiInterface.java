/*
 * Declares the Retrofit endpoints for login, password reset, the test server list, doctor profile
 * data, the drawer menu, terminal registration and the metrix ids. Each call is a POST to a path
 * relative to the client's base URL. Typed results arrive inside a CustomResponse wrapper, while
 * login and setMetrix return the raw body for the caller to read.
 */
package com.draverio.doctorapp.rest;

import com.draverio.doctorapp.models.main_activity.DrawerMenuItemData;
import com.draverio.doctorapp.models.responses.CustomResponse;
import com.draverio.doctorapp.models.responses.SetTerminalCustomResponse;
import com.draverio.doctorapp.models.splash.DoctorBaseInfo;
import com.draverio.doctorapp.models.splash_screen.ServerItemData;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiInterface {

    /**
     * The mobile argument is sent under the form key username, and is_doctor travels as text like
     * every other field.
     */
    @FormUrlEncoded
    @POST("login")
    Call<ResponseBody> login(@Field("terminal_id") String terminalId, @Field("username") String mobile, @Field("password") String password,
                             @Field("is_doctor") String is_doctor);

    @FormUrlEncoded
    @POST("resetPassword")
    Call<CustomResponse<String>> resetPassword(@Field("terminal_id") String terminalId, @Field("cell") String cell);

    /**
     * With no fields there is no form body, and Retrofit rejects FormUrlEncoded on a method with
     * no Field parameter, so the annotation is absent here.
     */
    @POST("getTestServerList")
    Call<CustomResponse<List<ServerItemData>>> getTestServerList();

    @FormUrlEncoded
    @POST("getDoctorBaseInfo")
    Call<CustomResponse<DoctorBaseInfo>> getDoctorBaseInfo(@Field("terminal_id") String terminalId);

    @FormUrlEncoded
    @POST("consultDocMenu")
    Call<CustomResponse<List<DrawerMenuItemData>>> getDrawerInfo(@Field("certificate") String certificate);

    /**
     * Retrofit leaves a null argument out of the form entirely, so the server never sees that key.
     */
    @FormUrlEncoded
    @POST("setTerminal")
    Call<SetTerminalCustomResponse> setTerminal(
            @Field("type") String type,
            @Field("terminal_id") String terminalId,
            @Field("details") String details,
            @Field("ip") String ip,
            @Field("version") String version,
            @Field("lang") String lang,
            @Field("brimevio_id") String brimevioId,
            @Field("firebase_token") String firebasetoken
    );

    @FormUrlEncoded
    @POST("setMetrix")
    Call<ResponseBody> setMetrix(
            @Field("terminal_id") String terminal_id,
            @Field("metrix_user_id") String metrix_user_id,
            @Field("metrix_session_id") String metrix_session_id
    );
}
