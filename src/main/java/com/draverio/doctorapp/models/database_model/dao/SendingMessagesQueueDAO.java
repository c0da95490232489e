/*
 * Declares the Room operations on the sending_messages_queue table, whose rows are keyed by
 * message_id and carry message text, a timestamp and a room_id. Rows can be written, updated or
 * deleted singly or in bulk, and read back per room in timestamp order.
 */
package com.draverio.doctorapp.models.database_model.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.draverio.doctorapp.models.database_model.entities.SendingMessagesQueueEntity;

import java.util.List;

@Dao
public interface SendingMessagesQueueDAO {
    /**
     * REPLACE: a row that clashes on a unique key is removed and the new row written.
     * message_id is the primary key, so queuing the same id again overwrites the old row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<SendingMessagesQueueEntity> messages);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertMessage(SendingMessagesQueueEntity message);

    /**
     * Entity deletes and updates match rows on message_id alone; the object's other fields play no
     * part in finding the row, and an id with no row changes nothing.
     */
    @Delete
    void deleteMessage(SendingMessagesQueueEntity message);

    @Delete
    void deleteMessages(SendingMessagesQueueEntity... messages);

    @Update
    void updateMessage(SendingMessagesQueueEntity message);

    @Update
    void updateMessages(List<SendingMessagesQueueEntity> messages);

    /**
     * WHERE 1 is true for every row, so this empties the table.
     */
    @Query("DELETE FROM sending_messages_queue WHERE 1")
    void deleteAll();

    /**
     * Overload of deleteMessage that takes the key directly, so no entity object is needed.
     */
    @Query("DELETE FROM sending_messages_queue WHERE message_id = :messageId")
    void deleteMessage(String messageId);

    @Query("SELECT * FROM sending_messages_queue")
    List<SendingMessagesQueueEntity> getAll();

    /**
     * The timestamp is stored as text, so ORDER BY compares strings: "9" sorts after "10" unless
     * all values have the same width.
     */
    @Query("SELECT * FROM sending_messages_queue WHERE room_id = :roomId ORDER BY timestamp ASC")
    List<SendingMessagesQueueEntity> getAllRoomNotSentMessages(String roomId);

    /**
     * Uses the same filter and order as getAllRoomNotSentMessages, so the two results line up row
     * for row.
     */
    @Query("SELECT message_id FROM sending_messages_queue WHERE room_id = :roomId ORDER BY timestamp ASC")
    List<String> getAllRoomNotSentMessagesId(String roomId);
}
