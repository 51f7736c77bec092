/*
 * Shows a fixed, read-only list of summary rows, each with a name, an icon, and two amounts
 * formatted by Utility as debit/credit values. The two caption views get their text by matching
 * the row name, ignoring case, against six transaction kinds. A tap on a row passes its position
 * to the supplied listener. The list cannot be changed after construction, so the row count stays
 * the same.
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
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.ItemDetailsSummaryModel
import com.pelvara.livekeeping.utils.Utility

class ItemDetailSummaryAdapter(
    private val mContext: Context,
    private val itemDetailsSummaryModels: List<ItemDetailsSummaryModel>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<ItemDetailSummaryAdapter.MyViewHolder>() {

    /**
     * Looks up every child view once, when the holder is created, so binding never searches the
     * view tree again. The row layout must contain all seven ids.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        lateinit var llParent: LinearLayout
        lateinit var tvName: TextView
        lateinit var tvTotal: TextView
        lateinit var tvLast: TextView
        lateinit var tvTotalText: TextView
        lateinit var tvLastText: TextView
        lateinit var ivImage: ImageView

        init {
            llParent = view.findViewById(R.id.llParent)
            tvName = view.findViewById(R.id.tvName)
            tvTotal = view.findViewById(R.id.tvTotal)
            tvLast = view.findViewById(R.id.tvLast)
            tvTotalText = view.findViewById(R.id.tvTotalText)
            tvLastText = view.findViewById(R.id.tvLastText)
            ivImage = view.findViewById(R.id.ivImage)
        }
    }

    // inflate the layout when viewholder is created
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // Passing the parent with attachToRoot false gives the row its layout params from the
        // RecyclerView, which then attaches the row itself.
        val itemView = LayoutInflater.from(mContext)
            .inflate(R.layout.row_fragment_party_details_summary, parent, false)

        return MyViewHolder(itemView)
    }

    // bind data
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Reads the list directly by index, so the position must lie in 0 until getItemCount().
        val item = getItem(position)
        holder.tvTotal.text = Utility.getAbsoluteAmountInFormatDebitCredit(item.total)
        holder.tvLast.text = Utility.getAbsoluteAmountInFormatDebitCredit(item.last)
        holder.tvName.text = item.name
        holder.ivImage.setImageResource(item.image)

        // Both sides are lowercased, so "SALES" and "sales" take the Sales branch, but "Sales "
        // with a trailing space matches nothing. With no else branch, an unmatched name leaves
        // both caption views with whatever text they already held.
        when {
            item.name.toLowerCase() == "Sales".toLowerCase() -> {
                holder.tvTotalText.text = mContext.resources.getString(R.string.str_total_sales)
                holder.tvLastText.text = mContext.resources.getString(R.string.str_last_sales)
            }
            item.name.toLowerCase() == "Purchase".toLowerCase() -> {
                holder.tvTotalText.text = mContext.resources.getString(R.string.str_total_purchase)
                holder.tvLastText.text = mContext.resources.getString(R.string.str_last_purchase)
            }
            item.name.toLowerCase() == "Payment".toLowerCase() -> {
                holder.tvTotalText.text = mContext.resources.getString(R.string.str_total_payment)
                holder.tvLastText.text = mContext.resources.getString(R.string.str_last_payment)
            }
            item.name.toLowerCase() == "Receipt".toLowerCase() -> {
                holder.tvTotalText.text = mContext.resources.getString(R.string.str_total_receipt)
                holder.tvLastText.text = mContext.resources.getString(R.string.str_last_receipt)
            }
            item.name.toLowerCase() == "Debit Note".toLowerCase() -> {
                holder.tvTotalText.text = mContext.resources.getString(R.string.str_total_debit_note)
                holder.tvLastText.text = mContext.resources.getString(R.string.str_last_debit_note)
            }
            item.name.toLowerCase() == "Credit Note".toLowerCase() -> {
                holder.tvTotalText.text = mContext.resources.getString(R.string.str_total_credit_note)
                holder.tvLastText.text = mContext.resources.getString(R.string.str_last_credit_note)
            }
        }

        // The lambda captures the position given at bind time, so the listener receives that value
        // rather than the holder's current adapter position.
        holder.llParent.setOnClickListener {
            onItemClickListener.onItemClick(position)
        }
    }

    override fun getItemCount(): Int {
        return itemDetailsSummaryModels.size
    }

    /**
     * Used by onBindViewHolder and open to callers that need the model behind a clicked position.
     */
    fun getItem(position: Int): ItemDetailsSummaryModel {
        return itemDetailsSummaryModels[position]
    }
}
