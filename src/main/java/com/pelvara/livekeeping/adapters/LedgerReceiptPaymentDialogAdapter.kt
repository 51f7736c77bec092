/*
 * Lists ledger names in a receipt/payment picker dialog and lets the user narrow them by typing.
 * Two lists work together: originalPaymentModels never changes and is the source for every search,
 * while bankItemPaymentModel is what the rows show. The filter returned by getFilter builds
 * matches from the original list, then publishResults swaps the displayed list and redraws it.
 * Tapping a row hands the shown model to the click listener.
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
import com.pelvara.livekeeping.interfaces.OnLedgerReceiptPaymentItemClickListener
import com.pelvara.livekeeping.models.LedgerReceiptPaymentModel

import java.util.Locale

class LedgerReceiptPaymentDialogAdapter(
    private val mContext: Context,
    private val originalPaymentModels: List<LedgerReceiptPaymentModel>,
    private val onReceiptPaymentItemClickListener: OnLedgerReceiptPaymentItemClickListener
) : RecyclerView.Adapter<LedgerReceiptPaymentDialogAdapter.MyViewHolder>() {

    /**
     * Starts as the full list and is replaced by each filter result, so narrowing and widening a
     * query both work from the complete data.
     */
    private var bankItemPaymentModel: List<LedgerReceiptPaymentModel>? =
        originalPaymentModels

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvSearch : TextView? = view.findViewById(R.id.tvSearch)
    }

    override fun getItemCount(): Int {
        // Counts only what is displayed, e.g. 2 after a query matches 2 of 10 ledgers.
        return bankItemPaymentModel!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val view = LayoutInflater.from(mContext).inflate(R.layout.row_dialog_add_receipt_payment_item_name, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.tvSearch!!.text = bankItemPaymentModel!![position].ledgerName

        // Passes the model at this position in the displayed list, so a tap after filtering
        // returns the matched ledger.
        holder.tvSearch!!.setOnClickListener{
            onReceiptPaymentItemClickListener.onItemClick(bankItemPaymentModel!![position])
        }
    }

    /**
     * Indexes the displayed list, so positions line up with the rows on screen.
     */
    fun getItem(position: Int): LedgerReceiptPaymentModel {
        return bankItemPaymentModel!![position]
    }


    fun getFilter(): Filter {
        return object : Filter() {

            //Automatic on background thread
            protected override fun performFiltering(charSequence: CharSequence): FilterResults {
                val filteredList: MutableList<LedgerReceiptPaymentModel> = ArrayList()
                val results = FilterResults()
                // An empty query brings back the whole original list.
                if (charSequence.toString().length == 0) {
                    results.values = originalPaymentModels
                    results.count = originalPaymentModels.size
                } else {
                    var i = 0
                    val l = originalPaymentModels.size
                    while (i < l) {
                        val fd: LedgerReceiptPaymentModel = originalPaymentModels[i]
                        // Case-insensitive substring match in the default locale, e.g. query
                        // "cash" keeps "Petty Cash" because both sides are lowercased first.
                        if (fd.ledgerName.lowercase(Locale.getDefault()).contains(
                                charSequence.toString().lowercase(
                                    Locale.getDefault()
                                )
                            )
                        ) filteredList.add(fd)
                        i++
                    }
                    results.values = filteredList
                    results.count = filteredList.size
                }

                return results
            }

            protected override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // The cast holds because performFiltering stores a List in values on both
                // branches; a full redraw is used because any number of rows may change.
                bankItemPaymentModel = filterResults.values as List<LedgerReceiptPaymentModel>
                notifyDataSetChanged()
            }
        }
    }
}
