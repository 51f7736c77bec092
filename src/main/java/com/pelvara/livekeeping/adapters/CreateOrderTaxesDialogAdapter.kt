/*
 * Lists AddOrderItemNameTaxModel entries for an order tax dialog. isSelected decides whether an
 * entry is drawn as a header or as a line with a name and an amount, and both forms live in one
 * inflated row. Callers can use getItem to get the model at a position.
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
import com.pelvara.livekeeping.models.AddOrderItemNameTaxModel
import com.pelvara.livekeeping.utils.Utility

class CreateOrderTaxesDialogAdapter(
    private val mContext: Context,
    private val originalModels: List<AddOrderItemNameTaxModel>
) : RecyclerView.Adapter<CreateOrderTaxesDialogAdapter.MyViewHolder>() {
    /**
     * The header and data views share one holder, and binding picks between them by visibility, so
     * a single view type serves both kinds of row.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var rlHeader: RelativeLayout? = null
        var rlData: RelativeLayout? = null
        var tvHeaderName: TextView? = null
        var tvName: TextView? = null
        var tvValue: TextView? = null

        init {
            rlHeader = view.findViewById(R.id.rlHeader)
            rlData = view.findViewById(R.id.rlData)
            tvHeaderName = view.findViewById(R.id.tvHeaderName)
            tvName = view.findViewById(R.id.tvName)
            tvValue = view.findViewById(R.id.tvValue)
        }
    }

    override fun getItemCount(): Int {
        return originalModels.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MyViewHolder {
        val itemView = LayoutInflater.from(mContext)
            .inflate(R.layout.row_dialog_create_order_taxes, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(
        holder: MyViewHolder,
        position: Int
    ) {
        val model = originalModels[position]
        // Setting both visibilities in each branch clears whatever the recycled holder showed
        // before. A header model reusing a data row hides rlData and shows rlHeader.
        if (model.isSelected) {
            holder.rlData?.visibility = View.VISIBLE
            holder.rlHeader?.visibility = View.GONE
            holder.tvName?.text = model.name
            // The amount is formatted without taking its absolute value, so negative tax amounts
            // keep their sign.
            holder.tvValue?.text = Utility.getFormattedAmount(model.amount)
        } else {
            holder.rlData?.visibility = View.GONE
            holder.rlHeader?.visibility = View.VISIBLE
            holder.tvHeaderName?.text = model.name
        }
    }

    /**
     * Positions must be in 0 until getItemCount(). Anything else throws from the list lookup.
     */
    fun getItem(position: Int): AddOrderItemNameTaxModel {
        return originalModels[position]
    }

}
