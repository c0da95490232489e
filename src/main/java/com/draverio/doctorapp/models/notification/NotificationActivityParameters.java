package com.draverio.doctorapp.models.notification;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.draverio.doctorapp.helper.EmptyStringAsNullTypeAdapter;

import java.io.Serializable;

/**
 * The parameters of an activity to open; a web_view page reads its url. Held inside the
 * Serializable NotificationActivityItemData.
 */
public class NotificationActivityParameters implements Serializable {

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("url")
    private String url;

    public NotificationActivityParameters() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "NotificationActivityParameters{" +
                "url='" + url + '\'' +
                '}';
    }
}
