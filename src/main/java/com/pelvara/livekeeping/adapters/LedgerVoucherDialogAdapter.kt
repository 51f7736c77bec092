/*
 * Lists ledger names in a voucher picker dialog and filters them as the user types. originalModels
 * is kept as the unchanging source, and ledgerVoucherModels holds the rows currently shown. The
 * filter from getFilter matches against the source, then publishes the result as the new shown
 * list and redraws it. A tap passes the shown model to the voucher click listener.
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
import com.pelvara.livekeeping.interfaces.OnLedgerVoucherItemClickListener
import com.pelvara.livekeeping.models.LedgerVoucherModel

import java.util.Locale

class LedgerVoucherDialogAdapter(

    private val mContext: Context,
    private val originalModels: List<LedgerVoucherModel>,
    private val onVoucherItemClickListener : OnLedgerVoucherItemClickListener

) : RecyclerView.Adapter<LedgerVoucherDialogAdapter.MyViewHolder>() {

    /**
     * Begins as the full list and is swapped for each filter result, while originalModels stays
     * intact for the next search.
     */
    private var ledgerVoucherModels: List<LedgerVoucherModel>? = originalModels

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvSearch : TextView? = view.findViewById(R.id.tvSearch)
    }

    override fun getItemCount(): Int {
        // Counts only the filtered rows, so it shrinks as the query gets narrower.
        return ledgerVoucherModels!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val view = LayoutInflater.from(mContext).inflate(R.layout.row_dialog_add_voucher_item_name, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.tvSearch!!.text = ledgerVoucherModels!![position].ledgerName

        // Uses the displayed list, so after filtering the listener receives the matching ledger.
        holder.tvSearch!!.setOnClickListener{
            onVoucherItemClickListener.onItemClick(ledgerVoucherModels!![position])

        }
    }

    /**
     * Indexes the displayed list, not originalModels, so positions match the rows on screen.
     */
    fun getItem(position: Int): LedgerVoucherModel {
        return ledgerVoucherModels!![position]
    }


    fun getFilter(): Filter {
        return object : Filter() {

            //Automatic on background thread
            protected override fun performFiltering(charSequence: CharSequence): FilterResults {
                val filteredList: MutableList<LedgerVoucherModel> = ArrayList()
                val results = FilterResults()
                // A cleared query restores every original entry.
                if (charSequence.toString().length == 0) {
                    results.values = originalModels
                    results.count = originalModels.size
                } else {
                    var i = 0
                    val l = originalModels.size
                    while (i < l) {
                        val fd: LedgerVoucherModel = originalModels[i]
                        // Matches ignore case because both sides are lowercased in the default
                        // locale, e.g. "sales" keeps "Local Sales".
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
                // Relies on values always being a List from performFiltering, and redraws the
                // whole list because the matches can differ arbitrarily from the previous set.
                ledgerVoucherModels = filterResults.values as List<LedgerVoucherModel>
                notifyDataSetChanged()
            }
        }
    }
}
