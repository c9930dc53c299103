/*
 * Shows a weekly profit-and-loss summary for one broker commission. The activity reads the
 * commission id, name, rate and multiplier from its intent and hands them to a Compose screen. The
 * screen builds one row per weekday and sales time with calculateBrokerSummary, which reads
 * CommissionStore submissions and WinningNumberStore results, then sums the rows into totals for a
 * table, a total row and a card. Rows are rebuilt when the chosen Monday or either store's
 * dataVersion changes, and the share button copies a text digest that buildWeeklyCopyText builds
 * from the same rows and totals.
 */
package com.renlaria

import android.content.Context
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renlaria.ledger.AppState
import com.renlaria.store.CommissionStore
import com.renlaria.store.SalesTimeStore
import com.renlaria.store.WinningNumberStore
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * Registers the application context with AppState before composing, so the stores are read only
 * after it is set. Missing extras fall back to an empty id, a rate of 0 (nothing deducted) and a
 * multiplier of 0, which makes every payout 0.
 */
class BrokerWeeklySummaryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppState.setAppContext(applicationContext)

        setContent {
            MaterialTheme {
                BrokerWeeklySummaryScreen(
                    commissionId   = intent.getStringExtra("commissionId")   ?: "",
                    commissionName = intent.getStringExtra("commissionName") ?: "",
                    commissionRate = intent.getFloatExtra("commissionRate", 0f),
                    multiplier     = intent.getIntExtra("multiplier", 0),
                    onBack         = { finish() }
                )
            }
        }
    }
}

/**
 * Result for one date and sales-time slot, all in whole currency units; winningNumber is blank
 * when no result has been recorded for that slot.
 */
class BrokerSummaryCalc(val totalSales: Int, val netAfterCommission: Int, val payout: Int, val profit: Int, val winningNumber: String)

/**
 * One table row: a BrokerSummaryCalc plus the date and the display name of the sales time.
 */
class BrokerWeeklyRowData(val date: LocalDate, val timeLabel: String, val totalSales: Int, val salesNet: Int, val payout: Int, val profit: Int, val winningNumber: String)

/** 1234567 -> "1,234,567" */
fun Int.toCommaString(): String = String.format(Locale.US, "%,d", this)

/** "+1,200", "0", "-300" */
fun Int.toSignedString(): String = if (this > 0) "+${toCommaString()}" else toCommaString()

/**
 * Renders the week table for one commission. Weekly rows are held in a remembered list and the
 * grand totals are recomputed from them on every composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrokerWeeklySummaryScreen(commissionId: String, commissionName: String, commissionRate: Float, multiplier: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scrollState = rememberScrollState()

    /**
     * Reading these State values by delegation subscribes this composable to store changes, and
     * both are used as keys of weeklyData below so the rows are recalculated after new submissions
     * or results.
     */
    val subVersion by CommissionStore.dataVersion
    val winVersion by WinningNumberStore.dataVersion

    /**
     * Captured once, so a screen left open past midnight keeps the earlier date until it is
     * recreated.
     */
    val today = remember { LocalDate.now() }
    /**
     * Snaps to the week's Monday: a Wednesday maps to the Monday two days earlier, and a Monday
     * maps to itself.
     */
    val startOfThisWeek = remember(today) { today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) }
    var selectedMonday by remember { mutableStateOf(startOfThisWeek) }
    var dropdownExpanded by remember { mutableStateOf(false) }

    // Earlier weeks are offered only when they hold submissions; the current week is always offered
    val availableMondays = remember(startOfThisWeek) {
        (0..20).map { startOfThisWeek.minusWeeks(it.toLong()) }.filter { monday ->
            if (monday == startOfThisWeek) true
            else {
                // Scans Monday to Friday of each of the 21 candidate weeks (offsets 0 to 20) and
                // stops at the first submission that matches any day and sales time. This list is
                // keyed only on startOfThisWeek, so it is not rebuilt when the stores change.
                var hasData = false
                for (i in 0..4) {
                    val d = monday.plusDays(i.toLong())
                    val dateStr = d.format(DateTimeFormatter.ISO_LOCAL_DATE)
                    for (ts in SalesTimeStore.getSalesTimes(context)) {
                        if (CommissionStore.getSubmissions(commissionId).any { it.date == dateStr && it.timeOfDay == ts.id }) {
                            hasData = true; break
                        }
                    }
                    if (hasData) break
                }
                hasData
            }
        }
    }

    /**
     * Only Monday to Friday are shown, so weekend submissions never appear in the table or the
     * totals.
     */
    val weekDays = remember(selectedMonday) { (0..4).map { selectedMonday.plusDays(it.toLong()) } }
    /**
     * Remembered without keys, so the list of sales times is read only once for this screen.
     */
    val salesTimes = remember { SalesTimeStore.getSalesTimes(context) }

    /**
     * Rows are date-major and time-minor, and every slot gets a row even with no sales (all
     * zeros). The table below relies on this order to group rows by date.
     */
    val weeklyData = remember(selectedMonday, commissionId, subVersion, winVersion) {
        val list = mutableListOf<BrokerWeeklyRowData>()
        for (d in weekDays) {
            for (t in salesTimes) {
                val dateStr = d.format(DateTimeFormatter.ISO_LOCAL_DATE)
                val sum = calculateBrokerSummary(context, commissionId, dateStr, t.id, commissionRate, multiplier)
                list.add(BrokerWeeklyRowData(d, t.name, sum.totalSales, sum.netAfterCommission, sum.payout, sum.profit, sum.winningNumber))
            }
        }
        list
    }

    /**
     * gTotal is used only by the copy text. The table shows net sales and profit.
     */
    val gTotal = weeklyData.sumOf { it.totalSales }
    val gNet = weeklyData.sumOf { it.salesNet }
    val gPayout = weeklyData.sumOf { it.payout }
    val gProfit = weeklyData.sumOf { it.profit }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Broker Summary: $commissionName", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Shows the selected Monday to Friday with a two-digit year.
                            Text("${selectedMonday.format(DateTimeFormatter.ofPattern("d.M.yy"))} - ${selectedMonday.plusDays(4).format(DateTimeFormatter.ofPattern("d.M.yy"))}", fontSize = 12.sp, color = Color(0xFFFFEB3B), fontWeight = FontWeight.Bold)
                            Spacer(modifier = Modifier.width(8.dp))
                            Box {
                                // The Box anchors the DropdownMenu to this chip; tapping it opens
                                // the menu.
                                Surface(color = Color.White.copy(alpha = 0.25f), shape = RoundedCornerShape(12.dp), modifier = Modifier.clickable { dropdownExpanded = true }) {
                                    Row(modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Text("Change Week", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = Color.White)
                                        Icon(Icons.Default.ArrowDropDown, null, tint = Color.White, modifier = Modifier.size(14.dp))
                                    }
                                }
                                DropdownMenu(expanded = dropdownExpanded, onDismissRequest = { dropdownExpanded = false }) {
                                    availableMondays.forEach { monday ->
                                        DropdownMenuItem(
                                            text = { Text("${monday.format(DateTimeFormatter.ofPattern("d.M.yyyy"))} - ${monday.plusDays(4).format(DateTimeFormatter.ofPattern("d.M.yyyy"))}", fontWeight = FontWeight.Medium) },
                                            onClick = { selectedMonday = monday; dropdownExpanded = false }
                                        )
                                    }
                                }
                            }
                        }
                    }
                },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null, tint = Color.White) } },
                actions = { IconButton(onClick = { clipboard.setText(AnnotatedString(buildWeeklyCopyText(weeklyData, gTotal, gNet, gPayout))) }) { Icon(Icons.Default.Share, "Copy", tint = Color.White) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF1976D2), titleContentColor = Color.White, navigationIconContentColor = Color.White)
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(scrollState).padding(8.dp)) {
            // Table Header
            Row(modifier = Modifier.fillMaxWidth().background(Color(0xFFE0E0E0)).border(1.dp, Color.Gray).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Column weights 1.2, 0.8, 1.4 and 1.4 match the body rows so the header and cells
                // line up.
                Text("ရက်စွဲ", modifier = Modifier.weight(1.2f), fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text("အချိန်", modifier = Modifier.weight(0.8f), fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text("ထိုကြေး", modifier = Modifier.weight(1.4f), fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text("အရှုံး/အမြတ်", modifier = Modifier.weight(1.4f), fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }

            // A plain local that is updated while the rows are emitted in order during one
            // composition pass. It lets each date label appear only on the first row of its date.
            var lastD: LocalDate? = null
            weeklyData.forEach { row ->
                val isNewD = row.date != lastD
                lastD = row.date
                Column {
                    // Skips the divider before the very first row. BrokerWeeklyRowData is not a
                    // data class, so this comparison is by reference and matches only the first
                    // element itself.
                    if (isNewD && row != weeklyData.first()) Divider(thickness = 1.dp, color = Color.LightGray)
                    Row(modifier = Modifier.fillMaxWidth().border(0.5.dp, Color.LightGray).padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1.2f), horizontalAlignment = Alignment.CenterHorizontally) {
                            if (isNewD) {
                                Text(row.date.format(DateTimeFormatter.ofPattern("EEE", Locale.US)).uppercase(), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                Text(row.date.format(DateTimeFormatter.ofPattern("d.M.yyyy")), fontSize = 11.sp)
                            }
                        }
                        Text(row.timeLabel, modifier = Modifier.weight(0.8f), fontSize = 12.sp, textAlign = TextAlign.Center)
                        // This column shows sales after commission, not gross sales.
                        Text(row.salesNet.toCommaString(), modifier = Modifier.weight(1.4f), fontSize = 12.sp, textAlign = TextAlign.End, color = Color(0xFF1976D2))
                        // A zero profit counts as non-negative and is shown in green, and
                        // toSignedString prints it without a sign.
                        Text(row.profit.toSignedString(), modifier = Modifier.weight(1.4f), fontSize = 12.sp, textAlign = TextAlign.End, color = if (row.profit >= 0) Color(0xFF388E3C) else Color(0xFFD32F2F))
                    }
                }
            }

            // Total Row
            Spacer(Modifier.height(16.dp)); Divider(thickness = 2.dp, color = Color.Black)
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Weight 2.0 equals 1.2 + 0.8, so the label spans the date and time columns and
                // the figures stay under their headers.
                Text("TOTAL", modifier = Modifier.weight(2.0f), fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text(gNet.toCommaString(), modifier = Modifier.weight(1.4f), fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End, color = Color.Black)
                Text(gProfit.toSignedString(), modifier = Modifier.weight(1.4f), fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End, color = if (gProfit >= 0) Color(0xFF388E3C) else Color(0xFFD32F2F))
            }
            Divider(thickness = 2.dp, color = Color.Black); Spacer(Modifier.height(16.dp))

            Card(modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(4.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFE3F2FD))) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("နှုန်းထပ်", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                        Text(":", modifier = Modifier.padding(horizontal = 16.dp), fontWeight = FontWeight.Bold)
                        Text("0", fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("အမြတ်သို့ပြောင်းရန်", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                        Text(":", modifier = Modifier.padding(horizontal = 16.dp), fontWeight = FontWeight.Bold)
                        // Shows the weekly profit with commas but without a plus sign. The colour
                        // switches on the same zero boundary as the rows.
                        Text(gProfit.toCommaString(), color = if (gProfit >= 0) Color(0xFF00695C) else Color.Red, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * Sums the submissions for one commission, date and time id. Example: sales 10,000 at rate 15
 * gives commission 1,500 and net 8,500. If the winning number "12" has 200 staked with a
 * multiplier of 80, the payout is 16,000 and the profit is 16,000 - 8,500 = 7,500.
 */
private fun calculateBrokerSummary(
    context: Context,
    commissionId: String,
    dateStr: String,
    timeId: String,
    commissionRate: Float,
    multiplier: Int
): BrokerSummaryCalc {
    val subs = CommissionStore.getSubmissions(commissionId).filter { it.date == dateStr && it.timeOfDay == timeId }
    val tSales = subs.sumOf { it.total }
    // The fraction is truncated toward zero by toInt. For example, 333 at 10% gives 33.3, which
    // becomes a commission of 33 and a net of 300.
    val cAmt = (tSales * commissionRate / 100.0).toInt()
    val sNet = tSales - cAmt
    val winNum = WinningNumberStore.getWinningNumber(context, dateStr, timeId)
    // Each item is a (number, amount) pair. Only items whose number string exactly equals the
    // winning number count, so "05" and "5" do not match. With no result recorded, the payout is
    // 0.
    val payout = if (winNum.isBlank()) 0 else subs.sumOf { s -> s.items.filter { it.first == winNum }.sumOf { it.second } }.times(multiplier)
    // No sales gives 0. Sales without a result yet count as minus the full net, for example
    // -8,500. Otherwise the profit is payout minus net.
    val profit = when {
        tSales == 0 -> 0
        winNum.isBlank() -> -sNet
        else -> payout - sNet
    }

    return BrokerSummaryCalc(tSales, sNet, payout, profit, winNum)
}

/**
 * Builds the shareable text. There is one line per slot that had sales, giving the day, session,
 * winning number (or "--") and payout, followed by totals for sales, net and payout. The final
 * line gives the absolute profit with its sign in brackets, and trimEnd drops the trailing
 * newline.
 */
fun buildWeeklyCopyText(
    weeklyData: List<BrokerWeeklyRowData>,
    totalSales: Int,
    totalNet: Int,
    totalPayout: Int
): String {
    val activeRows = weeklyData.filter { it.totalSales > 0 }
    // Derived from the passed totals, not from the rows' profit values. Payout 16,000 and net
    // 8,500 print "Total = 7,500 ( + )", and payout 0 with net 3,000 prints "Total = 3,000 ( - )".
    val totalProfit = totalPayout - totalNet
    return buildString {
        activeRows.forEach { row ->
            val day = row.date.format(DateTimeFormatter.ofPattern("d"))
            val session = row.timeLabel.toCopyTimeLabel()
            val winning = row.winningNumber.ifBlank { "--" }
            append("$day ( $session )  $winning ( ${row.payout.toCommaString()} Ks )")
            append('\n')
        }
        // The blank separator line is added only when at least one row had sales, so an empty week
        // starts directly with the totals.
        if (activeRows.isNotEmpty()) append('\n')
        append("ထိုးကြေး     = ${totalSales.toCommaString()} Ks")
        append('\n')
        append("ကော်နုတ်ပီး = ${totalNet.toCommaString()} Ks")
        append('\n')
        append("လျှော်ကြေး = ${totalPayout.toCommaString()} Ks")
        append('\n')
        append("-------------------------")
        append('\n')
        append("Total = ${kotlin.math.abs(totalProfit).toCommaString()} ( ${totalProfit.toCopyProfitSign()} )")
        append('\n')
    }.trimEnd()
}

/**
 * Normalises a sales-time label for the copy text. Exact AM or PM, ignoring case, is checked first
 * and then substrings. The morning words are tested before the evening group, so a label
 * containing both resolves to the morning label. Any other label is returned trimmed but otherwise
 * unchanged.
 */
private fun String.toCopyTimeLabel(): String {
    val trimmed = trim()
    return when {
        trimmed.equals("AM", ignoreCase = true) -> "မနက်"
        trimmed.equals("PM", ignoreCase = true) -> "ညနေ"
        trimmed.contains("မနက်") || trimmed.contains("နံနက်") -> "မနက်"
        // The last check is a single-character substring, so it also matches longer labels that
        // contain that character.
        trimmed.contains("ညနေ") || trimmed.contains("နေ့လည်") || trimmed.contains("ည") -> "ညနေ"
        else -> trimmed
    }
}

/**
 * A zero profit prints "0" inside the brackets, giving "Total = 0 ( 0 )".
 */
private fun Int.toCopyProfitSign(): String = when {
    this > 0 -> "+"
    this < 0 -> "-"
    else -> "0"
}
