/*
 * Shows each tax model's name in one row and reports a tap on that row as its adapter position
 * through the OnItemClickListener. The caller can turn that position back into a model with
 * getItem, which reads the same originalModels list the rows are bound from. The adapter never
 * changes this list.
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
import com.pelvara.livekeeping.models.AddOrderItemNameTaxMultiModel

class AddOrderItemNameTaxMultiAdapter(
    private val mContext:
    Context, private val originalModels: List<AddOrderItemNameTaxMultiModel>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<AddOrderItemNameTaxMultiAdapter.MyViewHolder>() {

    override fun getItemCount(): Int {
        return originalModels.size

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(mContext).inflate(
                R.layout.row_dialog_add_order_item_name_tax_multi,
                parent, false
            )

        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = originalModels[position]
        holder.tvTaxName?.text = model.name
        // The captured bind-time position is passed, not the model, so it matches getItem only
        // while originalModels stays unchanged.
        holder.llParent?.setOnClickListener{
            onItemClickListener.onItemClick(position)
        }
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Both views are nullable and read with safe calls, so a row layout without one of these
         * ids leaves that part unbound instead of throwing.
         */
        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var tvTaxName: TextView? = view.findViewById(R.id.tvTaxName)

    }

    fun getItem(position: Int): AddOrderItemNameTaxMultiModel {
        return originalModels[position]
    }
}
