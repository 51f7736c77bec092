/*
 * Lists currencies in a RecyclerView with a check mark on the selected one, supports searching by
 * name through a Filter, and reports the picked currency's index in the full list. It keeps two
 * lists: originalModels, which is never replaced, and currencyModels, which starts as the same
 * list and is swapped for each filter result. Both hold the same model objects, so an isChecked
 * change made through one shows through the other. A tap clears every flag, checks the tapped
 * model, redraws, then passes the full-list index to the listener.
 */
package com.pelvara.livekeeping.adapters

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.CurrencyModel

import java.util.Locale

class CurrencyAdapter(
    private val mContext: Context,
    private val originalModels: List<CurrencyModel>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<CurrencyAdapter.MyViewHolder?>() {

    /**
     * These are the rows currently shown; getItemCount, getItem and binding all read this list,
     * not originalModels.
     */
    private var currencyModels: List<CurrencyModel> = originalModels

    override fun getItemCount(): Int {
        return currencyModels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(mContext)
                .inflate(R.layout.row_activity_select_currency, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = getItem(position)
        // Html.fromHtml parses the currency field as HTML, so tags or entities in it are rendered
        // rather than shown raw, inside the parentheses after the name.
        holder.tvTitle?.text = model.name + "(" + Html.fromHtml(model.currency) + ")"

        holder.ivCheck?.setBackgroundResource(
            if (model.isChecked) R.drawable.ic_action_check
            else R.drawable.ic_action_uncheck
        )

        // Only one currency stays checked: all rows, hidden ones too, are unchecked before the tapped one is
        // checked. The listener gets the index in the full list, not the filtered one.
        holder.llParent!!.setOnClickListener {
            clearSelection()
            currencyModels[position].isChecked = true
            notifyDataSetChanged()
            // Example: if the filter shows only the currency stored at index 5 of the full list,
            // tapping row 0 sends 5, not 0.
            onItemClickListener.onItemClick(getSelectedPosition(currencyModels[position].id))
        }
    }

    // Maps an id back to its index in the unfiltered list
    private fun getSelectedPosition(id: String?): Int {
        for (i in originalModels.indices) {
            if (originalModels[i].id == id) {
                return i
            }
        }
        // When no model has this id the result is 0, the same value a match on the first row
        // gives.
        return 0
    }

    fun getItem(position: Int): CurrencyModel {
        return currencyModels[position]
    }

    private fun clearSelection() {
        for (i in originalModels.indices) {
            originalModels[i].isChecked = false
        }
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var llParent: RelativeLayout? = view.findViewById(R.id.llParent)
        var tvTitle: TextView? = view.findViewById(R.id.tvTitle)
        var ivCheck: ImageView? = view.findViewById(R.id.ivCheck)

    }

    fun getFilter(): Filter {
        // Android's Filter runs performFiltering on a worker thread and publishResults on the UI
        // thread, so the shown list is only swapped on the UI thread.
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val results = FilterResults()
                // An empty query restores the full list. Otherwise names are matched as
                // case-insensitive substrings using the default locale, so "RU" matches any name
                // containing "ru". A model with a null name throws on the force-unwrap.
                if (constraint.toString().isEmpty()) {
                    results.values = originalModels
                    results.count = originalModels.size
                } else {
                    val models = ArrayList<CurrencyModel>()
                    for (i in originalModels.indices) {
                        if (originalModels[i].name!!.lowercase(Locale.getDefault())
                                .contains(constraint.toString().lowercase(Locale.getDefault()))
                        ) {
                            models.add(originalModels[i])
                        }
                    }
                    results.values = models
                    results.count = models.size
                }
                return results
            }

            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                // The shown list is replaced and every row is redrawn. Checked flags carry over
                // because the same model objects are reused.
                currencyModels = results.values as ArrayList<CurrencyModel>
                notifyDataSetChanged()
            }
        }
    }
}
