/*
 * Shows a fixed list of sales-purchase records as voucher rows, each with an amount and a voucher
 * number, and passes row taps to an OnItemClickListener. The adapter never changes the list, so
 * any change to the backing list has to be notified from outside.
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
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.SalesPurchaseModel

class PurchaseCompanyWiseAdapter(
    private val mContext: Context?,
    private val salesCompanyWiseModels: List<SalesPurchaseModel>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<PurchaseCompanyWiseAdapter.MyViewHolder>() {

    /**
     * Views come from findViewById and are nullable; the text setters below use safe calls, but
     * llParent is dereferenced with !!, so the row layout must contain it.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: RelativeLayout? = view.findViewById(R.id.llParent)
        var tvVoucherAmount: TextView? = view.findViewById(R.id.tvVoucherAmount)
        var tvVoucherNo: TextView? = view.findViewById(R.id.tvVoucherNo)
        var tvVoucherDate: TextView? = view.findViewById(R.id.tvVoucherDate)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(mContext)
            .inflate(R.layout.row_fragment_sales_company_wise, parent, false)

        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return salesCompanyWiseModels.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val salesCompanyWiseModel = salesCompanyWiseModels[position]
        holder.tvVoucherAmount?.text= salesCompanyWiseModel.amount
        // The voucher number is prefixed with "#", so voucher 42 shows as #42.
        holder.tvVoucherNo?.text = "#"+salesCompanyWiseModel.voucherNo
        holder.tvVoucherDate?.text = "12 Aug 2018"

        holder.llParent!!.setOnClickListener {
            onItemClickListener.onItemClick(position)
        }
    }
}
