/*
 * Lists tax names from a fixed list. Tapping a row's parent layout sends that row's position to
 * the listener, which can use getItem to map the position back to its model.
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
import com.pelvara.livekeeping.models.AddVoucherItemNameTaxMultiModel

class AddVoucherItemNameTaxMultiAdapter(
    private val mContext: Context, private val originalModels: List<AddVoucherItemNameTaxMultiModel>,
    private val onItemClickListener: OnItemClickListener
) :
    RecyclerView.Adapter<AddVoucherItemNameTaxMultiAdapter.MyViewHolder>() {

    override fun getItemCount(): Int {
        return originalModels.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MyViewHolder {
        val view = LayoutInflater.from(mContext)
            .inflate(R.layout.row_dialog_add_voucher_item_name_tax_multi, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = originalModels[position]
        holder.tvTaxName?.text = model.name
        // The listener is replaced on every bind and captures the position at bind time, so a
        // recycled row reports its current item.
        holder.llParent?.setOnClickListener {
            onItemClickListener.onItemClick(
                position
            )
        }
    }

    fun getItem(
       position: Int
    ): AddVoucherItemNameTaxMultiModel {
        return originalModels[position]
    }

    inner class MyViewHolder(
        view: View
    ) :
        RecyclerView.ViewHolder(view) {
        /**
         * Nullable because findViewById returns null when the layout lacks the id.
         */
        var llParent: LinearLayout?
        var tvTaxName: TextView?

        init {
            llParent = view.findViewById(R.id.llParent)
            tvTaxName = view.findViewById(R.id.tvTaxName)
        }
    }
}
