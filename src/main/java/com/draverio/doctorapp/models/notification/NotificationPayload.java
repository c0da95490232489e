/*
 * Splits a notification payload into a general "notification" part and an Android-specific
 * "android" part. It sits between CSNotification, which holds it as payload, and
 * NotificationPayLoadAndroid. Either field stays null when its key is absent, since Gson assigns
 * only the keys it finds.
 */
package com.draverio.doctorapp.models.notification;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.draverio.doctorapp.helper.EmptyStringAsNullTypeAdapter;

import java.io.Serializable;

public class NotificationPayload implements Serializable {

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("notification")
    private NotificationItemData notification;

    /**
     * Typed as NotificationPayLoadAndroid, which is the path to the type, chat and open_activity
     * data.
     */
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("android")
    private NotificationPayLoadAndroid android;

    public NotificationPayload() {
    }

    public NotificationItemData getNotification() {
        return notification;
    }

    public void setNotification(NotificationItemData notification) {
        this.notification = notification;
    }

    public NotificationPayLoadAndroid getAndroid() {
        return android;
    }

    public void setAndroid(NotificationPayLoadAndroid android) {
        this.android = android;
    }

    /**
     * Builds the string from both nested toString results, giving null for any missing part.
     */
    @Override
    public String toString() {
        return "NotificationPayload{" +
                "notification=" + notification +
                ", android=" + android +
                '}';
    }
}
