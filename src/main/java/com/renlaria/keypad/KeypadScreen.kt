/*
 * Number-entry keypad. The keys type into either the number or the amount field. Add checks the
 * pair against the closed-number stores and appends an entry, and submit hands the collected
 * entries to the caller and empties the list. An entry such as "12R" is expanded at once into the
 * number and its reverse, with the reverse amount set by the seller's reverse switch.
 */
package com.renlaria.keypad

import android.widget.Toast

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.renlaria.store.CloseNumberStore
import com.renlaria.store.SellerPrefs
import com.renlaria.store.TopCloseNumberStore
import com.renlaria.toCommaString

/** One typed entry: "12" has no expanded items, "12R" expands to 12 and its reverse. */
class KeypadEntry(val numLabel: String, val amount: Int, val expandedItems: List<Pair<String, Int>>) {
    /**
     * A plain entry counts as itself. Totals and submission both use items, so an "R" entry counts
     * all of its expanded pairs.
     */
    val items get() = expandedItems.ifEmpty { listOf(numLabel to amount) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KeypadScreen(
    commissionId: String,
    commissionName: String,
    isVoucherMode: Boolean,
    targetSubmissionIdx: Int,
    onBack: () -> Unit,
    onSubmit: (List<KeypadEntry>) -> Unit
) {
    val context = LocalContext.current
    // Keyed on commissionId, so picking another commission starts an empty list, while the typed
    // number and amount are kept.
    val entries = remember(commissionId) { mutableStateListOf<KeypadEntry>() }
    var number by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    // Selects which field the keys write to; add resets it to the number field.
    var typingAmount by remember { mutableStateOf(false) }

    fun type(key: String) {
        val field = if (typingAmount) amount else number
        // Backspace on an empty field leaves it empty.
        val typed = if (key == "⌫") field.dropLast(1) else field + key
        if (typingAmount) amount = typed else number = typed
    }

    fun add() {
        // Takes two digits and an optional R, and the whole input must match. "12" gives ["12"],
        // "12R" gives ["12", "21"], and "11R" gives just ["11"] after distinct.
        val match = Regex("(\\d)(\\d)(R?)").matchEntire(number)
        val value = amount.toIntOrNull() ?: 0
        val num = match?.groupValues?.let { it[1] + it[2] } ?: ""
        val withReverse = match?.groupValues?.get(3) == "R"
        val numbers = if (withReverse) listOf(num, num.reversed()).distinct() else listOf(num)
        val closed = CloseNumberStore.get(context)
        val topClosed = TopCloseNumberStore.get(context)
        val error = when {
            match == null -> "ဂဏန်း နှစ်လုံး ရိုက်ပါ"
            value <= 0 -> "ငွေပမာဏ ရိုက်ပါ"
            else -> numbers.find { it in closed || it.take(1) in topClosed }?.let { "$it ပိတ်ထားသည်" }
        }
        // Toast.show returns Unit, so this line both shows the message and leaves add without
        // entering anything.
        if (error != null) return Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
        // The reverse gets half the amount when the reverse switch is on, the whole amount when off.
        val reverseAmount = if (SellerPrefs.isReverseEnabled(context)) value / 2 else value
        // With amount 101 and the switch on, "12R" becomes [("12", 101), ("21", 50)], because the
        // halving drops the remainder.
        val expanded = if (withReverse) numbers.mapIndexed { i, n -> n to if (i == 0) value else reverseAmount } else emptyList()
        entries += KeypadEntry(number, value, expanded)
        number = ""
        amount = ""
        typingAmount = false
    }

    Column {
        TopAppBar(
            title = { Text(if (isVoucherMode) "$commissionName #${targetSubmissionIdx + 1}" else commissionName) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } }
        )
        Row {
            listOf("Number: $number", "Amount: $amount").forEachIndexed { i, label ->
                Text(label, Modifier.weight(1f).clickable { typingAmount = i == 1 }
                    .background(if (typingAmount == (i == 1)) Color(0xFFBBDEFB) else Color.Transparent).padding(8.dp))
            }
        }
        entries.forEach { Text("${it.numLabel}   ${it.amount.toCommaString()}", Modifier.padding(horizontal = 8.dp)) }
        // The list rows show the typed amount, but the total sums the expanded items, so the "12R"
        // entry above adds 151.
        Text("Total: ${entries.sumOf { e -> e.items.sumOf { it.second } }.toCommaString()}", Modifier.padding(8.dp))
        listOf("123", "456", "789", "R0⌫").forEach { keys ->
            Row {
                keys.forEach { key ->
                    Button(onClick = { type("$key") }, modifier = Modifier.weight(1f).padding(2.dp)) { Text("$key") }
                }
            }
        }
        Row {
            Button(onClick = ::add, modifier = Modifier.weight(1f).padding(2.dp)) { Text("Add") }
            Button(onClick = {
                if (entries.isNotEmpty()) {
                    // A copy goes out before the clear, so the receiver keeps its entries after
                    // the list is emptied. An empty list submits nothing.
                    onSubmit(entries.toList())
                    entries.clear()
                }
            }, modifier = Modifier.weight(1f).padding(2.dp)) { Text("Submit") }
        }
    }
}
