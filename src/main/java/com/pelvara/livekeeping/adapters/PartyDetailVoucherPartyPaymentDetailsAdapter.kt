/*
 * Lists the payment entries of a voucher, showing for each its name, formatted amount, type and
 * date, and passes row taps to the supplied listener by position. The type and date views are
 * shown or hidden per row depending on whether those fields are empty. The adapter only reads the
 * list it is given.
 */
package com.pelvara.livekeeping.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.PartyDetailVoucherPartyPaymentDetailsModel
import com.pelvara.livekeeping.utils.Utility

class PartyDetailVoucherPartyPaymentDetailsAdapter(
    private val mContext: Context?,
    private val partyDetailVoucherPartyPaymentDetailsModels: List<PartyDetailVoucherPartyPaymentDetailsModel>,
    private val onItemClickListener: OnItemClickListener
) :
    RecyclerView.Adapter<PartyDetailVoucherPartyPaymentDetailsAdapter.MyViewHolder?>() {
    override fun getItemCount(): Int {
        return partyDetailVoucherPartyPaymentDetailsModels.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var tvName: TextView? = view.findViewById(R.id.tvName)
        var tvAmount: TextView? = view.findViewById(R.id.tvAmount)
        var tvType: TextView? = view.findViewById(R.id.tvType)
        var tvDate: TextView? = view.findViewById(R.id.tvDate)
    }

    /**
     * All rows share one layout, so viewType is not consulted.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(mContext)
            .inflate(
                R.layout.row_fragment_master_party_details_voucher_detail_payment_details,
                parent,
                false
            )
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = partyDetailVoucherPartyPaymentDetailsModels[position]

        holder.tvName?.setText(model.name)

        // The amount goes through the same debit/credit formatter the other voucher adapters use.
        holder.tvAmount?.setText(Utility.getAbsoluteAmountInFormatDebitCredit(model.amount))
        holder.tvType?.setText(model.type)
        // An empty date yields empty text instead of the resource string, so the label never
        // appears with a blank value.
        holder.tvDate?.setText(
            if (model.date
                    .isEmpty()
            ) "" else mContext?.resources?.getString( R.string.str_date_question, model.date)
        )

        // Visibility is set both ways on every bind because recycled holders keep the state of
        // their previous row. A holder that last showed a typed row is hidden here for a row with
        // an empty type, and the reverse case is made visible again.
        holder.tvType?.setVisibility(if (model.type.isEmpty()) View.GONE else View.VISIBLE)
        holder.tvDate?.setVisibility(if (model.date.isEmpty()) View.GONE else View.VISIBLE)

        // The tap reports the position captured at bind time.
        holder.llParent!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onItemClickListener.onItemClick(position)
            }
        })
    }
}
