/*
 * Shows a paged list of TopReportModel rows and can show a loading footer at the end. The footer
 * is a placeholder model added to the same list, and the isLoadingAdded flag marks that the last
 * position is the footer. Calls must come in order: addLoadingFooter while a page loads, then
 * removeLoadingFooter, then addAll. If addAll runs while the footer is present, the new rows are
 * added after the placeholder, and the last real row is then treated as the footer.
 */
package com.pelvara.livekeeping.adapters

import android.annotation.SuppressLint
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

class TopReportDetailItemAdapter(
    private val mContext: Context?, private val topReportModel: MutableList<TopReportModel>,
    private val onItemClickListener: OnItemClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * True while the last list element is the loading placeholder.
     */
    private var isLoadingAdded = false

    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var tvItemAmount: TextView? = view.findViewById(R.id.tvItemAmount)
        var tvItemName: TextView? = view.findViewById(R.id.tvItemName)
        var tvItemDate: TextView? = view.findViewById(R.id.tvItemqty)
    }

    override fun getItemCount(): Int {
        return topReportModel.size
    }

    /**
     * With 11 elements and the footer present, position 10 is LOADING and positions 0 to 9 are
     * ITEM.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == topReportModel.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than ITEM gets the progress-bar holder, the same as LOADING.
        when (viewType) {
            ITEM -> {
                val v = LayoutInflater.from(mContext)
                    .inflate(R.layout.row_top_report_item, parent, false)
                viewHolder = MyViewHolder(v)
            }

            LOADING -> {
                val v2 = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(v2)
            }

            else -> {
                val v3 = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(v3)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        // Footer holders need no binding, so only ITEM rows are filled.
        when (getItemViewType(position)) {
            ITEM -> {
                val myViewHolder = holder as MyViewHolder
                val itemModel = topReportModel[position]

                myViewHolder.tvItemAmount?.text = itemModel.amount
                myViewHolder.tvItemName?.text = itemModel.reportName
                myViewHolder.tvItemDate?.visibility = View.VISIBLE
                myViewHolder.tvItemDate?.text = "31 DEC 18 | Payment"

                myViewHolder.llParent!!.setOnClickListener { onItemClickListener.onItemClick(position) }
            }
        }
    }

    fun getItem(position: Int): TopReportModel {
        return topReportModel[position]
    }

    /**
     * Appends at the end and notifies only that inserted position.
     */
    fun add(mc: TopReportModel) {
        topReportModel.add(mc)
        notifyItemInserted(topReportModel.size - 1)
    }

    fun addAll(mcList: List<TopReportModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    /**
     * Finds the element with indexOf, which uses equals, and does nothing if it is missing.
     */
    private fun remove(model: TopReportModel) {
        val position = topReportModel.indexOf(model)
        if (position > -1) {
            topReportModel.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * Resets the flag first, then removes elements one at a time from the front. Each removal
     * sends its own notification, and the footer is removed too.
     */
    fun clear() {
        isLoadingAdded = false
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    /**
     * Guarded by the flag so that at most one placeholder is appended.
     */
    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            val topReportModel = TopReportModel("0")
            topReportModel.loading = LOADING
            add(topReportModel)
        }
    }

    /**
     * Removes whatever is last in the list, trusting the flag that the last element is the
     * placeholder.
     */
    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            if (topReportModel.isEmpty()) return
            val position = topReportModel.size - 1
            val item = getItem(position)
            if (item != null) {
                topReportModel.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }
}
