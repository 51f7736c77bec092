/*
 * Shows the items of a credit or debit note in a RecyclerView, one row per model in the given
 * mutable list. Taps go back through the listener by adapter position: tapping a row asks to
 * update that item, and tapping the delete icon asks to delete it. The status value, 1 by default,
 * decides whether deletion is offered.
 */
package com.pelvara.livekeeping.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.interfaces.OnCreateCreditNoteDebitNoteItemClickListener
import com.pelvara.livekeeping.models.CreditNoteDebitNoteAddItemModel
import com.pelvara.livekeeping.utils.Utility

class CreditNoteDebitNoteAddItemAdapter(
    private val mContext: Context?,
    private val creditNoteDebitNoteAddItemModels: MutableList<CreditNoteDebitNoteAddItemModel>,
    private val onItemClickListener: OnCreateCreditNoteDebitNoteItemClickListener,
    private val status: Int = 1
) : RecyclerView.Adapter<CreditNoteDebitNoteAddItemAdapter.MyViewHolder>() {

    override fun getItemCount(): Int {
        return creditNoteDebitNoteAddItemModels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(mContext)
                .inflate(R.layout.row_fragment_voucher_add_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = creditNoteDebitNoteAddItemModels[position]

        holder.tvItemName?.text = model.itemName
        // HSN code and quantity are format arguments to string resources; with a null context the
        // safe calls yield null, and that null is what the TextView receives.
        holder.tvHSNCode?.text =
            mContext?.resources?.getString(R.string.str_hsn_code_question, model.hsnCode)
        holder.tvQty?.text =
            mContext?.resources?.getString(R.string.str_quantity_question, model.quantity)
        holder.tvAmount?.text = Utility.getFormattedAmount(model.amount)

        holder.llParent?.setOnClickListener {
            onItemClickListener.onUpdateClick(position)
        }

        // Deleting is only allowed when status is 1
        holder.ivDelete?.setOnClickListener {
            if (status == 1) {
                onItemClickListener.onDeleteClick(position)
            }
        }

        // INVISIBLE rather than GONE keeps the icon's space, so row layout matches in both states.
        // Visibility is set on every bind because a recycled holder keeps the previous row's
        // value.
        if (status == 1) {
            holder.ivDelete?.visibility = View.VISIBLE
        } else {
            holder.ivDelete?.visibility = View.INVISIBLE
        }
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var tvItemName: TextView? = view.findViewById(R.id.tvItemName)
        var tvHSNCode: TextView? = view.findViewById(R.id.tvHSNCode)
        var tvAmount: TextView? = view.findViewById(R.id.tvAmount)
        var tvQty: TextView? = view.findViewById(R.id.tvQty)
        var ivDelete: ImageView? = view.findViewById(R.id.ivDelete)

    }
}
