/*
 * Shows a searchable checklist of ledgers, using two lists that share the same model objects.
 * originalModels holds every entry, and selectItemModels holds the entries currently shown.
 * Binding, clicks and select-all act on the shown list, while isSelected, isSelectedAllData,
 * getCheckData, getSelectedData and getSelectedIds read the full list. Because the filter only
 * builds new lists of the same objects, a toggle made while filtered stays in effect after the
 * query is cleared. The filter runs matching off the main thread through android.widget.Filter,
 * then swaps the shown list and redraws.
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
import com.pelvara.livekeeping.models.SelectCompanyLedgerGroupPermissionModel
import com.pelvara.livekeeping.models.SelectCompanyLedgerPermissionModel

import java.util.Locale

class SelectCompanyLedgerPermissionAdapter(
    private val mContext: Context,
    private val originalModels: ArrayList<SelectCompanyLedgerPermissionModel>
) :
    RecyclerView.Adapter<SelectCompanyLedgerPermissionAdapter.MyViewHolder>() {

    // Items currently shown; replaced by the filter results
    private var selectItemModels: List<SelectCompanyLedgerPermissionModel> = originalModels

    override fun getItemCount(): Int {
        return selectItemModels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view =
            LayoutInflater.from(mContext).inflate(R.layout.row_select_company, parent, false)
        return MyViewHolder(view)

    }

    /**
     * Positions index the shown list, not originalModels.
     */
    override fun onBindViewHolder(holder: MyViewHolder, i: Int) {
        val model = selectItemModels[i]
        holder.chkCompany!!.text = model.itemName
        holder.chkCompany!!.isChecked = model.isChecked
        holder.rlParent!!.setOnClickListener {
            // The "select all" row toggles every shown item at once
            if (holder.chkCompany!!.text.toString() == mContext.resources.getString(R.string.str_select_all_ledger_groups)) {
                // Only the rows matching the current filter change; entries hidden by the query
                // keep their state.
                setAllCheck(!model.isChecked)
            } else {
                model.isChecked = !model.isChecked
                notifyDataSetChanged()
            }
        }
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var rlParent: RelativeLayout? = null
        var chkCompany: CheckBox? = null

        init {
            rlParent = itemView.findViewById(R.id.rlParent)
            chkCompany = itemView.findViewById(R.id.chkCompany)
        }
    }

    /**
     * Unlike getCheckData, a checked select-all row alone also makes this true.
     */
    fun isSelected(): Boolean {
        for (i in originalModels.indices) {
            if (originalModels[i].isChecked)
                return true
        }
        return false
    }

    /**
     * True only if the full list contains a row whose name equals the select-all string and that
     * row is checked.
     */
    fun isSelectedAllData(): Boolean {
        for (i in originalModels.indices) {
            if (originalModels[i].itemName == mContext.resources.getString(R.string.str_select_all_ledger_groups))
                if (originalModels[i].isChecked)
                    return true
        }
        return false
    }

    /**
     * Uses the full list, as do getSelectedData and getSelectedIds.
     */
    fun getCheckData(): ArrayList<SelectCompanyLedgerGroupPermissionModel> {
        val permissionModels: ArrayList<SelectCompanyLedgerGroupPermissionModel> = ArrayList()
        for (i in originalModels.indices) {
            if (originalModels[i].itemName != mContext.resources.getString(R.string.str_select_all_ledger_groups)) {
                if (originalModels[i].isChecked)
                    // The result is built from the ledger-group model type, holding only id and
                    // name.
                    permissionModels.add(
                        SelectCompanyLedgerGroupPermissionModel(
                            originalModels[i].itemId,
                            originalModels[i].itemName
                        )
                    )
            }
        }
        return permissionModels
    }

    /**
     * Example: checked rows with id 5 "Cash" and id 9 "Bank" give "5:Cash,9:Bank". Returns "" when
     * nothing is checked.
     */
    fun getSelectedData(): String {
        val sb = StringBuilder()

        for (i in originalModels.indices) {
            if (originalModels[i].itemName != mContext.resources.getString(R.string.str_select_all_ledger_groups)) {
                if (originalModels[i].isChecked) {
                    // Adds a comma only between entries, never before the first one.
                    if (sb.toString().isNotEmpty()) {
                        sb.append(",")
                    }
                    sb.append(originalModels[i].itemId + ":" + originalModels[i].itemName)
                }
            }
        }
        return sb.toString()
    }

    /**
     * Same rules as getSelectedData, but with ids only; for the example above the result is "5,9".
     */
    fun getSelectedIds(): String {
        val sb = StringBuilder()
        for (i in originalModels.indices) {
            if (originalModels[i].itemName != mContext.resources.getString(R.string.str_select_all_ledger_groups)) {
                if (originalModels[i].isChecked) {
                    if (sb.toString().isNotEmpty()) {
                        sb.append(",")
                    }
                    sb.append(originalModels[i].itemId)
                }
            }
        }
        return sb.toString()
    }

    /**
     * Example: with the query "ca" showing "Cash" and "Petty Cash", this sets only those two, and
     * "Bank" keeps its state.
     */
    internal fun setAllCheck(isAllCheck: Boolean) {

        for (i in selectItemModels.indices) {
            selectItemModels[i].isChecked = isAllCheck
        }
        notifyDataSetChanged()
    }

    fun getItem(position: Int): SelectCompanyLedgerPermissionModel {
        return selectItemModels[position]
    }

    fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Example: "CA" matches "Cash" and "Petty Cash", because both sides are lowercased
             * with the default locale and compared as substrings.
             */
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {

                val results = Filter.FilterResults()
                if (charSequence.isEmpty()) {
                    // An empty query hands back originalModels itself, so the shown list becomes
                    // the full list again.
                    results.values = originalModels
                    results.count = originalModels.size
                } else {
                    val outFilterList =
                        ArrayList<SelectCompanyLedgerPermissionModel>()
                    for (i in originalModels.indices) {
                        if (originalModels[i].itemName.lowercase(Locale.getDefault())
                                .contains(charSequence.toString().lowercase(Locale.getDefault()))
                        ) {
                            outFilterList.add(originalModels[i])
                        }
                    }
                    results.values = outFilterList
                    results.count = outFilterList.size
                }
                return results
            }

            override fun publishResults(
                constraint: CharSequence,
                results: FilterResults
            ) {
                // Runs on the main thread; the cast holds because performFiltering always stores
                // an ArrayList of these models.
                selectItemModels =
                    results.values as ArrayList<SelectCompanyLedgerPermissionModel>
                notifyDataSetChanged()
            }
        }
    }
}
