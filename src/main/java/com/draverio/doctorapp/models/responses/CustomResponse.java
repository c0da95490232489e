package com.draverio.doctorapp.models.responses;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.draverio.doctorapp.helper.EmptyStringAsNullTypeAdapter;

/**
 * The {status, message, result} envelope of the API replies. Status is kept as text ("1" is
 * success), and result is read as the T the call names, so it stays null when the key is missing
 * or empty.
 */
public class CustomResponse<T> {

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("status")
    private String status;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("message")
    private String message;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("result")
    private T result;

    public CustomResponse() {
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

    @Override
    public String toString() {
        return "CustomResponse{" +
                "status='" + status + '\'' +
                ", message='" + message + '\'' +
                ", result=" + result +
                '}';
    }
}
