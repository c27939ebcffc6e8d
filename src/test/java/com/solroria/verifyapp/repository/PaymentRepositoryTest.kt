/*
 * Runs PaymentRepository against the real Room database and DataStore under Robolectric, emptied
 * before each test by resetAppState. The first test builds three payments with identical text, one
 * six minutes old and two current, and checks that only the last is flagged and that flagged rows
 * are not offered for sync. The second checks the total and matched counts and the success rate
 * before and after four payments are marked synced.
 */
package com.solroria.verifyapp.repository

import androidx.test.core.app.ApplicationProvider
import com.solroria.verifyapp.payment
import com.solroria.verifyapp.resetAppState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentRepositoryTest {

    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var repository: PaymentRepository

    @Before
    fun setUp() {
        resetAppState(context)
        repository = PaymentRepository(context)
    }

    @Test
    fun repeatWithinFiveMinutesIsFlaggedAndNotSynced() = runBlocking {
        // Six minutes ago lies outside the five-minute window the test name states, so the next
        // insert is not treated as its repeat.
        val sixMinutesAgo = System.currentTimeMillis() - 6 * 60 * 1000
        repository.insertOrIgnoreDuplicate(payment("OLD12345", 10.0, timestamp = sixMinutesAgo))
        // insertOrIgnoreDuplicate returns the row id, used below to find each row.
        val fresh = repository.insertOrIgnoreDuplicate(payment("OLD12345", 10.0))
        // Same text within the window of the row before it, so this insert is flagged.
        val repeat = repository.insertOrIgnoreDuplicate(payment("OLD12345", 10.0))

        val byId = repository.allNotificationsFlow.first().associateBy { it.id }
        assertEquals("RECEIVED", byId.getValue(fresh).status)
        assertEquals(listOf("DUPLICATE_IGNORED", true, true), byId.getValue(repeat).let { listOf(it.status, it.isDuplicate, it.isFlagged) })
        // The old and the fresh rows count; the flagged repeat has isDuplicate set and getUnsynced
        // skips it.
        assertEquals(2, repository.getUnsynced().size)
    }

    @Test
    fun successRateIsMatchedShareOfStoredPayments() = runBlocking {
        // With no rows the rate must read 0.0 rather than a division by zero.
        assertEquals(0.0, repository.successRateFlow.first(), 0.0)
        val ids = listOf("A1111", "B2222", "C3333", "D4444").map { repository.insertOrIgnoreDuplicate(payment(it, 50.0)) }
        // The first three get remote ids "r0" to "r2" and MATCHED.
        ids.take(3).forEachIndexed { i, id -> repository.markSynced(id, "r$i", "MATCHED") }
        repository.markSynced(ids[3], "r3", "UNMATCHED")

        assertEquals(4, repository.totalPaymentsFlow.first())
        assertEquals(3, repository.matchedPaymentsFlow.first())
        // 3 matched of 4 stored gives 75.0, a percentage rather than 0.75.
        assertEquals(75.0, repository.successRateFlow.first(), 0.0)
    }
}
