/*
 * Shows a fixed list of party summary rows, each with a name, an icon and two amounts formatted
 * through Utility. The adapter only reads the list, through getItem, and never changes it. While
 * binding, each row's name is matched case-insensitively against eight voucher names to choose the
 * labels shown beside the total and last amounts. A tap on a row reports its position to the
 * supplied listener.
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
import com.pelvara.livekeeping.models.PartyDetailsSummaryModel
import com.pelvara.livekeeping.utils.Utility
import java.util.Locale

class PartyDetailSummaryAdapter(private val mContext: Context, private val partyDetailsSummaryModels:List<PartyDetailsSummaryModel>,
                                private val onItemClickListener: OnItemClickListener) :
    RecyclerView.Adapter<PartyDetailSummaryAdapter.MyViewHolder>() {


    override fun getItemCount(): Int {
        return partyDetailsSummaryModels.size
    }

    /**
     * Every row uses the same layout, so viewType is not consulted.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(
            mContext
        ).inflate(R.layout.row_fragment_party_details_summary, parent, false)

        return MyViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: MyViewHolder,
        position: Int
    ) {
        val model = getItem(position)

        holder.tvName.text = model.name

        // Both amounts go through the same Utility formatter, so total and last always appear in
        // one format.
        holder.tvTotal.text = Utility.getAbsoluteAmountInFormatDebitCredit(model.total)
        holder.tvLast.text = Utility.getAbsoluteAmountInFormatDebitCredit(model.last)
        // model.image is used as a drawable resource id.
        holder.ivImage.setImageResource(model.image)

        // Both sides are lowercased with the default locale, so "SALES" or "sales" selects the
        // Sales labels. A name matching none of the eight cases leaves both label views with
        // whatever text the holder already had.
        when {
            model.name.lowercase(Locale.getDefault()) == "Sales".lowercase(Locale.getDefault()) -> {
                holder.tvTotalText.text = mContext.resources.getString(R.string.str_total_sales)
                holder.tvLastText.text = mContext.resources.getString(R.string.str_last_sales)
            }
            model.name.lowercase(Locale.getDefault()) == "Purchase".lowercase(Locale.getDefault()) -> {
                holder.tvTotalText.text = mContext.resources.getString(R.string.str_total_purchase)
                holder.tvLastText.text = mContext.resources.getString(R.string.str_last_purchase)
            }
            model.name.lowercase(Locale.getDefault()) == "Payment".lowercase(Locale.getDefault()) -> {
                holder.tvTotalText.text = mContext.resources.getString(R.string.str_total_payment)
                holder.tvLastText.text = mContext.resources.getString(R.string.str_last_payment)
            }
            model.name.lowercase(Locale.getDefault()) == "Receipt".lowercase(Locale.getDefault()) -> {
                holder.tvTotalText.text = mContext.resources.getString(R.string.str_total_receipt)
                holder.tvLastText.text = mContext.resources.getString(R.string.str_last_receipt)
            }
            model.name.lowercase(Locale.getDefault()) == "Credit Note".lowercase(Locale.getDefault()) -> {
                holder.tvTotalText.text = mContext.resources.getString(R.string.str_total_credit_note)
                holder.tvLastText.text = mContext.resources.getString(R.string.str_last_credit_note)
            }
            model.name.lowercase(Locale.getDefault()) == "Debit Note".lowercase(Locale.getDefault()) -> {
                holder.tvTotalText.text = mContext.resources.getString(R.string.str_total_debit_note)
                holder.tvLastText.text = mContext.resources.getString(R.string.str_last_debit_note)
            }
            model.name.lowercase(Locale.getDefault()) == "Journal".lowercase(Locale.getDefault()) -> {
                holder.tvTotalText.text = mContext.resources.getString(R.string.str_total_journal)
                holder.tvLastText.text = mContext.resources.getString(R.string.str_last_journal)
            }
            model.name.lowercase(Locale.getDefault()) == "Contra".lowercase(Locale.getDefault()) -> {
                holder.tvTotalText.text = mContext.resources.getString(R.string.str_total_contra)
                holder.tvLastText.text = mContext.resources.getString(R.string.str_last_contra)
            }
        }

        // The listener gets the position captured when this row was bound.
        holder.llParent.setOnClickListener {
            onItemClickListener.onItemClick(position)
        }

    }

    /**
     * Plain index lookup; a position outside the list throws IndexOutOfBoundsException.
     */
    fun getItem(position: Int): PartyDetailsSummaryModel {
        return partyDetailsSummaryModels[position]
    }


    // ViewHolder for Items
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Views are resolved once when the holder is created and reused on every rebind. Because
         * the fields are non-null, a layout missing one of these ids fails when the holder is
         * created.
         */
        var llParent: LinearLayout = view.findViewById(R.id.llParent)
        var tvName: TextView = view.findViewById(R.id.tvName)
        var tvTotal: TextView = view.findViewById(R.id.tvTotal)
        var tvLast: TextView = view.findViewById(R.id.tvLast)
        var tvTotalText: TextView = view.findViewById(R.id.tvTotalText)
        var tvLastText: TextView = view.findViewById(R.id.tvLastText)
        var ivImage: ImageView = view.findViewById(R.id.ivImage)
    }

}
