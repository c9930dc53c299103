/*
 * Checks the seller settings screen and the list screens it opens, building view-based activities
 * with Robolectric and driving Compose screens through the empty rule. AppState is pointed at the
 * application before every test. Helpers build a resumed settings screen, fill Compose fields by
 * position and tap Add, seed one record of each kind, and choose and confirm a reset. Stores are
 * then read directly, and started screens come from Robolectric's started-activity queues.
 */
package com.renlaria

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider

import com.renlaria.ledger.AppState
import com.renlaria.license.LicenseManager
import com.renlaria.store.CloseNumberStore
import com.renlaria.store.Commission
import com.renlaria.store.CommissionDataStore
import com.renlaria.store.CommissionStore
import com.renlaria.store.DebtStore
import com.renlaria.store.SalesTimeStore
import com.renlaria.store.SellerPrefs
import com.renlaria.store.WinningNumberStore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import java.security.Permission

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class SettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = AppState.setAppContext(context)

    /**
     * setup() runs create, start and resume, so whatever the screen does on creation, such as
     * starting another activity, has happened when this returns.
     */
    private fun settings(intent: Intent = Intent(context, SellerSettingsActivity::class.java)) =
        Robolectric.buildActivity(SellerSettingsActivity::class.java, intent).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Types the values into the screen's fields in order, then taps Add. */
    private fun fill(vararg values: String) {
        // Value i goes to the i-th editable node, so values must follow the screen's field order;
        // passing more values than fields fails the lookup.
        values.forEachIndexed { i, value -> rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(value) }
        rule.onNodeWithText("Add").performClick()
    }

    private fun seedRecords() {
        CommissionActivity.staticCommissionList += Commission("c1", "Ko Aung", 10f, 80)
        // Saved so the reset has both the in-memory and the stored commission list to clear.
        CommissionDataStore.save(CommissionActivity.staticCommissionList)
        CommissionStore.addSubmission("c1", "2026-12-14", "t", listOf("12" to 100))
        DebtStore.addDebt("c1", 100, true)
        DebtStore.addDebt("c1", 200, false)
        WinningNumberStore.setWinningNumber(context, "2026-12-14", "t", "12")
        CloseNumberStore.add(context, "34")
        SalesTimeStore.add(context, "AM")
    }

    /** Picks a reset choice and confirms it. */
    private fun reset(choice: Int) = settings().also {
        it.findViewById<Button>(R.id.btnReset).performClick()
        // performItemClick takes a row view, so one is made from the adapter; choice 0 keeps sales
        // times and choice 1 clears everything, as the two reset tests show.
        val options = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        options.performItemClick(options.adapter.getView(choice, null, options), choice, choice.toLong())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs any work still queued on the main looper before the caller checks the stores.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Without a key the label reads not activated. With a key but no expiry_date the day count is
     * negative; an expiry one second past gives 0; and three days less one second still reads 3
     * days, with the device id cut to 8 characters.
     */
    @Test
    fun licenceTextAndRemainingDays() {
        assertEquals("License: Not Activated", settings().text(R.id.tvLicenseInfo))
        val day = 24L * 60 * 60 * 1000
        val prefs = context.getSharedPreferences("license_prefs", 0)
        prefs.edit().putString("license_key", "KEY-1").putString("device_id", "abcdef123456")
            .putLong("activation_date", System.currentTimeMillis()).commit()
        assertTrue(LicenseManager.getRemainingDays(context) < 0)
        prefs.edit().putLong("expiry_date", System.currentTimeMillis() - 1000).commit()
        assertEquals(0, LicenseManager.getRemainingDays(context))
        prefs.edit().putLong("expiry_date", System.currentTimeMillis() + 3 * day - 1000).commit()
        val text = settings().text(R.id.tvLicenseInfo)
        assertTrue(text, text.startsWith("License: KEY-1\nDevice: abcdef12...") && text.endsWith("⚠️ 3 ရက် ကျန်ပါသေးတယ်"))
    }

    /**
     * A rate of ten is refused with a toast; 12.5 is kept as a float and listed with its percent
     * and multiplier.
     */
    @Test
    fun commissionAddedOnlyWithNumbers() {
        ActivityScenario.launch(CommissionActivity::class.java)
        fill("Ko Aung", "ten", "80")
        assertEquals("Rate / Multiplier: number", ShadowToast.getTextOfLatestToast())
        fill("Ko Aung", "12.5", "80")
        rule.onNodeWithText("Ko Aung   12.5%   x80").assertExists()
        assertEquals(12.5f, CommissionDataStore.load().single().rate)
    }

    @Test
    fun eachButtonOpensItsScreen() {
        val screen = settings()
        mapOf(
            R.id.btnCloseNumber to CloseNumberActivity::class.java,
            R.id.btnWinningNumbers to WinningNumberActivity::class.java,
            R.id.btnTopCloseNumber to TopCloseNumberActivity::class.java,
            R.id.btnSalesTime to SalesTimeActivity::class.java,
            R.id.btnVoucherHistory to VoucherEditHistoryActivity::class.java,
            R.id.btnTextReplacement to TextReplacementActivity::class.java
        ).forEach { (id, opened) ->
            screen.findViewById<Button>(id).performClick()
            assertEquals(opened.name, shadowOf(screen).nextStartedActivity.component!!.className)
        }
        // openSalesTime makes setup start the sales-time screen; that start is popped here, so the
        // empty queue after recreate shows the extra is not acted on again.
        val direct = Robolectric.buildActivity(SellerSettingsActivity::class.java,
            Intent(context, SellerSettingsActivity::class.java).putExtra("openSalesTime", true)).setup()
        assertEquals(SalesTimeActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
        direct.recreate()
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun reverseSwitchIsKeptWithItsLabel() {
        // The switch state outlives the activity, so a second instance reads it checked and shows
        // the matching label.
        settings().findViewById<Switch>(R.id.switchReverse).performClick()
        val again = settings()
        assertTrue(again.findViewById<Switch>(R.id.switchReverse).isChecked)
        assertEquals("တစ်ဝက် ( R )", again.text(R.id.tvReverseStatus))
    }

    @Test
    fun resetRecordsOnlyKeepsSalesTimes() {
        seedRecords()
        // Choice 0 clears submissions, debts, winning and closed numbers, keeps the one sales
        // time, and finishes the screen.
        val screen = reset(0)
        assertTrue(CommissionStore.getSubmissions("c1").isEmpty())
        assertTrue(DebtStore.getDebts("c1").isEmpty())
        assertEquals("", WinningNumberStore.getWinningNumber(context, "2026-12-14", "t"))
        assertTrue(CloseNumberStore.get(context).isEmpty())
        assertEquals(1, SalesTimeStore.getSalesTimes(context).size)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun resetEverythingRestartsTheApp() {
        seedRecords()
        SellerPrefs.setReverseEnabled(context, true)
        // The reset ends the process after starting the launcher; the exit is refused here instead.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit")
        })
        // The finally block removes the manager even if the reset throws, so it never outlives
        // this test.
        val screen = try { reset(1) } finally { System.setSecurityManager(null) }
        val restart = shadowOf(screen).nextStartedActivity
        assertEquals(LedgerActivity::class.java.name, restart.component!!.className)
        // Choice 1 restarts the launcher on a cleared task and also empties sales times, the
        // commission list in memory and on disk, and the reverse setting.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(SalesTimeStore.getSalesTimes(context).isEmpty())
        assertTrue(CommissionActivity.staticCommissionList.isEmpty() && CommissionDataStore.load().isEmpty())
        assertFalse(SellerPrefs.isReverseEnabled(context))
    }

    /**
     * Each screen must raise exactly one toast for the refused input and show the accepted row,
     * then drop it on Remove. The refused inputs are a one-digit close number, a two-digit
     * top-close number, a blank sales time and a replacement with an empty source.
     */
    @Test
    fun listScreensAddRefuseAndRemove() {
        fun check(screen: Class<out Activity>, refused: List<String>, added: List<String>, row: String) =
            ActivityScenario.launch(screen).use {
                val toasts = ShadowToast.shownToastCount()
                fill(*refused.toTypedArray())
                assertEquals(toasts + 1, ShadowToast.shownToastCount())
                fill(*added.toTypedArray())
                rule.onNodeWithText(row).assertExists()
                rule.onNodeWithText("Remove").performClick()
                rule.onNodeWithText(row).assertDoesNotExist()
            }
        check(CloseNumberActivity::class.java, listOf("5"), listOf("34"), "34")
        check(TopCloseNumberActivity::class.java, listOf("12"), listOf("3"), "3")
        check(SalesTimeActivity::class.java, listOf(" "), listOf("AM"), "AM")
        check(TextReplacementActivity::class.java, listOf("", "x"), listOf("ab", "12"), "ab → 12")
    }

    /**
     * A one-digit winning number is refused with a toast; 07 is stored as text, leading zero kept,
     * under the PM time's id.
     */
    @Test
    fun winningNumberSetOnItsScreen() {
        SalesTimeStore.add(context, "AM")
        SalesTimeStore.add(context, "PM")
        ActivityScenario.launch(WinningNumberActivity::class.java)
        rule.onNodeWithText("PM").performClick()
        fill("2026-12-14", "7")
        assertEquals("ဂဏန်း နှစ်လုံး ရိုက်ပါ", ShadowToast.getTextOfLatestToast())
        fill("2026-12-14", "07")
        val pm = SalesTimeStore.getSalesTimes(context)[1].id
        assertEquals("07", WinningNumberStore.getWinningNumber(context, "2026-12-14", pm))
        rule.onNodeWithText("2026-12-14  PM  07").assertExists()
    }
}
