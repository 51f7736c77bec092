/*
 * Lists bank accounts as single-choice radio rows, each row's checked state taken from its model's
 * isChecked. A tap clears isChecked on every model in the shared list, passes the tapped position
 * to the listener, then redraws all rows. The adapter never sets any model to checked itself, so
 * after the redraw only what the listener marks shows as selected.
 */
package com.pelvara.livekeeping.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.BankAccountModel

import java.util.ArrayList

class SelectBankAccountAdapter(private val mContext: Context,
                               private val originalModels: ArrayList<BankAccountModel>,
                               private val onItemClickListener: OnItemClickListener) : RecyclerView.Adapter<SelectBankAccountAdapter.MyViewHolder>() {

    override fun getItemCount(): Int {
        return originalModels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.row_select_bank_account, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = originalModels[position]

        holder.rbBank!!.text = model.bankName
        holder.rbBank!!.isChecked = model.isChecked

        // The order matters: clearing first leaves the listener free to mark one account, and
        // notifyDataSetChanged afterwards shows that single choice on every visible row.
        holder.rlParent!!.setOnClickListener {
            uncheckAll()
            onItemClickListener.onItemClick(position)
            notifyDataSetChanged()
        }
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var rlParent: RelativeLayout? = null
        var rbBank: RadioButton? = null

        init {
            rlParent = view.findViewById(R.id.rlParent)
            rbBank = view.findViewById(R.id.rbBank)

        }
    }

    private fun uncheckAll() {
        for (i in originalModels.indices) {
            originalModels[i].isChecked = false
        }
    }
}
