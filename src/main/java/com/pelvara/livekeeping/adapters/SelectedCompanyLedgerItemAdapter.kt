/*
 * Shows each SelectItemModel name next to a count derived from its total text. The list is fixed
 * at construction and has no filtering, so positions map directly onto companyItemModel. Row
 * clicks pass the bound position and that item to the listener.
 */
package com.pelvara.livekeeping.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.interfaces.OnSelectItemClickListener
import com.pelvara.livekeeping.models.SelectItemModel

class SelectedCompanyLedgerItemAdapter(
    private val mContext: Context,
    private val companyItemModel: List<SelectItemModel>,
    private val onItemClickListener: OnSelectItemClickListener
) :
    RecyclerView.Adapter<SelectedCompanyLedgerItemAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var tvCompanyName: TextView? = view.findViewById(R.id.tvCompanyName)
        var tvTotalLedger: TextView? = view.findViewById(R.id.tvTotalLedger)
    }

    override fun getItemCount(): Int {
        return companyItemModel.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(mContext)
            .inflate(R.layout.row_select_company_ledger_item, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(
        holder: MyViewHolder, @SuppressLint("RecyclerView") position: Int
    ) {
        val item = companyItemModel[position]

        holder.tvCompanyName!!.text = item.itemName

        // A failure while reading total is only logged; the click listener below is still set for
        // the row.
        try {
            // An exact "0" is shown as it is rather than counted.
            if (item.total.equals("0", ignoreCase = false)) {
                holder.tvTotalLedger!!.text = item.total
            } else {

                // Total holds a comma-separated list; show how many entries it contains
                val afterConvert: List<String?>? = item.total?.split(",")
                    ?.map { it.trim() }

                // A total of "a, b, c" splits into three trimmed parts and shows "3"; a null total
                // shows "0".
                holder.tvTotalLedger!!.text = (afterConvert?.size ?: 0).toString()
            }
        } catch (e: Exception) {
            LogHelper.e(e.toString())
        }

        // The position captured here is the one from binding time.
        holder.llParent!!.setOnClickListener {
            onItemClickListener.onItemClick(
                position,
                companyItemModel[position]
            )
        }
    }

    fun getItem(position: Int): SelectItemModel {
        return companyItemModel[position]
    }
}
