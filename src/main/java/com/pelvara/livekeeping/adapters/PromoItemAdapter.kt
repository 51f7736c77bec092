/*
 * Shows available promo codes with their descriptions, each with an apply button. Tapping the
 * button passes the row's position to the listener. Only the button carries a click handler, so
 * tapping elsewhere in the row does nothing.
 */
package com.pelvara.livekeeping.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.PromoItemModel

class PromoItemAdapter(private val mContext : Context?, private val originalModels: ArrayList<PromoItemModel>, private val onItemClickListener: OnItemClickListener) : RecyclerView.Adapter<PromoItemAdapter.MyViewHolder>() {


    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view){
        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var tvPromoName : TextView? = view.findViewById(R.id.tvPromoName)
        var tvPromoText : TextView? = view.findViewById(R.id.tvPromoText)
        var btnApply : Button? = view.findViewById(R.id.btnApply)
    }

    override fun getItemCount(): Int {
        return originalModels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_choose_promocode_item, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = originalModels[position]
        holder.tvPromoName?.text = model.promoCode
        holder.tvPromoText?.text = model.description
        // btnApply is dereferenced with !!, so the row layout must contain that id. The position
        // passed is the one captured at bind time and indexes originalModels directly.
        holder.btnApply!!.setOnClickListener {
            onItemClickListener.onItemClick(position)
        }
    }

    private fun getItem(position: Int): PromoItemModel {
        return originalModels[position]
    }
}
