/*
 * Lists payable ledger entries, showing each entry's name, formatted balance and credit terms,
 * with the same paging scheme as the party list. add and addAll append rows, addLoadingFooter
 * appends a placeholder model that is shown as a progress row, removeLoadingFooter drops that row,
 * and clear empties the list. isLoadingAdded and the last index together decide which row is the
 * footer, so the footer state and the list contents should change only through these methods. Row
 * taps reach the listener with the row's position.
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
import com.pelvara.livekeeping.models.PayableModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationViewHolder

class PayableAdapter(private val mContext: Context?,
                     private val payableModels: MutableList<PayableModel>,
                     private val onItemClickListener: OnItemClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set only by addLoadingFooter and cleared by removeLoadingFooter or clear.
     */
    private var isLoadingAdded = false

    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }

    override fun getItemCount(): Int = payableModels.size

    /**
     * For example, with 10 entries plus a footer, index 10 is LOADING while the flag is true; once
     * the flag is reset, every index is ITEM.
     */
    override fun getItemViewType(position: Int) = if(position == payableModels.size - 1 && isLoadingAdded) LOADING else ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM -> {
                // Item rows use the constructor's context, which is nullable, while the progress
                // row uses the parent's context.
                val view = LayoutInflater.from(mContext).inflate(R.layout.row_activity_payable, parent, false)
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

        when(getItemViewType(position)) {

            ITEM -> {
                holder as MyViewHolder

                val originModel = payableModels[position]
                val model = payableModels[position]

                holder.tvName?.text = model.name
                // Both the balance and the credit amount go through
                // Utility.getAbsoluteAmountInFormatDebitCredit. The credit line joins the day
                // count and that amount with a bar, e.g. "Credit: 30 days | " followed by the
                // formatted creditRs.
                holder.tvAmount?.text = Utility.getAbsoluteAmountInFormatDebitCredit(model.balance)
                holder.tvCredit?.text =
                    "Credit: ${model.credit} days | ${Utility.getAbsoluteAmountInFormatDebitCredit(model.creditRs)}"
                // The listener receives the position value captured when this row was bound.
                holder.llParent!!.setOnClickListener { onItemClickListener.onItemClick(position) }
            }

        }
    }

    /**
     * A position outside 0 until itemCount throws IndexOutOfBoundsException from the list.
     */
    fun getItem(position: Int): PayableModel {
        return payableModels[position]
    }

    fun add(mc: PayableModel) {
        payableModels.add(mc)
        // Only the appended slot is notified, so existing rows are not rebound.
        notifyItemInserted(payableModels.size - 1)
    }

    fun addAll(mcList: MutableList<PayableModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    private fun remove(model: PayableModel?) {
        // The lookup relies on the model's equals, and a missing model leaves the list unchanged.
        val position = payableModels.indexOf(model)
        if (position > -1) {
            payableModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * Resets the flag, then removes index 0 one element at a time, sending a notice for each,
     * until nothing is left; an empty list is a no-op.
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
            // The placeholder's other fields are never displayed, because the LOADING row is not
            // bound.
            val paymentModel = PayableModel("0")
            paymentModel.loading = LOADING
            add(paymentModel)
        }
    }

    /**
     * Drops the last element, so a page appended after addLoadingFooter but before this call would
     * lose its newest entry while the footer stays.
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
        var tvCredit: TextView? = view.findViewById(R.id.tvCredit)
    }
}
