/*
 * Lists outstanding bills as checkboxes, each labelled with its voucher number and formatted bill
 * amount. A tap on a row flips isChecked on the model inside the caller's ArrayList, and no
 * listener is involved. The caller therefore reads the selection straight from the list it passed
 * in.
 */
package com.pelvara.livekeeping.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.models.ReceiptPaymentAddOutstandingModel
import com.pelvara.livekeeping.utils.Utility
import java.util.ArrayList

class AddReceiptPaymentOutstandingAdapter(
    private val mContext: Context,
    private val originalModels: ArrayList<ReceiptPaymentAddOutstandingModel>
) :
    RecyclerView.Adapter<AddReceiptPaymentOutstandingAdapter.MyViewHolder>() {

    override fun getItemCount(): Int {
        return originalModels.size

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(mContext).inflate(
                R.layout.row_activity_add_receipt_payment_outstanding,
                parent, false
            )

        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = originalModels[position]
        // Gives labels such as voucher "V1" becoming "V1( Amount : …)", with the amount text
        // coming from Utility. The !! throws if the row layout lacks chkCompany.
        holder.chkCompany!!.text =
            model.voucherNumber + "( Amount : ${Utility.getAbsoluteAmountInFormatDebitCreditWithoutRupee(model.billClAmount)} )"

        // The checked state must be reset from the model on every bind, because holders are
        // recycled and would otherwise keep a previous row's tick.
        holder.chkCompany!!.isChecked = model.isChecked

        // The tap is taken on the row container; the model flag is the source of truth.
        // notifyDataSetChanged rebinds every row so the checkbox redraws from it.
        holder.rlParent!!.setOnClickListener {
            model.isChecked = !model.isChecked
            notifyDataSetChanged()
        }

    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var rlParent: RelativeLayout? = view.findViewById(R.id.rlParent)
        var chkCompany: CheckBox? = view.findViewById(R.id.chkCompany)

    }

}
