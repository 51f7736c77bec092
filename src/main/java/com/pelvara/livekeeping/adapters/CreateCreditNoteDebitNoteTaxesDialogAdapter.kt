/*
 * Fills a tax dialog list in which every AddCreditNoteDebitNoteItemNameTaxModel is drawn either as
 * a section header or as a name-and-amount line. One row layout holds both sections, and
 * isSelected decides which one is visible. getItem lets callers read the model behind a position,
 * for example after a tap.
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
import com.pelvara.livekeeping.models.AddCreditNoteDebitNoteItemNameTaxModel
import com.pelvara.livekeeping.utils.Utility

class CreateCreditNoteDebitNoteTaxesDialogAdapter(
    private val mContext: Context,
    private val originalModels: List<AddCreditNoteDebitNoteItemNameTaxModel>
) : RecyclerView.Adapter<CreateCreditNoteDebitNoteTaxesDialogAdapter.MyViewHolder>() {
    /**
     * Every holder carries both the header and the data views, so any recycled holder can show
     * either kind of row.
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
            .inflate(R.layout.row_dialog_create_credit_note_taxes, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(
        holder: MyViewHolder,
        position: Int
    ) {
        val model = originalModels[position]
        // Both branches set both visibilities. This keeps a recycled holder from showing the
        // header and the data sections at once. For example, a selected model reusing a header row
        // shows rlData and hides rlHeader.
        if (model.isSelected) {
            holder.rlData?.visibility = View.VISIBLE
            holder.rlHeader?.visibility = View.GONE
            holder.tvName?.text = model.name
            // Only data rows show an amount, formatted by Utility with its sign kept. Header rows
            // show just the name.
            holder.tvValue?.text = Utility.getFormattedAmount(model.amount)
        } else {
            holder.rlData?.visibility = View.GONE
            holder.rlHeader?.visibility = View.VISIBLE
            holder.tvHeaderName?.text = model.name
        }
    }

    /**
     * This reads straight from the list, so a position outside 0 until getItemCount() throws
     * IndexOutOfBoundsException.
     */
    fun getItem(position: Int): AddCreditNoteDebitNoteItemNameTaxModel {
        return originalModels[position]
    }

}
