/*
 * Entry point of the UI. onCreate builds one SettingsDataStore and one PaymentRepository and hands
 * them to Compose. The saved API key is read once; nothing is drawn until that read finishes. Then
 * a blank key shows SetupScreen until its callback sets setupDone, and otherwise MainTabs.
 * Separately, the serviceActive setting drives a LaunchedEffect that starts or stops
 * WatchdogService whenever the value changes. MainTabs pairs a bottom bar built from the route,
 * icon and title of each entry in tabs with a NavHost that maps those routes to the tab screens.
 */
package com.solroria.verifyapp.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.solroria.verifyapp.datastore.SettingsDataStore
import com.solroria.verifyapp.repository.PaymentRepository
import com.solroria.verifyapp.service.WatchdogService
import com.solroria.verifyapp.ui.screens.ApiScreen
import com.solroria.verifyapp.ui.screens.DashboardScreen
import com.solroria.verifyapp.ui.screens.FeedScreen
import com.solroria.verifyapp.ui.screens.LogsScreen
import com.solroria.verifyapp.ui.screens.SettingsScreen
import com.solroria.verifyapp.ui.screens.SetupScreen
import com.solroria.verifyapp.ui.theme.VerifyAppTheme
import kotlinx.coroutines.flow.first

/** Setup until an API key is saved, then the five tabs; WatchdogService runs while the setting is on. */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built with the activity, but the store resolves to the application context, so it is the
        // same store the worker and the services use.
        val settings = SettingsDataStore(this)
        val repository = PaymentRepository(this)
        setContent {
            VerifyAppTheme {
                // produceState starts at null and fills in one read; later key changes do not
                // update it, which is why setupDone is needed to leave setup.
                val savedApiKey by produceState<String?>(null) { value = settings.apiKeyFlow.first() }
                // rememberSaveable keeps the flag across configuration changes within this
                // activity.
                var setupDone by rememberSaveable { mutableStateOf(false) }
                // Starting from null, not false, keeps the effect idle until the stored value is
                // known, so it never stops a running service on a placeholder.
                val serviceActive by settings.serviceActiveFlow.collectAsState(null)
                // Keyed on the value, so the effect reruns each time the setting changes.
                LaunchedEffect(serviceActive) {
                    val engine = Intent(this@MainActivity, WatchdogService::class.java)
                    when (serviceActive) {
                        // A service started this way must call startForeground shortly after
                        // starting; ServicesTest checks that WatchdogService does.
                        true -> startForegroundService(engine)
                        false -> stopService(engine)
                        null -> Unit
                    }
                }
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // Leaves the surface empty while the key is still loading.
                    val apiKey = savedApiKey ?: return@Surface
                    // On a fresh install the key is "" and setupDone is false, so setup shows;
                    // after onSetupComplete the tabs show without rereading the key.
                    if (apiKey.isBlank() && !setupDone) {
                        SetupScreen(settings) { setupDone = true }
                    } else {
                        MainTabs(repository, settings)
                    }
                }
            }
        }
    }
}

/**
 * The list order is the bottom-bar order; Dashboard is also the start destination.
 */
private val tabs = listOf(Screen.Dashboard, Screen.Feed, Screen.Settings, Screen.Logs, Screen.Api)

@Composable
private fun MainTabs(repository: PaymentRepository, settings: SettingsDataStore) {
    val navController = rememberNavController()
    // The route is null before the graph is set, and then no tab appears selected.
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    Scaffold(bottomBar = {
        NavigationBar {
            tabs.forEach { screen ->
                NavigationBarItem(
                    selected = currentRoute == screen.route,
                    onClick = {
                        navController.navigate(screen.route) {
                            // Popping back to Dashboard with saveState keeps the back stack at
                            // most Dashboard plus one tab and saves the state of the tab being
                            // left.
                            popUpTo(Screen.Dashboard.route) { saveState = true }
                            // Prevents a second copy when the current tab is tapped again.
                            launchSingleTop = true
                            // Brings back the state saved when this tab was last left.
                            restoreState = true
                        }
                    },
                    icon = { Icon(screen.icon, contentDescription = null) },
                    label = { Text(screen.title) }
                )
            }
        }
    }) { padding ->
        NavHost(navController, startDestination = Screen.Dashboard.route, Modifier.padding(padding)) {
            // Every tab receives the same repository and settings instances created in onCreate.
            composable(Screen.Dashboard.route) { DashboardScreen(repository) }
            composable(Screen.Feed.route) { FeedScreen(repository) }
            composable(Screen.Settings.route) { SettingsScreen(settings) }
            composable(Screen.Logs.route) { LogsScreen(repository) }
            composable(Screen.Api.route) { ApiScreen(settings) }
        }
    }
}
