/*
 * Lists the individual vouchers behind a payable: voucher number, formatted total, and a line with
 * the date, day count and due date. Paging works through one shared flag: addLoadingFooter appends
 * a placeholder that the last position turns into a progress row, removeLoadingFooter takes it off
 * again, add and addAll append real entries, and clear empties everything. Callers should remove
 * the footer before appending the next page, since the footer is identified only by being last
 * while the flag is set. Taps on item rows are forwarded to the listener by position.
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
import com.pelvara.livekeeping.models.PayableDetailsModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationViewHolder

class PayableDetailsAdapter(private val mContext: Context?, private val payableModels: MutableList<PayableDetailsModel>,
                            private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * While this is true, the element at the last index is rendered as the progress row, whatever
     * it contains.
     */
    private var isLoadingAdded = false

    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }

    override fun getItemCount(): Int = payableModels.size

    /**
     * For example, 5 vouchers plus a footer give 6 rows, and only index 5 reports LOADING; after
     * removeLoadingFooter the 5 remaining rows are all ITEM.
     */
    override fun getItemViewType(position: Int) = if(position == payableModels.size - 1 && isLoadingAdded) LOADING else ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM -> {
                // Voucher rows use the constructor's context; the progress row uses the parent's
                // context.
                val view = LayoutInflater.from(mContext).inflate(R.layout.row_activity_payable_details, parent, false)
                MyViewHolder(view)
            }
            LOADING -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.row_pagination_progress_bar, parent, false)
                PaginationViewHolder(view)
            }
            else -> {
                val inflater = LayoutInflater.from(parent.context)
                val view = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                PaginationViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Only ITEM rows receive data; the progress row is left as inflated.
        when(getItemViewType(position)) {

            ITEM -> {
                holder as MyViewHolder

                val model = payableModels[position]

                holder.tvName?.text = model.voucherNumber
                // The total is passed through Utility.getAbsoluteAmountInFormatDebitCredit; the
                // next line joins voucherDate, noOfDays and "Due: " plus dueDate with bars.
                holder.tvAmount?.text = Utility.getAbsoluteAmountInFormatDebitCredit(model.totalAmount)
                holder.tvDate?.text = "${model.voucherDate} | ${model.noOfDays} | Due: ${model.dueDate}"
                holder.llParent!!.setOnClickListener { onItemClickListener.onItemClick(position) }
            }

        }
    }

    fun getItem(position: Int): PayableDetailsModel {
        return payableModels[position]
    }

    fun add(mc: PayableDetailsModel) {
        payableModels.add(mc)
        // Notifies only the new last slot, so rows already on screen keep their bindings.
        notifyItemInserted(payableModels.size - 1)
    }

    fun addAll(mcList: MutableList<PayableDetailsModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    private fun remove(model: PayableDetailsModel?) {
        // Finds the first element equal to the model; if there is none, nothing is removed or
        // notified.
        val position = payableModels.indexOf(model)
        if (position > -1) {
            payableModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * The flag goes false before the loop, so the footer is removed along with the data; the loop
     * pulls index 0 until itemCount reaches zero.
     */
    fun clear() {
        isLoadingAdded = false
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    fun addLoadingFooter() {
        // The guard keeps repeated calls from stacking several placeholder rows.
        if (!isLoadingAdded) {

            isLoadingAdded = true

            // The placeholder is built with "0" and loading set to LOADING; onBindViewHolder never
            // reads it.
            add(PayableDetailsModel("0").apply {
                loading = LOADING
            })
        }
    }

    /**
     * Assumes the footer is still the last element, because the last element is removed
     * unconditionally.
     */
    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false

            if (payableModels.isNotEmpty()) {
                val position = payableModels.size - 1
                val item = getItem(position)

                if (item != null) {
                    payableModels.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent : LinearLayout? = view.findViewById(R.id.llParent)
        var tvName: TextView? = view.findViewById(R.id.tvName)
        var tvAmount: TextView? = view.findViewById(R.id.tvAmount)
        var tvDate: TextView? = view.findViewById(R.id.tvDate)
    }
}
