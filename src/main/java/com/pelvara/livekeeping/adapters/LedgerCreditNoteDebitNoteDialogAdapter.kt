/*
 * Shows ledger models in a RecyclerView, one text row each, and lets the user narrow the list with
 * a text query. The full originalModels list stays unchanged, and rows are read from a separate
 * current list. The Filter replaces that current list with either the full list or a matching
 * subset. Tapping a row passes that row's model to the click listener given at construction.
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
import com.pelvara.livekeeping.interfaces.OnLedgerCreditNoteDebitNoteItemClickListener
import com.pelvara.livekeeping.models.LedgerCreditNoteDebitNoteModel

import java.util.Locale

class LedgerCreditNoteDebitNoteDialogAdapter(
    private val mContext: Context,
    private val originalModels: List<LedgerCreditNoteDebitNoteModel>,
    private val onVoucherItemClickListener: OnLedgerCreditNoteDebitNoteItemClickListener

) :
    RecyclerView.Adapter<LedgerCreditNoteDebitNoteDialogAdapter.MyViewHolder>() {


    /**
     * Holds the rows shown now. It starts as the full list and is only reassigned in
     * publishResults, so the shown code never sets it to null.
     */
    private var ledgerCreditNoteDebitNoteModels: List<LedgerCreditNoteDebitNoteModel>? = originalModels

    override fun getItemCount(): Int = ledgerCreditNoteDebitNoteModels!!.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(mContext)
            .inflate(R.layout.row_dialog_add_credit_note_debit_note_item_name, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = ledgerCreditNoteDebitNoteModels!![position]
        // The marker text is removed only for display; filtering still matches against the
        // unchanged ledgerName.
        holder.tvSearch!!.text = model.ledgerName.replace("#4; ", "")
        holder.tvSearch!!.setOnClickListener {
            // Reads the current list at the bind-time position. A filter change rebinds every row
            // through notifyDataSetChanged, so each listener follows the new list.
            onVoucherItemClickListener.onItemClick(ledgerCreditNoteDebitNoteModels!![position])
        }
    }

    fun getItem(position: Int): LedgerCreditNoteDebitNoteModel = ledgerCreditNoteDebitNoteModels!![position]


    fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val results = FilterResults()
                // An empty query restores every model instead of matching none.
                if (charSequence.toString().isEmpty()) {
                    results.values = originalModels
                    results.count = originalModels.size

                } else {

                    val filteredList = ArrayList<LedgerCreditNoteDebitNoteModel>()
                    for (i in originalModels.indices) {
                        // Matches a substring without regard to case, using the default locale,
                        // e.g. the query "Cash" keeps "Petty Cash A/c".
                        if (originalModels[i].ledgerName.lowercase(Locale.getDefault())
                                .contains(charSequence.toString().lowercase(Locale.getDefault()))
                        ) {
                            filteredList.add(originalModels[i])
                        }
                    }
                    results.values = filteredList
                    results.count = filteredList.size
                }
                return results
            }

            override fun publishResults(charSequence: CharSequence, results: FilterResults) {
                // The Filter delivers results here after performFiltering. Values is always a List
                // built there, so the unchecked cast holds.
                ledgerCreditNoteDebitNoteModels = results.values as List<LedgerCreditNoteDebitNoteModel>
                notifyDataSetChanged()
            }

        }

    }

    inner class MyViewHolder (
        view: View,
    ) : RecyclerView.ViewHolder(view) {
        var tvSearch: TextView?

        init {
            tvSearch = view.findViewById(R.id.tvSearch)
        }
    }

}
