package com.draverio.doctorapp.models.ChatMerva;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.draverio.doctorapp.helper.EmptyStringAsNullTypeAdapter;

import java.io.Serializable;

/**
 * One read receipt of a message: who read it and when. Gson reads "reader" as an object with an
 * "id"; GetQuestionParser builds the reader from a plain id string. Held inside ChatMessage, so
 * it is Serializable.
 */
public class ReadByItemData implements Serializable {

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("reader")
    private ChatUser reader;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("_id")
    private String id;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("readAt")
    private String readAt;

    public ReadByItemData() {
    }

    public ChatUser getReader() {
        return reader;
    }

    public void setReader(ChatUser reader) {
        this.reader = reader;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getReadAt() {
        return readAt;
    }

    public void setReadAt(String readAt) {
        this.readAt = readAt;
    }

    @Override
    public String toString() {
        return "ReadByItemData{" +
                "reader=" + reader +
                ", id='" + id + '\'' +
                ", readAt='" + readAt + '\'' +
                '}';
    }
}
