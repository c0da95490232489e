package com.draverio.doctorapp.models.ChatMerva;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.draverio.doctorapp.helper.EmptyStringAsNullTypeAdapter;

/**
 * Where and how to open the chat socket: the address (wss:// is read as https://), the port as
 * text, and the token sent in the handshake query.
 */
public class ChatConnectionInfo {

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("public_address")
    private String publicAddress;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("public_port")
    private String publicPort;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("token")
    private String token;

    public ChatConnectionInfo() {
    }

    public String getPublicAddress() {
        return publicAddress;
    }

    public void setPublicAddress(String publicAddress) {
        this.publicAddress = publicAddress;
    }

    public String getPublicPort() {
        return publicPort;
    }

    public void setPublicPort(String publicPort) {
        this.publicPort = publicPort;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Leaves the token out, so logging a reply does not log the socket secret.
     */
    @Override
    public String toString() {
        return "ChatConnectionInfo{" +
                "publicAddress='" + publicAddress + '\'' +
                ", publicPort='" + publicPort + '\'' +
                '}';
    }
}
