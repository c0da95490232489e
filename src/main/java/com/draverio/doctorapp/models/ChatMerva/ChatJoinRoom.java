package com.draverio.doctorapp.models.ChatMerva;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.draverio.doctorapp.helper.EmptyStringAsNullTypeAdapter;

import java.io.Serializable;

/**
 * A room the doctor must join on the socket, from the join_room list. Held inside the
 * Serializable GetQuestionsResult.
 */
public class ChatJoinRoom implements Serializable {

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("room_id")
    private String roomId;

    public ChatJoinRoom() {
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    @Override
    public String toString() {
        return "ChatJoinRoom{" +
                "roomId='" + roomId + '\'' +
                '}';
    }
}
