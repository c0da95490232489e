/*
 * Wraps a notification as two Gson-mapped parts, the "original" object and the "payload" object,
 * each decoded recursively into its own model. These fields carry no @JsonAdapter, so Gson's
 * default reflective handling applies to them. For Java serialization to succeed, both nested
 * objects must be serializable whenever they are non-null.
 */
package com.draverio.doctorapp.models.notification;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CSNotification implements Serializable {

    @SerializedName("original")
    private NotificationOriginalItemData original;

    @SerializedName("payload")
    private NotificationPayload payload;

    public CSNotification() {
    }

    public NotificationPayload getPayload() {
        return payload;
    }

    public void setPayload(NotificationPayload payload) {
        this.payload = payload;
    }

    public NotificationOriginalItemData getOriginal() {
        return original;
    }

    public void setOriginal(NotificationOriginalItemData original) {
        this.original = original;
    }

    /**
     * Delegates to the nested objects' own toString, and prints null for either part that is
     * absent.
     */
    @Override
    public String toString() {
        return "CSNotification{" +
                "original=" + original +
                ", payload=" + payload +
                '}';
    }
}
