/*
 * Holds the "android" section of a notification payload: a type string and two nested parts, chat
 * and open_activity. Each field is decoded through EmptyStringAsNullTypeAdapter. Nothing here
 * checks that type matches the nested part that is present, and absent keys leave fields null.
 * Callers must therefore test chat and openActivity for null before use.
 */
package com.draverio.doctorapp.models.notification;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.draverio.doctorapp.helper.EmptyStringAsNullTypeAdapter;

import java.io.Serializable;

public class NotificationPayLoadAndroid implements Serializable {

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("type")
    private String type;

    /**
     * Present only when the JSON has a "chat" key. Otherwise it keeps its default of null.
     */
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("chat")
    private NotificationChatItemData chat;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("open_activity")
    private NotificationActivityItemData openActivity;

    public NotificationPayLoadAndroid() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public NotificationChatItemData getChat() {
        return chat;
    }

    public void setChat(NotificationChatItemData chat) {
        this.chat = chat;
    }

    public NotificationActivityItemData getOpenActivity() {
        return openActivity;
    }

    public void setOpenActivity(NotificationActivityItemData openActivity) {
        this.openActivity = openActivity;
    }

    /**
     * Nested objects print through their own toString, so the chat and activity details appear
     * inline.
     */
    @Override
    public String toString() {
        return "NotificationPayLoadAndroid{" +
                "type='" + type + '\'' +
                ", chat=" + chat +
                ", openActivity=" + openActivity +
                '}';
    }
}
