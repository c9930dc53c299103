/*
 * Shows the commission list and lets the user add to it. The list lives in memory in the companion
 * and is shared with the other screens. After each add, the whole list is written back through
 * CommissionDataStore.
 */
package com.renlaria

import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.MaterialTheme

import com.renlaria.ledger.AppState
import com.renlaria.store.Commission
import com.renlaria.store.CommissionDataStore

import java.util.UUID

class CommissionActivity : AppCompatActivity() {

    companion object {
        /** Loaded from CommissionDataStore when AppState gets the app context; saved on every add. */
        val staticCommissionList = mutableListOf<Commission>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This must run before anything here touches the list or the store. It fills
        // staticCommissionList and sets the context that the store's preferences use, and a repeat
        // call for the same application does nothing.
        AppState.setAppContext(applicationContext)

        setContent {
            MaterialTheme {
                ListScreen("ကော်မရှင်", listOf("Name", "Rate %", "Multiplier"),
                    { staticCommissionList.map { "${it.name}   ${it.rate}%   x${it.multiplier}" } }, ::finish) { (name, rate, multiplier) ->
                    val rateValue = rate.toFloatOrNull()
                    val multiplierValue = multiplier.toIntOrNull()
                    // Checks run in order, so an empty name is refused before the numbers are
                    // read. For example "A", "12.5", "90" saves rate 12.5 and multiplier 90, while
                    // "90x" as the multiplier is refused.
                    when {
                        name.isEmpty() -> "အမည် ရိုက်ပါ"
                        rateValue == null || multiplierValue == null -> "Rate / Multiplier: number"
                        else -> {
                            // Returning null tells ListScreen the input was taken, so it resets
                            // the fields and reloads the rows.
                            staticCommissionList += Commission(UUID.randomUUID().toString(), name, rateValue, multiplierValue)
                            CommissionDataStore.save(staticCommissionList)
                            null
                        }
                    }
                }
            }
        }
    }
}
