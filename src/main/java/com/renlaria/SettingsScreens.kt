/*
 * Settings screens built on one generic list screen. Each activity gives ListScreen a load
 * function that turns a store's contents into row strings, plus add and remove callbacks that
 * write to the store. After every add or remove, ListScreen bumps a version counter, which makes
 * it call load again, so the rows always come from the store rather than from local state. Chips
 * is the shared single-choice row, used here for sales times.
 */
package com.renlaria

import android.os.Bundle
import android.widget.Toast

import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.renlaria.store.CloseNumberStore
import com.renlaria.store.SalesTimeStore
import com.renlaria.store.TextReplacementStore
import com.renlaria.store.TopCloseNumberStore
import com.renlaria.store.VoucherHistoryStore
import com.renlaria.store.WinningNumberStore

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale

/**
 * A title bar with back, input fields with an add (onAdd gives a message to refuse the input, or
 * null once it is saved), and the list of items, each with a remove when onRemove is given.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListScreen(
    title: String,
    fields: List<String>,
    load: () -> List<String>,
    onBack: () -> Unit,
    initial: List<String> = fields.map { "" },
    onRemove: ((Int, String) -> Unit)? = null,
    extra: @Composable () -> Unit = {},
    onAdd: ((List<String>) -> String?)? = null
) {
    val context = LocalContext.current
    // The field texts start from initial and survive recomposition. There is one text per entry in
    // fields, and the add button reads them by the same index.
    val values = remember { mutableStateListOf(*initial.toTypedArray()) }
    var version by remember { mutableIntStateOf(0) }
    // Keyed on version, so load runs once at first and again only after an add or remove bumps the
    // counter.
    val items = remember(version) { load() }
    Column {
        TopAppBar(
            title = { Text(title) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } }
        )
        extra()
        // Without onAdd no input row is drawn, and the screen only lists.
        if (onAdd != null) Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            fields.forEachIndexed { i, field ->
                OutlinedTextField(values[i], { values[i] = it }, Modifier.weight(1f), label = { Text(field) }, singleLine = true)
            }
            // Inputs are trimmed before onAdd sees them. On refusal the typed values stay so they
            // can be corrected; on success they go back to initial rather than to blank, so a
            // default such as today's date stays in place.
            Button(onClick = {
                val error = onAdd(values.map { it.trim() })
                if (error != null) Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
                else initial.forEachIndexed { i, value -> values[i] = value }
                version++
            }) { Text("Add") }
        }
        LazyColumn {
            itemsIndexed(items) { i, item ->
                Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(item, Modifier.weight(1f).padding(vertical = 12.dp))
                    // The index passed is the row's place in the loaded list, so stores that
                    // remove by index rely on load keeping their order.
                    if (onRemove != null) TextButton(onClick = { onRemove(i, item); version++ }) { Text("Remove") }
                }
            }
        }
    }
}

/** One chip per (id, name) option; the chip of the selected id is marked. */
@Composable
fun Chips(options: List<Pair<String, String>>, selected: String, onPick: (String) -> Unit) {
    // Scrolls sideways so many options fit in one row. The marked chip is the one whose id equals
    // selected, so an empty or unknown id marks none.
    Row(Modifier.horizontalScroll(rememberScrollState())) {
        options.forEach { (id, name) ->
            FilterChip(selected = id == selected, onClick = { onPick(id) }, label = { Text(name) }, modifier = Modifier.padding(4.dp))
        }
    }
}

/**
 * matches needs the whole string to fit, so "05" passes while "5" and "123" fail.
 */
private val TWO_DIGITS = Regex("\\d\\d")

class CloseNumberActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                // Removal is by value; the store keeps a set, and each displayed row is the stored
                // value itself.
                ListScreen("Close Numbers", listOf("Number"), { CloseNumberStore.get(this) }, ::finish,
                    onRemove = { _, number -> CloseNumberStore.remove(this, number) }) { (number) ->
                    if (number.matches(TWO_DIGITS)) { CloseNumberStore.add(this, number); null } else "ဂဏန်း နှစ်လုံး ရိုက်ပါ"
                }
            }
        }
    }
}

class TopCloseNumberActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                ListScreen("Top Close Numbers", listOf("Digit"), { TopCloseNumberStore.get(this) }, ::finish,
                    onRemove = { _, digit -> TopCloseNumberStore.remove(this, digit) }) { (digit) ->
                    if (digit.matches(Regex("\\d"))) { TopCloseNumberStore.add(this, digit); null } else "ဂဏန်း တစ်လုံး ရိုက်ပါ"
                }
            }
        }
    }
}

class SalesTimeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                // Rows are names in stored order, so the remove index from ListScreen matches the
                // store's own index.
                ListScreen("Sales Time", listOf("Name"), { SalesTimeStore.getSalesTimes(this).map { it.name } }, ::finish,
                    onRemove = { i, _ -> SalesTimeStore.remove(this, i) }) { (name) ->
                    if (name.isNotEmpty()) { SalesTimeStore.add(this, name); null } else "အမည် ရိုက်ပါ"
                }
            }
        }
    }
}

class TextReplacementActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                ListScreen("Text Replacement", listOf("From", "To"),
                    { TextReplacementStore.get(this).map { "${it.first} → ${it.second}" } }, ::finish,
                    onRemove = { i, _ -> TextReplacementStore.remove(this, i) }) { (from, to) ->
                    if (from.isNotEmpty()) { TextReplacementStore.add(this, from, to); null } else "From ရိုက်ပါ"
                }
            }
        }
    }
}

class VoucherEditHistoryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Made once per activity, and with Locale.US the time stamp layout and digits don't follow
        // the device language.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        setContent {
            MaterialTheme {
                ListScreen("Voucher History", emptyList(), {
                    // Records are shown newest first. The commission name comes from the in-memory
                    // list and falls back to the raw id, and the voucher index is shown one-based.
                    // There are no fields and no onAdd, so this screen only lists.
                    VoucherHistoryStore.getRecords(this).reversed().map { record ->
                        val name = CommissionActivity.staticCommissionList.find { it.commissionId == record.commissionId }?.name
                        "${format.format(Date(record.time))}  ${name ?: record.commissionId} #${record.voucherIndex + 1}\n+ ${record.added}"
                    }
                }, ::finish)
            }
        }
    }
}

class WinningNumberActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once when the activity starts, so the chips and row names don't change while it
        // stays open.
        val salesTimes = SalesTimeStore.getSalesTimes(this)
        setContent {
            MaterialTheme {
                // Starts on the first sales time, or empty when there are none, which makes every
                // add below be refused.
                var timeId by remember { mutableStateOf(salesTimes.firstOrNull()?.id ?: "") }
                ListScreen("Winning Numbers", listOf("Date", "Number"), {
                    WinningNumberStore.getAll(this).map { (date, id, number) ->
                        "$date  ${salesTimes.find { it.id == id }?.name ?: id}  $number"
                    }
                }, ::finish, initial = listOf(LocalDate.now().toString(), ""),
                    extra = { Chips(salesTimes.map { it.id to it.name }, timeId) { timeId = it } }) { (date, number) ->
                    when {
                        // Checks run in order: first a date that LocalDate cannot parse as ISO,
                        // then a number that isn't two digits, then no sales time. A second add
                        // for the same date and time replaces the stored number.
                        runCatching { LocalDate.parse(date) }.isFailure -> "yyyy-MM-dd"
                        !number.matches(TWO_DIGITS) -> "ဂဏန်း နှစ်လုံး ရိုက်ပါ"
                        timeId.isEmpty() -> "Sales Time"
                        else -> { WinningNumberStore.setWinningNumber(this, date, timeId, number); null }
                    }
                }
            }
        }
    }
}
