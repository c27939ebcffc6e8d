/*
 * Defines the fixed set of app destinations, each pairing a navigation route string with a display
 * title and a Material icon. Because the class is sealed, a when over Screen can cover all five
 * objects without an else branch.
 */
package com.solroria.verifyapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.ui.graphics.vector.ImageVector

sealed class Screen(val route: String, val title: String, val icon: ImageVector) {
    object Dashboard : Screen("dashboard", "Dashboard", Icons.Filled.Dashboard)
    object Feed : Screen("feed", "Live Feed", Icons.Filled.List)
    object Settings : Screen("settings", "Settings", Icons.Filled.Settings)
    object Logs : Screen("logs", "Logs", Icons.Filled.History)
    object Api : Screen("api", "API Key", Icons.Filled.VpnKey)
}
