/*
 * Displays a checkbox list of stock-group models in a RecyclerView, with an optional trailing
 * progress row for paged loading. The adapter changes the list it was given in place: add and
 * addAll append, clear removes rows one by one, and the footer methods append or drop a
 * placeholder model. Whether the last row is drawn as a progress bar depends on the isLoadingAdded
 * flag. Tapping a row flips its isChecked flag, or every flag when the row's text is the
 * select-all string, and then reports the tapped position. isSelected and getCheckData read the
 * final selection back.
 */
package com.pelvara.livekeeping.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.SelectCompanyStockGroupPermissionModel
import com.pelvara.livekeeping.views.PaginationViewHolder

class SelectCompanyStockGroupPermissionAdapter (private val mContext: Context, private val originalModels: ArrayList<SelectCompanyStockGroupPermissionModel>,
                                       private val onItemClickListener: OnItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * True only while the placeholder model is the last element; getItemViewType depends on it, so
     * it must always change together with the list.
     */
    private var isLoadingAdded: Boolean = false

    override fun getItemCount(): Int {
        return originalModels.size
    }

    override fun getItemViewType(position: Int): Int {
        // The footer is recognised by its position plus the flag, not by the model's loading
        // field; for example, with 5 models and the flag set, position 4 is LOADING and positions
        // 0 to 3 are ITEM.
        return if (position == originalModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v: View
        val inflator = LayoutInflater.from(parent.getContext())
        // Every view type other than ITEM gets the progress-bar layout.
        return when (viewType) {
            ITEM -> {
                v = LayoutInflater.from(mContext).inflate(R.layout.row_select_company, parent, false)

                MyViewHolder(v)
            }
            LOADING -> {
                v = inflator.inflate(R.layout.row_pagination_progress_bar, parent, false)
                PaginationViewHolder(v)
            }
            else -> {
                v = inflator.inflate(R.layout.row_pagination_progress_bar, parent, false)
                PaginationViewHolder(v)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == ITEM) {
            val model = getItem(position)
            // The cast holds because onCreateViewHolder builds a MyViewHolder only for ITEM.
            with(holder as MyViewHolder) {
                chkCompany!!.text = model.itemName
                chkCompany!!.isChecked = model.isChecked

                rlParent!!.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(p0: View?) {
                        // The select-all row is found by comparing its shown text with the
                        // resource string, and it sets every model, itself included, to the
                        // opposite of its own current state.
                        if(chkCompany!!.text.toString() == mContext.resources.getString(R.string.str_select_all_stock_groups))
                            setAllCheck(!model.isChecked)
                        else {
                            model.isChecked = !model.isChecked
                            notifyDataSetChanged()
                        }

                        // The listener is called after the flags have changed, so it sees the
                        // updated selection.
                        onItemClickListener.onItemClick(position)
                    }
                })
            }
        }
    }


    inner class MyViewHolder(holder: View) : RecyclerView.ViewHolder(holder) {

        var rlParent = holder.findViewById(R.id.rlParent) as RelativeLayout?
        var chkCompany = holder.findViewById(R.id.chkCompany) as CheckBox?
    }

    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }

    fun getItem(position: Int): SelectCompanyStockGroupPermissionModel {
        // Reads originalModels directly, so any position outside 0 until size throws
        // IndexOutOfBoundsException.
        return originalModels[position]
    }

    fun add(mc: SelectCompanyStockGroupPermissionModel) {
        originalModels.add(mc)
        notifyItemInserted(originalModels.size - 1)
    }

    /**
     * Each element gets its own notifyItemInserted call, so adding n models gives n notifications.
     */
    fun addAll(mcList: List<SelectCompanyStockGroupPermissionModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    private fun remove(model: SelectCompanyStockGroupPermissionModel?) {
        // Removes the first equal element; when the model is not found, indexOf gives -1 and
        // nothing changes.
        val position = originalModels.indexOf(model)
        if (position > -1) {
            originalModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * Resets the flag first, then removes index 0 again and again, each time with
     * notifyItemRemoved(0), until the list is empty; the placeholder is removed like any other
     * model.
     */
    fun clear() {
        isLoadingAdded = false
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    fun addLoadingFooter() {
        // The guard stops a second placeholder from being added; the flag is set before add, so
        // the newly inserted last row is typed LOADING.
        if (!isLoadingAdded) {
            isLoadingAdded = true
            add(SelectCompanyStockGroupPermissionModel().apply {
                loading = 1
            })
        }
    }

    /**
     * Assumes the last element is the placeholder and removes it without checking its loading
     * field.
     */
    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            if (originalModels.isNotEmpty()) {
                val position = originalModels.size - 1
                getItem(position) ?: return
                originalModels.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }

    /**
     * Returns true at the first checked model, the select-all row included, and false for an empty
     * list.
     */
    fun isSelected(): Boolean {
        var isSelected = false
        for (i in originalModels.indices) {
            if(originalModels[i].isChecked) {
                isSelected = true
                break
            }
        }
        return isSelected
    }

    /**
     * Skips the select-all row by its name and builds a new model from itemId and itemName for
     * each checked entry, keeping the list order.
     */
    fun getCheckData(): ArrayList<SelectCompanyStockGroupPermissionModel> {
        val modelList: ArrayList<SelectCompanyStockGroupPermissionModel> = ArrayList()
        for (i in originalModels.indices) {
                if(!originalModels[i].itemName!!.equals(mContext.resources.getString(R.string.str_select_all_stock_groups))) {
                    if (originalModels[i].isChecked)
                        modelList.add(SelectCompanyStockGroupPermissionModel(originalModels[i].itemId, originalModels[i].itemName))
            }
        }
        return modelList
    }

    /**
     * Sets every model, including the select-all row and any placeholder, to the same value, then
     * redraws all rows.
     */
    internal fun setAllCheck(isAllChecked: Boolean) {
        for (i in originalModels.indices)
            originalModels[i].isChecked = isAllChecked

        notifyDataSetChanged()
    }

}
