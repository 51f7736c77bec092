/*
 * Shows a searchable list of credit/debit note items in a dialog, where each row displays an
 * item's name and passes the tapped model to the click listener. originalModels keeps the full
 * list, and creditNoteDebitNoteAddItemModels holds the rows currently shown. The Filter from
 * getFilter builds a new shown list from originalModels in performFiltering and swaps it in during
 * publishResults. After that, getItemCount, onBindViewHolder and getItem all read the filtered
 * list.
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
import com.pelvara.livekeeping.interfaces.OnAddCreditNoteDebitNoteItemClickListener
import com.pelvara.livekeeping.models.CreditNoteDebitNoteAddItemModel

import java.util.Locale

class AddCreditNoteDebitNoteItemNameDialogAdapter(private val mContext: Context, private val originalModels: List<CreditNoteDebitNoteAddItemModel>, private val onVoucherItemClickListener: OnAddCreditNoteDebitNoteItemClickListener) : RecyclerView.Adapter<AddCreditNoteDebitNoteItemNameDialogAdapter.MyViewHolder>() {

    /**
     * Starts as the same list as originalModels, so every item is shown until a filter result
     * replaces it.
     */
    private var creditNoteDebitNoteAddItemModels: List<CreditNoteDebitNoteAddItemModel> = originalModels

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvSearch: TextView? = view.findViewById(R.id.tvSearch)
    }

    override fun getItemCount(): Int {
        return creditNoteDebitNoteAddItemModels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.row_dialog_add_credit_note_debit_note_item_name, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = creditNoteDebitNoteAddItemModels[position]
        holder.tvSearch!!.text = model.itemName

        holder.tvSearch!!.setOnClickListener {
            // Reads from the shown list, so after filtering a click reports the filtered item at
            // that row, not the item at the same index in originalModels.
            onVoucherItemClickListener.onItemClick(creditNoteDebitNoteAddItemModels[position])
        }
    }

    fun getItem(position: Int): CreditNoteDebitNoteAddItemModel {
        return creditNoteDebitNoteAddItemModels[position]
    }

    fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val filterResults = FilterResults()
                // An empty query hands back originalModels itself without scanning any names.
                if (constraint.toString().isEmpty()) {
                    filterResults.values = originalModels
                    filterResults.count = originalModels.size
                } else {
                    val tempList = ArrayList<CreditNoteDebitNoteAddItemModel>()
                    for (i in originalModels.indices) {
                        val data = originalModels[i].itemName
                        // This is a case-insensitive substring match in the default locale; for
                        // example, the query "bo" matches both "Notebook" and "BOX".
                        if (data.lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault()))) {
                            tempList.add(originalModels[i])
                        }
                    }
                    filterResults.values = tempList
                    filterResults.count = tempList.size
                }
                return filterResults
            }

            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                // Replaces the shown list with the filter's result and redraws every row, so
                // positions used by getItem and the click handlers now refer to the filtered list.
                creditNoteDebitNoteAddItemModels = results.values as List<CreditNoteDebitNoteAddItemModel>
                notifyDataSetChanged()
            }
        }
    }
}
