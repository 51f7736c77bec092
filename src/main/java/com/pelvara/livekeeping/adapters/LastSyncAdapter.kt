/*
 * Lists sync records, each row showing a name and a date reformatted from the stored timestamp
 * pattern to day, month and year. A tap on a row sends its position to the listener. getItem lets
 * the caller turn that position back into the model from the same list.
 */
package com.pelvara.livekeeping.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.LastSyncModel

class LastSyncAdapter(
    private val mContext: Context,
    private val originalModels: List<LastSyncModel>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<LastSyncAdapter.MyViewHolder>() {

    override fun getItemCount(): Int {
        return originalModels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(mContext)
                .inflate(R.layout.row_activity_last_sync, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = originalModels[position]

        holder.tvName!!.text = model.name
        // The stored string is read with "yyyy-MM-dd hh:mm:ss" and written as "dd MMM yyyy", so
        // the time part is not shown.
        holder.tvDate?.text = DateHelper.getFormattedDate(
            "yyyy-MM-dd hh:mm:ss",
            "dd MMM yyyy",
            model.date
        )

        // Both tvName and rlParent use !!, so a layout missing either id throws during binding.
        holder.rlParent!!.setOnClickListener { onItemClickListener.onItemClick(position) }
    }

    /**
     * Indexes the list passed to the constructor, so a position from the click callback maps
     * directly to its model.
     */
    fun getItem(position: Int): LastSyncModel {
        return originalModels[position]
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * This field is looked up by the id llParent, even though it is held as a RelativeLayout.
         */
        var rlParent: RelativeLayout? = view.findViewById(R.id.llParent)
        var tvName: TextView? = view.findViewById(R.id.tvName)
        var tvDate: TextView? = view.findViewById(R.id.tvDate)
    }
}
