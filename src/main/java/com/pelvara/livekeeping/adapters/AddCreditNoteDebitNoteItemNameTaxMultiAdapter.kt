/*
 * Shows a fixed list of tax models as rows, each with the model's name, and reports a tap on a row
 * to the supplied listener by its index. Count, binding and getItem all read the same list, so a
 * caller can turn a reported index back into a model with getItem.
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
import com.pelvara.livekeeping.models.AddCreditNoteDebitNoteItemNameTaxMultiModel

class AddCreditNoteDebitNoteItemNameTaxMultiAdapter(private val mContext: Context, private val originalModels: List<AddCreditNoteDebitNoteItemNameTaxMultiModel>, private val onItemClickListener: OnItemClickListener) : RecyclerView.Adapter<AddCreditNoteDebitNoteItemNameTaxMultiAdapter.MyViewHolder>() {
    override fun getItemCount(): Int = originalModels.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddCreditNoteDebitNoteItemNameTaxMultiAdapter.MyViewHolder {
        val itemView = LayoutInflater.from(mContext)
                .inflate(R.layout.row_dialog_add_credit_note_debit_note_item_name_tax_multi, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: AddCreditNoteDebitNoteItemNameTaxMultiAdapter.MyViewHolder, position: Int) {
        val model = originalModels[position]

        holder.tvTaxName?.text = model.name

        // The position captured when the row is bound is what the listener receives, and getItem
        // resolves it against the same list.
        holder.llParent?.setOnClickListener {
           onItemClickListener.onItemClick(position)
        }
    }

    fun getItem(position: Int): AddCreditNoteDebitNoteItemNameTaxMultiModel = originalModels[position]

   inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Both views are nullable and used through safe calls, so a layout without either id
         * leaves that row without text or click handling instead of throwing.
         */
        var llParent: LinearLayout ? = view.findViewById(R.id.llParent)
        var tvTaxName: TextView ? = view.findViewById(R.id.tvTaxName)

    }
}
