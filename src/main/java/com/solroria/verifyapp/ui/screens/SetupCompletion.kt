package com.solroria.verifyapp.ui.screens

import android.content.Context
import com.solroria.verifyapp.datastore.SettingsDataStore
import com.solroria.verifyapp.sync.SyncWorker

private suspend fun completeSetup(
    settings: SettingsDataStore,
    context: Context,
    onSetupComplete: () -> Unit
) {
    // Marks the service active before scheduling sync and only then leaves setup.
    settings.setServiceActive(true)
    SyncWorker.schedule(context)
    onSetupComplete()
}
