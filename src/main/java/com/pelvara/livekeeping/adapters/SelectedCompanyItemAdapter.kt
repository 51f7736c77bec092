/*
 * Shows SelectItemModel names in a RecyclerView and narrows the list with a text filter.
 * originalModels always keeps the full source list, while companyItemModel holds what is on
 * screen; publishResults swaps the second one and redraws everything. The item count, binding,
 * clicks and getItem all use positions in the filtered list, not in the full list.
 */
package com.pelvara.livekeeping.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.interfaces.OnSelectItemClickListener
import com.pelvara.livekeeping.models.SelectItemModel
import java.util.Locale

class SelectedCompanyItemAdapter(
    private val mContext: Context, private val originalModels: List<SelectItemModel>,
    private val onItemClickListener: OnSelectItemClickListener
) :
    RecyclerView.Adapter<SelectedCompanyItemAdapter.MyViewHolder>() {
    /**
     * Currently displayed rows; it starts as the full list and is replaced by each filter result.
     */
    private var companyItemModel: List<SelectItemModel> = originalModels

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var rlParent: RelativeLayout? = view.findViewById(R.id.rlParent)
        var tvCompanyName: TextView? = view.findViewById(R.id.tvCompanyName)
    }

    /**
     * Matching runs in performFiltering and the new list is applied in publishResults, so the
     * displayed list changes only after publishResults.
     */
    fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val results = FilterResults()
                // An empty query restores the full list, including entries flagged isAddition.
                if (constraint.isEmpty()) {
                    results.values = originalModels
                    results.count = originalModels.size
                } else {
                    val list = ArrayList<SelectItemModel>()
                    // Case-insensitive substring match that skips isAddition entries, e.g. query
                    // "AB" matches "Cabin" because "cabin" contains "ab".
                    for (i in originalModels.indices) if (!originalModels[i].isAddition && originalModels[i].itemName!!
                            .lowercase(
                                Locale.getDefault()
                            ).contains(
                                constraint.toString().lowercase(
                                    Locale.getDefault()
                                )
                            )
                    ) list.add(originalModels[i])
                    results.values = list
                    results.count = list.size
                }
                return results
            }

            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                // Replaces the visible list wholesale, so a full redraw is requested instead of
                // per-item change notifications.
                companyItemModel = results.values as List<SelectItemModel>
                notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount(): Int {
        return companyItemModel.size
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(mContext)
            .inflate(R.layout.row_company_item, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(
        holder: MyViewHolder,
        @SuppressLint("RecyclerView") position: Int
    ) {
        val item = companyItemModel[position]

        holder.tvCompanyName!!.text = item.itemName
        // The index and the item are taken from the filtered list when the row is bound.
        holder.rlParent!!.setOnClickListener {
            onItemClickListener.onItemClick(
                position,
                companyItemModel[position]
            )
        }
    }

    fun getItem(position: Int): SelectItemModel {
        return companyItemModel[position]
    }
}
