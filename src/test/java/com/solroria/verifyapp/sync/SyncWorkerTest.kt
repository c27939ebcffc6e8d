/*
 * Runs SyncWorker's doWork against a local VerificationServer on a free loopback port, then checks
 * what the server received and what the repository kept. Each test instance builds its own server.
 * setUp wipes app state, creates the repository, saves credentials and points the server URL at
 * that port. tearDown stops the server.
 */
package com.solroria.verifyapp.sync

import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.solroria.verifyapp.datastore.SettingsDataStore
import com.solroria.verifyapp.payment
import com.solroria.verifyapp.repository.PaymentRepository
import com.solroria.verifyapp.resetAppState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.VerificationServer
import java.nio.file.Path

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {

    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Port 0 lets the OS pick a free port. port() reports the one actually bound, and the server
     * is already listening once constructed.
     */
    private val server = VerificationServer(0, Path.of("stubs/expected-payments.csv"))
    private lateinit var repository: PaymentRepository
    private val settings = SettingsDataStore(context)

    @Before
    fun setUp() = runBlocking {
        resetAppState(context)
        repository = PaymentRepository(context)
        settings.saveCredentials("key-1", "device-1", "Counter")
        settings.setServerUrl("http://127.0.0.1:${server.port()}")
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Calls doWork directly, so no WorkManager scheduling is involved and its Result is returned
     * as is.
     */
    private fun sync() = runBlocking { TestListenableWorkerBuilder<SyncWorker>(context).build().doWork() }

    @Test
    fun sendsUnsyncedPaymentsAndStoresMatchResults() = runBlocking {
        repository.insertOrIgnoreDuplicate(payment("BKA1B2C3D4", 1250.5))
        repository.insertOrIgnoreDuplicate(payment("NGD7A8B9C0", 499.0))

        assertEquals(Result.success(), sync())

        val stored = repository.allNotificationsFlow.first().associateBy { it.txnId }
        assertEquals("MATCHED", stored.getValue("BKA1B2C3D4").matchResult)
        assertEquals("UNMATCHED", stored.getValue("NGD7A8B9C0").matchResult)
        // The server numbers payments by arrival, so the two get ids 1 and 2; comparing sets
        // avoids relying on send order.
        assertEquals(setOf("1", "2"), stored.values.map { it.remoteId }.toSet())
        assertEquals(listOf("device-1", "device-1"), server.payments.map { it["deviceId"] })
        assertEquals(0, repository.getUnsynced().size)
    }

    @Test
    fun refusalOrServerDownCountsRetryAndRetriesWork() = runBlocking {
        repository.insertOrIgnoreDuplicate(payment("BKA1B2C3D4", 1250.5))
        // The server answers a blank X-API-Key with 401 and records nothing.
        settings.saveCredentials("", "device-1", "Counter")
        assertEquals(Result.retry(), sync())
        // With the server stopped the connection fails, the second cause of a retry.
        server.stop()
        assertEquals(Result.retry(), sync())

        val payment = repository.getUnsynced().single()
        // The payment stays unsynced after two failed attempts, with retryCount 2 and no match
        // result.
        assertEquals(listOf(2, null), listOf(payment.retryCount, payment.matchResult))
        assertEquals(0, server.payments.size)
    }
}
