/*
 * Shows one commission's debts from DebtStore in a RecyclerView, with payable and receivable
 * totals below. refreshDebts empties and refills debtList in place and then notifies the adapter,
 * so the adapter has to keep the same list instance it was built with. A refresh runs on create,
 * on every resume and after a row's clear callback, so the screen follows DebtStore after changes
 * made elsewhere.
 */
package com.renlaria

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renlaria.store.DebtStore

import java.text.NumberFormat
import java.util.Locale

class DebtListActivity : AppCompatActivity() {

    private lateinit var commissionId: String
    private lateinit var commissionName: String
    private lateinit var rvDebts: RecyclerView
    private lateinit var adapter: DebtAdapter

    private val debtList = mutableListOf<DebtStore.DebtEntry>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debt_list)

        // Without a commission id, the activity finishes and returns before any view or adapter is
        // set up.
        commissionId = intent.getStringExtra("commissionId") ?: run { finish(); return }
        commissionName = intent.getStringExtra("commissionName") ?: "ကော်မရှင်"

        findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        findViewById<TextView>(R.id.tvTitle).text = "$commissionName ၏ အကြွေးစာရင်း"

        rvDebts = findViewById(R.id.rvDebts)
        rvDebts.layoutManager = LinearLayoutManager(this)
        // The callback gets the tapped row's position and passes it to DebtStore as a debt index.
        // This only lines up while debtList keeps the order that getDebts returned.
        adapter = DebtAdapter(debtList) { pos ->
            DebtStore.clearDebt(commissionId, pos)
            refreshDebts()
        }
        rvDebts.adapter = adapter

        refreshDebts()
    }

    override fun onResume() {
        super.onResume()
        refreshDebts()
    }

    private fun refreshDebts() {
        debtList.clear()
        debtList.addAll(DebtStore.getDebts(commissionId))
        adapter.notifyDataSetChanged()

        val (payable, receivable) = DebtStore.getTotals(commissionId)
        // The US locale fixes comma grouping whatever the device locale is, so 12500 shows as
        // 12,500.
        val nf = NumberFormat.getInstance(Locale.US)
        findViewById<TextView>(R.id.tvTotalPayable).text =
            "စုစုပေါင်း ပေးရန် ${nf.format(payable)}"
        findViewById<TextView>(R.id.tvTotalReceivable).text =
            "စုစုပေါင်း ရရန် ${nf.format(receivable)}"
    }
}
