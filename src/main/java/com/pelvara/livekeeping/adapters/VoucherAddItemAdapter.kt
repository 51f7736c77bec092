/*
 * Shows the lines of a voucher as a fixed list of rows, with the item name, HSN code, quantity and
 * formatted amount. Row taps are passed to the listener as update requests. The status value
 * decides whether each row's delete icon appears and whether its taps are passed on.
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
import com.pelvara.livekeeping.interfaces.OnCreateVoucherItemClickListener
import com.pelvara.livekeeping.models.VoucherAddItemModel
import com.pelvara.livekeeping.utils.Utility

class VoucherAddItemAdapter(
    private val mContext: Context?,
    private val voucherAddItemModels: List<VoucherAddItemModel>,
    private val onItemClickListener: OnCreateVoucherItemClickListener,
    private val status: Int = 1,
) :
    RecyclerView.Adapter<VoucherAddItemAdapter.MyViewHolder>() {
    override fun getItemCount(): Int {
        return voucherAddItemModels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(mContext)
            .inflate(R.layout.row_fragment_voucher_add_item, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = voucherAddItemModels[position]

        holder.tvItemName?.let {
            it.text = model.itemName
        }
        // Fills a string resource with the model value; if mContext is null, the text is set to
        // null.
        holder.tvHSNCode?.let {
            it.text =
                mContext?.resources?.getString(R.string.str_hsn_code_question, model.hsnCode)
        }
        holder.tvQty?.let {
            it.text =
                mContext?.resources?.getString(R.string.str_quantity_question, model.quantity)
        }
        holder.tvAmount?.let {
            it.text =
                Utility.getFormattedAmount(model.amount)
        }

        // The position from this bind is the one passed to the listener.
        holder.llParent?.setOnClickListener {
            onItemClickListener.onUpdateClick(position)
        }

        holder.ivDelete?.setOnClickListener {
            // Deletion is checked here as well as through visibility, so a tap is ignored unless
            // status is 1.
            if (status == 1) {
                onItemClickListener.onDeleteClick(position)
            }
        }

        // Visibility is set on every bind because holders are recycled. INVISIBLE keeps the icon's
        // space, so the row layout does not shift.
        if (status == 1) {
            holder.ivDelete?.visibility = View.VISIBLE
        } else {
            holder.ivDelete?.visibility = View.INVISIBLE
        }
    }


    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout?
        var tvItemName: TextView?
        var tvHSNCode: TextView?
        var tvAmount: TextView?
        var tvQty: TextView?
        var ivDelete: ImageView?

        init {
            llParent = view.findViewById(R.id.llParent)
            tvItemName = view.findViewById(R.id.tvItemName)
            tvHSNCode = view.findViewById(R.id.tvHSNCode)
            tvAmount = view.findViewById(R.id.tvAmount)
            tvQty = view.findViewById(R.id.tvQty)
            ivDelete = view.findViewById(R.id.ivDelete)
        }
    }
}
