/*
 * Renders stock item rows (name, quantity, rate and value) for a trial balance detail screen in a
 * RecyclerView backed by an ArrayList. The adapter mutates that list directly in add, addAll,
 * clear and the footer methods, and each mutation is paired with an insert or remove notice at the
 * affected index. When isLoadingAdded is true, the list's final entry is a model with loading set
 * to 1, which getItemViewType maps to a progress-bar row instead of a stock row. Because list is a
 * public var, outside code can replace or edit it, but only the adapter's own methods send change
 * notices.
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
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.TrialBalanceDetailStockModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationViewHolder

import java.util.ArrayList

class TrialBalanceDetailStockItemsAdapter(
    var mContext: Context,
    var list: ArrayList<TrialBalanceDetailStockModel>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Tracks whether the list currently ends with the loading placeholder.
     */
    private var isLoadingAdded = false

    override fun getItemViewType(position: Int): Int {
        // With 5 stock rows and a footer, size is 6, so only position 5 is LOADING.
        return if (position == list.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val viewHolder: RecyclerView.ViewHolder
        val v1: View
        // Any type other than ITEM falls back to the progress-bar layout.
        when (viewType) {
            ITEM -> {
                v1 = LayoutInflater.from(mContext)
                    .inflate(R.layout.row_activity_trialbalancestockitem, parent, false)
                viewHolder = MyViewHolder(v1)
            }
            LOADING -> {
                val viewLoading =
                    inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(viewLoading)
            }
            else -> {
                val viewLoading =
                    inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(viewLoading)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            ITEM -> {
                val holds = holder as MyViewHolder
                val trialBalanceStockObj = list[position]
                holds.tvStockName?.text = trialBalanceStockObj.stockItemName
                // Quantity is shown as is after a "Quantity: " label, while rate and value first
                // pass through Utility.addRupeeSign.
                holds.tvQty?.text = "Quantity: " + trialBalanceStockObj.quntity
                holds.tvRate?.text = ("Rate: " + Utility.addRupeeSign(trialBalanceStockObj.rate))
                holds.tvValue?.text = ("Value: " + Utility.addRupeeSign(trialBalanceStockObj.value)
                )
                // The listener receives the position from the moment of binding.
                holds.llParent!!.setOnClickListener {
                    onItemClickListener!!.onItemClick(position)
                }
            }
            // The progress row needs no binding.
            LOADING -> {
            }
            else -> {
            }
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun getItem(position: Int): TrialBalanceDetailStockModel {
        return list[position]
    }

    /**
     * Holds the row's views after a single lookup per inflated layout.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvStockName: TextView? = null
        var tvQty: TextView? = null
        var tvRate: TextView? = null
        var tvValue: TextView? = null
        var llParent: LinearLayout?

        init {
            tvStockName = itemView.findViewById(R.id.tvStockName)
            tvQty = itemView.findViewById(R.id.tvQty)
            tvRate = itemView.findViewById(R.id.tvRate)
            tvValue = itemView.findViewById(R.id.tvValue)
            llParent = itemView.findViewById(R.id.llParent)
        }
    }

    /* Pagination Library Functionality */
    fun add(mc: TrialBalanceDetailStockModel) {
        list.add(mc)
        // The new entry is last, so it is notified at size minus one.
        notifyItemInserted(list.size - 1)
    }

    fun addAll(mcList: List<TrialBalanceDetailStockModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    /**
     * Finds the model by equality and removes only its first occurrence; a model that is not found
     * is skipped.
     */
    private fun remove(model: TrialBalanceDetailStockModel?) {
        var position = list.indexOf(model)
        if (position > -1) {
            list.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * Resets the footer flag, then removes from index 0 until itemCount reaches zero, one notice
     * per row.
     */
    fun clear() {
        isLoadingAdded = false
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    /**
     * A second call while the footer is present is a no-op, which keeps the list to a single
     * placeholder.
     */
    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            var trialBalanceStockModel = TrialBalanceDetailStockModel("0")
            trialBalanceStockModel.loading = 1
            add(trialBalanceStockModel)
        }
    }

    /**
     * Removes the last list entry once the flag is found set, assuming it is the footer; with an
     * empty list, only the flag changes.
     */
    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            if (!list.isEmpty()) {
                var position = list.size - 1
                val item = getItem(position)
                if (item != null) {
                    list.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }

    companion object {
        /* Pagination Library Functionality */
        private val ITEM = 0
        private val LOADING = 1
    }
}
