package com.solroria.verifyapp.service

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
class WatchdogServiceTest {

    @Test
    fun runsInForegroundHoldingWakeLockUntilDestroyed() {
        val controller = Robolectric.buildService(WatchdogService::class.java).create()
        val service = shadowOf(controller.get())
        val wakeLock = ShadowPowerManager.getLatestWakeLock()

        assertEquals(1, service.lastForegroundNotificationId)
        assertEquals("VerifyPay Engine Active", shadowOf(service.lastForegroundNotification).contentTitle)
        assertTrue(wakeLock.isHeld)
        val ticked = { ShadowLog.getLogsForTag("WatchdogService").any { it.msg == "Tick..." } }
        val deadline = System.currentTimeMillis() + 5_000
        while (!ticked() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(ticked())

        controller.destroy()
        assertFalse(wakeLock.isHeld)
    }
}
