/*
 * Binds a growing, paged list of SalesModel rows and can append a progress-bar footer while more
 * pages load. The footer is a placeholder SalesModel kept in the same list, and the isLoadingAdded
 * flag marks that the last element is that placeholder; getItemViewType turns that into the
 * LOADING view type. Callers append pages with add or addAll, show or hide the footer with
 * addLoadingFooter and removeLoadingFooter, and reset with clear. Each change notifies the
 * RecyclerView of the exact position inserted or removed.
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
import com.pelvara.livekeeping.models.SalesModel
import com.pelvara.livekeeping.views.PaginationViewHolder

class SalesItemAdapter(private val mContext: Context,
                       private val salesModels: MutableList<SalesModel>,
                       private val onItemClickListener: OnItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * When false, quantity labels stay hidden even for rows that carry a quantity; it is read on
     * each bind, so a change shows only after rows rebind.
     */
    var isQtyVisible: Boolean = true
    /**
     * True only while the placeholder footer is the last list element; it stops the footer from
     * being added or removed twice.
     */
    private var isLoadingAdded: Boolean = false

    override fun getItemCount(): Int {
        return salesModels.size
    }

    /**
     * With 5 entries and the flag set, position 4 is LOADING and positions 0 to 3 are ITEM; with
     * the flag cleared, every position is ITEM.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == salesModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder?
        val inflater = LayoutInflater.from(parent.context)
        when (viewType) {
            ITEM -> {
                val view = LayoutInflater.from(mContext).inflate(R.layout.row_fragment_sales, parent, false)
                viewHolder = MyViewHolder(view)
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
        // Only ITEM rows are bound; the loading footer has nothing to fill.
        when (getItemViewType(position)) {
            ITEM -> {
                val holder1 = holder as MyViewHolder
                val model = salesModels[position]
                holder1.tvName!!.text = model.name
                holder1.tvAmount!!.text = model.amount
                // An id of "0" or an empty id hides the label; both branches set visibility
                // because recycled holders keep the state of their previous row.
                if (model.id != "0" && model.id != "") {
                    holder1.tvId!!.visibility = View.VISIBLE
                    holder1.tvId!!.text = model.id

                } else {
                    holder1.tvId!!.visibility = View.GONE
                }

                // Quantity shows only when it is neither "0" nor empty and isQtyVisible is true;
                // the text comes from the str_qty_question resource.
                if (model.qty != "0" && model.qty != "") {
                    holder1.tvQty!!.text = mContext.resources.getString(R.string.str_qty_question, model.qty)
                    holder1.tvQty!!.visibility = View.VISIBLE
                    holder1.tvQty!!.visibility = if (isQtyVisible) View.VISIBLE else View.GONE
                } else {
                    holder1.tvQty!!.visibility = View.GONE
                }

                if (model.date == "") {
                    holder1.tvDate!!.visibility = View.GONE
                } else {
                    holder1.tvDate!!.visibility = View.VISIBLE
                    holder1.tvDate?.text = DateHelper.getFormattedDate("dd MMM yy", "dd MMM yy", model.date)
                }

                holder1.llParent!!.setOnClickListener { onItemClickListener.onItemClick(position) }
            }
        }

    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout? = null
        var tvId: TextView? = null
        var tvName: TextView? = null
        var tvAmount: TextView? = null
        var tvQty: TextView? = null
        var tvDate: TextView? = null

        init {

            llParent = view.findViewById(R.id.llParent)
            tvId = view.findViewById(R.id.tvId)
            tvName = view.findViewById(R.id.tvName)
            tvAmount = view.findViewById(R.id.tvAmount)
            tvQty = view.findViewById(R.id.tvQty)
            tvDate = view.findViewById(R.id.tvDate)
        }
    }

    fun getItem(position: Int): SalesModel {
        return salesModels[position]
    }

    /**
     * Appends at the end and notifies only that index; addAll repeats this once per element.
     */
    fun add(mc: SalesModel) {
        salesModels.add(mc)
        notifyItemInserted(salesModels.size - 1)
    }

    fun addAll(mcList: List<SalesModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    private fun remove(model: SalesModel) {
        val position = salesModels.indexOf(model)
        if (position > -1) {
            salesModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * Clears the footer flag first, then removes from the front one element at a time, so each
     * removal sends its own notifyItemRemoved(0).
     */
    fun clear() {
        isLoadingAdded = false
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }


    /**
     * The footer is a SalesModel with id "0" and loading set to 1, appended like any item, so
     * itemCount counts it.
     */
    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            val salesModel = SalesModel("0")
            salesModel.loading = 1
            add(salesModel)

        }
    }

    /**
     * Drops the last element, which the flag marks as the footer; does nothing while the flag is
     * already clear.
     */
    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false

            if (salesModels.isNotEmpty()) {
                val position = salesModels.size - 1
                val item = getItem(position)
                if (item != null) {
                    salesModels.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }

    /**
     * View type codes from getItemViewType; onCreateViewHolder also gives any other code a
     * progress-bar holder.
     */
    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }


}
