/*
 * Shows a read-only list of journal voucher ledger lines, each with a label and a formatted value.
 * The label falls back to the line's type when its name is empty. No click handling is attached,
 * so the rows only display data.
 */
package com.pelvara.livekeeping.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.models.JournalVoucherLedgerModel
import com.pelvara.livekeeping.utils.Utility

class JournalVoucherDetailLedgerAdapter(
    private val mContext: Context?,
    private val journalVoucherLedgerModels: List<JournalVoucherLedgerModel>
) :
    RecyclerView.Adapter<JournalVoucherDetailLedgerAdapter.MyViewHolder>() {

    override fun getItemCount(): Int {
        return journalVoucherLedgerModels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(mContext)
                .inflate(R.layout.row_activity_journal_voucher_details_ledger, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = journalVoucherLedgerModels[position]

        // Only an empty name triggers the fallback to type; a name made of blanks is shown as it
        // is.
        holder.tvName?.text = if (model.name.isEmpty()) {
            model.type
        } else {
            model.name
        }
        // The raw value goes through Utility.getAbsoluteAmountInFormatDebitCredit, the same
        // formatter used for rates in the voucher list.
        holder.tvValue?.text = Utility.getAbsoluteAmountInFormatDebitCredit(model.value)
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var tvName: TextView? = view.findViewById(R.id.tvName)
        var tvValue: TextView? = view.findViewById(R.id.tvValue)


    }
}
