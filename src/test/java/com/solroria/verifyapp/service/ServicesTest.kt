/*
 * Drives the two services directly under Robolectric. The first test posts four notifications to
 * PaymentNotificationListener and waits for its background consumer to store them: only the two
 * bKash "received" texts become rows, and the second is marked as a repeat. The second test
 * creates WatchdogService and checks its foreground notification, a held wake lock and a "Tick..."
 * log line, then checks that the wake lock is released after destroy.
 */
package com.solroria.verifyapp.service

import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import com.solroria.verifyapp.repository.PaymentRepository
import com.solroria.verifyapp.resetAppState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class ServicesTest {

    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Arguments are package, op package, id, tag, uid, pid, notification, user, group key and post
     * time; the title "Payment" ends up at the front of the listener's joined text.
     */
    private fun posted(packageName: String, text: String) = StatusBarNotification(
        packageName, packageName, 1, null, 0, 0,
        Notification.Builder(context, "payments").setContentTitle("Payment").setContentText(text).build(),
        Process.myUserHandle(), null, System.currentTimeMillis()
    )

    @Test
    fun paymentNotificationIsStoredAndItsRepeatFlagged() {
        resetAppState(context)
        val repository = PaymentRepository(context)
        val listener = Robolectric.buildService(PaymentNotificationListener::class.java).create().get()
        val text = "You have received Tk 1,250.50 from 01712345678. TrxID BKA1B2C3D4"

        listener.onNotificationPosted(posted("com.bKash.customerapp", text))
        // Same text from another package is dropped before parsing.
        listener.onNotificationPosted(posted("com.whatsapp", text))
        // An outgoing message parses to null and is not queued.
        listener.onNotificationPosted(posted("com.bKash.customerapp", "You have sent Tk 100 to 01812345678"))
        // A second copy of the first text, posted right away, so it falls inside the duplicate
        // window.
        listener.onNotificationPosted(posted("com.bKash.customerapp", text))

        // Waits up to 10 s because inserts happen on the listener's IO coroutine; the list is
        // newest first, so the repeat comes before the first payment.
        val (repeat, first) = runBlocking { withTimeout(10_000) { repository.allNotificationsFlow.first { it.size == 2 } } }
        // rawText starts with "Payment " because the title is joined ahead of the content text.
        assertEquals(listOf(1250.5, "01712345678", "BKA1B2C3D4", "bkash", "RECEIVED", "Payment $text"),
            listOf(first.amount, first.sender, first.txnId, first.method, first.status, first.rawText))
        assertEquals("DUPLICATE_IGNORED", repeat.status)
    }

    @Test
    fun runsInForegroundHoldingWakeLockUntilDestroyed() {
        val controller = Robolectric.buildService(WatchdogService::class.java).create()
        val service = shadowOf(controller.get())
        // The wake lock acquired while create ran.
        val wakeLock = ShadowPowerManager.getLatestWakeLock()

        assertEquals(1, service.lastForegroundNotificationId)
        assertEquals("VerifyPay Engine Active", shadowOf(service.lastForegroundNotification).contentTitle)
        assertTrue(wakeLock.isHeld)
        // The tag is polled for up to 5 s in 20 ms steps rather than read once, since the line may
        // be logged after create returns.
        val ticked = { ShadowLog.getLogsForTag("WatchdogService").any { it.msg == "Tick..." } }
        val deadline = System.currentTimeMillis() + 5_000
        while (!ticked() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(ticked())

        controller.destroy()
        // Destroying the service must release the wake lock it took in create.
        assertFalse(wakeLock.isHeld)
    }
}
