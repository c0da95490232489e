/*
 * Keeps the server address pieces as mutable static strings and builds every endpoint base from
 * them. Static fields initialize in textual order, so the defaults are derived from the hostName
 * and protocol declared above them. Either setter then overwrites hostName and protocol and
 * rebuilds all derived URLs the same way.
 */
package com.draverio.doctorapp.configs;

import androidx.annotation.NonNull;

import com.draverio.doctorapp.rest.ApiClient;

public class JavaAppConfigs {

    // this is what api is based on
    public static final String MERVA = "merva";
    public static final String API = "api";
    public static final String HTTPS_PROTOCOL = "https";
    public static final String HTTP_PROTOCOL = "http";
    public static String hostName = HostNames.P4Z;
    public static String protocol = HTTPS_PROTOCOL;


    public static String baseURL = protocol + "://" + hostName;
    public static String shareURL = protocol + "://" + hostName + "/";
    public static String main = baseURL + "/" + API + "/";
    public static String mainMerva = main + MERVA + "/v1/";
    public static String urlIsOnline = baseURL + "/login";

    private JavaAppConfigs() {

    }

    /**
     * Protocol is only ever switched to http here and never back to https, so once an unlisted
     * host has been set, later calls with listed hosts keep http.
     */
    public static void setConfigs(@HostNames.HostNameDef @NonNull String hostName) {
        // Only the known secure hosts keep the current protocol
        if (!hostName.equals(HostNames.COM) && !hostName.equals(HostNames.COM_clinic4) &&
                !hostName.equals(HostNames.COM_clinic3) && !hostName.equals(HostNames.APP_QC) &&
                !hostName.equals(HostNames.P4Z)) {
            JavaAppConfigs.protocol = HTTP_PROTOCOL;
        }

        JavaAppConfigs.hostName = hostName;
        baseURL = protocol + "://" + JavaAppConfigs.hostName;
        shareURL = baseURL + "/";

        main = baseURL + "/" + API + "/";
        mainMerva = main + MERVA + "/v1/";
        urlIsOnline = baseURL + "/login";
    }

    public static void setConfigsFromServer(@NonNull String hostName, @NonNull String protocol) {
        JavaAppConfigs.hostName = hostName;
        JavaAppConfigs.protocol = protocol;
        baseURL = JavaAppConfigs.protocol + "://" + JavaAppConfigs.hostName;
        shareURL = baseURL + "/";
        main = baseURL + "/" + API + "/";
        mainMerva = main + MERVA + "/v1/";
        urlIsOnline = baseURL + "/login";
        // Keeps the REST client's base URL in step with main; setConfigs has no such step.
        ApiClient.BASE_URL = main;
    }

}
