/*
 * Holds the reply Gson builds from setTerminal: status and message as text, and the new terminal
 * id as a plain string that the caller stores and sends with later calls such as resetPassword and
 * login.
 */
package com.draverio.doctorapp.models.responses;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.draverio.doctorapp.helper.EmptyStringAsNullTypeAdapter;

/**
 * The setTerminal reply. Not generic: on status "1" the terminal id the server gave this device
 * is under "id".
 */
public class SetTerminalCustomResponse {

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("status")
    private String status;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("message")
    private String message;

    /**
     * Read from the top level of the reply, not from a result object, so unlike the other
     * envelopes this class has no generic result.
     */
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("id")
    private String id;

    public SetTerminalCustomResponse() {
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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Unlike the login reply, prints every field, including the id.
        return "SetTerminalCustomResponse{" +
                "status='" + status + '\'' +
                ", message='" + message + '\'' +
                ", id='" + id + '\'' +
                '}';
    }
}
