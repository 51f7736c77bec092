/*
 * Lists order items by name and filters them by a text query. The full list stays in
 * originalModels, and the rows shown come from orderAddItemModels. The Filter builds a new subset
 * from the full list, and publishResults swaps that subset in and redraws. Count, binding, clicks
 * and getItem all read the shown subset, so every index refers to a position in the filtered list.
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
import com.pelvara.livekeeping.interfaces.OnAddOrderItemClickListener
import com.pelvara.livekeeping.models.OrderAddItemModel
import java.util.Locale

class AddOrderItemNameDialogAdapter(private val mContext: Context, private val originalModels: List<OrderAddItemModel>, private val onOrderItemClickListener: OnAddOrderItemClickListener) : RecyclerView.Adapter<AddOrderItemNameDialogAdapter.MyViewHolder>() {
    /**
     * Starts as the full list, so every item is shown until a filter result is published.
     */
    private var orderAddItemModels: List<OrderAddItemModel>? = originalModels

    override fun getItemCount(): Int = orderAddItemModels!!.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val layoutView: View = LayoutInflater.from(mContext).inflate(R.layout.row_dialog_add_order_item_name, parent, false)
        return MyViewHolder(layoutView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = orderAddItemModels!![position]

        holder.tvSearch!!.text = model.itemName

        holder.tvSearch!!.setOnClickListener {
            // Passes the model itself, looked up in the shown subset when tapped, rather than an
            // index.
            onOrderItemClickListener.onItemClick(orderAddItemModels!![position])
        }
    }

    fun getItem(position: Int): OrderAddItemModel {
        return orderAddItemModels!![position]
    }

    /**
     * Each read of this property creates a new Filter, which writes its results back into this
     * adapter.
     */
    val filter: Filter
        get() = object : Filter() {
             override fun performFiltering(constraint: CharSequence): FilterResults {
                val filterResults = FilterResults()
                // An empty query restores the full list, for example after the search box is
                // cleared.
                if (constraint.toString().isEmpty()) {
                    filterResults.values = originalModels
                    filterResults.count = originalModels.size
                } else {
                    val filterList = ArrayList<OrderAddItemModel>()
                    for (i in originalModels.indices) {
                        // Case-insensitive substring match in the default locale. The query "pen"
                        // matches both "Blue Pen" and "Pencil".
                        if (originalModels[i].itemName.lowercase(Locale.getDefault())
                                .contains(constraint.toString().lowercase(Locale.getDefault()))) {
                            filterList.add(originalModels[i])
                        }
                    }
                    filterResults.values = filterList
                    filterResults.count = filterList.size
                }
                return filterResults
            }

             override fun publishResults(constraint: CharSequence, results: FilterResults) {
                // Replaces the shown subset and redraws all rows.
                orderAddItemModels = results.values as List<OrderAddItemModel>
                notifyDataSetChanged()
            }
        }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvSearch: TextView? = view.findViewById(R.id.tvSearch)

    }
}
