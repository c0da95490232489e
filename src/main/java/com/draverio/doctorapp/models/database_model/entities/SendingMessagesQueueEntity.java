package com.draverio.doctorapp.models.database_model.entities;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A message that has not reached the server yet, kept until the server's copy with the same
 * handler arrives. message_id is that handler; message_text is the text, or "android://send_file/"
 * plus the file name for an upload; timestamp is milliseconds held as text.
 */
@Entity(tableName = "sending_messages_queue")
public class SendingMessagesQueueEntity {

    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "message_id")
    private String messageId;

    @ColumnInfo(name = "message_text")
    private String messageText;

    @ColumnInfo(name = "timestamp")
    private String timestamp;

    @ColumnInfo(name = "room_id")
    private String roomId;

    @NonNull
    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(@NonNull String messageId) {
        this.messageId = messageId;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
