/*
 * Turns notifications posted by payment packages into stored rows. onNotificationPosted drops
 * other packages, joins the title with the big text (or the plain text), parses it, and queues the
 * resulting entity on an unbounded channel. A single coroutine on the service's IO scope drains
 * the channel into insertOrIgnoreDuplicate one entity at a time. Cancelling the scope in onDestroy
 * stops that consumer, so entities still queued at that moment are not stored.
 */
package com.solroria.verifyapp.service

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.solroria.verifyapp.db.entity.NotificationEntity
import com.solroria.verifyapp.parser.ParserFactory
import com.solroria.verifyapp.repository.PaymentRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Receives the notifications of the payment apps, parses them and stores each incoming payment.
 */
class PaymentNotificationListener : NotificationListenerService() {

    /**
     * Room writes run on this IO scope, off the thread that delivers notifications.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Lazy, because applicationContext is only available once the service is attached, after its
     * fields are initialised.
     */
    private val repository by lazy { PaymentRepository(applicationContext) }

    /** Stored one at a time, in arrival order, so a repeat sees the row of the one before it. */
    private val payments = Channel<NotificationEntity>(Channel.UNLIMITED).also { channel ->
        serviceScope.launch { for (entity in channel) repository.insertOrIgnoreDuplicate(entity) }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val packageName = sbn.packageName
        if (!ParserFactory.isPaymentApp(packageName)) return

        val extras = sbn.notification.extras
        // The title comes first, then the big text or else the text, joined by one space: title
        // "Payment" and text "You have received…" give "Payment You have received…", which becomes
        // rawText.
        val text = listOfNotNull(
            extras.getCharSequence(Notification.EXTRA_TITLE),
            extras.getCharSequence(Notification.EXTRA_BIG_TEXT) ?: extras.getCharSequence(Notification.EXTRA_TEXT)
        ).joinToString(" ")
        // A null parse means the text is not an incoming payment, for example a "sent" message,
        // and nothing is queued.
        val parsed = ParserFactory.parse(text, packageName) ?: return

        // On an UNLIMITED channel trySend never suspends, so the callback returns at once; its
        // result is not checked.
        payments.trySend(
            NotificationEntity(
                amount = parsed.amount,
                sender = parsed.sender,
                txnId = parsed.txnId,
                method = parsed.method,
                rawText = parsed.rawText,
                appPackage = parsed.appPackage,
                timestamp = parsed.timestamp
            )
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
    }
}
