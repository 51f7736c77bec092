/*
 * Shows a filterable, checkable RecyclerView list of SelectItemModel ledgers. originalModels holds
 * the full list and its check flags, while selectItemModels is the list shown, which the Filter's
 * publishResults replaces. checkData, getSelectedData and getSelectedIds all read originalModels
 * and skip the row named by str_select_all_ledger, so they report checked rows whether or not the
 * filter hides them. setAllCheck and getItem instead work on the shown list, so their effect
 * depends on the current filter.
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

class SelectLedgerItemAdapter(internal val mContext: Context, private val originalModels: ArrayList<SelectItemModel>) :
    RecyclerView.Adapter<SelectLedgerItemAdapter.MyViewHolder>() {

    /**
     * Begins as originalModels itself; publishResults later points it at either originalModels or
     * a new subset list holding the same model objects.
     */
    private var selectItemModels: List<SelectItemModel> = originalModels

    override fun getItemCount(): Int {
        return selectItemModels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view =
            LayoutInflater.from(mContext).inflate(R.layout.row_select_company, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val itemModel = selectItemModels[position]
        holder.chkCompany!!.text = itemModel.itemName
        holder.chkCompany!!.isChecked = itemModel.isChecked
        holder.rlParent!!.setOnClickListener {
            // The "select all" row toggles every item
            if (holder.chkCompany!!.text.toString() == mContext.resources.getString(R.string.str_select_all_ledger)) {
                // setAllCheck here walks only the shown list, so with a filter active just the
                // visible rows flip. The select-all row is in that list, since it was just
                // clicked, so it flips with them.
                setAllCheck(!itemModel.isChecked)
            } else {
                itemModel.isChecked = !itemModel.isChecked
                notifyDataSetChanged()
            }
        }
    }

    val checkData: ArrayList<SelectItemModel>
        get() {
            val itemModels = ArrayList<SelectItemModel>()
            for (i in originalModels.indices) {
                // The select-all row is recognised by an exact, case-sensitive comparison of its
                // name with the label string.
                if (!originalModels[i].itemName.equals(
                        mContext.resources.getString(R.string.str_select_all_ledger),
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



    /**
     * Reads originalModels, as checkData does, so checked rows hidden by the filter are included.
     * Ids 5 and 9 named Cash and Bank give "5:Cash,9:Bank". Nothing checked gives "".
     */
    fun getSelectedData(): String {
        val stringBuilder = StringBuilder()
        for (i in originalModels.indices) {
            if (!originalModels[i].itemName.equals(
                    mContext.resources.getString(R.string.str_select_all_ledger),
                    ignoreCase = false
                )
            ) {
                if (originalModels[i].isChecked) {
                    if (stringBuilder.toString().isNotEmpty()) {
                        stringBuilder.append(",")
                    }
                    stringBuilder.append(originalModels[i].itemId+":"+originalModels[i].itemName)
                }
            }
        }

        return stringBuilder.toString()
    }

    /**
     * Same walk as getSelectedData, but writes only ids, so ids 5 and 9 checked give "5,9". A
     * comma goes before each entry after the first, decided by whether the builder already holds
     * text.
     */
    fun getSelectedIds(): String {
        val stringBuilder = StringBuilder()
        for (i in originalModels.indices) {
            if (!originalModels[i].itemName.equals(
                    mContext.resources.getString(R.string.str_select_all_ledger),
                    ignoreCase = false
                )
            ) {
                if (originalModels[i].isChecked) {
                    if (stringBuilder.toString().isNotEmpty()) {
                        stringBuilder.append(",")
                    }
                    stringBuilder.append(originalModels[i].itemId)
                }
            }
        }

        return stringBuilder.toString()
    }

    /**
     * Rows hidden by the current filter are not in selectItemModels and keep their flags.
     */
    internal fun setAllCheck(isAllChecked: Boolean) {
        for (i in selectItemModels.indices) {
            selectItemModels[i].isChecked = isAllChecked
        }

        notifyDataSetChanged()
    }

    /**
     * position indexes the shown list, so it lines up with adapter positions under the current
     * filter.
     */
    fun getItem(position: Int): SelectItemModel {
        return selectItemModels[position]
    }

    val filter: Filter
        get() = object : Filter() {

            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
                val filterResults = FilterResults()
                // An empty query yields originalModels itself. Otherwise it builds a new list, in
                // original order, of models whose lowercased names contain the lowercased query.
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
                // Swaps the shown list and redraws every row. Because the models are shared with
                // originalModels, check flags carry over between filters.
                selectItemModels = filterResults.values as ArrayList<SelectItemModel>
                notifyDataSetChanged()
            }
        }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var rlParent: RelativeLayout? = view.findViewById(R.id.rlParent)
        var chkCompany: CheckBox? = view.findViewById(R.id.chkCompany)
    }

}
