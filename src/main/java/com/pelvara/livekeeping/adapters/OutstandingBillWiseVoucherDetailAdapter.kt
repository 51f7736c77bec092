/*
 * Displays a paged list of bill-wise voucher entries, each with number, type, amount and date,
 * inside a caller-owned MutableList that this adapter changes in place. The last element may be a
 * placeholder model marked loading=1, which is drawn as a progress-bar row. The isLoadingAdded
 * flag and the placeholder are kept in step: addLoadingFooter appends the placeholder and sets the
 * flag, and removeLoadingFooter clears the flag and drops the last element. getItemViewType
 * reports LOADING only for the last position while the flag is set. The footer must be removed
 * before the next page is added through addAll. Otherwise the placeholder ends up in the middle of
 * the list and is bound as an ordinary row, while the last real item is shown as the spinner.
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
import com.pelvara.livekeeping.models.OutstandingBillwiseDetailModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationViewHolder

class OutstandingBillWiseVoucherDetailAdapter(
    private val mContext: Context?,
    private val billwiseModel: MutableList<OutstandingBillwiseDetailModel>,
    private val onItemClickListener: OnItemClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val ITEM = 0

        private const val LOADING = 1
    }

    /**
     * True exactly while a placeholder sits at the end of billwiseModel, as long as only
     * addLoadingFooter, removeLoadingFooter and clear change it.
     */
    private var isLoadingAdded = false


    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout? = null
        var tvVoucherNumber: TextView? = null
        var tvVoucherType: TextView? = null
        var tvVoucherAmt: TextView? = null
        var tvVoucherDate: TextView? = null

        init {
            llParent = view.findViewById(R.id.llParent)
            tvVoucherNumber = view.findViewById(R.id.tvName)
            tvVoucherType = view.findViewById(R.id.tvType)
            tvVoucherAmt = view.findViewById(R.id.tvamt)
            tvVoucherDate = view.findViewById(R.id.tvDate)
        }
    }

    override fun getItemCount(): Int {
        return billwiseModel.size
    }

    override fun getItemViewType(position: Int): Int {
        // Example: 10 vouchers plus the footer give a size of 11, so position 10 is LOADING and
        // positions 0 to 9 are ITEM. Without the flag, every position is ITEM.
        return if (position == billwiseModel.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)

        val viewHolder: RecyclerView.ViewHolder
        // Voucher rows are inflated from mContext. Progress rows, including those for any unknown
        // view type, are inflated from the parent's context.
        when (viewType) {

            ITEM -> {
                return MyViewHolder(
                    LayoutInflater.from(mContext)
                        .inflate(R.layout.row_activity_outstanding_bilwise_detail_new, parent, false)
                )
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

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Only ITEM rows are bound, because the progress row has no data to show.
        when (getItemViewType(position)) {
            ITEM -> {
                val myViewHolder = holder as MyViewHolder
                val model = billwiseModel[position]
                myViewHolder.tvVoucherNumber?.setText(model.voucherNumber)
                myViewHolder.tvVoucherType?.setText(model.voucherType)
                // The amount goes through getAbsoluteValue before it is formatted, so the
                // displayed figure carries whatever sign handling that helper applies.
                myViewHolder.tvVoucherAmt?.setText(
                    Utility.getFormattedAmount(
                        Utility.getAbsoluteValue(
                            model.amount
                        )
                    )
                )
                myViewHolder.tvVoucherDate?.setText(model.vdate)
                // The !! means the row layout must contain llParent, or binding throws.
                myViewHolder.llParent!!.setOnClickListener {
                    onItemClickListener.onItemClick(
                        position
                    )
                }

            }
        }
    }

    fun getItem(position: Int): OutstandingBillwiseDetailModel {
        return billwiseModel[position]
    }

    fun add(mc: OutstandingBillwiseDetailModel) {
        billwiseModel.add(mc)
        // After the append the new element sits at size - 1, which is the index reported as
        // inserted.
        notifyItemInserted(billwiseModel.size - 1)
    }

    /**
     * Sends one insert notification per element, so a page of 20 produces 20 separate
     * notifyItemInserted calls.
     */
    fun addAll(mcList: List<OutstandingBillwiseDetailModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    /**
     * indexOf matches by equals and removes only the first equal element. A model that is not in
     * the list leaves it unchanged.
     */
    private fun remove(model: OutstandingBillwiseDetailModel) {
        val position: Int = billwiseModel.indexOf(model)
        if (position > -1) {
            billwiseModel.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * The flag is reset first, so the list does not briefly report a LOADING type while it is
     * emptied.
     */
    fun clear() {
        isLoadingAdded = false
        // Each pass removes index 0, because indexOf finds getItem(0) at position 0. The loop
        // therefore ends after itemCount passes, each one notifying a removal at 0.
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    /**
     * The guard means repeated calls add only one placeholder.
     */
    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            val model = OutstandingBillwiseDetailModel()
            model.loading = 1
            add(model)
        }
    }

    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            // This relies on the placeholder still being the last element. That holds only if
            // nothing was appended after addLoadingFooter.
            val position: Int = billwiseModel.size - 1
            if (billwiseModel.isNotEmpty()) {
                val item: OutstandingBillwiseDetailModel? = getItem(position)
                if (item != null) {
                    billwiseModel.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }
}
