/*
 * Shows day-book entries in a RecyclerView with paging. Entries are appended in batches, and a
 * placeholder element at the end of the list is drawn as a progress bar while more are loading.
 * The isLoadingAdded flag records whether that placeholder is the last element. getItemViewType
 * reads the flag to pick the view type, and addLoadingFooter, removeLoadingFooter and clear keep
 * it in step with the list. The footer must be removed before addAll, because add appends after it
 * and only the last position is ever treated as loading.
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
import com.pelvara.livekeeping.models.DayBookModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationViewHolder

class DayBookAdapter(
    private val mContext: Context,
    private val dayBookModels: MutableList<DayBookModel>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder?>() {

    companion object {
        /**
         * These are the view types getItemViewType returns; onCreateViewHolder also gives any
         * other value a progress-bar holder.
         */
        private const val ITEM = 0
        private const val LOADING = 1
    }

    /**
     * True while the last list element is the loading placeholder rather than a real entry.
     */
    private var isLoadingAdded = false

    override fun getItemCount(): Int {
        return dayBookModels.size
    }

    override fun getItemViewType(position: Int): Int {
        // Example: 20 entries plus the footer give a size of 21, so position 20 is LOADING and
        // positions 0–19 are ITEM. With the flag false, the last element is drawn as a normal
        // entry.
        return if (position == dayBookModels.size - 1 && isLoadingAdded)
            LOADING
        else
            ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val viewHolder: RecyclerView.ViewHolder
        when (viewType) {
            ITEM -> viewHolder = MyViewHolder(
                LayoutInflater.from(mContext)
                    .inflate(R.layout.row_activity_day_book, parent, false)
            )

            LOADING -> {
                val view = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(view)
            }

            else -> {
                val view = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(view)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Loading rows are left exactly as inflated; nothing is bound to them and they get no
        // click handler.
        if (getItemViewType(position) == ITEM) {
            val myViewHolder = holder as MyViewHolder
            val model = dayBookModels[position]
            myViewHolder.tvName!!.text = model.name
            myViewHolder.tvId!!.text = model.id
            myViewHolder.tvAmount!!.text = Utility.getAbsoluteAmountInFormatDebitCredit(model.amount)
            // The date goes through DateHelper with the same pattern as both input and output, and
            // the result becomes the format argument of a string resource.
            myViewHolder.tvDate!!.text =
                mContext.resources.getString(
                    R.string.str_date_question,
                    DateHelper.getFormattedDate(
                        "dd MMM yy",
                        "dd MMM yy", model.date
                    )
                )

            myViewHolder.tvType!!.text = model.type
            myViewHolder.llParent!!.setOnClickListener {
                onItemClickListener.onItemClick(position)
            }
        }
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var tvName: TextView? = view.findViewById(R.id.tvName)
        var tvId: TextView? = view.findViewById(R.id.tvId)
        var tvAmount: TextView? = view.findViewById(R.id.tvAmount)
        var tvDate: TextView? = view.findViewById(R.id.tvDate)
        var tvType: TextView? = view.findViewById(R.id.tvType)
    }

    fun getItem(position: Int): DayBookModel? {
        return dayBookModels[position]
    }

    fun add(mc: DayBookModel) {
        dayBookModels.add(mc)
        // Each append reports one insertion at the new last index, so addAll of n entries raises n
        // separate insert events.
        notifyItemInserted(dayBookModels.size - 1)
    }

    fun addAll(mcList: List<DayBookModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    private fun remove(model: DayBookModel?) {
        val position = dayBookModels.indexOf(model)
        // indexOf compares with equals, so the first equal element is removed. A result of -1
        // means the model is absent, and then nothing changes.
        if (position > -1) {
            dayBookModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clear() {
        // The flag is reset first because the loop below removes the placeholder along with every
        // entry.
        isLoadingAdded = false
        while (itemCount > 0) {
            // Element 0 is removed repeatedly, with one notifyItemRemoved per row, until the list
            // is empty.
            remove(getItem(0))
        }
    }

    // Appends a placeholder row that is shown as the pagination progress bar
    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            // The placeholder is an ordinary DayBookModel with id "0" and loading set to 1. Its
            // view type comes from its last position plus the flag, not from these fields.
            val model = DayBookModel("0")
            model.loading = 1
            add(model)
        }
    }

    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            // Whatever element is last gets removed, so this only takes off the placeholder when
            // nothing was appended after it.
            if (dayBookModels.isNotEmpty()) {
                val position = dayBookModels.size - 1
                val result = getItem(position)
                if (result != null) {
                    dayBookModels.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }

}
