/*
 * Helpers shared by the Robolectric tests. resetAppState empties the Room tables and the settings
 * store, since both singletons persist between tests. payment builds a bkash entity whose rawText
 * follows the wording the parser accepts; only the txnId, amount and timestamp vary.
 */
package com.solroria.verifyapp

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.solroria.verifyapp.datastore.settingsDataStore
import com.solroria.verifyapp.db.AppDatabase
import com.solroria.verifyapp.db.entity.NotificationEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** The app's Room and DataStore singletons outlive a Robolectric test: each test empties them first. */
fun resetAppState(context: Context) {
    // Runs on the IO dispatcher because Room rejects clearAllTables on the main thread;
    // runBlocking makes the test wait until both stores are empty.
    runBlocking(Dispatchers.IO) {
        AppDatabase.getInstance(context).clearAllTables()
        context.settingsDataStore.edit { it.clear() }
    }
}

/**
 * The default timestamp is now, so payments built back to back fall inside one duplicate window;
 * pass an older timestamp to avoid that. An amount of 10.0 appears in the text as "Tk 10.0".
 */
fun payment(txnId: String, amount: Double, timestamp: Long = System.currentTimeMillis()) = NotificationEntity(
    amount = amount, sender = "01712345678", txnId = txnId, method = "bkash",
    rawText = "You have received Tk $amount from 01712345678. TrxID $txnId",
    appPackage = "com.bKash.customerapp", timestamp = timestamp
)
