/*
 * Shows the individual vouchers behind a receivable as paged rows, each with a number, amount and
 * date summary, followed by a progress footer while more load. A single mutable list holds the
 * vouchers and, during loading, a trailing placeholder model. The isLoadingAdded flag is what
 * makes the final position render as a spinner. Paging relies on the order addLoadingFooter, then
 * removeLoadingFooter, then addAll. Tapping a row forwards its position to the
 * OnItemClickListener.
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
import com.pelvara.livekeeping.models.ReceivableDetailsModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationViewHolder

class ReceivableDetailsAdapter(
    private val mContext: Context?,
    private val receivableModels: MutableList<ReceivableDetailsModel> ,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set only while a placeholder sits at the end of receivableModels.
     */
    private var isLoadingAdded = false
    override fun getItemCount(): Int {
        return receivableModels.size
    }

    /**
     * Only the last position can be LOADING, and only while the flag is on. With 7 vouchers plus
     * the footer, position 7 is the spinner and positions 0 to 6 are data rows.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == receivableModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        val inflater = LayoutInflater.from(parent.context)
        // Unrecognised view types fall back to the progress layout.
        when (viewType) {
            ITEM -> {
                val inflate = LayoutInflater.from(mContext)
                    .inflate(R.layout.row_activity_receivable_details, parent, false)
                viewHolder = MyViewHolder(inflate)
            }
            LOADING -> {
                val v1 = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(v1)
            }
            else -> {
                val v2 = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(v2)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            ITEM -> {
                // This cast is safe only because ITEM holders always come from the MyViewHolder
                // branch of onCreateViewHolder.
                val myViewHolder = holder as MyViewHolder
                val current = receivableModels[position]


                myViewHolder.tvName?.text = current.voucherNumber
                myViewHolder.tvAmount?.text = Utility.getAbsoluteAmountInFormatDebitCredit(current.totalAmount)
                // Joins voucher date, day count and due date into one line, for example
                // voucherDate, then " | 12 | Due: ", then dueDate.
                myViewHolder.tvDate?.text = current.voucherDate + " | " + current.noOfDays + " | Due: " + current.dueDate
                // The bound position is what reaches the listener, and the caller maps it back
                // through getItem.
                myViewHolder.llParent!!.setOnClickListener {
                    onItemClickListener.onItemClick(position)
                }
            }
            LOADING -> {
            }
        }
    }


    fun getItem(position: Int): ReceivableDetailsModel {
        return receivableModels[position]
    }

    /**
     * Each call appends to the end and raises one insert notification for the new last index.
     */
    fun add(mc: ReceivableDetailsModel) {
        receivableModels.add(mc)
        notifyItemInserted(receivableModels.size - 1)
    }

    /**
     * Loops through add, so listeners see one insert event per voucher rather than one range.
     */
    fun addAll(mcList: List<ReceivableDetailsModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    /**
     * The lookup goes through equals, and a model that is not in the list leaves everything
     * unchanged.
     */
    private fun remove(model: ReceivableDetailsModel?) {
        val position = receivableModels.indexOf(model)
        if (position > -1) {
            receivableModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * Resetting the flag first keeps getItemViewType consistent while the list shrinks. The loop
     * then removes the head repeatedly, footer included, with one notification per row.
     */
    fun clear() {
        isLoadingAdded = false
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    /**
     * Adds at most one placeholder, because the flag blocks further calls until the footer is
     * removed.
     */
    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            add(ReceivableDetailsModel("0").apply {
                loading=1
            })
        }
    }

    /**
     * Assumes the placeholder is still the final element and removes that index. The null check on
     * the item never blocks the removal.
     */
    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            if (receivableModels.isNotEmpty()) {
                val position = receivableModels.size - 1
                val item: ReceivableDetailsModel? = getItem(position)
                if (item != null) {
                    receivableModels.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }

   /**
    * Caches the row's views in the holder so that onBindViewHolder only assigns values.
    */
   inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout?=null
        var tvName: TextView?= null
        var tvAmount: TextView? = null
        var tvDate: TextView?= null

        init {
            llParent = view.findViewById(R.id.llParent)
            tvName = view.findViewById(R.id.tvName)
            tvAmount = view.findViewById(R.id.tvAmount)
            tvDate = view.findViewById(R.id.tvDate)
        }
    }


    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder.
     */
    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }
}
