/*
 * Backs a paged RecyclerView list of created ledgers, showing each ledger's name, a coloured
 * status and a delete icon whose visibility depends on the status code. The caller owns the
 * mutable list passed in. add, addAll, clear and the footer methods change that list and send the
 * matching insert or remove notice, so the view stays in step. While a page loads,
 * addLoadingFooter appends a placeholder model and sets isLoadingAdded, which makes
 * getItemViewType report the last position as LOADING until removeLoadingFooter drops it. Taps on
 * a row or its delete icon go to the listener.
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
import com.pelvara.livekeeping.models.CreatedLedgerModel
import com.pelvara.livekeeping.views.PaginationViewHolder

class CreatedLedgerAdapter(private val mContext: Context?, private val createdLedgerModels: MutableList<CreatedLedgerModel>, private val onItemClickListener: OnDeleteItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * True only while a placeholder footer sits at the end of the list; getItemViewType and both
     * footer methods read it.
     */
    private var isLoadingAdded = false
    override fun getItemCount(): Int {
        return createdLedgerModels.size
    }

    override fun getItemViewType(position: Int): Int {
        // Only the last position can be the footer: with 5 entries and a footer added, position 4
        // gives LOADING and positions 0 to 3 give ITEM.
        return if (position == createdLedgerModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val viewHolder: RecyclerView.ViewHolder
        when (viewType) {
            ITEM -> {
                val view = LayoutInflater.from(mContext).inflate(R.layout.row_activity_created_ledger, parent, false)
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
        // Footer rows get no binding, because the progress layout needs no data.
        val itemViewType = getItemViewType(position)
        if (itemViewType == ITEM) {
            val holder1 = holder as MyViewHolder
            val model = createdLedgerModels[position]
            holder1.tvName?.text = model.name
            // Holders are recycled, so the icon is made visible again before the status code may
            // hide it.
            holder1.ivDelete?.setVisibility(View.VISIBLE)
            // Code 1 is completed and 2 is cancelled, and both remove the delete icon. Code 0 is
            // pending and keeps it. Code -1 and any other value show the error text.
            when (model.isTransfer) {
                1 -> {
                    holder1.ivDelete?.setVisibility(View.GONE)
                    holder1.tvStatus?.text = mContext?.resources?.getString(R.string.str_completed)
                    holder1.tvStatus?.setTextColor(mContext!!.resources.getColor(R.color.colorDarkGreen))
                }
                0 -> {
                    holder1.tvStatus?.text = mContext?.resources?.getString(R.string.str_pending)
                    holder1.tvStatus?.setTextColor(mContext!!.resources.getColor(R.color.colorOrange))
                }
                2 -> {
                    holder1.ivDelete?.setVisibility(View.GONE)
                    holder1.tvStatus?.text = mContext!!.resources.getString(R.string.str_cancelled)
                    holder1.tvStatus?.setTextColor(mContext!!.resources.getColor(R.color.colorRed))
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
            // The listener receives the position captured when this row was bound.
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

    fun getItem(position: Int): CreatedLedgerModel {
        return createdLedgerModels[position]
    }

    fun add(mc: CreatedLedgerModel) {
        createdLedgerModels.add(mc)
        // The new entry is last, so its index is size - 1: a list of 3 grows to 4 and position 3
        // is announced.
        notifyItemInserted(createdLedgerModels.size - 1)
    }

    fun addAll(mcList: List<CreatedLedgerModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    private fun remove(model: CreatedLedgerModel) {
        // indexOf matches by equals and takes the first match. A model not in the list gives -1,
        // and nothing changes.
        val position = createdLedgerModels.indexOf(model)
        if (position > -1) {
            createdLedgerModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clear() {
        // The flag is cleared first, so a footer placeholder is removed like any other entry and
        // later getItemViewType calls report only ITEM.
        isLoadingAdded = false
        // Removing index 0 each time empties the list with one remove notice per entry.
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    fun addLoadingFooter() {
        // The guard keeps a second footer from being appended while one is shown.
        if (!isLoadingAdded) {
            isLoadingAdded = true
            // The placeholder is an ordinary model marked with the LOADING code, so getItemCount
            // counts it.
            val model = CreatedLedgerModel("0")
            model.loading = LOADING
            add(model)
        }
    }

    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            // Clearing the flag before removal means the new last entry is treated as ITEM again.
            isLoadingAdded = false
            if (!createdLedgerModels.isEmpty()) {
                // The footer is taken to be the last entry, where addLoadingFooter put it.
                val position = createdLedgerModels.size - 1
                val item = getItem(position)
                if (item != null) {
                    createdLedgerModels.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once per holder, so binding does not search the layout each time.
         * Each may be null if the layout lacks that id.
         */
        var tvName: TextView?
        var tvStatus: TextView?
        var ivDelete: ImageView?
        var llParent: LinearLayout?

        init {
            llParent = itemView.findViewById(R.id.llParent)
            tvStatus = itemView.findViewById(R.id.tvStatus)
            tvName = itemView.findViewById(R.id.tvName)
            ivDelete = itemView.findViewById(R.id.ivDelete)
        }
    }

    companion object {
        /**
         * These are the view type codes; LOADING is also written to the placeholder model's
         * loading field.
         */
        private const val ITEM = 0
        private const val LOADING = 1
    }
}
