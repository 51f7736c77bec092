/*
 * Shows a fixed list of title/value pairs in a RecyclerView, one row per PartyDetailsModel. The
 * list passed in is never changed here, so the row count stays at its size and getItem returns the
 * same model as the row at that position.
 */
package com.pelvara.livekeeping.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.models.PartyDetailsModel

class PartyDetailsDialogAdapter(private val mContext: Context, private val originalModels: List<PartyDetailsModel>) :
    RecyclerView.Adapter<PartyDetailsDialogAdapter.MyViewHolder>() {

    override fun getItemCount(): Int = originalModels.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // Rows are inflated from the constructor's context with attachToRoot false, because
        // RecyclerView attaches each row to the parent itself.
        val view = LayoutInflater.from(mContext).inflate(R.layout.row_dialog_party_details, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = originalModels[position]

        holder.tvTitle!!.text = model.title
        holder.tvValue!!.text = model.value
    }

    fun getItem(position: Int): PartyDetailsModel = originalModels[position]

    /**
     * Both TextViews are looked up once, when the holder is created, so each bind only has to set
     * text.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvValue: TextView?
        var tvTitle: TextView?

        init {
            tvValue = view.findViewById(R.id.tvValue)
            tvTitle = view.findViewById(R.id.tvTitle)
        }
    }
}
