package com.solroria.verifyapp.ui.screens

import android.os.Build
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.solroria.verifyapp.datastore.SettingsDataStore

private suspend fun saveSetup(
    settings: SettingsDataStore,
    isLoading: MutableState<Boolean>,
    apiKey: MutableState<String>,
    deviceLabel: MutableState<String>,
    step: MutableIntState
) {
    isLoading.value = true
    // Id is model plus the save time in milliseconds, e.g. "Pixel 7_1700000000000", so each save
    // yields a new id.
    val generatedDeviceId = "${Build.MODEL}_${System.currentTimeMillis()}"
    settings.saveCredentials(
        apiKey = apiKey.value.trim(),
        deviceId = generatedDeviceId,
        deviceLabel = deviceLabel.value.ifEmpty { Build.MODEL }
    )
    isLoading.value = false
    // Only reached if saveCredentials returns without throwing; a failure leaves isLoading true.
    step.value = 1
}
