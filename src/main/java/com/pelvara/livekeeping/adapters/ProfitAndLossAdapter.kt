/*
 * Lists profit-and-loss lines, each showing a name and an amount, and passes the tapped row's
 * position to the listener. The list is shown as given, with no filtering, so a row position
 * equals its index in originalModels. Any non-zero boldTag draws a line as emphasised, with a gray
 * background and medium font.
 */
package com.pelvara.livekeeping.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.ProfitAndLossModel
import com.pelvara.livekeeping.utils.Utility

class ProfitAndLossAdapter(private val mContext : Context, private val originalModels: MutableList<ProfitAndLossModel>, private val onItemClickListener: OnItemClickListener) : RecyclerView.Adapter<ProfitAndLossAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view){
        /**
         * Bound to the llParent id. The click handler dereferences it with !!, so the row layout
         * must contain that id.
         */
        var rlParent: RelativeLayout? = view.findViewById(R.id.llParent)
        var tvChildName : TextView? = view.findViewById(R.id.tvChildName)
        var tvChildAmount : TextView? = view.findViewById(R.id.tvChildAmount)
    }

    override fun getItemCount(): Int {
        return originalModels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_activity_profit_and_loss, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = originalModels[position]
        holder.tvChildName?.text = model.name
        // Amount text formatting is left entirely to the Utility helper.
        holder.tvChildAmount?.text = Utility.getAbsoluteAmountInFormatDebitCredit(model.amount)

        // Both branches set the background and both fonts because holders are recycled. Without
        // the reset, a row that reuses a holder from an emphasised line would keep the gray
        // background and medium font.
        if (model.boldTag == 0) {
            holder.rlParent?.setBackgroundResource(R.drawable.rect_white_background)
            holder.tvChildName?.typeface = ResourcesCompat.getFont(mContext, R.font.roboto_regular)
            holder.tvChildAmount?.typeface = ResourcesCompat.getFont(mContext, R.font.roboto_regular)
        } else {
            holder.rlParent?.setBackgroundResource(R.drawable.rect_gray_background)
            holder.tvChildName?.typeface = ResourcesCompat.getFont(mContext, R.font.roboto_medium)
            holder.tvChildAmount?.typeface = ResourcesCompat.getFont(mContext, R.font.roboto_medium)
        }

        holder.rlParent!!.setOnClickListener {
            // Reports the position captured when the row was bound, which is the index into
            // originalModels.
            onItemClickListener.onItemClick(position)
        }
    }

    fun getItem(position: Int): ProfitAndLossModel {
        return originalModels[position]
    }

}
