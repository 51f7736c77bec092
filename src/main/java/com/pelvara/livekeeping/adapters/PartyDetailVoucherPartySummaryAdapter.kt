/*
 * Shows the summary lines of a voucher as label and value pairs. The label is the entry's name, or
 * its type when the name is empty, and the value is run through the debit/credit amount formatter.
 * No click listener is taken, so these rows only display data, and the list passed in is only
 * read.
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
import com.pelvara.livekeeping.models.PartyDetailVoucherPartySummaryModel
import com.pelvara.livekeeping.utils.Utility

class PartyDetailVoucherPartySummaryAdapter(
    private val mContext: Context?,
    private val partyDetailVoucherPartySummaryModels: List<PartyDetailVoucherPartySummaryModel>
) :
    RecyclerView.Adapter<PartyDetailVoucherPartySummaryAdapter.MyViewHolder?>() {
    override fun getItemCount(): Int {
        return partyDetailVoucherPartySummaryModels.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var tvName: TextView? = view.findViewById(R.id.tvName)
        var tvValue: TextView? = view.findViewById(R.id.tvValue)
    }

    /**
     * Every row uses the same summary layout regardless of viewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(mContext)
            .inflate(
                R.layout.row_fragment_master_party_details_voucher_detail_summary,
                parent,
                false
            )
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = partyDetailVoucherPartySummaryModels[position]

        // With an empty name the type becomes the label, so a name of "" and a type of X shows X.
        // If both are empty the label is blank.
        holder.tvName?.setText(if (model.name.isEmpty()) model.type else model.name)
        // The value uses the same formatter as the amounts in the other voucher adapters.
        holder.tvValue?.setText(Utility.getAbsoluteAmountInFormatDebitCredit(model.value))
    }
}
