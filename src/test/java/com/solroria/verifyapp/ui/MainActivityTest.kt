/*
 * Drives MainActivity with Robolectric and Compose test APIs. The first test covers first-run
 * setup from an empty state, and the second covers the dashboard tabs and the Settings switch over
 * seeded rows. Each test launches the activity itself with ActivityScenario, so the empty compose
 * rule is used only to find and click nodes. Assertions read DataStore flows, WorkManager's unique
 * work and Robolectric's record of started and stopped services, where WatchdogService should
 * appear.
 */
package com.solroria.verifyapp.ui

import android.app.Application
import android.content.Intent
import android.os.Build
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.solroria.verifyapp.datastore.SettingsDataStore
import com.solroria.verifyapp.payment
import com.solroria.verifyapp.repository.PaymentRepository
import com.solroria.verifyapp.resetAppState
import com.solroria.verifyapp.service.WatchdogService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val settings = SettingsDataStore(context)

    @Before
    fun setUp() = resetAppState(context)

    /**
     * Waits up to 10 seconds until some node shows exactly this text, since screens fill in from
     * asynchronous flows; a timeout fails the test.
     */
    private fun show(text: String) {
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * A null intent, meaning no start or stop was recorded, yields a null class name and fails the
     * comparison.
     */
    private fun assertEngine(intent: Intent?) = assertEquals(WatchdogService::class.java.name, intent?.component?.className)

    @Test
    fun setupSavesCredentialsStartsEngineAndOpensDashboard() {
        // a device creates the manifest's providers at process start; Robolectric only when asked
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.solroria.verifyapp.androidx-startup")
        ActivityScenario.launch(MainActivity::class.java)
        show("Continue")
        rule.onNodeWithText("Continue").assertIsNotEnabled()
        // The padded key is expected back trimmed, as key-123, in the check below.
        rule.onNodeWithText("API Key").performTextInput(" key-123 ")
        rule.onNodeWithText("Device Label").performTextInput("Counter 1")
        rule.onNodeWithText("Continue").assertIsEnabled().performClick()
        show("Start Engine")
        rule.onNodeWithText("Start Engine").performClick()
        show("Total payments: 0")

        runBlocking {
            assertEquals(listOf("key-123", "Counter 1", true), listOf(settings.apiKeyFlow.first(), settings.deviceLabelFlow.first(), settings.serviceActiveFlow.first()))
            // The device id is never typed in; it is expected to begin with the device model and
            // an underscore.
            assertTrue(settings.deviceIdFlow.first().startsWith("${Build.MODEL}_"))
        }
        // Exactly one work entry under the name payment_sync means setup enqueued the sync as
        // unique work.
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("payment_sync").get().size)
        // nextStartedService removes and returns the earliest recorded start intent.
        assertEngine(shadowOf(context).nextStartedService)
    }

    @Test
    fun tabsShowStoredDataAndSettingsSwitchStopsEngine() {
        runBlocking {
            settings.saveCredentials("key-1", "device-1", "Counter")
            settings.setServiceActive(true)
            val repository = PaymentRepository(context)
            val matched = repository.insertOrIgnoreDuplicate(payment("BKA1B2C3D4", 1250.5))
            repository.insertOrIgnoreDuplicate(payment("NGD7A8B9C0", 80.0))
            // One of two rows is matched, giving a success rate of 50.0%. The single retry on that
            // row shows as Retries: 1 on the Logs tab.
            repository.markSynced(matched, "7", "MATCHED")
            repository.incrementRetry(matched)
        }
        // serviceActive was saved as true, so launching starts the engine without any tap.
        ActivityScenario.launch(MainActivity::class.java)
        listOf("Total payments: 2", "Matched payments: 1", "Success rate: 50.0%").forEach(::show)
        assertEngine(shadowOf(context).nextStartedService)

        rule.onNodeWithText("Live Feed").performClick()
        // The synced row still shows Status: RECEIVED here; its match result is checked on the
        // Logs tab.
        listOf("৳1250.5 · bkash", "From: 01712345678", "TxnID: BKA1B2C3D4", "Status: RECEIVED").forEach(::show)
        rule.onNodeWithText("Logs").performClick()
        listOf("You have received Tk 1250.5 from 01712345678. TrxID BKA1B2C3D4", "Status: RECEIVED · Match: MATCHED · Retries: 1").forEach(::show)
        rule.onNodeWithText("API Key").performClick()
        listOf("API key: key-1", "Device ID: device-1", "Device label: Counter").forEach(::show)

        rule.onNodeWithText("Settings").performClick()
        // onNode requires the engine switch to be the only toggleable node. It starts on because
        // serviceActive is true.
        rule.onNode(isToggleable()).assertIsOn().performClick()
        // Waits for the saved flag to turn false, then for the UI to go idle, so the stop intent
        // is recorded before it is read.
        rule.waitUntil(10_000) { runBlocking { !settings.serviceActiveFlow.first() } }
        rule.waitForIdle()
        assertEngine(shadowOf(context).nextStoppedService)
    }
}
