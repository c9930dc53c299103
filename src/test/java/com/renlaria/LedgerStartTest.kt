/*
 * Launches the ledger with nothing seeded, prints its composed tree to standard output, and checks
 * that it at once starts seller settings with openSalesTime true.
 */
package com.renlaria

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app as a fresh install would, in Robolectric, and prints the ledger's screen. */
@RunWith(RobolectricTestRunner::class)
class LedgerStartTest {
    @get:Rule val rule = createAndroidComposeRule<LedgerActivity>()

    @Test
    fun start() {
        println(rule.onRoot().printToString(maxDepth = 20))
        // Pops the first intent the activity started; with none it is null and the next lines
        // fail.
        val next = shadowOf(rule.activity).nextStartedActivity
        println("Opened next: ${next.component?.className} openSalesTime=${next.getBooleanExtra("openSalesTime", false)}")
        assertEquals(SellerSettingsActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("openSalesTime", false))
    }
}
