/*
 * Composables for the five tabs. Each collects a Flow from the repository or the settings and
 * shows the given initial value until the first emission arrives. Feed and Logs share
 * NotificationList, which collects the full notification list and wraps each row in a card, taking
 * the row's contents as a composable lambda. The Settings switch only writes the serviceActive
 * setting; the switch then updates from the flow, and MainActivity starts or stops the service.
 */
package com.solroria.verifyapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solroria.verifyapp.datastore.SettingsDataStore
import com.solroria.verifyapp.db.entity.NotificationEntity
import com.solroria.verifyapp.repository.PaymentRepository
import kotlinx.coroutines.launch

/** The five tabs of ui/Screen.kt, each showing what the repository or the settings hold. */
@Composable
fun DashboardScreen(repository: PaymentRepository) {
    // Shows 0 until the first count query emits.
    val total by repository.totalPaymentsFlow.collectAsState(0)
    val matched by repository.matchedPaymentsFlow.collectAsState(0)
    // The rate is already a percentage (3 matched of 4 gives 75.0), shown with one decimal as
    // "75.0%".
    val successRate by repository.successRateFlow.collectAsState(0.0)
    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Total payments: $total")
        Text("Matched payments: $matched")
        Text("Success rate: ${"%.1f".format(successRate)}%")
    }
}

@Composable
fun FeedScreen(repository: PaymentRepository) = NotificationList(repository) {
    // The amount prints with Double.toString, so 1250.5 and bkash give "৳1250.5 · bkash".
    Text("৳${it.amount} · ${it.method}", style = MaterialTheme.typography.titleMedium)
    Text("From: ${it.sender ?: "unknown"}")
    Text("TxnID: ${it.txnId ?: "none"}")
    // Status is "RECEIVED" for a new payment or "DUPLICATE_IGNORED" for a flagged repeat, as the
    // tests show.
    Text("Status: ${it.status}")
}

@Composable
fun LogsScreen(repository: PaymentRepository) = NotificationList(repository) {
    Text(it.rawText)
    // matchResult stays null until SyncWorker stores the server's answer, so unsynced rows read
    // "pending".
    Text("Status: ${it.status} · Match: ${it.matchResult ?: "pending"} · Retries: ${it.retryCount}")
}

@Composable
private fun NotificationList(repository: PaymentRepository, row: @Composable (NotificationEntity) -> Unit) {
    // remember reads the property once per repository, so recomposition keeps collecting the same
    // Flow instead of reading it again.
    val notifications by remember(repository) { repository.allNotificationsFlow }.collectAsState(emptyList())
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keys by row id, so each card keeps its identity when newer rows are inserted at the top
        // of the newest-first list.
        items(notifications, key = { it.id }) {
            Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp)) { row(it) } }
        }
    }
}

@Composable
fun SettingsScreen(settings: SettingsDataStore) {
    // Shows off until the stored value is read.
    val serviceActive by settings.serviceActiveFlow.collectAsState(false)
    val scope = rememberCoroutineScope()
    Row(Modifier.fillMaxWidth().padding(24.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Background engine", Modifier.weight(1f))
        // The switch does not hold its own state; it flips once the written value comes back
        // through the flow.
        Switch(serviceActive, onCheckedChange = { scope.launch { settings.setServiceActive(it) } })
    }
}

@Composable
fun ApiScreen(settings: SettingsDataStore) {
    // Each field stays blank until the store is read, and also when the value was never saved.
    val apiKey by settings.apiKeyFlow.collectAsState("")
    val deviceId by settings.deviceIdFlow.collectAsState("")
    val deviceLabel by settings.deviceLabelFlow.collectAsState("")
    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("API key: $apiKey")
        Text("Device ID: $deviceId")
        Text("Device label: $deviceLabel")
    }
}
