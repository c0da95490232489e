package com.draverio.doctorapp.models.ChatMerva;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.draverio.doctorapp.helper.EmptyStringAsNullTypeAdapter;

import java.io.Serializable;
import java.util.List;

/**
 * One chat message, read by Gson from the history and from the socket events, or built by hand
 * (GetQuestionParser, the local placeholders). Gson reads "owner" and each readBy "reader" as
 * objects with an "id". The "room" key is not mapped: it is an id string in the history and an
 * object in the socket events, and the callers set the room through setRoomObject after parsing.
 * Held inside the Serializable ChatQuestion, so it is Serializable too.
 */
public class ChatMessage implements Serializable {

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("id")
    private String id;

    /**
     * The message text, or "upload://" plus the file address for a file message.
     */
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("text")
    private String text;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("posted")
    private String posted;

    /**
     * The send time as shown in the row ("1403/5/12 - 14:7"). Local placeholders set it; a
     * message from the server has it only when the server sends it, otherwise the row shows no
     * date.
     */
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("postedJalali")
    private String postedJalali;

    /**
     * The id the sender chose for the message; the server copy keeps it, so it matches the
     * placeholder and the queue row.
     */
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("handler")
    private String handler;

    /**
     * "text", "audio", "image" or "document"; local placeholders of uploads use "sending". The
     * list switches on it, so a message must carry it.
     */
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("type")
    private String type;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("owner")
    private ChatUser owner;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("readBy")
    private List<ReadByItemData> readBy;

    /**
     * Null while the message stands; any value marks it deleted.
     */
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("deletedAt")
    private String deletedAt;

    /**
     * The Expose flags take effect only when Gson is built with
     * excludeFieldsWithoutExposeAnnotation. The fields below have no SerializedName, the server
     * does not send their names, and they are set through their setters.
     */
    @Expose(deserialize = false, serialize = false)
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private ChatRoom roomObject;
    @Expose(deserialize = false, serialize = false)
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private boolean sending;
    /**
     * Starts true so that an upload row shows its progress; a failed upload sets it to false.
     */
    @Expose(deserialize = false, serialize = false)
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private boolean successfullySent = true;
    @Expose(deserialize = false, serialize = false)
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private Integer uploadProgress;
    @Expose(deserialize = false, serialize = false)
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private Integer downloadProgress;

    public ChatMessage() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPosted() {
        return posted;
    }

    public void setPosted(String posted) {
        this.posted = posted;
    }

    public String getPostedJalali() {
        return postedJalali;
    }

    public void setPostedJalali(String postedJalali) {
        this.postedJalali = postedJalali;
    }

    public String getHandler() {
        return handler;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ChatUser getOwner() {
        return owner;
    }

    public void setOwner(ChatUser owner) {
        this.owner = owner;
    }

    public List<ReadByItemData> getReadBy() {
        return readBy;
    }

    public void setReadBy(List<ReadByItemData> readBy) {
        this.readBy = readBy;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    public ChatRoom getRoomObject() {
        return roomObject;
    }

    public void setRoomObject(ChatRoom roomObject) {
        this.roomObject = roomObject;
    }

    public boolean isSending() {
        return sending;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public boolean isSuccessfullySent() {
        return successfullySent;
    }

    public void setSuccessfullySent(boolean successfullySent) {
        this.successfullySent = successfullySent;
    }

    public Integer getUploadProgress() {
        return uploadProgress;
    }

    public void setUploadProgress(Integer uploadProgress) {
        this.uploadProgress = uploadProgress;
    }

    public Integer getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(Integer downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    @Override
    public String toString() {
        return "ChatMessage{" +
                "id='" + id + '\'' +
                ", text='" + text + '\'' +
                ", posted='" + posted + '\'' +
                ", postedJalali='" + postedJalali + '\'' +
                ", handler='" + handler + '\'' +
                ", type='" + type + '\'' +
                ", owner=" + owner +
                ", readBy=" + readBy +
                ", deletedAt='" + deletedAt + '\'' +
                ", roomObject=" + roomObject +
                ", sending=" + sending +
                ", successfullySent=" + successfullySent +
                ", uploadProgress=" + uploadProgress +
                ", downloadProgress=" + downloadProgress +
                '}';
    }
}
