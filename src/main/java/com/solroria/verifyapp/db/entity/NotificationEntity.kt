/*
 * One stored payment notification: the parsed amount, sender and txnId (each possibly null),
 * method, raw text and source package, plus status, duplicate flags and the sync fields that the
 * repository and SyncWorker update.
 */
package com.solroria.verifyapp.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * id defaults to 0, so Room assigns the next key on insert and the DAO's insert returns it.
 */
@Entity(tableName = "notifications")
data class NotificationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val amount: Double?,
    val sender: String?,
    val txnId: String?,
    val method: String,
    val rawText: String,
    val appPackage: String,
    val timestamp: Long,
    val status: String = "RECEIVED",
    val isDuplicate: Boolean = false,
    val isFlagged: Boolean = false,
    val remoteId: String? = null,
    val matchResult: String? = null,
    val isSynced: Boolean = false,
    val retryCount: Int = 0
)
