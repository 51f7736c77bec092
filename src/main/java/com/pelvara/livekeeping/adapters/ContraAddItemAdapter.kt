/*
 * Shows each ContraAddItemModel as a RecyclerView row with its type and ledger name, and puts the
 * amount in either the debit or the credit column depending on the type. A tap on the row and a
 * tap on the delete icon are both passed to OnCreateContraItemClickListener as the row's index in
 * contraAddItemModels. The status value decides whether deletion is offered: it both sets the
 * icon's visibility and guards the delete callback.
 */
package com.pelvara.livekeeping.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.interfaces.OnCreateContraItemClickListener
import com.pelvara.livekeeping.models.ContraAddItemModel
import com.pelvara.livekeeping.utils.Utility

import java.util.Locale

/**
 * status defaults to 1, which enables deletion. Any other value hides the delete icon and ignores
 * delete taps.
 */
class ContraAddItemAdapter(
    private val mContext: Context?,
    private val contraAddItemModels: List<ContraAddItemModel>,
    private val onItemClickListener: OnCreateContraItemClickListener,
    private val status: Int = 1
) :
    RecyclerView.Adapter<ContraAddItemAdapter.MyViewHolder>() {

    /**
     * Each view is nullable, so binding skips any id the row layout lacks instead of throwing.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var rlParent: RelativeLayout? = view.findViewById(R.id.rlParent)
        var tvName: TextView? = view.findViewById(R.id.tvName)
        var tvDebitAmount: TextView? = view.findViewById(R.id.tvDebitAmount)
        var tvCreditAmount: TextView? = view.findViewById(R.id.tvCreditAmount)
        var ivDelete: ImageView? = view.findViewById(R.id.ivDelete)
    }

    override fun getItemCount(): Int {
        return contraAddItemModels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(mContext)
            .inflate(R.layout.row_fragment_contra_add_item, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = contraAddItemModels[position]
        holder.tvName?.text = "${model.type} ${model.ledgerName}"
        // "By" entries are shown in the debit column, all others in the credit column
        if (model.type.lowercase(Locale.getDefault()) == "By".lowercase(Locale.getDefault())) {
            // The sign is dropped because the column already shows the direction. For example, an
            // amount of -250 appears as the formatted 250 in the debit column.
            holder.tvDebitAmount?.text = Utility.getFormattedAmount(Utility.getAbsoluteValue(model.amount))
            // The unused column is cleared in both branches because holders are recycled, and it
            // could otherwise keep text from an earlier row of the other type.
            holder.tvCreditAmount?.text = ""
        } else {
            holder.tvDebitAmount?.text = ""
            holder.tvCreditAmount?.text = Utility.getFormattedAmount(Utility.getAbsoluteValue(model.amount))
        }

        holder.rlParent?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The index passed is the position given at bind time into contraAddItemModels.
                onItemClickListener.onUpdateClick(position)
            }

        })

        holder.ivDelete?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // This repeats the visibility rule below, so a delete tap is forwarded only while
                // status is 1.
                if(status == 1) {
                    onItemClickListener.onDeleteClick(position)
                }
            }
        })

        if (status == 1) {
            holder.ivDelete?.visibility =
                View.VISIBLE
        } else {
            // INVISIBLE, unlike GONE, keeps the icon's space, so the row has the same layout for
            // either status.
            holder.ivDelete?.visibility =
                View.INVISIBLE
        }

    }
}
