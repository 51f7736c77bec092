/*
 * A RecyclerView adapter that shows companies as checkable rows, lets a search narrow the rows,
 * and gathers the checked companies. originalModels is the master list. companyTempModels is the
 * visible subset and holds the same model objects, so a tap in a filtered view also marks the
 * company in originalModels. A row whose label equals the select-all string sets or clears every
 * company. getCheckData reads the master list, so its result does not depend on the current
 * search.
 */
package com.pelvara.livekeeping.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.models.SelectCompanyModel
import java.util.Locale

class SelectCompanyAdapter(
    val mContext: Context,

    private val originalModels: ArrayList<SelectCompanyModel>
) : RecyclerView.Adapter<SelectCompanyAdapter.MyViewHolder>() {

    /**
     * Starts as the full list. publishResults replaces it, and it must be non-null for
     * getItemCount and onBindViewHolder.
     */
    private var companyTempModels: List<SelectCompanyModel>? = originalModels

    override fun getItemCount(): Int {
        return companyTempModels!!.size
    }


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MyViewHolder {
        val itemView = LayoutInflater.from(mContext)
            .inflate(
                R.layout.row_select_company,
                parent,
                false
            )
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(
        holder: MyViewHolder,
        position: Int
    ) {
        // position indexes the filtered list, not originalModels.
        val model = companyTempModels!![position]
        holder.chkCompany!!.text = model.companyName
        holder.chkCompany!!.isChecked = model.isChecked
        // The tap flips the model's flag and redraws. The checkbox is then reset from
        // model.isChecked on rebind, so the model is the source of truth.
        holder.rlParent!!.setOnClickListener {
            // The "select all" row toggles every company at once
            if (holder.chkCompany!!.text.toString() ==
                mContext.resources.getString(R.string.str_select_all_company)
            ) {
                // setAllCheck also sets the select-all row itself, so it flips along with the
                // others. For example, if it is unchecked, every company becomes checked.
                setAllCheck(!model.isChecked)
            } else {
                model.isChecked = !model.isChecked
                notifyDataSetChanged()
            }
        }
    }

    @SuppressLint("DefaultLocale")
    fun getFilter(): Filter {
        return object : Filter() {
            /**
             * A case-insensitive substring match on companyName over originalModels, so "ab" keeps
             * "Cabot Ltd". An empty constraint restores the full list. companyName must be
             * non-null here.
             */
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val filterResults = FilterResults()
                if (constraint.toString().isEmpty()) {
                    filterResults.values = originalModels
                    filterResults.count = originalModels.size

                } else {
                    val mFilteredList: ArrayList<SelectCompanyModel> =
                        ArrayList<SelectCompanyModel>()
                    for (i in originalModels.indices) {
                        if (originalModels[i].companyName!!
                                .lowercase(Locale.getDefault())
                                .contains(constraint.toString().lowercase(Locale.getDefault()))
                        ) {
                            mFilteredList.add(originalModels[i])
                        }
                    }
                    filterResults.values = mFilteredList
                    filterResults.count = mFilteredList.size
                }
                return filterResults
            }

            override fun publishResults(
                constraint: CharSequence,
                results: FilterResults
            ) {
                // Swaps in the new visible list and redraws every row.
                companyTempModels = results.values as List<SelectCompanyModel>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Walks originalModels rather than the filtered view, so checked companies hidden by a search
     * are still returned. The select-all row is skipped by comparing labels. Each result is a new
     * model built from only the id and name.
     */
    fun getCheckData(): ArrayList<SelectCompanyModel> {
        val list: ArrayList<SelectCompanyModel> = ArrayList<SelectCompanyModel>()
        for (i in originalModels.indices) {
            if (originalModels[i].companyName != mContext.resources.getString(R.string.str_select_all_company)) {
                if (originalModels[i].isChecked) {
                    val tempModel: SelectCompanyModel = SelectCompanyModel(
                        originalModels[i].companyId,
                        originalModels[i].companyName
                    )
                    list.add(tempModel)
                }

            }
        }
        return list
    }
    /**
     * Changes every master entry whatever the current filter, then redraws.
     */
    internal fun setAllCheck(isAllChecked: Boolean) {
        for (i in originalModels.indices) {
            originalModels[i].isChecked = isAllChecked
        }
        notifyDataSetChanged()
    }

    /**
     * Looks up the row views once per inflated row, and onBindViewHolder reuses them.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var rlParent: RelativeLayout? = null
        var chkCompany: CheckBox? = null
        init {
            rlParent = view.findViewById(R.id.rlParent)
            chkCompany = view.findViewById(R.id.chkCompany)
        }
    }
}
