/*
 * Binds the customers an item was sold to into a RecyclerView: one detail row for each model, plus
 * an optional progress row at the end while a page loads. The owner turns that row on and off with
 * addLoadingFooter and removeLoadingFooter around each page fetch, and the adapter edits the
 * owner's list in place. A row click reports the bound position through OnItemClickListener.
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
import com.pelvara.livekeeping.models.ItemDetailsCustomersModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationViewHolder

/**
 * Paged list of the customers an item was sold to. While a page loads, the last entry is a
 * placeholder model drawn as a progress row.
 */
class ItemDetailCustomersAdapter(
    private val mContext: Context,
    private val itemDetailsCustomersModels: MutableList<ItemDetailsCustomersModel>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }

    /**
     * True only while the placeholder is the list's last entry; both footer methods check it, so
     * repeated calls change nothing.
     */
    private var isLoadingAdded = false

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var tvName: TextView? = view.findViewById(R.id.tvName)
        var tvLastSoldValue: TextView? = view.findViewById(R.id.tvLastSoldValue)
        var tvLastPrice: TextView? = view.findViewById(R.id.tvLastPrice)
        var tvQty: TextView? = view.findViewById(R.id.tvQty)
    }

    override fun getItemViewType(position: Int): Int {
        // For example, 10 customers plus the placeholder give a size of 11, so only position 10 is
        // drawn as progress. While the flag is false, every position is ITEM.
        return if (position == itemDetailsCustomersModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM) {
            MyViewHolder(
                LayoutInflater.from(mContext).inflate(R.layout.row_fragment_party_details_sold, parent, false)
            )
        } else {
            PaginationViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.row_pagination_progress_bar, parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Skipping non-ITEM positions keeps the placeholder model, which has only loading set
        // here, from being bound as a customer.
        if (getItemViewType(position) == ITEM) {
            val item = itemDetailsCustomersModels[position]
            val myViewHolder = holder as MyViewHolder
            myViewHolder.tvName!!.text = item.itemName
            // The date is parsed and printed again with the same "dd MMM yy" pattern, so "01 Apr
            // 20" stays as it is. Text in any other shape makes DateHelper return "", and the
            // label then shows no date.
            myViewHolder.tvLastSoldValue!!.text = mContext.resources.getString(
                R.string.str_last_sold_question,
                DateHelper.getFormattedDate("dd MMM yy", "dd MMM yy", item.lastSold)
            )
            myViewHolder.tvLastPrice!!.text = mContext.resources.getString(
                R.string.str_rate_question,
                Utility.addRupeeSign(item.lastRate)
            )
            myViewHolder.tvQty!!.text = item.totalQuantity
            myViewHolder.llParent!!.setOnClickListener { onItemClickListener.onItemClick(position) }
        }
    }

    override fun getItemCount(): Int {
        return itemDetailsCustomersModels.size
    }

    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            // The placeholder carries loading = 1, but getItemViewType relies on its position, not
            // on that field.
            val placeholder = ItemDetailsCustomersModel("0")
            placeholder.loading = 1
            itemDetailsCustomersModels.add(placeholder)
            notifyItemInserted(itemDetailsCustomersModels.size - 1)
        }
    }

    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            // The emptiness check keeps removeAt from throwing if the owner cleared the list while
            // the footer flag was still set. Whatever entry is last gets removed, so call this
            // before adding the next page.
            if (itemDetailsCustomersModels.isNotEmpty()) {
                val position = itemDetailsCustomersModels.size - 1
                itemDetailsCustomersModels.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }
}
