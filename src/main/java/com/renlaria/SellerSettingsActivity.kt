/*
 * Shows the seller settings screen: license details, a reverse-mode switch kept in step with
 * SellerPrefs, buttons that open the other seller screens, and a two-level reset. onCreate builds
 * the views and reads the stored switch state through updateReverseSwitch before it attaches the
 * toggle listener. It also registers firebaseDataListener, which SellerPrefs can call to refresh
 * the switch, and onDestroy unregisters it. The reset dialog asks for confirmation first. After
 * that, deleteRecordsOnly clears the record stores and closes the screen, or resetEverything wipes
 * every store and the named preferences, writes defaults and restarts the process.
 */
package com.renlaria

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.renlaria.store.SellerPrefs

class SellerSettingsActivity : AppCompatActivity() {

    private lateinit var switchReverse: Switch
    private lateinit var tvReverseStatus: TextView
    /**
     * Kept as one lambda instance in a field so the same object goes to addDataChangeListener and
     * removeDataChangeListener; the refresh is posted with runOnUiThread because it touches views.
     */
    private val firebaseDataListener = { runOnUiThread { updateReverseSwitch() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_seller_settings)

        // Register listener for Firebase data changes
        SellerPrefs.addDataChangeListener(firebaseDataListener)

        // Setup back button
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        // Display license info
        val tvLicenseInfo = findViewById<TextView>(R.id.tvLicenseInfo)
        val licenseInfo = com.renlaria.license.LicenseManager.getLicenseInfo(this)

        // With no stored license only the not-activated line is shown, and the date and
        // remaining-day lookups are skipped.
        if (licenseInfo != null) {
            val sdf = java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault())
            val activationDate = sdf.format(java.util.Date(licenseInfo.activationDate))

            // Check remaining days
            val remainingDays = com.renlaria.license.LicenseManager.getRemainingDays(this)
            // Negative days mean a lifetime license, zero means expired, one to seven gets a
            // warning mark and anything above gets a check mark; for example 5 takes the third
            // branch, 30 the last and -1 the first.
            val expiryInfo = when {
                remainingDays < 0 -> "♾️ Lifetime License"
                remainingDays == 0 -> "⚠️ သက်တမ်းကုန်ဆုံးပါပြီ"
                remainingDays <= 7 -> "⚠️ $remainingDays ရက် ကျန်ပါသေးတယ်"
                else -> "✅ $remainingDays ရက် ကျန်ပါသေးတယ်"
            }

            // Only the first eight characters of the device id are shown; a shorter id is shown
            // whole, and the ellipsis is appended either way.
            tvLicenseInfo.text = "License: ${licenseInfo.licenseKey}\n" +
                    "Device: ${licenseInfo.deviceId.take(8)}...\n" +
                    "Activated: $activationDate\n" +
                    expiryInfo
        } else {
            tvLicenseInfo.text = "License: Not Activated"
        }

        // Setup reverse switch
        switchReverse = findViewById(R.id.switchReverse)
        // The switch is filled from stored state before its change listener is attached, so the
        // initial load does not call setReverseEnabled.
        tvReverseStatus = findViewById(R.id.tvReverseStatus)

        // Load current state
        updateReverseSwitch()

        // Handle switch toggle
        switchReverse.setOnCheckedChangeListener { _, isChecked ->
            SellerPrefs.setReverseEnabled(this, isChecked)
            // Uses the same label and color rule as updateReverseSwitch, so the two must be
            // changed together.
            tvReverseStatus.text = if (isChecked) "တစ်ဝက် ( R )" else "အပြည့် ( R )"
            tvReverseStatus.setTextColor(
                resources.getColor(
                    if (isChecked) R.color.text_green else R.color.text_black,
                    null
                )
            )
        }

        // Setup Close Numbers button
        val btnCloseNumber = findViewById<Button>(R.id.btnCloseNumber)

        // Setup Winning Numbers button
        val btnWinningNumbers = findViewById<Button>(R.id.btnWinningNumbers)

        // Each of these buttons opens its screen on top of this one without finishing it.
        btnCloseNumber.setOnClickListener {
            val intent = Intent(this, CloseNumberActivity::class.java)
            startActivity(intent)
        }

        btnWinningNumbers.setOnClickListener {
            val intent = Intent(this, WinningNumberActivity::class.java)
            startActivity(intent)
        }

        // Setup Top Close Number button
        val btnTopCloseNumber = findViewById<Button>(R.id.btnTopCloseNumber)

        btnTopCloseNumber.setOnClickListener {
            val intent = Intent(this, TopCloseNumberActivity::class.java)
            startActivity(intent)
        }

        // Setup Sales Time button
        val btnSalesTime = findViewById<Button>(R.id.btnSalesTime)

        btnSalesTime.setOnClickListener {
            val intent = Intent(this, SalesTimeActivity::class.java)
            startActivity(intent)
        }

        // Setup Voucher History button
        val btnVoucherHistory = findViewById<Button>(R.id.btnVoucherHistory)
        btnVoucherHistory.setOnClickListener {
            val intent = Intent(this, VoucherEditHistoryActivity::class.java)
            startActivity(intent)
        }

        // Setup Text Replacement button
        val btnTextReplacement = findViewById<Button>(R.id.btnTextReplacement)
        btnTextReplacement.setOnClickListener {
            val intent = Intent(this, TextReplacementActivity::class.java)
            startActivity(intent)
        }

        // Open Sales Time directly when the launching intent asks for it (once, not on recreation)
        if (savedInstanceState == null && intent.getBooleanExtra("openSalesTime", false)) {
            val intent = Intent(this, SalesTimeActivity::class.java)
            startActivity(intent)
        }

        // Setup Reset button
        val btnReset = findViewById<Button>(R.id.btnReset)
        btnReset.setOnClickListener {
            showResetDialog()
        }
    }

    private fun showResetDialog() {
        val options = arrayOf(
            "စာရင်းသီးသန့် ဖျက်မယ်",
            "အသစ်တိုင်း ပြန်စမယ်"
        )

        // 'which' is the chosen option's index: 0 leads to the records-only delete and 1 to the
        // full reset, each behind its own confirmation dialog. The option list is dismissed right
        // after that dialog is shown.
        AlertDialog.Builder(this)
            .setTitle("RESET")
            .setItems(options) { dialog, which ->
                when (which) {
                    0 -> {
                        // စာရင်းသီးသန့် ဖျက်မယ်
                        AlertDialog.Builder(this)
                            .setTitle("အတည်ပြုချက်")
                            .setMessage("စာရင်းအားလုံး ဖျက်မှာ သေချာပါသလား?")
                            .setPositiveButton("ဖျက်မယ်") { _, _ ->
                                deleteRecordsOnly()
                            }
                            .setNegativeButton("မဖျက်ပါ", null)
                            .show()
                    }
                    1 -> {
                        // အသစ်တိုင်း ပြန်စမယ်
                        AlertDialog.Builder(this)
                            .setTitle("အတည်ပြုချက်")
                            .setMessage("အားလုံး ဖျက်ပြီး အသစ်တိုင်း ပြန်စမှာ သေချာပါသလား?")
                            .setPositiveButton("ပြန်စမယ်") { _, _ ->
                                resetEverything()
                            }
                            .setNegativeButton("မလုပ်ပါ", null)
                            .show()
                    }
                }
                dialog.dismiss()
            }
            .setNegativeButton("ပယ်ဖျက်", null)
            .show()
    }

    /**
     * Clears record data but keeps the commission list itself, SalesTimeStore and
     * CommissionDataStore, then closes the screen. An exception stops the sequence with a toast.
     * Stores cleared before the failure stay cleared, and the screen stays open.
     */
    private fun deleteRecordsOnly() {
        try {
            // Clear stored records for each commission
            for (commission in CommissionActivity.staticCommissionList) {
                com.renlaria.store.CommissionStore.deleteAllForCommission(commission.commissionId)
            }

            // Clear each commission's debts, last index first
            for (commission in CommissionActivity.staticCommissionList) {
                val debts = com.renlaria.store.DebtStore.getDebts(commission.commissionId)
                // Going from the last index down keeps the indices still to visit valid if
                // clearDebt removes the entry.
                debts.indices.reversed().forEach { index ->
                    com.renlaria.store.DebtStore.clearDebt(commission.commissionId, index)
                }
            }
            com.renlaria.store.BrokerStore.clearAll()
            com.renlaria.store.WinningNumberStore.clearAll(this)
            com.renlaria.store.BreakCalcStore.clearAll(this)
            com.renlaria.store.CloseNumberStore.clearAll(this)
            com.renlaria.store.TopCloseNumberStore.clearAll(this)
            com.renlaria.store.VoucherHistoryStore.clearAll(this)

            Toast.makeText(this, "စာရင်းအားလုံး ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
            finish()
        } catch (e: Exception) {
            Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Clears the in-memory commission list, the stores and the named preference files, then writes
     * default seller settings. After that it starts the app's launch activity in a fresh task and
     * ends the process. An exception at any step shows a toast and leaves earlier steps applied.
     */
    private fun resetEverything() {
        try {
            // Clear in-memory data
            CommissionActivity.staticCommissionList.clear()
            com.renlaria.store.BrokerStore.clearAll()

            // Persistent stores (commission + debt) clear
            com.renlaria.store.CommissionStore.clearAll(this)
            com.renlaria.store.DebtStore.clearAll(this)

            // Sales time data clear
            com.renlaria.store.SalesTimeStore.clearAll(this)

            // Clear the remaining stores
            com.renlaria.store.WinningNumberStore.clearAll(this)
            com.renlaria.store.CloseNumberStore.clearAll(this)
            com.renlaria.store.TopCloseNumberStore.clearAll(this)
            com.renlaria.store.BreakCalcStore.clearAll(this)
            com.renlaria.store.VoucherHistoryStore.clearAll(this)
            com.renlaria.store.CommissionDataStore.save(emptyList())

            // Contacts, close_numbers, top_close_numbers, sales_time store
            getSharedPreferences("contacts_store", Context.MODE_PRIVATE).edit().clear().commit()
            getSharedPreferences("sales_time_store", Context.MODE_PRIVATE).edit().clear().commit()
            getSharedPreferences("close_numbers_store", Context.MODE_PRIVATE).edit().clear().commit()
            getSharedPreferences("top_close_numbers_store", Context.MODE_PRIVATE).edit().clear().commit()

            // Restore default seller settings
            SellerPrefs.setReverseEnabled(this, false)
            SellerPrefs.setBreakAmount1(this, 50000)
            SellerPrefs.setBreakAmount2(this, 30000)

            // Remove current sales time and result data
            val displayPrefs = getSharedPreferences("seller_settings_prefs", Context.MODE_PRIVATE)
            // Only these four keys are removed; any other entries in seller_settings_prefs stay.
            val editor = displayPrefs.edit()
            editor.remove("current_sales_time_id")
            editor.remove("selected_date")
            editor.remove("morning_result_map")
            editor.remove("evening_result_map")
            editor.commit()

            Toast.makeText(this, "အားလုံး ဖျက်ပြီးပါပြီ။ App ကိုပြန်လည်စတင်နေပါသည်...", Toast.LENGTH_LONG).show()

            // App ကို complete process kill လုပ်မယ်
            val pm = packageManager
            // If the package has no launch intent, the !! throws, the catch shows the error toast
            // and the process is not ended.
            val intent = pm.getLaunchIntentForPackage(packageName)!!
            // makeRestartActivityTask starts the launch activity as the root of a new, cleared
            // task. exit(0) then ends the process, so no in-memory state carries over into the
            // restarted app.
            val mainIntent = Intent.makeRestartActivityTask(intent.component)
            startActivity(mainIntent)
            Runtime.getRuntime().exit(0)
        } catch (e: Exception) {
            Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onPause() {
        super.onPause()
        // Listener will be removed in onDestroy
    }

    /**
     * Unregistering here stops SellerPrefs from calling back into this activity after it is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Remove Firebase listener when activity is destroyed
        SellerPrefs.removeDataChangeListener(firebaseDataListener)
    }

    /**
     * Reads the stored flag and applies it to the switch and its label. When the stored value
     * differs from the switch's current state, setting isChecked fires the toggle listener, which
     * writes that same value back through setReverseEnabled.
     */
    private fun updateReverseSwitch() {
        val isChecked = SellerPrefs.isReverseEnabled(this)
        switchReverse.isChecked = isChecked
        tvReverseStatus.text = if (isChecked) "တစ်ဝက် ( R )" else "အပြည့် ( R )"
        tvReverseStatus.setTextColor(
            resources.getColor(
                if (isChecked) R.color.text_green else R.color.text_black,
                null
            )
        )
    }
}
