package com.draverio.doctorapp.models.notification;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.draverio.doctorapp.helper.EmptyStringAsNullTypeAdapter;
import com.draverio.doctorapp.models.Book;

import java.io.Serializable;

/**
 * The chat a "chat" push is about: its room, and the booking whose chat_info names the question
 * and room to open. Held inside the Serializable NotificationPayLoadAndroid.
 */
public class NotificationChatItemData implements Serializable {

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("room_id")
    private String roomId;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("book_info")
    private Book bookInfo;

    public NotificationChatItemData() {
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public Book getBookInfo() {
        return bookInfo;
    }

    public void setBookInfo(Book bookInfo) {
        this.bookInfo = bookInfo;
    }

    @Override
    public String toString() {
        return "NotificationChatItemData{" +
                "roomId='" + roomId + '\'' +
                ", bookInfo=" + bookInfo +
                '}';
    }
}
