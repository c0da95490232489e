/*
 * Implements SendingMessagesQueueDAO against a RoomDatabase with fixed SQL for the
 * sending_messages_queue table. The constructor builds an insertion adapter, a delete adapter and
 * an update adapter that bind an entity's four string columns by position, plus two reusable
 * statements for the SQL deletes. Each write method runs its adapter or statement inside a
 * database transaction. The three readers acquire a pooled query, bind the room id where needed,
 * walk the cursor into new entities or id strings, and close the cursor and release the query in a
 * finally block.
 */
package com.draverio.doctorapp.models.database_model.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.draverio.doctorapp.models.database_model.entities.SendingMessagesQueueEntity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SendingMessagesQueueDAO_Impl implements SendingMessagesQueueDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SendingMessagesQueueEntity> __insertionAdapterOfSendingMessagesQueueEntity;

  private final EntityDeletionOrUpdateAdapter<SendingMessagesQueueEntity> __deletionAdapterOfSendingMessagesQueueEntity;

  private final EntityDeletionOrUpdateAdapter<SendingMessagesQueueEntity> __updateAdapterOfSendingMessagesQueueEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteMessage;

  public SendingMessagesQueueDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Parameters 1 to 4 follow the column list order message_id, message_text, timestamp, room_id;
    // reordering one side without the other writes values into the wrong columns.
    this.__insertionAdapterOfSendingMessagesQueueEntity = new EntityInsertionAdapter<SendingMessagesQueueEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `sending_messages_queue` (`message_id`,`message_text`,`timestamp`,`room_id`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SendingMessagesQueueEntity value) {
        // A null field is bound as SQL NULL instead of being passed to bindString, which rejects
        // null with an exception.
        if (value.getMessageId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMessageId());
        }
        if (value.getMessageText() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMessageText());
        }
        if (value.getTimestamp() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTimestamp());
        }
        if (value.getRoomId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getRoomId());
        }
      }
    };
    // Only the key is bound, so a delete ignores the entity's other fields; a null message_id
    // never matches, since = NULL is never true in SQL.
    this.__deletionAdapterOfSendingMessagesQueueEntity = new EntityDeletionOrUpdateAdapter<SendingMessagesQueueEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `sending_messages_queue` WHERE `message_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SendingMessagesQueueEntity value) {
        if (value.getMessageId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMessageId());
        }
      }
    };
    // UPDATE OR ABORT throws on a constraint violation, so setTransactionSuccessful is never
    // reached and the caller's whole transaction rolls back.
    this.__updateAdapterOfSendingMessagesQueueEntity = new EntityDeletionOrUpdateAdapter<SendingMessagesQueueEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `sending_messages_queue` SET `message_id` = ?,`message_text` = ?,`timestamp` = ?,`room_id` = ? WHERE `message_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SendingMessagesQueueEntity value) {
        if (value.getMessageId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMessageId());
        }
        if (value.getMessageText() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMessageText());
        }
        if (value.getTimestamp() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTimestamp());
        }
        if (value.getRoomId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getRoomId());
        }
        // Parameter 5 is the WHERE key and gets the same message_id as parameter 1, so an update
        // never changes a row's key; moving a message to another id needs a delete and a new
        // insert.
        if (value.getMessageId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMessageId());
        }
      }
    };
    // A SharedSQLiteStatement compiles its SQL once and hands out the same statement through
    // acquire; each user must release it afterwards so that later calls can reuse it.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM sending_messages_queue WHERE 1";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteMessage = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM sending_messages_queue WHERE message_id = ?";
        return _query;
      }
    };
  }

  // The whole list goes in one transaction: if any row throws, setTransactionSuccessful is skipped
  // and endTransaction rolls every row back, so three queued messages are stored together or not
  // at all.
  @Override
  public void insertAll(List<SendingMessagesQueueEntity> messages) {
    // Room's check that this blocking call is not made from inside a suspending transaction; it
    // throws if it is.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSendingMessagesQueueEntity.insert(messages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertMessage(SendingMessagesQueueEntity message) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSendingMessagesQueueEntity.insert(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteMessage(SendingMessagesQueueEntity message) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows deleted; that count is dropped here, so deleting a
      // message that is not queued completes silently.
      __deletionAdapterOfSendingMessagesQueueEntity.handle(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteMessages(SendingMessagesQueueEntity... messages) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the same DELETE once per entity inside this single transaction; an
      // empty array touches nothing.
      __deletionAdapterOfSendingMessagesQueueEntity.handleMultiple(messages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateMessage(SendingMessagesQueueEntity message) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfSendingMessagesQueueEntity.handle(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateMessages(List<SendingMessagesQueueEntity> messages) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each entity is updated by its own message_id, and one with no matching row is skipped; a
      // constraint failure on any entity rolls back the whole batch.
      __updateAdapterOfSendingMessagesQueueEntity.handleMultiple(messages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally after
    // endTransaction, so it goes back for reuse even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteMessage(String messageId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMessage.acquire();
    int _argIndex = 1;
    // Parameters are 1-based; a null id binds NULL, which matches no row, so nothing is deleted.
    if (messageId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, messageId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteMessage.release(_stmt);
    }
  }

  @Override
  public List<SendingMessagesQueueEntity> getAll() {
    final String _sql = "SELECT * FROM sending_messages_queue";
    // The second argument is the number of bind parameters, 0 here; the query object comes from a
    // shared pool and goes back through release in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name rather than position, since SELECT * does not fix the order; a
      // missing column throws IllegalArgumentException.
      final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
      final int _cursorIndexOfMessageText = CursorUtil.getColumnIndexOrThrow(_cursor, "message_text");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfRoomId = CursorUtil.getColumnIndexOrThrow(_cursor, "room_id");
      // Presized to the row count; an empty table gives an empty list, never null.
      final List<SendingMessagesQueueEntity> _result = new ArrayList<SendingMessagesQueueEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SendingMessagesQueueEntity _item;
        _item = new SendingMessagesQueueEntity();
        final String _tmpMessageId;
        // A NULL column comes back as null and is stored on the entity as such.
        _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
        _item.setMessageId(_tmpMessageId);
        final String _tmpMessageText;
        _tmpMessageText = _cursor.getString(_cursorIndexOfMessageText);
        _item.setMessageText(_tmpMessageText);
        final String _tmpTimestamp;
        _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp);
        _item.setTimestamp(_tmpTimestamp);
        final String _tmpRoomId;
        _tmpRoomId = _cursor.getString(_cursorIndexOfRoomId);
        _item.setRoomId(_tmpRoomId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even when mapping throws, so neither is left
      // open.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<SendingMessagesQueueEntity> getAllRoomNotSentMessages(String roomId) {
    final String _sql = "SELECT * FROM sending_messages_queue WHERE room_id = ? ORDER BY timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The room id is bound as a parameter, not joined into the SQL text, so quotes in it cannot
    // change the query; a null roomId binds NULL, and since room_id = NULL is never true the list
    // comes back empty.
    if (roomId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, roomId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
      final int _cursorIndexOfMessageText = CursorUtil.getColumnIndexOrThrow(_cursor, "message_text");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfRoomId = CursorUtil.getColumnIndexOrThrow(_cursor, "room_id");
      final List<SendingMessagesQueueEntity> _result = new ArrayList<SendingMessagesQueueEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SendingMessagesQueueEntity _item;
        _item = new SendingMessagesQueueEntity();
        final String _tmpMessageId;
        _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
        _item.setMessageId(_tmpMessageId);
        final String _tmpMessageText;
        _tmpMessageText = _cursor.getString(_cursorIndexOfMessageText);
        _item.setMessageText(_tmpMessageText);
        final String _tmpTimestamp;
        _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp);
        _item.setTimestamp(_tmpTimestamp);
        final String _tmpRoomId;
        _tmpRoomId = _cursor.getString(_cursorIndexOfRoomId);
        _item.setRoomId(_tmpRoomId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<String> getAllRoomNotSentMessagesId(String roomId) {
    final String _sql = "SELECT message_id FROM sending_messages_queue WHERE room_id = ? ORDER BY timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (roomId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, roomId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        // Column 0 is message_id, the only selected column, so no name lookup is needed.
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
