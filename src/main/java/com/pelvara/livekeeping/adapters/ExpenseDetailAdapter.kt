/*
 * Backs a paged RecyclerView of expense detail rows. It shares the passed-in list and changes it
 * in place through add, addAll, clear and the footer helpers, and each of these sends the matching
 * notify call. While a page loads, a placeholder model sits at the end of the list and
 * isLoadingAdded is true, so getItemViewType turns that last position into a progress-bar row.
 * Callers should call addLoadingFooter when a page starts loading and removeLoadingFooter before
 * adding the next page, because the removal takes whatever entry is last.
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
import com.pelvara.livekeeping.models.ExpenseDetailModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationViewHolder

class ExpenseDetailAdapter(
    private val mContext: Context,
    private val expenseDetailModels: MutableList<ExpenseDetailModel>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * True only between addLoadingFooter and removeLoadingFooter or clear; it is the sole signal
     * that the last list entry is the footer and not a real row.
     */
    private var isLoadingAdded = false

    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }

    override fun getItemCount(): Int {
        return expenseDetailModels.size
    }

    override fun getItemViewType(position: Int): Int {
        // Only the last position can be a footer: with four real rows plus the footer, size is 5,
        // so position 4 gives LOADING and positions 0 to 3 give ITEM.
        return if (position == expenseDetailModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout? = null
        var tvName: TextView? = null
        var tvAmount: TextView? = null
        var tvQty: TextView? = null

        init {
            llParent = view.findViewById(R.id.llParent)
            tvName = view.findViewById(R.id.tvName)
            tvAmount = view.findViewById(R.id.tvAmount)
            tvQty = view.findViewById(R.id.tvQty)
        }
    }


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Unknown view types fall back to the progress-bar row, so MyViewHolder is built for ITEM
        // alone.
        val viewHolder: RecyclerView.ViewHolder = when (viewType) {
            ITEM -> {
                val viewItem: View = LayoutInflater.from(mContext).inflate(
                    R.layout.row_activity_expense_detail,
                    parent, false
                )
                MyViewHolder(viewItem)
            }

            LOADING -> {
                val v2: View =
                    inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                PaginationViewHolder(v2)
            }

            else -> {
                val v2: View =
                    inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                PaginationViewHolder(v2)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        when (getItemViewType(position)) {
            ITEM -> {
                // The cast holds because onCreateViewHolder builds MyViewHolder for exactly the
                // ITEM type matched here.
                val myHolder = holder as MyViewHolder
                val modal = expenseDetailModels[position]
                myHolder.tvName!!.text = modal.name
                myHolder.tvAmount!!.text = Utility.getAbsoluteAmountInFormatDebitCredit(modal.amount)
                // With a voucher date, the secondary line reads the date, a bar, then the parent
                // type; without one it is GONE, so the row collapses instead of keeping a blank
                // line.
                if (modal.voucherDate.isNotEmpty()) {
                    myHolder.tvQty!!.visibility = View.VISIBLE
                    myHolder.tvQty!!.text = modal.voucherDate + " | " + modal.parentType
                } else {
                    myHolder.tvQty!!.visibility = View.GONE
                }
                // The listener receives the position captured at this bind, not the model itself.
                myHolder.llParent!!.setOnClickListener { onItemClickListener.onItemClick(position) }
            }

            LOADING -> {}
        }
    }

    fun getItem(position: Int): ExpenseDetailModel? {
        return expenseDetailModels[position]
    }

    /**
     * Helpers
     */
    fun add(mc: ExpenseDetailModel) {
        expenseDetailModels.add(mc)
        // The new entry always lands at the end, so after the add its index is size minus one.
        notifyItemInserted(expenseDetailModels.size - 1)
    }

    fun addAll(mcList: List<ExpenseDetailModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    private fun remove(model: ExpenseDetailModel?) {
        // indexOf matches by the model's equals, so the first equal entry is removed; a model not
        // in the list leaves it unchanged.
        val position = expenseDetailModels.indexOf(model)
        if (position > -1) {
            expenseDetailModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clear() {
        // Reset before removing, so no row is treated as a footer while the list shrinks.
        isLoadingAdded = false
        // Removing index 0 again and again empties the list, footer included, with one removal
        // notice per entry.
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            // The placeholder has loading set to 1, but it renders as the footer because of its
            // last position, which getItemViewType checks.
            val item = ExpenseDetailModel("0")
            item.loading = 1
            add(item)
        }
    }

    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            // The last entry is dropped without checking that it is the placeholder, so nothing
            // should be added after the footer before this call.
            if (expenseDetailModels.isNotEmpty()) {
                val position: Int = expenseDetailModels.size - 1
                val item = getItem(position)
                if (item != null) {
                    expenseDetailModels.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }
}
