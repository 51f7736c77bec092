/*
 * Lists companies in a RecyclerView and lets the user narrow them with a case-insensitive name
 * search. originalModels keeps the full set, while companyItemModels holds whatever is currently
 * shown. Both start as the same list, and the Filter returned by getFilter swaps the shown list
 * and refreshes the whole view. Counting, binding and click callbacks all read the shown list, so
 * listeners receive the company model itself rather than an index. The status argument controls
 * only whether the info icon is visible.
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
import com.pelvara.livekeeping.interfaces.OnCompanyClickListener
import com.pelvara.livekeeping.models.CompanyItemModel

import java.util.Locale

class CompanyItemAdapter(
    private val mContext: Context,
    private val originalModels: ArrayList<CompanyItemModel>,
    private val onItemClickListener: OnCompanyClickListener,
    private val status: Int
) : RecyclerView.Adapter<CompanyItemAdapter.MyViewHolder>() {
    /**
     * Starts as the very same list object as originalModels until a filter result replaces it.
     */
    private var companyItemModels: List<CompanyItemModel>? = originalModels

    override fun getItemCount(): Int {
        return companyItemModels!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view =
            LayoutInflater.from(mContext).inflate(R.layout.row_activity_company, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = companyItemModels!![position]
        holder.tvCompanyName!!.text = model.companyName

        // When status is 1 the icon is INVISIBLE rather than GONE, so it still takes up its space
        // in the row.
        if (status == 1) {
            holder.ivInfo!!.visibility = View.INVISIBLE
        } else {
            holder.ivInfo!!.visibility = View.VISIBLE
        }

        holder.ivInfo!!.setOnClickListener {
            onItemClickListener.onInfoClick(
                companyItemModels!![position]
            )
        }
        holder.rlParent!!.setOnClickListener {
            onItemClickListener.onItemClick(
                companyItemModels!![position]
            )
        }
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var rlParent: RelativeLayout? = null
        var tvCompanyName: TextView? = null
        var ivInfo: ImageView? = null

        init {
            tvCompanyName = view.findViewById(R.id.tvCompanyName)
            rlParent = view.findViewById(R.id.rlParent)
            ivInfo = view.findViewById(R.id.ivInfo)
        }
    }

    fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val results = FilterResults()
                // An empty query restores the full list.
                if (constraint.length == 0) {
                    results.values = originalModels
                    results.count = originalModels.size
                } else {
                    val filteredList = ArrayList<CompanyItemModel>()
                    for (i in originalModels.indices) {
                        // Matches a substring on lowercased text in the default locale, so the
                        // query "AB" keeps "Labs Ltd".
                        if (originalModels[i].companyName.lowercase(Locale.getDefault())
                                .contains(
                                    constraint.toString().lowercase(Locale.getDefault())
                                )
                        ) {
                            val data = originalModels[i]
                            filteredList.add(data)
                        }
                    }
                    results.values = filteredList
                    results.count = filteredList.size
                }
                return results
            }

            /**
             * Filter runs performFiltering off the main thread and delivers the results here on
             * it, so the shown list is swapped and redrawn on the UI thread.
             */
            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                companyItemModels = results.values as ArrayList<CompanyItemModel>
                notifyDataSetChanged()
            }
        }
    }
}
