/*
 * Lists companies in a RecyclerView and filters them by company name. getFilter always builds its
 * results from the unchanged originalModels, and publishing a result swaps companyUserModels, the
 * list that is actually shown. A click maps the shown row back to its index in originalModels by
 * companyId before calling the listener. This lets callers index the full list whatever filter is
 * active.
 */
package com.pelvara.livekeeping.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.CompanyUserModel
import java.util.Locale

class SelectCompanyUserAdapter (private val mContext: Context, private val originalModels: List<CompanyUserModel>,
                                       private val onItemClickListener: OnItemClickListener) : RecyclerView.Adapter<SelectCompanyUserAdapter.MyViewHolder>() {

    /**
     * Starts as the full list and is replaced by each published filter result; getItemCount and
     * binding read only this list.
     */
    private var companyUserModels: List<CompanyUserModel> = originalModels

    override fun getItemCount(): Int {
        return companyUserModels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v: View

            v = LayoutInflater.from(mContext).inflate(R.layout.row_activity_update_user_select_company_temp, parent, false)
            return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.tvCompanyName!!.text = companyUserModels[position].companyName
        holder.llParent!!.setOnClickListener{

            // Map the position in the filtered list back to the index in the full list
            var actualPosition = 0

            // The first model with the same companyId wins, and if none matches, actualPosition
            // stays 0; for example, filtered row 0 showing the company at full index 3 reports 3.
            for (i in originalModels.indices) {
                if(originalModels[i].companyId == companyUserModels[position].companyId) {
                    actualPosition = i
                    break
                }
            }
            onItemClickListener.onItemClick(actualPosition)
        }
    }

    fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Android runs this off the UI thread. An empty constraint returns the original list
             * reference itself; otherwise the test is a case-insensitive substring match in the
             * default locale, so "ab" matches "Cabinet".
             */
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val results = FilterResults()

                if (constraint.toString().isEmpty()) {
                    results.values = originalModels
                    results.count = originalModels.size
                } else {
                    val filteredModelList: ArrayList<CompanyUserModel> = ArrayList()
                    for (i in originalModels.indices) {
                        if (originalModels[i].companyName.lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault()))) {
                            filteredModelList.add(originalModels[i])
                        }
                    }

                    results.values = filteredModelList
                    results.count = filteredModelList.size
                }

                return results
            }

            /**
             * Runs on the UI thread after filtering, swapping the shown list and redrawing every
             * row.
             */
            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                companyUserModels = results.values as List<CompanyUserModel>
                notifyDataSetChanged()
            }
        }
    }


    inner class MyViewHolder(holder: View) : RecyclerView.ViewHolder(holder) {
        /**
         * The views are looked up once when the holder is created and reused on every bind.
         */
        var llParent = holder.findViewById(R.id.llParent) as LinearLayout?
        var tvCompanyName = holder.findViewById(R.id.tvCompanyName) as TextView?
    }

}
