/*
 * Shows a paged checklist of ledger groups in a RecyclerView. Rows toggle their model's isChecked
 * flag on click, and the row whose text equals the "select all ledger groups" string sets every
 * model at once. A loading footer is a blank model appended to the end of the list, and the
 * isLoadingAdded flag makes the last position use the progress-bar layout. Callers add the footer
 * before a page loads and remove it before appending that page. getCheckData then turns the
 * checked rows into fresh models that hold only id and name.
 */
package com.pelvara.livekeeping.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.SelectCompanyLedgerGroupPermissionModel
import com.pelvara.livekeeping.views.PaginationViewHolder

class SelectCompanyLedgerGroupPermissionAdapter(private val mContext: Context, private val originalModels: ArrayList<SelectCompanyLedgerGroupPermissionModel>,
                                                private val onItemClickListener: OnItemClickListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * View type for a normal checkbox row.
         */
        private const val ITEM = 0
        /**
         * View type for the trailing progress-bar row.
         */
        private const val LOADING = 1
    }

    /**
     * Set only while a footer model sits at the end of originalModels, so it must change together
     * with that list.
     */
    private var isLoadingAdded = false

    override fun getItemCount(): Int {
        return originalModels.size
    }

    override fun getItemViewType(position: Int): Int {
        // Example: with 10 models and a footer added, position 9 is LOADING and positions 0 to 8
        // are ITEM.
        return if (position == originalModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val viewHolder: RecyclerView.ViewHolder
        when (viewType) {

            ITEM -> {
                val v1 = LayoutInflater.from(mContext).inflate(R.layout.row_select_company, parent, false)
                viewHolder = MyViewHolder(v1)
                return viewHolder
            }
            LOADING -> {
                val v2 = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(v2)
            }
            else -> {
                val v2 = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(v2)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {

        when (getItemViewType(i)) {
            ITEM -> {
                val model = originalModels[i]
                // Smart cast; ITEM positions always get a MyViewHolder from onCreateViewHolder.
                holder as MyViewHolder
                holder.chkCompany!!.text = model.itemName
                holder.chkCompany!!.isChecked = model.isChecked
                holder.rlParent!!.setOnClickListener {
                    // The "select all" row toggles every item at once
                    if (holder.chkCompany!!.text.toString() == mContext.resources.getString(R.string.str_select_all_ledger_groups)) {
                        // The select-all row passes its own negated state, so it flips together
                        // with every other row.
                        setAllCheck(!model.isChecked)
                    } else {
                        model.isChecked = !model.isChecked
                        notifyDataSetChanged()
                    }
                    // Reports the position captured when this row was bound.
                    onItemClickListener.onItemClick(i)
                }

            }
            LOADING -> {
            }

        }
    }

    fun getItem(position: Int): SelectCompanyLedgerGroupPermissionModel {
        return originalModels[position]
    }

    fun add(mc: SelectCompanyLedgerGroupPermissionModel) {
        originalModels.add(mc)
        notifyItemInserted(originalModels.size - 1)
    }

    fun addAll(mcList: List<SelectCompanyLedgerGroupPermissionModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    private fun remove(model: SelectCompanyLedgerGroupPermissionModel?) {
        // A model not found in the list gives -1 and is ignored.
        val position = originalModels.indexOf(model)
        if (position > -1) {
            originalModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clear() {
        isLoadingAdded = false
        // Removes index 0 repeatedly, sending one notifyItemRemoved per row instead of a single
        // full refresh.
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            val keyValueModel = SelectCompanyLedgerGroupPermissionModel()
            // The footer is a default-constructed model marked only by loading, with no id or name
            // set here.
            keyValueModel.loading = LOADING
            add(keyValueModel)
        }
    }

    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            if (!originalModels.isEmpty()) {
                // Assumes the footer is still the last element, so a page must not be appended
                // before this call.
                val position = originalModels.size - 1
                val item = getItem(position)

                if (item != null) {
                    originalModels.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }

    /**
     * Any checked entry counts, except the "select all" row itself.
     */
    fun isSelected(): Boolean {
        for (i in originalModels.indices) {
            if (originalModels[i].isChecked && originalModels[i].itemName != mContext.resources.getString(R.string.str_select_all_ledger_groups))
                return true
        }
        return false
    }

    fun getCheckData(): ArrayList<SelectCompanyLedgerGroupPermissionModel> {
        val permissionModels: ArrayList<SelectCompanyLedgerGroupPermissionModel> = ArrayList()
        for (i in originalModels.indices) {
            if (originalModels[i].itemName != mContext.resources.getString(R.string.str_select_all_ledger_groups)) {
                if (originalModels[i].isChecked)
                    // New models carry only id and name, so the copies do not share check state
                    // with the rows.
                    permissionModels.add(SelectCompanyLedgerGroupPermissionModel(originalModels[i].itemId, originalModels[i].itemName))
            }

        }
        return permissionModels
    }

    /**
     * Sets every model, including the select-all row and any footer, then redraws the whole list.
     */
    internal fun setAllCheck(isAllCheck: Boolean) {

        for (i in originalModels.indices) {
            originalModels[i].isChecked = isAllCheck
        }
        notifyDataSetChanged()
    }

    /**
     * Looks up the row container and checkbox once per inflated view, so binds reuse them.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var rlParent: RelativeLayout? = null
        var chkCompany: CheckBox? = null

        init {
            rlParent = itemView.findViewById(R.id.rlParent)
            chkCompany = itemView.findViewById(R.id.chkCompany)
        }
    }
}
