/*
 * Binds inactive stock items into a RecyclerView with two kinds of row: a detail row for each
 * model and a progress row for the loading footer. The owner's paging code calls addLoadingFooter
 * before fetching a page and removeLoadingFooter when the page arrives. The isLoadingAdded flag
 * and the list's last position together decide which row shows progress. The adapter changes the
 * owner's list in place, so the owner and the adapter share one MutableList.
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
import com.pelvara.livekeeping.models.InactiveItemsModel
import com.pelvara.livekeeping.views.PaginationViewHolder

/**
 * Paged list of inactive stock items: name, quantity, amount and last voucher date. While a page
 * loads, the last entry is a placeholder model drawn as a progress row.
 */
class InactiveItemAdapter(
    private val mContext: Context,
    private val inactiveItemsModels: MutableList<InactiveItemsModel>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }

    /**
     * Set only while the placeholder sits at the end of the list; it stops the footer from being
     * added or removed twice.
     */
    private var isLoadingAdded = false

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var tvName: TextView? = view.findViewById(R.id.tvName)
        var tvQty: TextView? = view.findViewById(R.id.tvQty)
        var tvAmount: TextView? = view.findViewById(R.id.tvAmount)
        var tvDate: TextView? = view.findViewById(R.id.tvDate)
    }

    override fun getItemViewType(position: Int): Int {
        // Only the last position can be the footer. With 20 items plus the placeholder, size is
        // 21, so position 20 is LOADING and positions 0 to 19 are ITEM.
        return if (position == inactiveItemsModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM) {
            MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_fragment_sales, parent, false))
        } else {
            PaginationViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.row_pagination_progress_bar, parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Progress rows have nothing to bind.
        if (getItemViewType(position) == ITEM) {
            val model = inactiveItemsModels[position]
            val myViewHolder = holder as MyViewHolder
            myViewHolder.tvName!!.text = model.itemName
            myViewHolder.tvQty!!.text = model.qty
            myViewHolder.tvAmount!!.text = model.amount
            myViewHolder.tvDate!!.text = model.voucherDate
            // The position is captured when the row is bound and is passed to the listener as the
            // index into the owner's list.
            myViewHolder.llParent!!.setOnClickListener { onItemClickListener.onItemClick(position) }
        }
    }

    override fun getItemCount(): Int {
        return inactiveItemsModels.size
    }

    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            val placeholder = InactiveItemsModel()
            placeholder.loading = 1
            inactiveItemsModels.add(placeholder)
            notifyItemInserted(inactiveItemsModels.size - 1)
        }
    }

    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            if (inactiveItemsModels.isNotEmpty()) {
                val position = inactiveItemsModels.size - 1
                // This removes whatever entry is last, so the placeholder must still be the final
                // entry; the owner should call this before appending the next page.
                inactiveItemsModels.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }
}
