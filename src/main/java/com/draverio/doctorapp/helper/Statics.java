/*
 * Collects app-wide constants and a few mutable globals: event channel names, file folders,
 * playback states, server URLs, and helpers for analytics and density conversion. The server
 * fields are copied from JavaAppConfigs once, when Statics is first initialized. The derived URLs
 * below are then built from those copies in declaration order. A later JavaAppConfigs setter call
 * changes none of them. GlobalClass reads isTestVersion before it configures the host.
 */
package com.draverio.doctorapp.helper;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draverio.doctorapp.configs.JavaAppConfigs;

import java.util.HashMap;
import java.util.Map;

public class Statics {

    // Size of shapes
    public static final int SHAPE_RADIUS = 10;

    // Open WebView
    public static final String OPEN_WEBVIEW = "open_webview";

    // Network Event channel
    public static final String NETWORK_CONNECTED = "network_connected";
    public static final String NETWORK_NOT_CONNECTED = "network_not_connected";


    // Image File Address
    public static final String IMAGE_FILE_ADDRESS = "Draverio_DoctorApp/images/";

    // Voice File Address
    public static final String VOICE_FILE_ADDRESS = "Draverio_DoctorApp/voices/";

    // Other File Address
    public static final String OTHER_FILE_ADDRESS = "Draverio_DoctorApp/others/";


    // Voice States
    public static final String NOT_DOWNLOADED = "not_downloaded";
    public static final String DOWNLOADING = "downloading";
    public static final String DOWNLOADED = "downloaded";
    public static final String PLAYING = "playing";
    public static final String PAUSED = "paused";

    public static final String TIMEZONE = "Asia/Tehran";



    // Call event channel
    public static final String CALL = "call";


    // Server addresses
    public static String main = JavaAppConfigs.main;
    public static String hostName = JavaAppConfigs.hostName;
    public static String scheme = JavaAppConfigs.protocol;
    public static String main_merva = JavaAppConfigs.mainMerva;
    public static String URL_IS_ONLINE = JavaAppConfigs.urlIsOnline;

    // Is Test Version
    public static boolean isTestVersion = false;

    public static String openedRoomId = "";

    public static boolean isBazaar = true;
    public static String marketName = "bazaar";

    // Image Prefix
    public static String IMAGE_PREFIX = String.format("%s://%s",scheme,hostName);

  public static String URL_GET_FILE = Statics.main + "getFile";

    public static String URL_GET_FILE_CHAT = Statics.main_merva + "getFile?f=";

    public static String USER_NUMBER_UNREAD_MESSAGE = Statics.main + "userNumberUnreadMessages";

    // Firebase Event Logger
    public static void firebaseEventLogger(Context context, String eventName, HashMap<String, String> params) {

        // Each map entry becomes a string parameter of the event. A null map logs the event with
        // an empty bundle.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        firebaseAnalytics.logEvent(eventName, bundle);
    }




    /**
     * this will converts dp to pixel
     *
     * @param dp : dp
     * @return pixels
     */
    public static float convertDpToPixel(float dp, Context context) {
        // Multiplies by densityDpi over the 160 dpi baseline. On a 480 dpi screen the factor is 3,
        // so 10 dp becomes 30 px.
        return dp * (context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * this will converts pixels to dp
     *
     * @param px : pixels
     * @return dp
     */
    public static float convertPixelsToDp(float px, Context context) {
        // Inverse of convertDpToPixel: on a 480 dpi screen, 30 px becomes 10 dp.
        return px / (context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }


    // Socket Event Channels
    public static final String EVENT_ROOMS_JOIN = "rooms:join";
    public static final String EVENT_ROOMS_NEW = "rooms:new";
    public static final String EVENT_ROOMS_ARCHIVE = "rooms:archive";
    public static final String EVENT_MESSAGES_NEW = "messages:new";
    public static final String EVENT_FILES_NEW = "files:new";
    public static final String EVENT_MESSAGE_READ = "message:read";
    public static final String EVENT_MESSAGES_CREATE = "messages:create";
    public static final String EVENT_MESSAGES_DELETE = "messages:delete";
    public static final String EVENT_MESSAGES_DELETED = "messages:deleted";
    public static final String EVENT_MESSAGES_READ = "messages:read";
    public static final String EVENT_ROOMS_NOTIFICATION = "rooms:notification";
    public static final String EVENT_ROOMS_UNREADS = "rooms:unreads";
    public static final String EVENT_ROOMS_C_UNREAD = "rooms-c:unread";
    public static final String EVENT_STATE_ROOMS_UPDATE = "states:rooms:update";
    public static final String EVENT_STATE_MESSAGES_UPDATE_ONE = "states:messages:updateOne";
    public static final String EVENT_STATE_MESSAGES_UPDATE_ALL = "states:messages:updateAll";
    public static final String EVENT_STATE_FILES_UPDATE_ONE = "states:files:updateOne";
    public static final String EVENT_STATE_FILES_UPDATE_ALL = "states:files:updateAll";


    // Yandex map API key
    public static String YANDEX_API_key = "YOUR_YANDEX_API_KEY";


    // General Time out
    public static int TIME_OUT = 35000;

    // Metrix Session Id
    public static String metrixSessionId = "";
    public static String metrixUserId = "";
}
