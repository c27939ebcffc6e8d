/*
 * Room database "verifyapp.db" with the single notifications table, reached through
 * notificationDao. getInstance builds it at most once per process: a volatile fast-path read, then
 * a second check inside synchronized, so two racing callers cannot both build it.
 */
package com.solroria.verifyapp.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.solroria.verifyapp.db.dao.NotificationDao
import com.solroria.verifyapp.db.entity.NotificationEntity

@Database(entities = [NotificationEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun notificationDao(): NotificationDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "verifyapp.db")
                .build().also { INSTANCE = it }
        }
    }
}
