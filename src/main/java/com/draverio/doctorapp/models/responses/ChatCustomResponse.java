/*
 * Models the chat API's reply envelope for Gson: status, message and a result of the type the call
 * names, plus the doctor's chat user read from "user_information". A caller checks status and then
 * reads result and user information through the getters; the class itself checks nothing.
 */
package com.draverio.doctorapp.models.responses;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.draverio.doctorapp.helper.EmptyStringAsNullTypeAdapter;
import com.draverio.doctorapp.models.ChatMerva.ChatUser;

/**
 * The chat API envelope: status, message and result like CustomResponse, plus the chat user of
 * the doctor under "user_information". Any part missing from the JSON stays null.
 */
public class ChatCustomResponse<T> {

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("status")
    private String status;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("message")
    private String message;

    /**
     * Gson fills T from the generic type the calling API method declares, so this one class serves
     * every chat reply shape.
     */
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("result")
    private T result;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("user_information")
    private ChatUser userInformation;

    public ChatCustomResponse() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public ChatUser getUserInformation() {
        return userInformation;
    }

    public void setUserInformation(ChatUser userInformation) {
        this.userInformation = userInformation;
    }

    @Override
    public String toString() {
        // Prints result and userInformation through their own toString, so a log line shows only
        // as much as those types choose to print.
        return "ChatCustomResponse{" +
                "status='" + status + '\'' +
                ", message='" + message + '\'' +
                ", result=" + result +
                ", userInformation=" + userInformation +
                '}';
    }
}
