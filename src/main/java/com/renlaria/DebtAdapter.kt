/*
 * Binds a fixed list of debt entries to single-TextView rows in a RecyclerView and hands each tap
 * back to the caller as an adapter position.
 */
package com.renlaria

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renlaria.store.DebtStore

/** One row per debt: date, amount and whether it is payable or receivable; a tap reports its position. */
class DebtAdapter(
    private val list: List<DebtStore.DebtEntry>,
    private val onClear: (Int) -> Unit
) : RecyclerView.Adapter<DebtAdapter.Holder>() {

    /**
     * The holder's view is the TextView itself, so item_debt must inflate to a TextView or the
     * cast in onCreateViewHolder fails.
     */
    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_debt, parent, false) as TextView)

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val debt = list[position]
        holder.text.text = "${debt.date}   ${debt.amount.toCommaString()}   ${if (debt.payable) "ပေးရန်" else "ရရန်"}"
        // The position is read when the row is tapped, not when it is bound, so it stays right
        // after rows move.
        holder.text.setOnClickListener { onClear(holder.bindingAdapterPosition) }
    }
}
