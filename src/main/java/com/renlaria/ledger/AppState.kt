/*
 * Holds the ledger's current sales time, commission and date as Compose state. At class level it
 * also holds the application context that every context-free store call reads.
 */
package com.renlaria.ledger

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.renlaria.CommissionActivity
import com.renlaria.store.CommissionDataStore
import com.renlaria.store.prefs

import java.time.LocalDate

/** The ledger's choices: the sales time (kept across starts), the commission, and today's date. */
class AppState {
    /**
     * This is read at construction through prefs with no context, so setAppContext must have run
     * before any AppState is made.
     */
    var salesTimeId by mutableStateOf(prefs(PREFS).getString(KEY_SALES_TIME, "") ?: "")
        private set
    var commissionId by mutableStateOf("")
    /**
     * Fixed when the instance is made and not updated afterwards.
     */
    val date: String = LocalDate.now().toString()

    fun selectSalesTime(id: String) {
        salesTimeId = id
        prefs(PREFS).edit().putString(KEY_SALES_TIME, id).apply()
    }

    companion object {
        private const val PREFS = "seller_settings_prefs"
        private const val KEY_SALES_TIME = "current_sales_time_id"

        lateinit var appContext: Context
            private set

        /** Keeps the application context; the commission list is loaded once for each application. */
        fun setAppContext(context: Context) {
            // A repeat call for the same application returns here, so each screen can call this
            // without reloading the list.
            if (::appContext.isInitialized && appContext === context.applicationContext) return
            // Set before the load, since CommissionDataStore reads its preferences through this
            // context.
            appContext = context.applicationContext
            CommissionActivity.staticCommissionList.apply { clear(); addAll(CommissionDataStore.load()) }
        }
    }
}
