/*
 * Shows PDF templates as a single-choice list that a case-insensitive name search can narrow. The
 * shown list and the full list hold the same model objects, so a check flag set through one is
 * seen through the other. A tap clears every flag in both lists, checks the tapped template,
 * redraws all rows, and reports the template's index in the full list rather than its row index.
 * The filter builds a new shown list from the full one, and publishing the result swaps the shown
 * list and redraws.
 */
package com.pelvara.livekeeping.adapters

import android.content.Context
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
import com.pelvara.livekeeping.models.PdfTemplateModel

import java.util.Locale

/**
 * Single-choice list of PDF templates with a name filter. originalModels always holds every
 * template, while pdfTemplateModels holds the rows currently shown.
 */
class PdfTemplateAdapter(private val mContext : Context, private val originalModels: MutableList<PdfTemplateModel>, private val onItemClickListener: OnItemClickListener) : RecyclerView.Adapter<PdfTemplateAdapter.MyViewHolder>() {
    // Currently shown (possibly filtered) list
    private var pdfTemplateModels: MutableList<PdfTemplateModel>? = originalModels

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view){
        var llParent: RelativeLayout? = view.findViewById(R.id.llParent)
        var tvTitle : TextView? = view.findViewById(R.id.tvTitle)
        var ivCheck : ImageView? = view.findViewById(R.id.ivCheck)
    }

    override fun getItemCount(): Int {
        // Counts only the rows currently shown, which after filtering can be fewer than the full
        // list.
        return pdfTemplateModels!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // Rows reuse the currency row layout, so that layout must contain llParent, tvTitle and
        // ivCheck; llParent is dereferenced with !! when the row is bound.
        return MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_activity_select_currency, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = getItem(position)
        holder.tvTitle?.text = model.name
        holder.ivCheck?.setBackgroundResource(if (model.isChecked) R.drawable.ic_action_check else R.drawable.ic_action_uncheck)
        holder.llParent!!.setOnClickListener {
            // Flags are cleared in both lists first, so that at most one template stays checked.
            clearSelection()
            pdfTemplateModels!![position].isChecked = true
            // The template is found in the full list by id because the row index counts only
            // filtered rows. For example, if the filter shows only the template at full index 3,
            // row 0 maps to index 3.
            originalModels[getSelectedPosition(pdfTemplateModels!![position].id)].isChecked = true
            notifyDataSetChanged()
            // The listener gets the full-list index (3 in the example above), not the row
            // position.
            onItemClickListener.onItemClick(getSelectedPosition(pdfTemplateModels!![position].id))
        }
    }

    /**
     * Scans the full list and returns the index of the first template with a matching id. If no
     * template matches, it returns 0, which is the first template.
     */
    private fun getSelectedPosition(id : String) : Int {
        repeat(originalModels.size) { if (originalModels[it].id == id) return it }
        return 0
    }

    fun getItem(position: Int): PdfTemplateModel {
        return pdfTemplateModels!![position]
    }

    private fun clearSelection() {
        repeat(pdfTemplateModels!!.size) { pdfTemplateModels!![it].isChecked = false }
        repeat(originalModels.size) { originalModels[it].isChecked = false }
    }

    fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val filterResults = FilterResults()
                //If constraint(CharSequence that is received) is empty returns the original values else filters by name and returns the filtered list
                if (constraint.isEmpty()) {
                    filterResults.values = originalModels
                    filterResults.count = originalModels.size
                } else {
                    val currencyModelsFiltered = mutableListOf<PdfTemplateModel>()
                    repeat(originalModels.size) {
                        // Matches on a substring after both strings are lowercased with the
                        // default locale. For example, "Tax" matches "GST tax invoice".
                        if (originalModels[it].name.lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault()))) currencyModelsFiltered.add(originalModels[it])
                    }
                    filterResults.values = currencyModelsFiltered
                    filterResults.count = currencyModelsFiltered.size
                }
                return filterResults
            }
            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                // Replaces the shown list with the filter result, then redraws every row.
                pdfTemplateModels = results.values as ArrayList<PdfTemplateModel>
                notifyDataSetChanged()
            }
        }
    }
}
