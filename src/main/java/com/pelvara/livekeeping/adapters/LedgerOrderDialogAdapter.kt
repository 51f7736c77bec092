/*
 * Shows ledger names as rows in a RecyclerView and passes a tapped entry to the click listener.
 * Rows come from ledgerOrderModels, which starts as originalModels and is replaced when the Filter
 * from getFilter publishes results. Binding, getItem and clicks all read that current list, so
 * after filtering, positions refer to filtered rows.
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
import com.pelvara.livekeeping.interfaces.OnLedgerOrderItemClickListener
import com.pelvara.livekeeping.models.LedgerOrderModel
import java.util.Locale

class LedgerOrderDialogAdapter(
    private val mContext: Context,
    private val originalModels: List<LedgerOrderModel>,
    private val onOrderItemClickListener: OnLedgerOrderItemClickListener
) : RecyclerView.Adapter<LedgerOrderDialogAdapter.MyViewHolder>() {
    /**
     * Only publishResults replaces this, and originalModels is never changed here, so an empty
     * query restores every entry.
     */
    private var ledgerOrderModels: List<LedgerOrderModel> = originalModels

    override fun getItemCount(): Int {
        return ledgerOrderModels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view =
            LayoutInflater.from(mContext).inflate(R.layout.row_dialog_add_order_item_name, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = ledgerOrderModels[position]
        holder.tvSearch!!.text = model.ledgerName

        // The listener gets the entry at this position in whichever list is shown at click time.
        holder.tvSearch!!.setOnClickListener {
            onOrderItemClickListener.onItemClick(ledgerOrderModels[position])
        }
    }

    fun getItem(position: Int): LedgerOrderModel {
        return ledgerOrderModels[position]
    }

    fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Android runs this off the main thread. It matches ledgerName as a case-insensitive
             * substring in the default locale; for example, "ca" keeps "Cash" and "Local" but
             * drops "Bank".
             */
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val results = FilterResults()
                if (constraint.isEmpty()) {
                    results.values = originalModels
                    results.count = originalModels.size
                } else {
                    val filterString = ArrayList<LedgerOrderModel>()
                    for (i in originalModels.indices) {
                        if (originalModels[i].ledgerName.lowercase(Locale.getDefault())
                                .contains(constraint.toString().lowercase(Locale.getDefault()))
                        ) {
                            filterString.add(originalModels[i])
                        }
                    }
                    results.values = filterString
                    results.count = filterString.size
                }
                return results
            }

            /**
             * This runs on the main thread, so getItemCount and binding switch to the filtered
             * rows only after notifyDataSetChanged.
             */
            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                ledgerOrderModels = results.values as List<LedgerOrderModel>
                notifyDataSetChanged()
            }
        }
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvSearch: TextView?

        init {
            // The row layout must contain tvSearch, because onBindViewHolder dereferences it with
            // !!.
            tvSearch = view.findViewById(R.id.tvSearch)
        }
    }


}
