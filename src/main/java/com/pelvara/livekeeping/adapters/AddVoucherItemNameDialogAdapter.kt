/*
 * Backs a searchable item picker. getFilter's performFiltering builds a case-insensitive substring
 * match over originalModels, and publishResults swaps that result into voucherAddItemModels and
 * redraws. Rows, getItem and click callbacks all read the shown list, so positions always refer to
 * the filtered view.
 */
package com.pelvara.livekeeping.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.interfaces.OnAddVoucherItemClickListener
import com.pelvara.livekeeping.models.VoucherAddItemModel

/**
 * Item picker whose rows can be narrowed through getFilter. originalModels is never changed;
 * voucherAddItemModels holds the list currently shown.
 */
class AddVoucherItemNameDialogAdapter(
    private val mContext: Context, private val originalModels: List<VoucherAddItemModel>,
    private val onVoucherItemClickListener: OnAddVoucherItemClickListener
) :
    RecyclerView.Adapter<AddVoucherItemNameDialogAdapter.MyViewHolder>() {
    /**
     * Starts as originalModels, so every item is shown until a filter is first published.
     */
    private var voucherAddItemModels: List<VoucherAddItemModel>? = originalModels

    override fun getItemCount(): Int {
        return voucherAddItemModels!!.size

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(mContext).inflate(
                R.layout.row_dialog_add_voucher_item_name,
                parent, false
            )

        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = voucherAddItemModels!![position]
        holder.tvSearch!!.text = model.itemName
        holder.tvSearch!!.setOnClickListener {
            // Looks the model up at click time by bind position rather than capturing it. Because
            // publishResults triggers a full rebind, the position refers to the list now shown.
            onVoucherItemClickListener.onItemClick(voucherAddItemModels!![position])
        }
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvSearch: TextView? = view.findViewById(R.id.tvSearch)

    }

    /**
     * Indexes the filtered list, so a position from the visible rows maps to the right item.
     */
    fun getItem(position: Int): VoucherAddItemModel {
        return voucherAddItemModels!![position]
    }

    fun getFilter(): Filter {
        return object : Filter() {

            /**
             * Under Android's Filter, this runs on a worker thread, and publishResults runs on the
             * UI thread afterwards.
             */
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val results = Filter.FilterResults()
                // An empty query returns originalModels itself, which restores the full list.
                if (constraint.toString().isEmpty()) {
                    results.values = originalModels
                    results.count = originalModels.size
                } else {
                    val models: MutableList<VoucherAddItemModel> = ArrayList()
                    val l = originalModels.size
                    for (i in 0 until l) {
                        // Both sides are lowercased, so the query "oil" matches "Mustard OIL".
                        // Matches keep their order from originalModels.
                        if (originalModels[i]
                                .itemName.toLowerCase()
                                .contains(constraint.toString().toLowerCase())
                        ) {
                            models.add(originalModels[i])
                        }
                    }
                    results.values = models
                    results.count = models.size
                }
                return results
            }

            override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
                // The unchecked cast holds because performFiltering only stores lists of
                // VoucherAddItemModel. A full refresh is used because the shown list may differ
                // entirely.
                voucherAddItemModels = results.values as List<VoucherAddItemModel>
                notifyDataSetChanged()
            }
        }
    }

}
