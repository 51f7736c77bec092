/*
 * Shows a checkable, filterable list of SelectItemModel rows in a RecyclerView and reports which
 * rows are checked. originalModels holds the full list and every check flag. companyTempModels is
 * the list the rows display, and the Filter's publishResults replaces it. Filtered rows are the
 * same objects as in originalModels, so a toggle made while filtering is kept after the filter
 * clears. A row whose name equals the select-all string acts as a master switch and is left out of
 * checkData.
 */
package com.pelvara.livekeeping.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.models.SelectItemModel

class SelectItemAdapter(internal val mContext: Context, private val originalModels: ArrayList<SelectItemModel>) :
    RecyclerView.Adapter<SelectItemAdapter.MyViewHolder>() {


    /**
     * Starts as the very same list object as originalModels, then points at whatever list the
     * filter publishes.
     */
    private var companyTempModels: List<SelectItemModel> = originalModels

    override fun getItemCount(): Int {
        return companyTempModels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view =
            LayoutInflater.from(mContext).inflate(R.layout.row_select_company, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val itemModel = companyTempModels[position]
        holder.chkCompany!!.text = itemModel.itemName
        holder.chkCompany!!.isChecked = itemModel.isChecked
        // The listener captures this position's model, so it is set again on every bind;
        // notifyDataSetChanged rebinds all rows so their checkboxes match the flags.
        holder.rlParent!!.setOnClickListener {
            // The "select all" row toggles every item
            if (holder.chkCompany!!.text.toString() == mContext.resources.getString(R.string.str_select_all_company)) {
                // Passes the inverse of the select-all row's own flag. Because setAllCheck walks
                // originalModels, the select-all row flips along with every other row, hidden or
                // shown.
                setAllCheck(!itemModel.isChecked)
            } else {
                itemModel.isChecked = !itemModel.isChecked
                notifyDataSetChanged()
            }
        }
    }


    val filter: Filter
        get() = object : Filter() {

            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
                val filterResults = FilterResults()
                // An empty query restores originalModels itself, not a copy. Matching is a
                // case-insensitive substring test: the query "ban" keeps "Bank" and "Urban".
                if (charSequence.toString().isEmpty()) {
                    filterResults.values = originalModels
                    filterResults.count = originalModels.size
                } else {
                    val filteredList = ArrayList<SelectItemModel>()
                    for (i in originalModels.indices) {
                        if (originalModels[i].itemName!!.toLowerCase()
                                .contains(charSequence.toString().toLowerCase())
                        ) {
                            filteredList.add(originalModels[i])
                        }
                    }

                    filterResults.values = filteredList
                    filterResults.count = filteredList.size
                }

                return filterResults
            }

            override fun publishResults(p0: CharSequence, filterResults: Filter.FilterResults) {
                companyTempModels = filterResults.values as List<SelectItemModel>
                notifyDataSetChanged()
            }
        }

    /**
     * Builds new models from id and name only, in originalModels order, skipping the select-all
     * row by exact, case-sensitive name match.
     */
    val checkData: ArrayList<SelectItemModel>
        get() {
            val itemModels = ArrayList<SelectItemModel>()
            for (i in originalModels.indices) {
                if (!originalModels[i].itemName.equals(
                        mContext.resources.getString(R.string.str_select_all_company),
                        ignoreCase = false
                    )
                ) {
                    if (originalModels[i].isChecked)
                        itemModels.add(
                            SelectItemModel(
                                originalModels[i].itemId,
                                originalModels[i].itemName
                            )
                        )
                }
            }

            return itemModels
        }

    internal fun setAllCheck(isAllChecked: Boolean) {
        for (i in originalModels.indices) {
            originalModels[i].isChecked = isAllChecked
        }

        notifyDataSetChanged()
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var rlParent: RelativeLayout? = view.findViewById(R.id.rlParent)
        var chkCompany: CheckBox? = view.findViewById(R.id.chkCompany)
    }

}
