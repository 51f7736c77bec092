/*
 * Backs a paged RecyclerView list of created stock items, binding each item's name and a coloured
 * status taken from its transfer code, with the delete icon hidden once the transfer is completed.
 * The adapter edits the caller's mutable list in place, and each add or remove is followed by the
 * matching notify call. A loading footer is an extra placeholder model at the end of the list,
 * tracked by isLoadingAdded. getItemViewType uses that flag to give the footer's position the
 * progress layout. Row and delete-icon taps are passed to the listener with the row's position.
 */
package com.pelvara.livekeeping.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.interfaces.OnDeleteItemClickListener
import com.pelvara.livekeeping.models.CreatedStockItemModel
import com.pelvara.livekeeping.views.PaginationViewHolder

class CreatedStockItemAdapter(private val mContext: Context?, private val createdStockItemModels: MutableList<CreatedStockItemModel>, private val onItemClickListener: OnDeleteItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Set by addLoadingFooter and cleared by removeLoadingFooter and clear; getItemViewType
     * depends on it.
     */
    private var isLoadingAdded = false
    override fun getItemCount(): Int {
        return createdStockItemModels.size
    }

    override fun getItemViewType(position: Int): Int {
        // With 8 entries including a footer, position 7 is LOADING and all others are ITEM.
        // Without the flag, every position is ITEM.
        return if (position == createdStockItemModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val viewHolder: RecyclerView.ViewHolder
        when (viewType) {
            ITEM -> {
                // Item rows inflate from the adapter's context, while progress rows use the
                // parent's.
                val view = LayoutInflater.from(mContext).inflate(R.layout.row_activity_created_stock_item, parent, false)
                viewHolder = MyViewHolder(view)
            }
            LOADING -> {
                val paginationRow = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(paginationRow)
            }
            else -> {
                val paginationRow = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(paginationRow)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only ITEM rows are bound; the footer shows just its progress layout.
        val itemViewType = getItemViewType(position)
        if (itemViewType == ITEM) {
            val holder1 = holder as MyViewHolder
            val model = createdStockItemModels[position]
            holder1.tvName?.text = model.name
            // The icon is reset first because a recycled holder may still have it hidden from an
            // earlier completed item.
            holder1.ivDelete?.setVisibility(View.VISIBLE)
            // Code 1 shows completed and makes the icon INVISIBLE, which keeps its space in the
            // row. Code 0 shows pending. Code -1 and every other value, including 2, show the
            // error text.
            when (model.isTransfer) {
                1 -> {
                    holder1.tvStatus?.text = mContext?.resources?.getString(R.string.str_completed)
                    holder1.tvStatus?.setTextColor(mContext!!.resources.getColor(R.color.colorDarkGreen))
                    holder1.ivDelete?.setVisibility(View.INVISIBLE)
                }
                0 -> {
                    holder1.tvStatus?.text = mContext?.resources?.getString(R.string.str_pending)
                    holder1.tvStatus?.setTextColor(mContext!!.resources.getColor(R.color.colorOrange))
                }
                -1 -> {
                    holder1.tvStatus?.text = mContext?.resources?.getString(R.string.str_error)
                    holder1.tvStatus?.setTextColor(mContext!!.resources.getColor(R.color.colorDarkRed))
                }
                else -> {
                    holder1.tvStatus?.text = mContext?.resources?.getString(R.string.str_error)
                    holder1.tvStatus?.setTextColor(mContext!!.resources.getColor(R.color.colorDarkRed))
                }
            }
            // Both listeners report the position captured when this row was bound.
            holder1.ivDelete!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    onItemClickListener.onDeleteItemClick(position)
                }
            })
            holder1.llParent!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    onItemClickListener.onItemClick(position)
                }
            })
        }
    }

    fun getItem(position: Int): CreatedStockItemModel {
        return createdStockItemModels.get(position)
    }

    fun add(mc: CreatedStockItemModel) {
        createdStockItemModels.add(mc)
        // The insert is announced at the new last index, for example position 0 for the first
        // entry in an empty list.
        notifyItemInserted(createdStockItemModels.size - 1)
    }

    fun addAll(mcList: List<CreatedStockItemModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    private fun remove(model: CreatedStockItemModel) {
        // The first equal entry is removed. An absent model yields -1 and is ignored.
        val position = createdStockItemModels.indexOf(model)
        if (position > -1) {
            createdStockItemModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clear() {
        // The flag is reset before emptying, so the removed footer, if any, leaves no LOADING type
        // behind.
        isLoadingAdded = false
        while (itemCount > 0) {
            // Removing from the front one entry at a time sends a remove notice for every entry.
            remove(getItem(0))
        }
    }

    fun addLoadingFooter() {
        // A footer already present is left as is, so repeated calls add only one.
        if (!isLoadingAdded) {
            isLoadingAdded = true
            // The footer is a real model in the list, marked by its loading field, so getItemCount
            // includes it.
            val model = CreatedStockItemModel("0")
            model.loading = LOADING
            add(model)
        }
    }

    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            // The flag is cleared first, so the entry that becomes last binds as ITEM.
            isLoadingAdded = false
            if (!createdStockItemModels.isEmpty()) {
                // This relies on the footer being the last entry, where addLoadingFooter appended
                // it.
                val position = createdStockItemModels.size - 1
                val item = getItem(position)
                if (item != null) {
                    createdStockItemModels.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These views are found once when the holder is built and reused on every bind. Each is
         * null when the row layout has no matching id.
         */
        var tvName: TextView?
        var tvStatus: TextView?
        var ivDelete: ImageView?
        var llParent: LinearLayout?

        init {
            tvStatus = itemView.findViewById(R.id.tvStatus)
            llParent = itemView.findViewById(R.id.llParent)
            tvName = itemView.findViewById(R.id.tvName)
            ivDelete = itemView.findViewById(R.id.ivDelete)
        }
    }

    companion object {
        /**
         * These are the row type codes returned by getItemViewType; LOADING also tags the
         * placeholder model.
         */
        private const val ITEM = 0
        private const val LOADING = 1
    }
}
