/*
 * Shows a paged list of supplier rows, where the loading indicator is a placeholder model appended
 * to the same list rather than a separate count. While isLoadingAdded is set, getItemViewType
 * treats the last position as a progress footer, whatever model it holds. Callers should add the
 * footer before fetching a page and call removeLoadingFooter before addAll. Otherwise the new
 * items land after the placeholder, and the last real item is drawn as the footer. Each mutation
 * sends a per-position notify call, so the view animates single inserts and removals.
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
import com.pelvara.livekeeping.models.ItemDetailsSuppliersModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationViewHolder

class ItemDetailSuppliersAdapter(
    private val mContext: Context,
    private val itemDetailsSuppliersModels: MutableList<ItemDetailsSuppliersModel>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder.
     */
    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }

    /**
     * Set while the placeholder is expected at the end of the list. It stops addLoadingFooter from
     * appending a second one.
     */
    private var isLoadingAdded = false

    /**
     * The fields are nullable, so binding uses !!, and a layout missing one of these ids fails
     * only when a row is bound.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout?
        var tvName: TextView?
        var tvLastSoldValue: TextView?
        var tvLastPrice: TextView?
        var tvQty: TextView?

        init {
            llParent = view.findViewById(R.id.llParent)
            tvName = view.findViewById(R.id.tvName)
            tvLastSoldValue = view.findViewById(R.id.tvLastSoldValue)
            tvLastPrice = view.findViewById(R.id.tvLastPrice)
            tvQty = view.findViewById(R.id.tvQty)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // For example, with five entries and the flag set, position 4 is LOADING and positions 0
        // to 3 are ITEM. With the flag cleared, all five are ITEM.
        return if (position == itemDetailsSuppliersModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    // inflate the layout when viewholder is created
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The footer row is inflated from the parent's context, while item rows use the adapter's
        // own context.
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            ITEM -> {
                val itemView = LayoutInflater.from(mContext)
                    .inflate(R.layout.row_fragment_party_details_purchased, parent, false)
                MyViewHolder(itemView)
            }
            LOADING -> {
                val v2 = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                PaginationViewHolder(v2)
            }
            else -> {
                val v2 = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                PaginationViewHolder(v2)
            }
        }
    }

    // bind data
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Footer holders get no binding, so the progress row is shown exactly as inflated.
        when (getItemViewType(position)) {

            ITEM -> {
                val item = getItem(position)
                val myViewHolder = holder as MyViewHolder
                myViewHolder.tvName!!.text = item.itemName
                myViewHolder.tvLastSoldValue!!.text = mContext.resources.getString(
                    R.string.str_last_sold_question,
                    DateHelper.getFormattedDate("dd MMM yy", "dd MMM yy", item.lastSold)
                )

                myViewHolder.tvLastPrice!!.text = mContext.resources.getString(
                    R.string.str_rate_question,
                    Utility.addRupeeSign(item.lastRate)
                )
                myViewHolder.tvQty!!.text = item.totalQuantity

                // The position is captured at bind time, as in the summary adapter.
                myViewHolder.llParent!!.setOnClickListener {
                    onItemClickListener.onItemClick(position)
                }
            }

        }
    }

    override fun getItemCount(): Int {
        return itemDetailsSuppliersModels.size
    }

    fun getItem(position: Int): ItemDetailsSuppliersModel {
        return itemDetailsSuppliersModels[position]
    }

    /**
     * Each append reports one insertion at the new last index.
     */
    fun add(mc: ItemDetailsSuppliersModel) {
        itemDetailsSuppliersModels.add(mc)
        notifyItemInserted(itemDetailsSuppliersModels.size - 1)
    }

    /**
     * Every element is added through add, so three elements added to ten rows notify inserts at
     * positions 10, 11 and 12 in turn.
     */
    fun addAll(mcList: List<ItemDetailsSuppliersModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    private fun remove(model: ItemDetailsSuppliersModel) {

        // indexOf relies on the model's equals, and only the first matching entry is removed. A
        // model that is not found changes nothing.
        val position = itemDetailsSuppliersModels.indexOf(model)
        if (position > -1) {
            itemDetailsSuppliersModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * The flag is cleared first, then index 0 is removed until the list is empty, with one removal
     * notice each. The placeholder is dropped along with the rows, and an empty list skips the
     * loop.
     */
    fun clear() {
        isLoadingAdded = false
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    /**
     * The placeholder goes through add, so it becomes the last entry and gets its own insert
     * notice.
     */
    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            val mc = ItemDetailsSuppliersModel("0")
            mc.loading = 1
            add(mc)
        }
    }

    /**
     * The flag is cleared even when the list is already empty.
     */
    fun removeLoadingFooter() {

        if (isLoadingAdded) {
            isLoadingAdded = false

            if (itemDetailsSuppliersModels.isNotEmpty()) {

                // The last entry is assumed to be the placeholder, so rows appended after it would
                // be removed here instead.
                val position = itemDetailsSuppliersModels.size - 1
                val item = getItem(position)
                if (item != null) {
                    itemDetailsSuppliersModels.removeAt(position)
                    notifyItemRemoved(position)
                }

            }
        }
    }
}
