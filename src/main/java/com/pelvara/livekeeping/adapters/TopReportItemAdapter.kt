/*
 * Shows a paged list of report rows, each with an amount, a name and an optional quantity, in a
 * RecyclerView backed by a caller-supplied mutable list. The adapter edits that same list in place
 * through add, addAll, clear and the footer methods, and sends the matching insert or remove
 * notice after each change so the view stays in step. While isLoadingAdded is true, the last list
 * entry is an extra model with loading set to 1, and getItemViewType turns that position into a
 * progress-bar row. The footer has to be removed before addAll appends the next page, because only
 * the last position is ever treated as the footer.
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
import com.pelvara.livekeeping.models.TopReportModel
import com.pelvara.livekeeping.views.PaginationViewHolder

class TopReportItemAdapter(
    private val mContext: Context?,
    private val topReportModel: MutableList<TopReportModel>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * True while the list's last entry is the loading footer; only the footer methods and clear
     * change it.
     */
    private var isLoadingAdded = false

    override fun getItemViewType(position: Int): Int {
        // Only the last position can be the footer; with ten rows plus the footer the size is 11,
        // so position 10 is LOADING and positions 0 to 9 are ITEM.
        return if (position == topReportModel.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val viewHolder: RecyclerView.ViewHolder
        val v1: View
        // Any view type other than ITEM, including LOADING, gets the progress-bar row.
        when (viewType) {
            ITEM -> {
                v1 = LayoutInflater.from(mContext)
                    .inflate(R.layout.row_top_report_item, parent, false)
                viewHolder = MyViewHolder(v1)
            }
            LOADING -> {
                val viewLoading = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(viewLoading)
            }
            else -> {
                val viewLoading = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(viewLoading)
            }

        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            ITEM -> {
                val holds = holder as MyViewHolder
                val topReportObj = topReportModel[position]
                holds.tvItemAmount?.text = (topReportObj.amount)
                holds.tvItemName?.text = (topReportObj.reportName)
                // A quantity of exactly "0" hides the field; any other value, such as "5", shows
                // "Qty :5".
                if (topReportObj.reportQty.equals("0")) {
                    holds.tvItemQty?.visibility = (View.GONE)
                } else {
                    holds.tvItemQty?.visibility = (View.VISIBLE)
                    holds.tvItemQty?.text = ("Qty :" + topReportObj.reportQty)
                }

                // The click reports the position this row had when it was bound, not the model
                // itself.
                holds.llParent!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        onItemClickListener!!.onItemClick(position)
                    }
                })
            }
            // The progress row has no data to fill in.
            LOADING -> {
            }
            else -> {
            }
        }
    }

    override fun getItemCount(): Int {
        return topReportModel.size
    }

    fun getItem(position: Int): TopReportModel {
        return topReportModel[position]
    }

    /**
     * Looks up the row's views once per inflated view, so rebinding does not search the layout
     * again.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvItemAmount: TextView? = null
        var tvItemName: TextView? = null
        var tvItemQty: TextView? = null
        var llParent: LinearLayout?

        init {
            tvItemAmount = itemView.findViewById(R.id.tvItemAmount)
            tvItemName = itemView.findViewById(R.id.tvItemName)
            tvItemQty = itemView.findViewById(R.id.tvItemqty)
            llParent = itemView.findViewById(R.id.llParent)
        }
    }

    /* Pagination Library Functionality */
    fun add(mc: TopReportModel) {
        topReportModel!!.add(mc)
        // The item is always appended, so its index is the new size minus one.
        notifyItemInserted(topReportModel!!.size - 1)
    }

    fun addAll(mcList: List<TopReportModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    /**
     * Removes the first entry equal to model and notifies at that index; a model not in the list
     * is ignored.
     */
    private fun remove(model: TopReportModel?) {
        var position = topReportModel!!.indexOf(model)
        if (position > -1) {
            topReportModel!!.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * Resets the footer flag, then empties the list from the front one item at a time, footer
     * included, sending one removal notice per item.
     */
    fun clear() {
        isLoadingAdded = false
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    /**
     * Appends a model with loading set to 1 only once; repeated calls while a footer is shown do
     * nothing.
     */
    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            var topReportObj: TopReportModel = TopReportModel("0")
            topReportObj.loading = 1
            add(topReportObj)
        }
    }

    /**
     * Drops whatever is last in the list, which holds the footer only if nothing was appended
     * after it; does nothing if no footer is flagged.
     */
    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            if (!topReportModel!!.isEmpty()) {
                var position = topReportModel!!.size - 1
                val item: TopReportModel = getItem(position)
                if (item != null) {
                    topReportModel!!.removeAt(position)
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
