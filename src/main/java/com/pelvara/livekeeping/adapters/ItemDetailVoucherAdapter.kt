/*
 * Shows a paged list of voucher rows in a RecyclerView, backed by a mutable list that callers grow
 * with addAll as pages arrive. While the next page loads, addLoadingFooter appends a placeholder
 * model and sets isLoadingAdded, so the last position is drawn as a progress row.
 * removeLoadingFooter drops that placeholder again. The footer must be removed before the next
 * page is added, because add always appends at the end. Whether name is empty decides which fields
 * each row fills.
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
import com.pelvara.livekeeping.models.ItemDetailsVoucherModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationViewHolder

/**
 * name only switches the row layout in onBindViewHolder: empty gives the compact form, anything
 * else the labelled form.
 */
class ItemDetailVoucherAdapter(
    private val mContext: Context,
    private val itemDetailsVoucherModels: MutableList<ItemDetailsVoucherModel>,
    private val onItemClickListener: OnItemClickListener,
    private val name: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }

    /**
     * True exactly while the last list entry is the footer placeholder; getItemViewType reads it,
     * and clear and removeLoadingFooter reset it.
     */
    private var isLoadingAdded = false

    override fun getItemCount(): Int {
        return itemDetailsVoucherModels.size
    }

    /**
     * With five entries and the footer added, position 4 is LOADING and positions 0 to 3 are ITEM;
     * without the footer every position is ITEM.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == itemDetailsVoucherModels.size - 1 && isLoadingAdded) LOADING
        else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val viewHolder: RecyclerView.ViewHolder
        when (viewType) {
            ITEM -> {
                viewHolder = MyViewHolder(
                    LayoutInflater.from(mContext)
                        .inflate(R.layout.row_fragment_party_details_voucher, parent, false)
                )
            }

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
        when (getItemViewType(position)) {
            ITEM -> {
                val vh = holder as MyViewHolder
                val model = getItem(position)
                // In the compact form the rate, formatted as debit/credit, goes into tvTotalQty
                // and tvRate is hidden; the labelled form puts the rupee-signed rate into tvRate
                // through a string resource.
                if(name.isEmpty()){
                    vh.tvName?.text = model.voucherNumber
                    vh.tvLastSoldValue?.text = DateHelper.getFormattedDate(
                        "dd MMM yy",
                        "dd MMM yy",
                        model.sold
                    )
                    vh.tvTotalQty?.text = Utility.getAbsoluteAmountInFormatDebitCredit(model.rate)
                    vh.tvQty?.text = model.totalQty
                    // Holders are recycled across both forms, so each branch sets visibility
                    // explicitly; otherwise a GONE tvRate could carry over to a labelled row.
                    vh.tvRate?.visibility = View.GONE
                }else{
                    vh.tvName?.text = model.voucherNumber
                    vh.tvLastSoldValue?.text = mContext.resources.getString(
                        R.string.str_last_sold_question,
                        DateHelper.getFormattedDate(
                            "dd MMM yy",
                            "dd MMM yy",
                            model.sold
                        )
                    )
                    vh.tvQty?.text = model.totalQty
                    vh.tvRate?.text = mContext.getString(R.string.str_rate_question, Utility.addRupeeSign(model.rate))
                    vh.tvRate?.visibility = View.VISIBLE
                    vh.tvTotalQty?.visibility = View.VISIBLE
                }
                // The listener captures the position at bind time, and llParent is dereferenced
                // with !!, so a layout without that id throws here.
                vh.llParent!!.setOnClickListener { onItemClickListener.onItemClick(position) }
            }

            // The progress layout is static, so there is nothing to bind.
            LOADING -> {
            }
        }
    }

    fun getItem(position: Int): ItemDetailsVoucherModel {
        return itemDetailsVoucherModels[position]
    }

    /**
     * Each insert is reported on its own, so the RecyclerView animates only the new row.
     */
    fun add(mc: ItemDetailsVoucherModel) {
        itemDetailsVoucherModels.add(mc)
        notifyItemInserted(itemDetailsVoucherModels.size - 1)
    }

    fun addAll(mcList: List<ItemDetailsVoucherModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    /**
     * Finds the first entry equal to the model by indexOf; if none is found, nothing changes and
     * no notification is sent.
     */
    private fun remove(model: ItemDetailsVoucherModel) {
        val position = itemDetailsVoucherModels.indexOf(model)
        if (position > -1) {
            itemDetailsVoucherModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * The flag is reset first, so the footer placeholder is removed like any other entry. Removing
     * index 0 repeatedly sends one removal notice per row.
     */
    fun clear() {
        isLoadingAdded = false
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    /**
     * The guard keeps a second placeholder from being appended when this is called twice before
     * the footer is removed.
     */
    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            // placeholder row shown as the progress footer
            val model = ItemDetailsVoucherModel("0")
            // The view type comes from isLoadingAdded and the position, not from this field.
            model.loading = 1
            add(model)
        }
    }

    /**
     * Assumes the footer is the last entry and removes it. Nothing happens when no footer is
     * flagged or the list is empty.
     */
    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false

            if (itemDetailsVoucherModels.isNotEmpty()) {
                val position = itemDetailsVoucherModels.size - 1
                if (getItem(position) != null) {
                    itemDetailsVoucherModels.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }

    /**
     * findViewById returns null when the layout lacks an id, so the safe calls above skip that
     * field rather than crash.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var tvName: TextView? = view.findViewById(R.id.tvName)
        var tvLastSoldValue: TextView? = view.findViewById(R.id.tvLastSoldValue)
        var tvRate: TextView? = view.findViewById(R.id.tvRate)
        var tvTotalQty: TextView? = view.findViewById(R.id.tvTotalQty)
        var tvQty: TextView? = view.findViewById(R.id.tvQty)

    }
}
