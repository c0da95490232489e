/*
 * Declares the Room database with one table, the sending-messages queue entity, and exposes its
 * DAO. GlobalClass builds the single instance at startup.
 */
package com.draverio.doctorapp.helper;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.draverio.doctorapp.models.database_model.entities.SendingMessagesQueueEntity;
import com.draverio.doctorapp.models.database_model.dao.SendingMessagesQueueDAO;

@Database(entities = {SendingMessagesQueueEntity.class},version = 1,exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public abstract SendingMessagesQueueDAO sendingMessagesQueueDAO();
}
