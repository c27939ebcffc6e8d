/*
 * Wraps the notification DAO of the shared database. It exposes live counts and a derived success
 * rate as flows, plus suspend calls for storing and syncing notifications. The total and matched
 * count flows feed successRateFlow. Inserts pass through a duplicate check first.
 */
package com.solroria.verifyapp.repository

import android.content.Context
import com.solroria.verifyapp.db.AppDatabase
import com.solroria.verifyapp.db.dao.NotificationDao
import com.solroria.verifyapp.db.entity.NotificationEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

class PaymentRepository(context: Context) {

    private val db = AppDatabase.getInstance(context)
    private val notificationDao = db.notificationDao()

    val totalPaymentsFlow: Flow<Int> = notificationDao.getTotalCountFlow()
    val matchedPaymentsFlow: Flow<Int> = notificationDao.getMatchedCountFlow()

    /**
     * Gives a percentage: 3 matched out of 4 total yields 75.0. A zero total yields 0.0 instead of
     * dividing by zero.
     */
    val successRateFlow: Flow<Double> = combine(
        totalPaymentsFlow,
        matchedPaymentsFlow
    ) { total, matched ->
        if (total == 0) 0.0 else (matched.toDouble() / total) * 100.0
    }

    /**
     * The getter calls the DAO on every access, so each read gets a new Flow.
     */
    val allNotificationsFlow: Flow<List<NotificationEntity>>
        get() = notificationDao.getAllFlow()

    // Same raw text within the last five minutes is stored as a flagged duplicate.
    suspend fun insertOrIgnoreDuplicate(entity: NotificationEntity): Long {
        // The cutoff is now minus 300000 ms, and the lookup compares the exact raw text.
        val duplicate = notificationDao.findDuplicate(
            entity.rawText,
            System.currentTimeMillis() - 5 * 60 * 1000
        )
        // Both branches insert, so duplicates are kept rather than skipped, and the method returns
        // the DAO insert result either way.
        return if (duplicate == null) {
            notificationDao.insert(entity)
        } else {
            val flagged = entity.copy(
                isDuplicate = true,
                status = "DUPLICATE_IGNORED",
                isFlagged = true
            )
            notificationDao.insert(flagged)
        }
    }

    suspend fun markSynced(id: Long, remoteId: String, matchResult: String) {
        notificationDao.markSynced(id, remoteId, matchResult)
    }

    suspend fun incrementRetry(id: Long) {
        notificationDao.incrementRetry(id)
    }

    suspend fun getUnsynced(): List<NotificationEntity> = notificationDao.getUnsynced()
}
