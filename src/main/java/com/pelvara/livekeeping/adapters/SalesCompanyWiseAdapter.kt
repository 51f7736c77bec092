/*
 * Shows a list of SalesPurchaseModel rows in a RecyclerView. onCreateViewHolder inflates
 * row_fragment_sales_company_wise, MyViewHolder looks up its four views once, and onBindViewHolder
 * fills the amount, the voucher number and a fixed date text, then sends a row tap to the
 * listener. The list is only read here, so the caller owns any change to it and must notify the
 * adapter itself.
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

class SalesCompanyWiseAdapter(private val mContext: Context?,
                               private val salesCompanyWiseModels: List<SalesPurchaseModel>,
                               private val onItemClickListener: OnItemClickListener) : RecyclerView.Adapter<SalesCompanyWiseAdapter.MyViewHolder>() {


    override fun getItemCount(): Int {
        return salesCompanyWiseModels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.row_fragment_sales_company_wise, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = salesCompanyWiseModels[position]
        holder.tvVoucherAmount?.text = model.amount
        // A voucherNo of 42 is shown as "#42".
        holder.tvVoucherNo?.text = "#${model.voucherNo}"
        holder.tvVoucherDate?.text = "12 Aug 2018"

        // The listener gets the position captured when this row was bound, not one looked up at
        // click time.
        holder.llParent!!.setOnClickListener {
            onItemClickListener.onItemClick(position)
        }
    }

    /**
     * Views are found once per holder and reused on every rebind; a missing id leaves its field
     * null.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: RelativeLayout? = null
        var tvVoucherAmount: TextView? = null
        var tvVoucherNo: TextView? = null
        var tvVoucherDate: TextView? = null

        init {

            llParent = view.findViewById(R.id.llParent)
            tvVoucherAmount = view.findViewById(R.id.tvVoucherAmount)
            tvVoucherNo = view.findViewById(R.id.tvVoucherNo)
            tvVoucherDate = view.findViewById(R.id.tvVoucherDate)
        }
    }


}
