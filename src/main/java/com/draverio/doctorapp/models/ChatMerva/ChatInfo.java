/*
 * Gson data holder linking a booking to its chat question, room and status. Each field is read
 * from its snake_case key through the field's JsonAdapter and exposed by plain getters and
 * setters. All three are Strings, so the object serializes along with the Book that holds it.
 */
package com.draverio.doctorapp.models.ChatMerva;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.draverio.doctorapp.helper.EmptyStringAsNullTypeAdapter;

import java.io.Serializable;

/**
 * The chat of a booking, as sent under "chat_info": which question and room it is and whether it
 * is still open. Held inside the Serializable Book.
 */
public class ChatInfo implements Serializable {

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("question_id")
    private String questionId;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("room_id")
    private String roomId;

    /**
     * Status stays raw text, and nothing in this class limits it to known values.
     */
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("status")
    private String status;

    public ChatInfo() {
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // A null field prints as roomId='null', which looks the same as the literal text null.
        return "ChatInfo{" +
                "questionId='" + questionId + '\'' +
                ", roomId='" + roomId + '\'' +
                ", status='" + status + '\'' +
                '}';
    }
}
