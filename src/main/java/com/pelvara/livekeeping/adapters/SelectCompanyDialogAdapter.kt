/*
 * A RecyclerView adapter for a dialog list of companies, each row showing a name and a delete
 * icon. It does not change its data on a tap. A row tap or a delete tap is passed to
 * OnSelectCompanyClickListener with the position and the model from the currently visible list.
 * getFilter narrows that visible list by a case-insensitive name search over originalModels, and
 * an empty search restores it.
 */
package com.pelvara.livekeeping.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.interfaces.OnSelectCompanyClickListener
import com.pelvara.livekeeping.models.SelectCompanyModel
import java.util.Locale

class SelectCompanyDialogAdapter(
    private val mContext: Context,
    private val originalModels: List<SelectCompanyModel>,
    private val onItemClickListener: OnSelectCompanyClickListener,

    ) :RecyclerView.Adapter<SelectCompanyDialogAdapter.MyViewHolder>() {
    /**
     * The visible rows, starting as the full list. Only publishResults reassigns it.
     */
    private var companyItemModels: List<SelectCompanyModel>? = originalModels

    override fun getItemCount(): Int {
        return companyItemModels!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(mContext)
            .inflate(R.layout.row_select_company_dialog, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = companyItemModels!![position]
        holder.tvCompanyName!!.text = model.companyName
        holder.rlParent!!.setOnClickListener {
            // The position is in visible-list coordinates, so after a search it can differ from
            // the company's index in originalModels. The model is read at click time.
            onItemClickListener.onItemClick(position, companyItemModels!![position])
        }
        holder.ivDelete!!.setOnClickListener {
            // Only reports the delete. Removing the item and refreshing the list are left to the
            // listener.
            onItemClickListener.onDeleteClick(position, companyItemModels!![position])
        }
    }

    /**
     * Indexes the visible list, so callers must use filtered positions.
     */
    fun getItem(position: Int): SelectCompanyModel {
        return companyItemModels!![position]
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var rlParent: LinearLayout? = view.findViewById(R.id.llParent)
        var ivDelete: ImageView? = view.findViewById(R.id.ivDelete)
        var tvCompanyName: TextView? = view.findViewById(R.id.tvCompanyName)

    }

    @SuppressLint("DefaultLocale")
    fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Matching is a lowercase substring test in the default locale. For example, "TECH"
             * keeps "Alpha Technologies". companyName must be non-null.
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
                // Replaces the visible list with the filter result and redraws all rows.
                companyItemModels = results.values as List<SelectCompanyModel>
                notifyDataSetChanged()
            }
        }
    }
}
