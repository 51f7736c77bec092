/*
 * Shows the companies chosen for a user, each with the number of ledgers selected for it. Taps on
 * a row or on its delete icon are reported by position to the OnDeleteItemClickListener. The list
 * is only read here and never changed, so any change to it after a deletion is left to the caller.
 */
package com.pelvara.livekeeping.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.interfaces.OnDeleteItemClickListener
import com.pelvara.livekeeping.models.CompanyUserModel

class CompanyTempAdapter(
    private val mContext: Context,
    private val companyUserModels: List<CompanyUserModel>,
    private val onItemClickListener: OnDeleteItemClickListener
) : RecyclerView.Adapter<CompanyTempAdapter.MyViewHolder>() {

    override fun getItemCount(): Int {
        return companyUserModels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(mContext)
            .inflate(R.layout.row_activity_update_user_company, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = companyUserModels[position]
        holder.tvCompanyName!!.text = model.companyName
        try {
            // An empty string is checked separately because splitting it yields one empty piece,
            // which would count as one ledger.
            if (model.ledgers.isEmpty()) {
                holder.tvTotal!!.text = mContext.resources.getString(R.string.str_total_selected_ledger_question, "0")
            } else {
                // Ledgers come as a comma-separated string and the count is the number of pieces,
                // so "4, 9,12" shows 3.
                val status = model.ledgers.split(",").map { it.trim() }

                holder.tvTotal!!.text = mContext.resources.getString(R.string.str_total_selected_ledger_question, status.size.toString())
            }
        } catch (e: Exception) {
            LogHelper.e(e.toString())
        }

        holder.llParent!!.setOnClickListener { onItemClickListener.onItemClick(position) }
        // The delete tap is reported separately from the row tap, with the same bound position.
        holder.ivDelete!!.setOnClickListener { onItemClickListener.onDeleteItemClick(position) }
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: RelativeLayout? = null
        var tvCompanyName: TextView? = null
        var tvTotal: TextView? = null
        var ivDelete: ImageView?=null

        init {
            tvCompanyName = view.findViewById(R.id.tvCompanyName)
            tvTotal = view.findViewById(R.id.tvTotal)
            llParent = view.findViewById(R.id.llParent)
            ivDelete = view.findViewById(R.id.ivDelete)
        }
    }
}
