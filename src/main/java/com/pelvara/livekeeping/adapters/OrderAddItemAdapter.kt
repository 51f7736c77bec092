/*
 * Renders a fixed list of order line items as RecyclerView rows showing the item name, HSN code,
 * quantity and formatted amount. Row taps and delete-icon taps are passed to the listener as the
 * position of the bound row. The status argument controls editing: at 1 the delete icon is shown
 * and its taps are forwarded, and any other value hides the icon and ignores its taps. Row taps
 * reach onUpdateClick whatever the status.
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
import com.pelvara.livekeeping.interfaces.OnCreateOrderItemClickListener
import com.pelvara.livekeeping.models.OrderAddItemModel
import com.pelvara.livekeeping.utils.Utility

/**
 * status defaults to 1, so deletion is enabled unless the caller passes another value.
 */
class OrderAddItemAdapter(
    private val mContext: Context?,
    private val orderAddItemModels: List<OrderAddItemModel>,
    private val onItemClickListener: OnCreateOrderItemClickListener, private val status: Int = 1

) : RecyclerView.Adapter<OrderAddItemAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout? = null
        var tvItemName: TextView? = null
        var tvHSNCode: TextView? = null
        var tvAmount: TextView? = null
        var tvQty: TextView? = null
        var ivDelete: ImageView? = null

        init {
            llParent = view.findViewById(R.id.llParent)
            tvItemName = view.findViewById(R.id.tvItemName)
            tvHSNCode = view.findViewById(R.id.tvHSNCode)
            tvAmount = view.findViewById(R.id.tvAmount)
            tvQty = view.findViewById(R.id.tvQty)
            ivDelete = view.findViewById(R.id.ivDelete)


        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val inflater = LayoutInflater.from(mContext)

        return MyViewHolder(inflater.inflate(R.layout.row_fragment_order_add_item, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val model = orderAddItemModels[position]

        holder.tvItemName?.setText(model.itemName)
        // mContext is nullable, so with a null context the safe-call chain yields null and the
        // text is not formatted from resources.
        holder.tvHSNCode?.setText(
            mContext?.resources?.getString(
                R.string.str_hsn_code_question,
                model.hsnCode
            )
        )
        holder.tvQty?.setText(
            mContext?.resources?.getString(
                R.string.str_quantity_question,
                model.quantity
            )
        )
        holder.tvAmount?.setText(Utility.getFormattedAmount(model.amount))

        // The lambda captures the position of this bind, which is an index into
        // orderAddItemModels.
        holder.llParent?.setOnClickListener { onItemClickListener.onUpdateClick(position) }
        holder.ivDelete?.setOnClickListener {
            // The delete tap checks status again, so it is ignored even if the icon were somehow
            // made visible.
            if (status == 1) {
                onItemClickListener.onDeleteClick(position)
            }
        }

        if (status == 1) {
            holder.ivDelete?.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the rows keep the same layout
            // in both modes.
            holder.ivDelete?.visibility = View.INVISIBLE
        }
    }

    override fun getItemCount(): Int {
        return orderAddItemModels.size
    }

}
