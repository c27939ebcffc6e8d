/*
 * Uploads stored payments to the verification server. schedule enqueues one unique periodic
 * request named "payment_sync" every 15 minutes. doWork reads the API key, device id and server
 * URL once, then posts each unsynced payment in turn as a form-encoded body. It records the
 * returned id and match result, or counts a retry. post does the single HTTP exchange and throws
 * on any failure, so doWork handles every error in one place.
 */
package com.solroria.verifyapp.sync

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.solroria.verifyapp.datastore.SettingsDataStore
import com.solroria.verifyapp.db.entity.NotificationEntity
import com.solroria.verifyapp.repository.PaymentRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * Sends each unsynced payment to the verification server and stores its id and match result; a
 * failed one counts a retry and the run asks to be retried.
 */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    companion object {
        private const val WORK_NAME = "payment_sync"

        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES).build()
            // KEEP leaves an existing request with this name untouched, so calling schedule again
            // neither duplicates nor restarts it.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }

    override suspend fun doWork(): Result {
        val settings = SettingsDataStore(applicationContext)
        val repository = PaymentRepository(applicationContext)
        // first() takes the current stored value; unset keys arrive as "" and are sent as they
        // are.
        val apiKey = settings.apiKeyFlow.first()
        val deviceId = settings.deviceIdFlow.first()
        val serverUrl = settings.serverUrlFlow.first()
        var failed = false
        // getUnsynced excludes rows already synced and rows flagged as duplicates; payments are
        // posted one after another.
        for (payment in repository.getUnsynced()) {
            try {
                val answer = JSONObject(post("$serverUrl/api/payments", apiKey, deviceId, payment))
                repository.markSynced(payment.id, answer.getString("id"), answer.getString("matchResult"))
            } catch (e: Exception) {
                Log.w("SyncWorker", "Sync of payment ${payment.id} failed", e)
                repository.incrementRetry(payment.id)
                failed = true
            }
        }
        // One failed payment is enough to ask WorkManager for a retry; an empty list returns
        // success.
        return if (failed) Result.retry() else Result.success()
    }

    private suspend fun post(url: String, apiKey: String, deviceId: String, payment: NotificationEntity): String =
        withContext(Dispatchers.IO) {
            // Uri.Builder is used only to percent-encode the pairs: amount 1250.5 and a null
            // sender give "…&amount=1250.5&sender=&…", with null fields sent empty.
            val body = Uri.Builder()
                .appendQueryParameter("deviceId", deviceId)
                .appendQueryParameter("amount", payment.amount?.toString() ?: "")
                .appendQueryParameter("sender", payment.sender ?: "")
                .appendQueryParameter("txnId", payment.txnId ?: "")
                .appendQueryParameter("method", payment.method)
                .appendQueryParameter("timestamp", payment.timestamp.toString())
                .build().encodedQuery ?: ""
            // openConnection does not connect yet; the request goes out when the body is written.
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("X-API-Key", apiKey)
                // The body is written with the platform default charset, UTF-8 on Android.
                connection.outputStream.use { it.write(body.toByteArray()) }
                // Only 200 counts as success; any other code, including other 2xx codes, throws so
                // the caller counts a retry.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("Server answered ${connection.responseCode}")
                }
                // The whole response body is read as the block's result and returned to doWork for
                // JSON parsing.
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                // Runs on success and on failure, releasing the connection either way.
                connection.disconnect()
            }
        }
}
