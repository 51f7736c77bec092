/*
 * Shows a list of BalanceSheetModel rows in a RecyclerView, each with a name and a formatted
 * amount. The adapter reads originalModels directly, so the caller must notify the adapter after
 * changing that list. Taps reach the OnItemClickListener as a position, and getItem turns that
 * position back into the model.
 */
package com.pelvara.livekeeping.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.BalanceSheetModel
import com.pelvara.livekeeping.utils.Utility

class BalanceSheetAdapter (private val mContext: Context, private val originalModels:MutableList<BalanceSheetModel>, private val onItemClickListener: OnItemClickListener) : RecyclerView.Adapter<BalanceSheetAdapter.MyViewHolder>() {

    override fun getItemCount(): Int {
        return originalModels.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var rlParent: RelativeLayout? = view.findViewById(R.id.llParent)
        var tvChildName: TextView? = view.findViewById(R.id.tvChildName)
        var tvChildAmount: TextView? = view.findViewById(R.id.tvChildAmount)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val inflater = LayoutInflater.from(mContext)
        return MyViewHolder(inflater.inflate(R.layout.row_activity_balance_sheet, parent, false))
    }

    override fun onBindViewHolder(holder: BalanceSheetAdapter.MyViewHolder, position: Int) {

        val model = originalModels[position]

        holder.tvChildName?.text = model.name
        // The raw amount goes through Utility's debit/credit formatter, so the row shows that
        // helper's text rather than the plain number.
        holder.tvChildAmount?.text = Utility.getAbsoluteAmountInFormatDebitCredit(model.amount)

        // The lambda keeps the position passed to this bind, so the listener gets the index the
        // row had when it was last bound.
        holder.rlParent!!.setOnClickListener {
            onItemClickListener.onItemClick(position)
        }

    }

    fun getItem(position: Int): BalanceSheetModel {
        return originalModels[position]
    }

}
