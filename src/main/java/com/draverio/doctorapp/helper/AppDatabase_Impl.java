package com.draverio.doctorapp.helper;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.draverio.doctorapp.models.database_model.dao.SendingMessagesQueueDAO;
import com.draverio.doctorapp.models.database_model.dao.SendingMessagesQueueDAO_Impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The implementation Room.databaseBuilder loads by reflection as AppDatabase_Impl, written in the
 * form room-runtime 2.4.x expects (the DAO_Impl beside the DAO is of the same form). It holds the
 * one table of SendingMessagesQueueEntity. The identity hash is stored in room_master_table; a
 * stored hash that differs makes Room treat the schema as changed, and with the destructive
 * fallback GlobalClass sets, the table is dropped and made anew. Change SCHEMA_VERSION and
 * IDENTITY_HASH together with the entity and AppDatabase's version.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Must equal the version in AppDatabase's @Database.
  private static final int SCHEMA_VERSION = 1;

  // MD5 of the CREATE TABLE statement of sending_messages_queue below.
  private static final String IDENTITY_HASH = "dc8640aea4c9deb3f3edf7c416a737c2";

  private volatile SendingMessagesQueueDAO _sendingMessagesQueueDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(SCHEMA_VERSION) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sending_messages_queue` (`message_id` TEXT NOT NULL, `message_text` TEXT, `timestamp` TEXT, `room_id` TEXT, PRIMARY KEY(`message_id`))");
        _db.execSQL(RoomMasterTable.CREATE_QUERY);
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, ?)",
            new Object[]{IDENTITY_HASH});
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `sending_messages_queue`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // mDatabase must be set before the invalidation tracker is initialised on it.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Compares the table found in the file with the one the entity describes; a difference
      // fails the open with both descriptions in the message.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsSendingMessagesQueue = new HashMap<String, TableInfo.Column>(4);
        _columnsSendingMessagesQueue.put("message_id", new TableInfo.Column("message_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSendingMessagesQueue.put("message_text", new TableInfo.Column("message_text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSendingMessagesQueue.put("timestamp", new TableInfo.Column("timestamp", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSendingMessagesQueue.put("room_id", new TableInfo.Column("room_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSendingMessagesQueue = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSendingMessagesQueue = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSendingMessagesQueue = new TableInfo("sending_messages_queue", _columnsSendingMessagesQueue, _foreignKeysSendingMessagesQueue, _indicesSendingMessagesQueue);
        final TableInfo _existingSendingMessagesQueue = TableInfo.read(_db, "sending_messages_queue");
        if (! _infoSendingMessagesQueue.equals(_existingSendingMessagesQueue)) {
          return new RoomOpenHelper.ValidationResult(false, "sending_messages_queue(com.draverio.doctorapp.models.database_model.entities.SendingMessagesQueueEntity).\n"
                  + " Expected:\n" + _infoSendingMessagesQueue + "\n"
                  + " Found:\n" + _existingSendingMessagesQueue);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  // Called from RoomDatabase's constructor, so it must not use fields of this class.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "sending_messages_queue");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `sending_messages_queue`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // The DAO uses no type converter.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(SendingMessagesQueueDAO.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  // Created once, on first use, and shared by every caller after that.
  @Override
  public SendingMessagesQueueDAO sendingMessagesQueueDAO() {
    if (_sendingMessagesQueueDAO != null) {
      return _sendingMessagesQueueDAO;
    } else {
      synchronized(this) {
        if(_sendingMessagesQueueDAO == null) {
          _sendingMessagesQueueDAO = new SendingMessagesQueueDAO_Impl(this);
        }
        return _sendingMessagesQueueDAO;
      }
    }
  }
}
