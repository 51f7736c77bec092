/*
 * Lists the entry lines of a journal being built, one row per model, with the type and ledger name
 * in each row. The amount goes in the debit column when the type is "By", compared
 * case-insensitively, and in the credit column otherwise. status controls deletion: 1 shows the
 * delete icon and forwards its taps, while any other value hides the icon and ignores taps. A tap
 * on the row always reports onUpdateClick with that row's position.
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
import com.pelvara.livekeeping.interfaces.OnCreateJournalItemClickListener
import com.pelvara.livekeeping.models.JournalAddItemModel
import com.pelvara.livekeeping.utils.Utility

/**
 * status defaults to 1, which means deletable.
 */
class JournalAddItemAdapter(
    private val mContext: Context?,
    private val journalAddItemModels: List<JournalAddItemModel>,
    private val onItemClickListener: OnCreateJournalItemClickListener,
    private val status: Int = 1
) : RecyclerView.Adapter<JournalAddItemAdapter.MyViewHolder>() {

    override fun getItemCount(): Int {
        return journalAddItemModels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(mContext)
                .inflate(R.layout.row_fragment_journal_add_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = journalAddItemModels[position]
        holder.tvName?.text = String.format(
            "%s %s",
            model.type,
            model.ledgerName
        )

        // type is dereferenced with !!, so a null type throws. Because both sides are lowercased,
        // "by" and "BY" also take the debit path.
        if (model.type!!.lowercase() == "By".lowercase()) {
            holder.tvDebitAmount?.text = Utility.getFormattedAmount(
                Utility.getAbsoluteValue(model.amount)
            )
            // The unused column is blanked because recycled holders still hold text from an
            // earlier row.
            holder.tvCreditAmount?.text = ""

        } else {
            holder.tvDebitAmount?.text = ""
            holder.tvCreditAmount?.text = Utility.getFormattedAmount(
                Utility.getAbsoluteValue(model.amount)
            )
        }

        holder.rlParent?.setOnClickListener { onItemClickListener.onUpdateClick(position) }
        holder.ivDelete?.setOnClickListener {
            // The status is checked again inside the listener, so a tap never forwards a delete
            // when status is not 1.
            if (status == 1)
                onItemClickListener.onDeleteClick(position)
        }

        if (status == 1) {
            holder.ivDelete?.visibility = View.VISIBLE
        } else {
            // INVISIBLE, unlike GONE, keeps the icon's space, so columns stay aligned between the
            // two states.
            holder.ivDelete?.visibility = View.INVISIBLE
        }


    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var rlParent: RelativeLayout? = view.findViewById(R.id.rlParent)
        var tvName: TextView? = view.findViewById(R.id.tvName)
        var tvDebitAmount: TextView? = view.findViewById(R.id.tvDebitAmount)
        var tvCreditAmount: TextView? = view.findViewById(R.id.tvCreditAmount)
        var ivDelete: ImageView? = view.findViewById(R.id.ivDelete)
    }
}
