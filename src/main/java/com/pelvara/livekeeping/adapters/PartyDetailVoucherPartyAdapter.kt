/*
 * Shows the line items of one voucher, each row with item name, formatted amount, quantity and
 * rate, and passes row taps to the supplied listener by position. The adapter only reads the list
 * it is given and offers no methods to change it.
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
import com.pelvara.livekeeping.models.PartyDetailVoucherPartyModel
import com.pelvara.livekeeping.utils.Utility

class PartyDetailVoucherPartyAdapter(
    private val mContext: Context?,
    private val partyDetailVoucherPartyModels: List<PartyDetailVoucherPartyModel>,
    private val onItemClickListener: OnItemClickListener
) :
    RecyclerView.Adapter<PartyDetailVoucherPartyAdapter.MyViewHolder?>() {
    override fun getItemCount(): Int {
        return partyDetailVoucherPartyModels.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var tvItemName: TextView? = view.findViewById(R.id.tvItemName)
        var tvItemAmount: TextView? = view.findViewById(R.id.tvItemAmount)
        var tvItemQty: TextView? = view.findViewById(R.id.tvItemQty)
        var tvItemPrice: TextView? = view.findViewById(R.id.tvItemPrice)

    }

    /**
     * Every row uses the same layout, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(mContext)
            .inflate(R.layout.row_fragment_master_party_details_voucher_detail, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = partyDetailVoucherPartyModels.get(position)

        holder.tvItemAmount?.setText(Utility.getAbsoluteAmountInFormatDebitCredit(model.amount))
        holder.tvItemName?.setText(model.itemName)
        // Quantity and rate are passed into string resources as format arguments, and the rate
        // gets the rupee sign from Utility before insertion. Because of the safe calls, a null
        // context makes both arguments to setText null.
        holder.tvItemQty?.setText(mContext?.resources?.getString(R.string.str_qty_question, model.qty))
        holder.tvItemPrice?.setText(
            mContext?.resources?.getString( R.string.str_rate_question,
                Utility.addRupeeSign(model.rate)
            )
        )
        // A new listener is set on every bind, replacing the one left from the holder's previous
        // row, and it reports the position bound here.
        holder.llParent!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onItemClickListener.onItemClick(position)
            }
        })
    }
}
