/*
 * Hosts the Compose KeypadScreen for the commission named in the intent. In voucher mode it
 * appends the entered numbers to an existing submission in CommissionStore. Missing extras fall
 * back to an empty id, an empty name, false and -1, and any of these stops the submit callback
 * from writing. After a write it sets RESULT_OK and finishes, so the launching screen can react.
 * Outside voucher mode, submit does nothing here.
 */
package com.renlaria

import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.MaterialTheme

import com.renlaria.keypad.KeypadScreen
import com.renlaria.ledger.AppState
import com.renlaria.store.CommissionStore

class KeypadActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppState.setAppContext(applicationContext)

        val cId          = intent.getStringExtra("commissionId")   ?: ""
        val cName        = intent.getStringExtra("commissionName") ?: ""
        val addToVoucher = intent.getBooleanExtra("add_to_voucher", false)
        val vIdx         = intent.getIntExtra("submissionIndex",   -1)

        setContent {
            MaterialTheme {
                KeypadScreen(
                    commissionId      = cId,
                    commissionName    = cName,
                    isVoucherMode     = addToVoucher,
                    targetSubmissionIdx = vIdx,
                    onBack            = { finish() },
                    onSubmit          = { entries ->
                        // Only voucher mode writes the entries back into an existing submission
                        if (addToVoucher && vIdx >= 0 && cId.isNotEmpty()) {
                            // Each entry becomes a pair of its label and amount, in the order
                            // KeypadScreen returned them.
                            val numberList = entries.map { it.numLabel to it.amount }
                            // Only entries with expanded items get a grid mapping, keyed by number
                            // label. If two entries share a label, associate keeps the last one.
                            val xGridMap   = entries.filter { it.expandedItems.isNotEmpty() }
                                .associate { it.numLabel to it.expandedItems }
                            CommissionStore.addEntriesToSubmission(
                                cId, vIdx, numberList, xGridMap, this
                            )
                            setResult(RESULT_OK)
                            finish()
                        }
                    }
                )
            }
        }
    }
}
