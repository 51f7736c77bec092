/*
 * Lists master groups as a paged list that grows at its end, with a spinner row while the next
 * page loads. One mutable list backs both the real rows and the spinner: the footer is a
 * placeholder model appended to the list, and isLoadingAdded tells getItemViewType to draw the
 * last row as a spinner instead of a group. Callers add pages with addAll, bracket each load with
 * addLoadingFooter and removeLoadingFooter, and reset with clear. A row tap hands the clicked
 * model to the listener.
 */
package com.pelvara.livekeeping.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.interfaces.OnMasterItemClickListener
import com.pelvara.livekeeping.models.MasterItemsModel
import com.pelvara.livekeeping.views.PaginationViewHolder

class MasterGroupAdapter(
    private val mContext: Context,
    private val originalModels: ArrayList<MasterItemsModel>,
    private val onItemClickListener: OnMasterItemClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }

    /**
     * True while the placeholder sits at the end of the list. It blocks a second footer and marks
     * the last row as a spinner.
     */
    private var isLoadingAdded = false

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var tvMasterGroup: TextView? = view.findViewById(R.id.tvMasterGroup)
    }

    override fun getItemViewType(position: Int): Int {
        // With 5 models and the footer added, only position 4 is LOADING. Without the flag, every
        // row, the placeholder included, binds as a group.
        return if (position == originalModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun getItemCount(): Int {
        return originalModels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than ITEM also gets the spinner row.
        return when (viewType) {
            ITEM -> {
                val view =
                    LayoutInflater.from(mContext)
                        .inflate(R.layout.row_fragment_master_item_group_items, parent, false)
                MyViewHolder(view)
            }

            LOADING -> {
                val view: View = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                PaginationViewHolder(view)
            }

            else -> {
                val view: View = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                PaginationViewHolder(view)
            }
        }
    }

    @SuppressLint("InflateParams")

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Spinner rows need no data, so only ITEM rows are filled in.
        when (getItemViewType(position)) {
            ITEM -> {
                val myViewHolder: MyViewHolder = holder as MyViewHolder
                // Every occurrence of the literal "#4; " is stripped from the name before it is
                // shown.
                getItem(position).let { model ->
                    myViewHolder.tvMasterGroup!!.text = model.itemName.replace("#4; ", "")
                    // The listener gets the model at the bound position rather than the index.
                    myViewHolder.llParent!!.setOnClickListener {
                        onItemClickListener.onItemClick(
                            originalModels[position]
                        )
                    }
                }
            }
        }
    }

    fun getItem(position: Int): MasterItemsModel {
        return originalModels[position]
    }

    fun add(mc: MasterItemsModel) {
        originalModels.add(mc)
        // Each add sends one insertion notice at the new last index, so addAll of n models sends n
        // single-row notices.
        notifyItemInserted(originalModels.size - 1)
    }

    fun addAll(mcList: List<MasterItemsModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    private fun remove(model: MasterItemsModel?) {
        // indexOf matches by equals, so the first equal model is removed. A model not in the list
        // is ignored.
        val position: Int = originalModels.indexOf(model)
        if (position > -1) {
            originalModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clear() {
        // The flag is reset first so the placeholder is removed with the other rows. Removing from
        // index 0 until empty sends one removal notice per row.
        isLoadingAdded = false
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            // The placeholder is an ordinary model with loading set to 1, and it counts in
            // getItemCount like any row.
            add(MasterItemsModel("0").apply { loading = 1 })
        }
    }

    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            if (originalModels.isNotEmpty()) {
                // The last row is removed on the assumption that it is the placeholder. This holds
                // while no rows were appended after addLoadingFooter.
                val position: Int = originalModels.size - 1
                if (getItem(position) != null) {
                    originalModels.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }
}
