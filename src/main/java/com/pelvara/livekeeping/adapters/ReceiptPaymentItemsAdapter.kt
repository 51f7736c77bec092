/*
 * Shows receipt or payment entries as a paged RecyclerView list, appending a progress row while
 * more entries are fetched. The caller's mutable list is the only data and is edited in place by
 * add, addAll, clear and the footer methods, each followed by the matching RecyclerView
 * notification. getItemViewType uses isLoadingAdded to treat the last position as the footer,
 * onCreateViewHolder picks a row layout or a PaginationViewHolder from that type, and
 * onBindViewHolder fills record rows only. The footer should be removed before the next page is
 * added.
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
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.SalesModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationViewHolder

class ReceiptPaymentItemsAdapter(
    private val mContext: Context?,
    private val receiptModels: MutableList<SalesModel>,
    private val onItemClickListener: OnItemClickListener
) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {
    /**
     * Set while the last list element is the placeholder from addLoadingFooter.
     */
    private var isLoadingAdded = false

    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var tvId: TextView? = view.findViewById(R.id.tvId)
        var tvName: TextView? = view.findViewById(R.id.tvName)
        var tvAmount: TextView? = view.findViewById(R.id.tvAmount)
        var tvQty: TextView? = view.findViewById(R.id.tvQty)
        var tvDate: TextView? = view.findViewById(R.id.tvDate)

    }


    override fun getItemViewType(position: Int): Int {
        // With 20 entries plus the placeholder, position 20 returns LOADING and positions 0 to 19
        // return ITEM; without the flag every position is ITEM.
        return if (position == receiptModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM -> {
                var v1 = LayoutInflater.from(mContext)
                    .inflate(R.layout.row_fragment_sales, parent, false)
                MyViewHolder(v1)
            }
            LOADING -> {
                val layoutInflater = LayoutInflater.from(parent.context)

                val v2 = layoutInflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                PaginationViewHolder(v2)
            }
            else -> {
                val layoutInflater = LayoutInflater.from(parent.context)

                val v2 = layoutInflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                PaginationViewHolder(v2)
            }
        }

    }

    override fun getItemCount(): Int {
        return receiptModels.size
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == ITEM) {
            val viewHolder = holder as MyViewHolder
            val salesModel = receiptModels[position]
            viewHolder.tvName!!.text = salesModel.name
            viewHolder.tvAmount!!.text =
                Utility.getAbsoluteAmountInFormatDebitCredit(salesModel.amount)
            // An id of "0" or an empty id hides the view with GONE, removing its space; each
            // branch sets visibility so a recycled row does not keep its previous state.
            if(salesModel.id != "0" && salesModel.id!="") {
                viewHolder.tvId!!.visibility = View.VISIBLE
                viewHolder.tvId!!.text = salesModel.id
            }else{
                viewHolder.tvId!!.visibility=View.GONE
            }

            if(salesModel.qty != "0" && salesModel.qty!="") {
                // The quantity fills the str_qty_question string resource as its format argument,
                // and mContext must be non-null at this point.
                viewHolder.tvQty!!.text = mContext!!.resources.getString(R.string.str_qty_question, salesModel.qty)
                viewHolder.tvQty!!.visibility = View.VISIBLE
            }else{
                viewHolder.tvQty!!.visibility=View.GONE
            }

            if(salesModel.date=="") {
                viewHolder.tvDate!!.visibility =View.GONE
            }
            else{
                viewHolder.tvDate!!.visibility =View.VISIBLE
                // The stored date goes to DateHelper with the same input and output pattern.
                viewHolder.tvDate!!.text=DateHelper.getFormattedDate("dd MMM yy","dd MMM yy",salesModel.date)
            }

            viewHolder.llParent!!.setOnClickListener { onItemClickListener.onItemClick(position) }
        }
    }

    fun getItem(position: Int): SalesModel {
        return receiptModels[position]
    }

    fun add(mc: SalesModel) {
        receiptModels.add(mc)
        notifyItemInserted(receiptModels.size - 1)
    }

    fun addAll(mcList: List<SalesModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    private fun remove(model: SalesModel?) {
        val position = receiptModels.indexOf(model)
        if (position > -1) {
            receiptModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * Resets the flag, then removes the front row until the list is empty; each removal notifies
     * position 0, so five rows take five passes and any placeholder is removed too.
     */
    fun clear() {
        isLoadingAdded = false
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            // The placeholder is built with the argument "0" and loading set to 1; it is never
            // bound because its position reports LOADING.
            add(SalesModel("0").also { it.loading=1 })
        }
    }

    /**
     * Does nothing unless the flag is set, so repeated calls are harmless; otherwise the last
     * element is removed and its position notified.
     */
    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            if(!receiptModels.isNullOrEmpty()) {
                val position = receiptModels.size - 1
                val item: SalesModel? = getItem(position)
                if (item!=null) {
                    receiptModels.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }
}
