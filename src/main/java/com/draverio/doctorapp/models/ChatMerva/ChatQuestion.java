/*
 * Holds one chat room entry mapped by Gson from a JSON object, plus two local flags, hasNewMessage
 * and isNewRoom. Each mapped field is bound to a snake_case key by @SerializedName and routed
 * through EmptyStringAsNullTypeAdapter. Nested values (lastMessage, bookInfo, tags,
 * chatRestrictions) are whole objects of other model types, while times such as createdAt and
 * showBtnEnd stay raw strings for callers to parse. Beyond plain getters and setters, the only
 * logic is a toString that prints every field.
 */
package com.draverio.doctorapp.models.ChatMerva;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.draverio.doctorapp.helper.EmptyStringAsNullTypeAdapter;

import java.io.Serializable;
import java.util.List;

/**
 * Because the class is Serializable, Java serialization also writes lastMessage, bookInfo, each
 * tag and chatRestrictions, so if any of those non-null values is not itself Serializable, writing
 * throws NotSerializableException.
 */
public class ChatQuestion implements Serializable {

    @SerializedName("id")
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private String id;
    @SerializedName("room_id")
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private String roomId;
    @SerializedName("room_name")
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private String roomName;
    @SerializedName("status")
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private String status;
    /**
     * Unlike most fields here, last_message holds a nested ChatMessage rather than a string, and
     * toString prints it through ChatMessage's own toString.
     */
    @SerializedName("last_message")
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private ChatMessage lastMessage;
    @SerializedName("created_at")
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private String createdAt;
    @SerializedName("department")
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private String department;
    @SerializedName("book_info")
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private ChatBook bookInfo;
    /**
     * Kept as the raw string from "show_btn_end": the epoch second from which the end button
     * shows; ChatQuestionsListAdapter parses it with Long.parseLong (null or "null" gives 0).
     */
    @SerializedName("show_btn_end")
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private String showBtnEnd;
    @SerializedName("service_icon")
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private String serviceIcon;
    @SerializedName("country_icon")
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private String countryIcon;
    @SerializedName("country_name")
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private String countryName;
    /**
     * May be null as well as empty, so callers that iterate the tags need a null check first.
     */
    @SerializedName("tags")
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private List<ChatTag> tags;
    @SerializedName("chat_restrictions")
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private ChatRestrictions chatRestrictions;
    @SerializedName("avatar")
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private String avatar;
    @Expose(deserialize = false, serialize = false)
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private boolean hasNewMessage;
    @Expose(deserialize = false, serialize = false)
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private boolean isNewRoom;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ChatMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(ChatMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public ChatBook getBookInfo() {
        return bookInfo;
    }

    public void setBookInfo(ChatBook bookInfo) {
        this.bookInfo = bookInfo;
    }

    public ChatRestrictions getChatRestrictions() {
        return chatRestrictions;
    }

    public void setChatRestrictions(ChatRestrictions chatRestrictions) {
        this.chatRestrictions = chatRestrictions;
    }

    public String getServiceIcon() {
        return serviceIcon;
    }

    public void setServiceIcon(String serviceIcon) {
        this.serviceIcon = serviceIcon;
    }

    public String getCountryIcon() {
        return countryIcon;
    }

    public void setCountryIcon(String countryIcon) {
        this.countryIcon = countryIcon;
    }

    /**
     * Reads the local flag, which is false on a new instance until setHasNewMessage changes it.
     */
    public boolean hasNewMessage() {
        return hasNewMessage;
    }

    public void setHasNewMessage(boolean hasNewMessage) {
        this.hasNewMessage = hasNewMessage;
    }

    public boolean isNewRoom() {
        return isNewRoom;
    }

    /**
     * The parameter is named newRoom, so the plain assignment reaches the field isNewRoom without
     * this.
     */
    public void setNewRoom(boolean newRoom) {
        isNewRoom = newRoom;
    }

    public List<ChatTag> getTags() {
        return tags;
    }

    public void setTags(List<ChatTag> tags) {
        this.tags = tags;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getShowBtnEnd() {
        return showBtnEnd;
    }

    public void setShowBtnEnd(String showBtnEnd) {
        this.showBtnEnd = showBtnEnd;
    }

    /**
     * Quoted string fields print null inside the quotes, so a null id gives id='null', while
     * nested objects and tags print through their own toString, so a long tag list makes a long
     * line.
     */
    @Override
    public String toString() {
        return "ChatQuestion{" +
                "hasNewMessage=" + hasNewMessage +
                ", isNewRoom=" + isNewRoom +
                ", id='" + id + '\'' +
                ", roomId='" + roomId + '\'' +
                ", roomName='" + roomName + '\'' +
                ", status='" + status + '\'' +
                ", lastMessage=" + lastMessage +
                ", createdAt='" + createdAt + '\'' +
                ", department='" + department + '\'' +
                ", bookInfo=" + bookInfo +
                ", showBtnEnd='" + showBtnEnd + '\'' +
                ", serviceIcon='" + serviceIcon + '\'' +
                ", countryIcon='" + countryIcon + '\'' +
                ", countryName='" + countryName + '\'' +
                ", tags=" + tags +
                ", chatRestrictions=" + chatRestrictions +
                ", avatar='" + avatar + '\'' +
                '}';
    }
}
