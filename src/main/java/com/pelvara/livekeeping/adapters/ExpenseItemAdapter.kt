/*
 * Shows a fixed, unpaged list of expense rows with a single row type, each showing an expense name
 * and a formatted amount. Tapping a row reports its position to the click listener. The adapter
 * never changes the list, so any change to it must come with notify calls made by its owner.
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
import com.pelvara.livekeeping.models.ExpenseItemModel
import com.pelvara.livekeeping.utils.Utility

class ExpenseItemAdapter(
    private val mContext: Context,
    private val expenseItemModels: List<ExpenseItemModel>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<ExpenseItemAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var rlParent: RelativeLayout? = null
        var tvExpenseName: TextView? = null
        var tvAmount: TextView? = null

        init {
            rlParent = view.findViewById(R.id.rlParent)
            tvExpenseName = view.findViewById(R.id.tvExpenseName)
            tvAmount = view.findViewById(R.id.tvAmount)
        }
    }


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MyViewHolder {
        // Inflating against the parent with attachToRoot false gives the row the parent's layout
        // params while leaving RecyclerView to attach it.
        val viewItem: View = LayoutInflater.from(mContext).inflate(
            R.layout.row_expense_item,
            parent, false
        )
        return MyViewHolder(viewItem)

    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val modal = expenseItemModels[position]
        holder.tvExpenseName!!.text = modal.expenseName
        // The amount text comes from Utility.getAbsoluteAmountInFormatDebitCredit, which keeps
        // formatting the same as other expense screens that call it.
        holder.tvAmount!!.text = Utility.getAbsoluteAmountInFormatDebitCredit(modal.expenseAmount)
        // A fresh listener is set at each bind, so a recycled row reports the position it was last
        // bound to.
        holder.rlParent!!.setOnClickListener { onItemClickListener.onItemClick(position) }
    }

    override fun getItemCount(): Int {
        return expenseItemModels.size
    }

}
