/*
 * Declares the Retrofit chat endpoints: connection info, paged question lists, a single question
 * by room id, chat history, file download and upload, and ending a chat. Every form call
 * identifies the doctor with a certificate field. Calls that return ResponseBody leave JSON
 * parsing to the caller, while the others are converted into a ChatCustomResponse wrapper.
 */
package com.draverio.doctorapp.rest;

import com.draverio.doctorapp.models.ChatMerva.ChatConnectionInfo;
import com.draverio.doctorapp.models.ChatMerva.GetQuestionsResult;
import com.draverio.doctorapp.models.ChatMerva.SendFileResult;
import com.draverio.doctorapp.models.responses.ChatCustomResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface ChatApiInterface {

    @FormUrlEncoded
    @POST("getConnectionInfo")
    Call<ChatCustomResponse<ChatConnectionInfo>> getConnectionInfo(@Field("certificate") String certificate);

    @FormUrlEncoded
    @POST("getQuestions")
    Call<ChatCustomResponse<GetQuestionsResult>> getQuestions(@Field("certificate") String certificate,
                                                              @Field("page") String page,
                                                              @Field("return_type") String return_type);

    @FormUrlEncoded
    @POST("getQuestionWithLetschatId")
    Call<ResponseBody> getNewQuestions(@Field("certificate") String certificate, @Field("room_id") String room_id);

    /**
     * Same endpoint and fields as getQuestions, but the body comes back unconverted so the caller
     * can parse the JSON itself.
     */
    @FormUrlEncoded
    @POST("getQuestions")
    Call<ResponseBody> getQuestionsRaw(@Field("certificate") String certificate, @Field("page") String page
            , @Field("return_type") String return_type);

    @FormUrlEncoded
    @POST("getChatHistory")
    Call<ResponseBody> getChatHistory(@Field("certificate") String certificate, @Field("question_id") String question_id,
                                     @Field("room_id") String room_id, @Field("offset") String offset, @Field("limit") String limit);

    /**
     * This overload adds messages_in_queue; Retrofit turns the JSONArray into a form value with
     * toString, so it is sent as JSON text.
     */
    @FormUrlEncoded
    @POST("getChatHistory")
    Call<ResponseBody> getChatHistory(@Field("certificate") String certificate, @Field("question_id") String question_id,
                                      @Field("room_id") String room_id, @Field("offset") String offset,
                                      @Field("limit") String limit, @Field("messages_in_queue") JSONArray messagesInQueue);


    /**
     * The Url parameter replaces the base URL with the full address given, and Streaming hands
     * over the body without buffering it in memory, so the caller must read and close it.
     */
    @GET
    @Streaming
    Call<ResponseBody> downloadFileByUrl(@Url String url);

    /**
     * Each text value must be wrapped in a RequestBody. The file part carries its own form name
     * and filename inside MultipartBody.Part.
     */
    @Multipart
    @POST("sendFile")
    Call<ChatCustomResponse<SendFileResult>> sendFile(@Part("certificate") RequestBody certificate,
                                        @Part("question_id") RequestBody question_id,
                                        @Part("handler") RequestBody handler,
                                        @Part MultipartBody.Part file,
                                        @Part("sender_id") RequestBody sender_id);

    @FormUrlEncoded
    @POST("endChat")
    Call<ResponseBody> endChat(@Field("certificate") String certificate, @Field("question_id") String questionId);

}
