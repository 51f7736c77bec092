/*
 * Backs a paged RecyclerView of inactive-customer rows, each showing a voucher name and date. It
 * shares the passed-in list and changes it in place through add, addAll, clear and the footer
 * helpers, and each of these posts the matching notify call. While a page loads, a placeholder
 * entry sits at the end with isLoadingAdded true, and getItemViewType renders that last position
 * as a progress bar. The expected order is addLoadingFooter while a page loads, then
 * removeLoadingFooter, then addAll with the new page.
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
import com.pelvara.livekeeping.models.InactiveCustomerModel
import com.pelvara.livekeeping.views.PaginationViewHolder

class InactiveCustomerItemAdapter(
    private val mContext: Context?,
    private val inactiveCustomerModel: MutableList<InactiveCustomerModel>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * True only between addLoadingFooter and removeLoadingFooter or clear; nothing else marks the
     * last entry as the footer.
     */
    private var isLoadingAdded = false

    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }

    override fun getItemCount(): Int {
        return inactiveCustomerModel.size
    }

    override fun getItemViewType(position: Int): Int {
        // With three customers plus the footer, size is 4, so position 3 is LOADING; once the flag
        // is cleared, every position is ITEM.
        return if (position == inactiveCustomerModel.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: RelativeLayout? = null
        var tvVoucherName: TextView? = null
        var tvVoucherDate: TextView? = null

        init {
            llParent = view.findViewById(R.id.llParent)
            tvVoucherName = view.findViewById(R.id.tvVoucherName)
            tvVoucherDate = view.findViewById(R.id.tvVoucherDate)
        }
    }


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Every type other than ITEM, including unknown ones, gets the progress-bar holder.
        val viewHolder: RecyclerView.ViewHolder = when (viewType) {
            ITEM -> {
                val viewItem: View = LayoutInflater.from(mContext).inflate(
                    R.layout.row_inactive_customer_item,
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
                // Safe because only ITEM positions reach this branch and onCreateViewHolder pairs
                // ITEM with MyViewHolder.
                val myHolder = holder as MyViewHolder
                val modal = inactiveCustomerModel[position]
                // The safe calls skip a text view the layout lacks, while llParent below must
                // exist or the bind throws.
                myHolder.tvVoucherName?.text = modal.voucherName
                myHolder.tvVoucherDate?.text = modal.voucherDate
                // The listener is handed the position bound here, not the model.
                myHolder.llParent!!.setOnClickListener { onItemClickListener.onItemClick(position) }
            }

            LOADING -> {}
        }
    }

    fun getItem(position: Int): InactiveCustomerModel? {
        return inactiveCustomerModel[position]
    }

    /**
     * Helpers
     */
    fun add(mc: InactiveCustomerModel) {
        inactiveCustomerModel.add(mc)
        // Appending means the new index is size minus one, which is what the insert notice needs.
        notifyItemInserted(inactiveCustomerModel.size - 1)
    }

    fun addAll(mcList: List<InactiveCustomerModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    private fun remove(model: InactiveCustomerModel?) {
        // Lookup uses the model's equals; -1 means not present, and then nothing is removed or
        // notified.
        val position = inactiveCustomerModel.indexOf(model)
        if (position > -1) {
            inactiveCustomerModel.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clear() {
        // Cleared first so the shrinking list never has its last row treated as the footer.
        isLoadingAdded = false
        // Each pass removes index 0 and notifies that single removal until the list is empty.
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            // The placeholder is marked with loading set to 1; getItemViewType itself keys on
            // position, not on this field.
            val item = InactiveCustomerModel("0")
            item.loading = 1
            add(item)
        }
    }

    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            // The last entry is removed whether or not it is the placeholder, so entries added
            // after the footer would be lost here instead.
            if (inactiveCustomerModel.isNotEmpty()) {
                val position: Int = inactiveCustomerModel.size - 1
                val item = getItem(position)
                if (item != null) {
                    inactiveCustomerModel.removeAt(
                        position
                    )
                    notifyItemRemoved(position)
                }
            }
        }
    }
}
