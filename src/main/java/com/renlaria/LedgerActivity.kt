package com.renlaria

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

import com.renlaria.ledger.AppState

@Composable
fun rememberAppState() = AppState()

@Preview(showBackground = true)
@Composable
fun PreviewLedger() {
    // The preview draws the whole ledger app under the default Material theme.
    MaterialTheme { com.renlaria.ledger.LedgerApp() }
}
