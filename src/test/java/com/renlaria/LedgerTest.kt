/*
 * Drives the ledger launcher under Robolectric by tapping its on-screen keypad as a seller would,
 * then checks what the stores recorded. seed() runs before each test, adding two sales times and
 * one commission to the shared in-memory list, and ledger() launches the screen and selects that
 * commission before anything is typed. Screens the ledger opens are taken from the application's
 * started-activity queue and launched by hand, since Robolectric only records a start.
 */
package com.renlaria

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.widget.TextView

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider

import com.renlaria.ledger.AppState
import com.renlaria.store.CloseNumberStore
import com.renlaria.store.Commission
import com.renlaria.store.CommissionStore
import com.renlaria.store.DebtStore
import com.renlaria.store.SalesTimeStore
import com.renlaria.store.SellerPrefs
import com.renlaria.store.TopCloseNumberStore
import com.renlaria.store.WinningNumberStore

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class LedgerTest {
    /**
     * Empty because activities are launched by ActivityScenario or Robolectric; the rule only
     * finds and taps Compose nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val today = LocalDate.now().toString()
    private lateinit var am: String
    private lateinit var pm: String

    @Before
    fun seed() {
        AppState.setAppContext(context)
        SalesTimeStore.add(context, "AM")
        SalesTimeStore.add(context, "PM")
        // The store makes the ids, so they are read back; the tests rely on index 0 being AM and
        // index 1 being PM.
        SalesTimeStore.getSalesTimes(context).let { am = it[0].id; pm = it[1].id }
        CommissionActivity.staticCommissionList += Commission("c1", "Ko Aung", 10f, 80)
    }

    /** The launcher with the commission chosen. */
    private fun ledger() = ActivityScenario.launch(LedgerActivity::class.java).also { click("Ko Aung") }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Each character must be a keypad key's text, so R is typed as its own key; tapping the field
     * whose label starts with Amount: moves input there.
     */
    private fun entry(number: String, amount: String) {
        number.forEach { click("$it") }
        rule.onNodeWithText("Amount:", substring = true).performClick()
        amount.forEach { click("$it") }
        click("Add")
    }

    /** Deletes the refused number and adds another with the same amount. */
    private fun retype(refused: String, number: String) {
        // Tapping the refused number's field returns input to it, and one backspace per character
        // empties it.
        click("Number: $refused")
        repeat(refused.length) { click("⌫") }
        number.forEach { click("$it") }
        click("Add")
    }

    private fun nextStarted() = shadowOf(context).nextStartedActivity

    /**
     * With reverse off, 12R at 100 adds both 12 and 21 at 100, so voucher 1 is 12, 12, 21. With
     * reverse on, 43R is refused because 34 is closed, and 56 because 5 is a top-close number; 12R
     * then gives 12 at 100 and 21 at 50, a total of 150.
     */
    @Test
    fun saleOf12And12RFullThenHalfRefusingClosedNumbers() {
        CloseNumberStore.add(context, "34")
        TopCloseNumberStore.add(context, "5")
        ledger()
        entry("12", "100")
        entry("12R", "100")
        click("Submit")
        SellerPrefs.setReverseEnabled(context, true)
        entry("43R", "100")
        assertEquals("34 ပိတ်ထားသည်", ShadowToast.getTextOfLatestToast())
        retype("43R", "56")
        assertEquals("56 ပိတ်ထားသည်", ShadowToast.getTextOfLatestToast())
        retype("56", "12R")
        click("Submit")
        val vouchers = CommissionStore.getSubmissions("c1")
        assertEquals(listOf("12" to 100, "12" to 100, "21" to 100), vouchers[0].items)
        assertEquals(listOf("12" to 100, "21" to 50), vouchers[1].items)
        assertEquals(listOf(today, am), listOf(vouchers[1].date, vouchers[1].timeOfDay))
        rule.onNodeWithText("Voucher 2: 150").assertExists()
    }

    @Test
    fun addToVoucherFromTheLedgerLeavesAHistoryRecord() {
        CommissionStore.addSubmission("c1", today, am, listOf("12" to 100))
        ledger().use { click("Voucher 1: 100") }
        val keypad = ActivityScenario.launchActivityForResult<KeypadActivity>(nextStarted())
        entry("34", "50")
        entry("56R", "100")
        click("Submit")
        // Items are appended after 12=100; reverse is off, so 56R puts 100 on both 56 and 65,
        // while the history keeps the typed 56R=100.
        assertEquals(listOf("12" to 100, "34" to 50, "56" to 100, "65" to 100), CommissionStore.getSubmissions("c1")[0].items)
        assertEquals(Activity.RESULT_OK, keypad.result.resultCode)
        ActivityScenario.launch(VoucherEditHistoryActivity::class.java)
        rule.onNodeWithText("Ko Aung #1\n+ 34=50, 56R=100", substring = true).assertExists()
    }

    @Test
    fun debtsRecordedListedAndClearedByATap() {
        ledger().use {
            fun debt(amount: String) {
                rule.onNode(hasSetTextAction()).performTextReplacement(amount)
                click("Add debt")
            }
            // Zero adds no debt, so only two rows appear; the toggle tap makes 700 the other kind,
            // giving 1,500 payable and 700 receivable until the 1,500 row is tapped away.
            debt("0")
            debt("1500")
            click("ပေးရန်")
            debt("700")
            click("အကြွေးစာရင်း")
        }
        val screen = Robolectric.buildActivity(DebtListActivity::class.java, nextStarted()).setup().get()
        fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
        val rows = screen.findViewById<RecyclerView>(R.id.rvDebts)
        assertEquals(2, rows.adapter!!.itemCount)
        assertEquals("စုစုပေါင်း ပေးရန် 1,500", text(R.id.tvTotalPayable))
        rows.getChildAt(0).performClick()
        assertEquals(700, DebtStore.getDebts("c1").single().amount)
        assertEquals("စုစုပေါင်း ပေးရန် 0", text(R.id.tvTotalPayable))
        assertEquals("စုစုပေါင်း ရရန် 700", text(R.id.tvTotalReceivable))
    }

    @Test
    fun weeklySummaryShowsNetAndProfitAndCopiesItsText() {
        // AM stakes 1,500, which is 1,350 net of the 10% commission; 12 wins at x80, so 80,000 −
        // 1,350 = +78,650. PM nets 200 − 20 = 180 with no winning number, so −180. Together 80,000
        // − 1,530 = +78,470, and the copied text shows the gross 1,700.
        val monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        CommissionStore.addSubmission("c1", "$monday", am, listOf("12" to 1000, "34" to 500))
        CommissionStore.addSubmission("c1", "$monday", pm, listOf("56" to 200))
        WinningNumberStore.setWinningNumber(context, "$monday", am, "12")
        ledger().use { click("Weekly") }
        ActivityScenario.launch<BrokerWeeklySummaryActivity>(nextStarted())
        rule.onNodeWithText("1,350").assertExists()
        rule.onNodeWithText("+78,650").assertExists()
        rule.onNodeWithText("-180").assertExists()
        rule.onNodeWithText("+78,470").assertExists()
        rule.onNodeWithContentDescription("Copy").performClick()
        val copied = context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        val day = monday.dayOfMonth
        assertEquals("$day ( မနက် )  12 ( 80,000 Ks )\n$day ( ညနေ )  -- ( 0 Ks )\n\n" +
            "ထိုးကြေး     = 1,700 Ks\nကော်နုတ်ပီး = 1,530 Ks\nလျှော်ကြေး = 80,000 Ks\n" +
            "-------------------------\nTotal = 78,470 ( + )", copied)
    }
}
