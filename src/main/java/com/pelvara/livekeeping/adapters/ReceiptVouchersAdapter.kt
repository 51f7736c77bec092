/*
 * Shows receipt and payment voucher rows in a RecyclerView that loads data page by page, with a
 * progress row at the end while the next page loads. Data rows and the footer share one mutable
 * list. The footer is a placeholder model appended to that list, and the isLoadingAdded flag is
 * what marks the last slot as a loading row rather than a voucher. The expected order per page is
 * addLoadingFooter while fetching, then removeLoadingFooter, then addAll with the results. Row
 * taps report only the adapter position to the supplied listener.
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
import com.pelvara.livekeeping.models.ReceiptPaymentVoucherModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationViewHolder

class ReceiptVouchersAdapter(
    private val mContext: Context?,
    private val receiptPaymentVoucherModels: MutableList<ReceiptPaymentVoucherModel> ,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * While true, the last list element is the placeholder footer, not a real voucher.
     */
    private var isLoadingAdded = false
    override fun getItemCount(): Int {
        return receiptPaymentVoucherModels.size
    }

    /**
     * The footer is recognised by position plus flag, not by its loading field. If anything is
     * added after the footer, the new last item is drawn as a spinner. Example: 10 vouchers plus
     * the footer gives size 11, so position 10 is LOADING.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == receiptPaymentVoucherModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than ITEM, including unknown ones, gets the progress row.
        when (viewType) {
            ITEM -> {
                val inflate = LayoutInflater.from(mContext)
                    .inflate(R.layout.row_fragment_receipt_payment_voucher, parent, false)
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
                // This cast holds because ITEM holders are always created as MyViewHolder in
                // onCreateViewHolder.
                val myViewHolder = holder as MyViewHolder
                val current = receiptPaymentVoucherModels[position]


                myViewHolder.tvName!!.text = current.voucherNumber
                myViewHolder.tvAmount!!.text = Utility.getAbsoluteAmountInFormatDebitCredit(current.total)
                // Reformats the sold timestamp from its stored pattern into the shorter day, month
                // and year form.
                myViewHolder.tvDate!!.text = DateHelper.getFormattedDate(
                    "yyyy-MM-dd hh:mm:ss",
                    "dd MMM yy",
                    current.sold
                )


                // The listener receives the position captured at bind time, so callers look the
                // voucher up again through getItem.
                myViewHolder.llParent!!.setOnClickListener {
                    onItemClickListener.onItemClick(position)
                }
            }
            LOADING -> {
            }
        }
    }


    fun getItem(position: Int): ReceiptPaymentVoucherModel {
        return receiptPaymentVoucherModels[position]
    }

    /**
     * Notifies a single insert at the new last index, so only that row animates in.
     */
    fun add(mc: ReceiptPaymentVoucherModel) {
        receiptPaymentVoucherModels.add(mc)
        notifyItemInserted(receiptPaymentVoucherModels.size - 1)
    }

    /**
     * Adds one item at a time, so a page of n items fires n separate insert notifications.
     */
    fun addAll(mcList: List<ReceiptPaymentVoucherModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    /**
     * Matches by equals through indexOf and does nothing when the model is not found.
     */
    private fun remove(model: ReceiptPaymentVoucherModel?) {
        val position = receiptPaymentVoucherModels.indexOf(model)
        if (position > -1) {
            receiptPaymentVoucherModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * The flag is reset first, because the loop removes the footer along with the data. Each pass
     * removes index 0 and notifies it, so clearing 5 rows fires 5 removals.
     */
    fun clear() {
        isLoadingAdded = false
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    /**
     * Guarded by the flag, so repeated calls add at most one placeholder.
     */
    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            add(ReceiptPaymentVoucherModel("0").apply {
                loading=1
            })
        }
    }

    /**
     * Drops whatever is currently last. This relies on nothing having been added since
     * addLoadingFooter.
     */
    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            if (receiptPaymentVoucherModels.isNotEmpty()) {
                val position = receiptPaymentVoucherModels.size - 1
                val item: ReceiptPaymentVoucherModel? = getItem(position)
                if (item != null) {
                    receiptPaymentVoucherModels.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }

   /**
    * Looks up the row views once per holder so that binding does not search the view tree again.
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
     * These view type ids are used by both getItemViewType and onCreateViewHolder.
     */
    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }
}
