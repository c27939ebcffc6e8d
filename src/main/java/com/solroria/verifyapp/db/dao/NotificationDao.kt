/*
 * Room access to the notifications table: insert returns the new row id, findDuplicate looks up an
 * earlier row with the same text, the count and list flows feed the screens, and the update
 * queries record sync results and retries.
 */
package com.solroria.verifyapp.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.solroria.verifyapp.db.entity.NotificationEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface NotificationDao {
    @Insert
    suspend fun insert(entity: NotificationEntity): Long

    /**
     * Matches any row with identical rawText whose timestamp is at or after since; the caller
     * chooses the window start.
     */
    @Query("SELECT * FROM notifications WHERE rawText = :rawText AND timestamp >= :since LIMIT 1")
    suspend fun findDuplicate(rawText: String, since: Long): NotificationEntity?

    @Query("SELECT COUNT(*) FROM notifications")
    fun getTotalCountFlow(): Flow<Int>

    /**
     * The default lets callers get the matched count without passing the literal.
     */
    @Query("SELECT COUNT(*) FROM notifications WHERE matchResult = :matchResult")
    fun getMatchedCountFlow(matchResult: String = "MATCHED"): Flow<Int>

    /**
     * id DESC breaks ties between equal timestamps, so the later insert comes first.
     */
    @Query("SELECT * FROM notifications ORDER BY timestamp DESC, id DESC")
    fun getAllFlow(): Flow<List<NotificationEntity>>

    /**
     * Setting isSynced to 1 drops the row from getUnsynced, so it is not posted again.
     */
    @Query("UPDATE notifications SET isSynced = 1, remoteId = :remoteId, matchResult = :matchResult WHERE id = :id")
    suspend fun markSynced(id: Long, remoteId: String, matchResult: String)

    /**
     * Only counts attempts; nothing in this query limits them.
     */
    @Query("UPDATE notifications SET retryCount = retryCount + 1 WHERE id = :id")
    suspend fun incrementRetry(id: Long)

    /** Flagged repeats are stored but never sent to the server. */
    @Query("SELECT * FROM notifications WHERE isSynced = 0 AND isDuplicate = 0")
    suspend fun getUnsynced(): List<NotificationEntity>
}
