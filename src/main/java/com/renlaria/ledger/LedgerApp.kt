/*
 * Main ledger screen. It reads sales times, commissions and the chosen commission's vouchers from
 * the stores, then shows chip rows to pick a time and a commission, and below them the debt entry,
 * today's vouchers and the keypad. Choices go to AppState, and other screens open as activities
 * with extras. A keypad submit writes a voucher through CommissionStore, whose version bump makes
 * the voucher list reload.
 */
package com.renlaria.ledger

import android.content.Intent

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.os.bundleOf
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState

import com.renlaria.BrokerWeeklySummaryActivity
import com.renlaria.Chips
import com.renlaria.CommissionActivity
import com.renlaria.DebtListActivity
import com.renlaria.KeypadActivity
import com.renlaria.SellerSettingsActivity
import com.renlaria.keypad.KeypadScreen
import com.renlaria.rememberAppState
import com.renlaria.store.CommissionStore
import com.renlaria.store.DebtStore
import com.renlaria.store.SalesTimeStore
import com.renlaria.toCommaString

/** The whole ledger app: sales time and commission choice, the keypad, the vouchers and debts. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LedgerApp() {
    val context = LocalContext.current
    val state = rememberAppState()
    // Stores are read again each time the screen comes back to the front or submissions change.
    val lifecycle by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    val version by CommissionStore.dataVersion
    val salesTimes = remember(lifecycle) { SalesTimeStore.getSalesTimes(context) }
    val commissions = remember(lifecycle) { CommissionActivity.staticCommissionList.toList() }
    // The saved sales time is used only while it still exists; otherwise the first one is taken.
    // With no sales times the id is empty, which later hides the keypad.
    val timeId = salesTimes.find { it.id == state.salesTimeId }?.id ?: salesTimes.firstOrNull()?.id ?: ""
    // Null when no commission is picked or the picked one is gone, which stops the screen after
    // the chip rows.
    val commission = commissions.find { it.commissionId == state.commissionId }

    // Keyed on Unit, so this runs once when the screen enters composition. With no sales times, it
    // opens the settings activity with the openSalesTime extra set.
    LaunchedEffect(Unit) {
        if (salesTimes.isEmpty()) {
            context.startActivity(Intent(context, SellerSettingsActivity::class.java).putExtra("openSalesTime", true))
        }
    }

    // Extras go through bundleOf, so each value must be a type a Bundle takes; here they are
    // String, Boolean, Int and Float.
    fun open(screen: Class<*>, vararg extras: Pair<String, Any>) =
        context.startActivity(Intent(context, screen).putExtras(bundleOf(*extras)))

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TopAppBar(
            title = { Text(state.date) },
            actions = {
                TextButton(onClick = { open(CommissionActivity::class.java) }) { Text("ကော်မရှင်") }
                IconButton(onClick = { open(SellerSettingsActivity::class.java) }) { Icon(Icons.Default.Settings, "Settings") }
            }
        )
        Chips(salesTimes.map { it.id to it.name }, timeId) { state.selectSalesTime(it) }
        Chips(commissions.map { it.commissionId to it.name }, state.commissionId) { state.commissionId = it }
        if (commission == null) return@Column
        val id = commission.commissionId
        val name = commission.name
        Row {
            TextButton(onClick = { open(DebtListActivity::class.java, "commissionId" to id, "commissionName" to name) }) { Text("အကြွေးစာရင်း") }
            TextButton(onClick = {
                open(BrokerWeeklySummaryActivity::class.java, "commissionId" to id, "commissionName" to name,
                    "commissionRate" to commission.rate, "multiplier" to commission.multiplier)
            }) { Text("Weekly") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            var debt by remember { mutableStateOf("") }
            var payable by remember { mutableStateOf(true) }
            OutlinedTextField(debt, { debt = it }, Modifier.weight(1f), label = { Text("အကြွေး") }, singleLine = true)
            FilterChip(selected = payable, onClick = { payable = !payable }, label = { Text(if (payable) "ပေးရန်" else "ရရန်") })
            TextButton(onClick = {
                debt.toIntOrNull()?.takeIf { it > 0 }?.let { DebtStore.addDebt(id, it, payable) }
                debt = ""
            }) { Text("Add debt") }
        }
        // version is the store's counter, bumped on every write, so a new submission shows without
        // leaving the screen.
        val submissions = remember(id, version, lifecycle) { CommissionStore.getSubmissions(id) }
        submissions.forEachIndexed { i, voucher ->
            if (voucher.date != state.date || voucher.timeOfDay != timeId) return@forEachIndexed
            Text("Voucher ${i + 1}: ${voucher.total.toCommaString()}", Modifier.fillMaxWidth().clickable {
                open(KeypadActivity::class.java, "add_to_voucher" to true, "commissionId" to id,
                    "commissionName" to name, "submissionIndex" to i)
            }.padding(8.dp))
        }
        if (timeId.isEmpty()) return@Column
        // Each entry is flattened to its items, so "12R" is saved as its two pairs. Back clears
        // the commission, which hides everything below the chips.
        KeypadScreen(id, name, isVoucherMode = false, targetSubmissionIdx = -1, onBack = { state.commissionId = "" }) { entries ->
            CommissionStore.addSubmission(id, state.date, timeId, entries.flatMap { it.items })
        }
    }
}
