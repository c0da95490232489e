/*
 * Describes one test server for the splash picker as Gson reads it: a display name, plus the host
 * and protocol kept as separate strings, so this class builds no URL itself.
 */
package com.draverio.doctorapp.models.splash_screen;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.draverio.doctorapp.helper.EmptyStringAsNullTypeAdapter;

/**
 * A test server offered at splash: the name shown in the list, and the host and protocol
 * ("http" or "https") that every later request uses once it is chosen.
 */
public class ServerItemData {

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("server_name")
    private String serverName;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("server_host")
    private String serverHost;

    /**
     * Kept as given; nothing here checks that it is "http" or "https".
     */
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("server_protocol")
    private String serverProtocol;

    public ServerItemData() {
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerHost() {
        return serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public String getServerProtocol() {
        return serverProtocol;
    }

    public void setServerProtocol(String serverProtocol) {
        this.serverProtocol = serverProtocol;
    }

    @Override
    public String toString() {
        // All three values appear in the log line, each in quotes, with null for any key the
        // server left out.
        return "ServerItemData{" +
                "serverName='" + serverName + '\'' +
                ", serverHost='" + serverHost + '\'' +
                ", serverProtocol='" + serverProtocol + '\'' +
                '}';
    }
}
