/*
 * Shows a list of voucher tax entries using one row layout that holds two alternative views. A
 * selected entry shows its data row with the name and a formatted amount. Any other entry shows
 * only its name in the header row. getItem gives callers the model behind a position.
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
import com.pelvara.livekeeping.models.AddVoucherItemNameTaxModel
import com.pelvara.livekeeping.utils.Utility

class CreateVoucherTaxesDialogAdapter(private val mContext: Context, private val originalModels: List<AddVoucherItemNameTaxModel>) :
    RecyclerView.Adapter<CreateVoucherTaxesDialogAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(mContext).inflate(R.layout.row_dialog_create_voucher_taxes, parent, false)

        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = originalModels[position]

        // Every bind sets the visibility of both views, because a recycled holder may still carry
        // the other state from its last row.
        if (model.isSelected) {
            holder.rlData?.visibility = View.VISIBLE
            holder.rlHeader?.visibility = View.GONE

            holder.tvName?.text = model.name
            // Formatting is delegated to Utility.getFormattedAmount, so the shown value follows
            // that helper's rules.
            holder.tvValue?.text = Utility.getFormattedAmount(model.amount)
        } else {
            holder.rlData?.visibility = View.GONE
            holder.rlHeader?.visibility = View.VISIBLE

            holder.tvHeaderName?.text = model.name
        }
    }

    override fun getItemCount(): Int {
        return originalModels.size
    }

    /**
     * This returns the same object held in the list, so changes made by the caller show on the
     * next bind.
     */
    fun getItem(position: Int): AddVoucherItemNameTaxModel {
        return originalModels[position]
    }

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
}
