package com.draverio.doctorapp.models.responses;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.draverio.doctorapp.helper.EmptyStringAsNullTypeAdapter;

/**
 * The login reply: status, message and result like CustomResponse, plus the session certificate
 * that later requests send. Status "6" is a wrong code.
 */
public class LoginCustomResponse<T> {

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("status")
    private String status;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("message")
    private String message;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("result")
    private T result;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("certificate")
    private String certificate;

    public LoginCustomResponse() {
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

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    /**
     * Leaves the certificate out, so logging a reply does not log the session secret.
     */
    @Override
    public String toString() {
        return "LoginCustomResponse{" +
                "status='" + status + '\'' +
                ", message='" + message + '\'' +
                ", result=" + result +
                '}';
    }
}
