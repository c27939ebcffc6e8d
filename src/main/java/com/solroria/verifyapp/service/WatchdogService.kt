/*
 * Runs a foreground service that, on creation, registers a low-importance notification channel,
 * posts an ongoing notification through it, takes a partial wake lock and starts a coroutine loop
 * that logs once a minute. The channel has to exist before startForeground uses its ID. The
 * coroutine job and wake lock set up in onCreate are both released in onDestroy.
 */
package com.solroria.verifyapp.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * WatchdogService (The Engine) keeps the application alive and running in the background.
 * It acts as a foreground service holding a wake lock to prevent the OS from killing the app process,
 * and runs a periodic watchdog tick.
 */
class WatchdogService : Service() {

    private val CHANNEL_ID = "WatchdogServiceChannel"
    /**
     * Parent of every coroutine launched on serviceScope, so cancelling it in onDestroy stops the
     * tick loop.
     */
    private val serviceJob = Job()
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)
    
    /**
     * Stays null until onCreate creates and acquires it, and is held until onDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        Log.d("WatchdogService", "Service Created")
        // Runs before the builder because the notification posts to CHANNEL_ID, which must already
        // be registered.
        createNotificationChannel()
        
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("VerifyPay Engine Active")
            .setContentText("Listening for payments 24/7 in the background.")
            .setSmallIcon(android.R.drawable.ic_menu_info_details)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()

        // Promotes the service to the foreground, with ID 1 naming this ongoing notification.
        startForeground(1, notification)

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "VerifyPay::BackgroundEngineWakeLock"
        )
        // Acquired with no timeout, so the CPU stays awake until onDestroy releases it.
        wakeLock?.acquire()

        startWatchdogLoop()
    }

    private fun startWatchdogLoop() {
        serviceScope.launch {
            // isActive turns false once serviceJob is cancelled, and delay also throws on
            // cancellation, so the loop ends without waiting out the full tick.
            while (isActive) {
                Log.d("WatchdogService", "Tick...")
                
                delay(60000) // Tick every 60s
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("WatchdogService", "Service Started")
        // START_STICKY ensures the OS recreates the service if it gets killed
        return START_STICKY
    }

    /**
     * Returning null means clients cannot bind, so the service only runs when started.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("WatchdogService", "Service Destroyed")
        serviceJob.cancel()
        // The isHeld check avoids releasing a lock that was never acquired.
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
    }

    private fun createNotificationChannel() {
        val serviceChannel = NotificationChannel(
            CHANNEL_ID,
            "Background Engine Service",
            NotificationManager.IMPORTANCE_LOW
        )
        serviceChannel.description = "Ensures the payment listener is never killed by the OS."
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(serviceChannel)
    }
}
