/*
 * Keeps the app's settings (API key, device id and label, whether the background engine is on, and
 * the server URL) in one preferences DataStore named "settings". Each value is read as a Flow that
 * falls back to a default when its key is absent, and is written through suspend edits. Callers
 * take first() for a one-time read or collect the flow for updates, and every edit makes the flows
 * emit again.
 */
package com.solroria.verifyapp.datastore

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one DataStore per process for this name; it is internal so the test support
 * can clear the same store.
 */
internal val Context.settingsDataStore by preferencesDataStore(name = "settings")

class SettingsDataStore(context: Context) {

    // Resolving through the application context gives the same store whether this class is built
    // from an activity, a worker or a test.
    private val dataStore = context.applicationContext.settingsDataStore

    private companion object {
        val API_KEY = stringPreferencesKey("api_key")
        val DEVICE_ID = stringPreferencesKey("device_id")
        val DEVICE_LABEL = stringPreferencesKey("device_label")
        val SERVICE_ACTIVE = booleanPreferencesKey("service_active")
        val SERVER_URL = stringPreferencesKey("server_url")
    }

    // A missing key reads as "", so callers test isBlank rather than null; MainActivity shows
    // setup while the stored key is blank.
    val apiKeyFlow: Flow<String> = dataStore.data.map { it[API_KEY] ?: "" }
    val deviceIdFlow: Flow<String> = dataStore.data.map { it[DEVICE_ID] ?: "" }
    val deviceLabelFlow: Flow<String> = dataStore.data.map { it[DEVICE_LABEL] ?: "" }
    val serviceActiveFlow: Flow<Boolean> = dataStore.data.map { it[SERVICE_ACTIVE] ?: false }

    /** The verification server; by default the one on this machine. */
    val serverUrlFlow: Flow<String> = dataStore.data.map { it[SERVER_URL] ?: "http://localhost:8080" }

    // All three values go in one edit, so a reader never sees a new key paired with an old device
    // id.
    suspend fun saveCredentials(apiKey: String, deviceId: String, deviceLabel: String) {
        dataStore.edit {
            it[API_KEY] = apiKey
            it[DEVICE_ID] = deviceId
            it[DEVICE_LABEL] = deviceLabel
        }
    }

    suspend fun setServiceActive(active: Boolean) {
        dataStore.edit { it[SERVICE_ACTIVE] = active }
    }

    suspend fun setServerUrl(url: String) {
        dataStore.edit { it[SERVER_URL] = url }
    }
}
