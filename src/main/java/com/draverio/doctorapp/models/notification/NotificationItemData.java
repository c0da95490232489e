/*
 * Holds the two strings a push shows, filled by Gson from the "title" and "body" keys and carried
 * along with the Serializable payload it sits in.
 */
package com.draverio.doctorapp.models.notification;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.draverio.doctorapp.helper.EmptyStringAsNullTypeAdapter;

import java.io.Serializable;

/**
 * The title and text the notification shows. Held inside the Serializable NotificationPayload.
 */
public class NotificationItemData implements Serializable {

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("title")
    private String title;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("body")
    private String body;

    /**
     * Both fields stay null until Gson or the setters fill them.
     */
    public NotificationItemData() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String toString() {
        // A null title or body prints as title='null', since string concatenation turns null into
        // the text "null".
        return "NotificationItemData{" +
                "title='" + title + '\'' +
                ", body='" + body + '\'' +
                '}';
    }
}
