/*
 * Starts the ledger UI. It gives AppState the application context, then composes PreviewLedger,
 * the same function the IDE preview renders, which wraps LedgerApp in MaterialTheme.
 * rememberAppState keeps one AppState across recompositions of its caller.
 */
package com.renlaria

import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.tooling.preview.Preview

import com.renlaria.ledger.AppState

class LedgerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppState.setAppContext(applicationContext)

        setContent { PreviewLedger() }
    }
}

@Composable
fun rememberAppState() = remember { AppState() }

@Preview(showBackground = true)
@Composable
fun PreviewLedger() {
    MaterialTheme { com.renlaria.ledger.LedgerApp() }
}
