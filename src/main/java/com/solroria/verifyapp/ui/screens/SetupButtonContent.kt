package com.solroria.verifyapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solroria.verifyapp.ui.theme.VPTextPrimary

/**
 * Shows a spinner in place of the label while loading; the button's own enabled state is
 * controlled elsewhere.
 */
@Composable
private fun RowScope.SetupButtonContent(isLoading: MutableState<Boolean>) {
    if (isLoading.value) {
        // Sized to 24dp so the button keeps roughly the same height as with the text.
        CircularProgressIndicator(Modifier.size(24.dp), color = VPTextPrimary)
    } else {
        Text("Continue", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
