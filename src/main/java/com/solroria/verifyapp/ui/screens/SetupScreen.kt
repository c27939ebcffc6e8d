/*
 * Two-step first-run screen. SetupScreen holds the field texts, the loading flag and the step as
 * remembered state, and passes those holders to the suspend helpers so they can write back.
 * saveSetup stores the key, a generated device id and the label, then moves to step 1.
 * completeSetup turns the engine setting on and schedules sync before calling onSetupComplete.
 * MainActivity reacts twice to that sequence: the setting starts WatchdogService through its
 * effect, and the callback switches to the tabs.
 */
package com.solroria.verifyapp.ui.screens

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solroria.verifyapp.datastore.SettingsDataStore
import com.solroria.verifyapp.sync.SyncWorker
import com.solroria.verifyapp.ui.theme.VPTextPrimary
import kotlinx.coroutines.launch

/**
 * First-launch setup. Step 0 saves the API key and device label; step 1 asks for notification
 * access and then starts the engine and leaves setup.
 */
@Composable
fun SetupScreen(settings: SettingsDataStore, onSetupComplete: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as MutableState objects rather than delegated values, so saveSetup can change them from
    // its coroutine.
    val isLoading = remember { mutableStateOf(false) }
    val apiKey = remember { mutableStateOf("") }
    val deviceLabel = remember { mutableStateOf("") }
    // Step 0 collects credentials; any other value shows the access and start controls.
    val step = remember { mutableIntStateOf(0) }

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("VerifyApp Setup", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        if (step.intValue == 0) {
            // Positional arguments are the value, onValueChange and modifier.
            OutlinedTextField(apiKey.value, { apiKey.value = it }, Modifier.fillMaxWidth(), label = { Text("API Key") })
            OutlinedTextField(deviceLabel.value, { deviceLabel.value = it }, Modifier.fillMaxWidth(), label = { Text("Device Label") })
            // Disabled while the key is blank or a save is running.
            Button(
                onClick = { scope.launch { saveSetup(settings, isLoading, apiKey, deviceLabel, step) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = apiKey.value.isNotBlank() && !isLoading.value
            ) { SetupButtonContent(isLoading) }
        } else {
            Text("Allow notification access so payments can be read.")
            OutlinedButton(
                onClick = { context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Open Notification Access") }
            Button(
                onClick = { scope.launch { completeSetup(settings, context, onSetupComplete) } },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Start Engine") }
        }
    }
}

private suspend fun saveSetup(
    settings: SettingsDataStore,
    isLoading: MutableState<Boolean>,
    apiKey: MutableState<String>,
    deviceLabel: MutableState<String>,
    step: MutableIntState
) {
    isLoading.value = true
    // A new id is made on every save: with Build.MODEL "X1" and a clock reading of 123456 ms it
    // would be "X1_123456".
    val generatedDeviceId = "${Build.MODEL}_${System.currentTimeMillis()}"
    settings.saveCredentials(
        apiKey = apiKey.value.trim(),
        deviceId = generatedDeviceId,
        deviceLabel = deviceLabel.value.ifEmpty { Build.MODEL }
    )
    isLoading.value = false
    // Moving to step 1 only after the write means the next screen runs with credentials already
    // stored.
    step.intValue = 1
}

private suspend fun completeSetup(
    settings: SettingsDataStore,
    context: Context,
    onSetupComplete: () -> Unit
) {
    // This write is what MainActivity's effect reacts to by starting WatchdogService.
    settings.setServiceActive(true)
    // Because of KEEP, running setup again does not queue a second periodic sync.
    SyncWorker.schedule(context)
    // MainActivity's callback sets setupDone, which replaces this screen with the tabs.
    onSetupComplete()
}

@Composable
private fun RowScope.SetupButtonContent(isLoading: MutableState<Boolean>) {
    if (isLoading.value) {
        // The spinner replaces the label while saveSetup runs.
        CircularProgressIndicator(Modifier.size(24.dp), color = VPTextPrimary)
    } else {
        Text("Continue", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
