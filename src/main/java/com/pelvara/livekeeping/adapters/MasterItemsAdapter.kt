/*
 * Lists master items with name, quantity, amount, average purchase rate and HSN code as a paged
 * list, plus a spinner row at the end while the next page loads. A single mutable list holds both
 * the items and the loading placeholder, which is a model appended to itemModels; isLoadingAdded
 * makes getItemViewType draw the last row as a spinner. Whether the amount and average rate are
 * shown is read from app-wide flags on ApplicationLoader at every bind, so a change to those flags
 * shows as rows are rebound. A tap passes the row's model to the listener.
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

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.interfaces.OnMasterItemClickListener
import com.pelvara.livekeeping.models.MasterItemsModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationViewHolder

class MasterItemsAdapter(
    private val mContext: Context,
    private val itemModels: ArrayList<MasterItemsModel>,
    private val onItemClickListener: OnMasterItemClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }

    /**
     * True while the placeholder is the last entry. It prevents a second footer and makes the last
     * row render as a spinner.
     */
    private var isLoadingAdded = false

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var tvName: TextView? = view.findViewById(R.id.tvName)
        var tvValue: TextView? = view.findViewById(R.id.tvValue)
        var tvAmount: TextView? = view.findViewById(R.id.tvAmount)
        var tvHsnCode: TextView? = view.findViewById(R.id.tvHsnCode)
        var tvAvgPerRate: TextView? = view.findViewById(R.id.tvAvgPerRate)
    }

    override fun getItemCount(): Int {
        return itemModels.size
    }

    override fun getItemViewType(position: Int): Int {
        // With 3 items plus the footer, only position 3 is LOADING. Once the flag is cleared,
        // every position is ITEM.
        return if (position == itemModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Unknown view types fall through to the spinner row as well.
        return when (viewType) {
            ITEM -> {
                val view =
                    LayoutInflater.from(mContext)
                        .inflate(R.layout.row_fragment_master_items_details, parent, false)
                MyViewHolder(view)
            }

            LOADING -> {
                val view: View = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                PaginationViewHolder(view)
            }

            else -> {
                val view: View = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                PaginationViewHolder(view)
            }
        }
    }

    @SuppressLint("InflateParams")

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Spinner rows carry no data, so only ITEM rows are bound.
        when (getItemViewType(position)) {
            ITEM -> {
                val myViewHolder: MyViewHolder = holder as MyViewHolder
                getItem(position).let { model ->
                    myViewHolder.tvName!!.text = model.itemName
                    // The average rate is inserted into the string resource as it stands, with no
                    // local formatting.
                    myViewHolder.tvAvgPerRate?.text =
                        mContext.resources.getString(
                            R.string.str_avg_pur_rate_question,
                            model.avgPerRate
                        )
                    // The amount is passed through Utility.getAbsoluteAmountInFormatDebitCredit,
                    // and that result is placed into the string resource.
                    myViewHolder.tvAmount?.text = mContext.resources.getString(
                        R.string.str_amount_question,
                        Utility.getAbsoluteAmountInFormatDebitCredit(model.amount)
                    )
                    // The quantity is shown exactly as stored on the model.
                    myViewHolder.tvValue?.text = model.qty
                    myViewHolder.tvHsnCode?.text =
                        mContext.resources.getString(R.string.str_hsn_code_question, model.hsnCode)
                    // Both branches set visibility because a recycled holder keeps whatever state
                    // its previous row left. Setting only GONE would leave the field hidden for
                    // later rows after the flag turns on.
                    if (!ApplicationLoader.getInstance().hasAmount) {
                        myViewHolder.tvAmount!!.visibility = View.GONE
                    } else {
                        myViewHolder.tvAmount!!.visibility = View.VISIBLE
                    }
                    if (!ApplicationLoader.getInstance().hasAvgPerchaseRate) {
                        myViewHolder.tvAvgPerRate!!.visibility = View.GONE
                    } else {
                        myViewHolder.tvAvgPerRate!!.visibility = View.VISIBLE
                    }
                    // The listener receives the model at the bound position, not the index.
                    myViewHolder.llParent!!.setOnClickListener {
                        onItemClickListener.onItemClick(
                            itemModels[position]
                        )
                    }
                }
            }
        }
    }

    fun getItem(position: Int): MasterItemsModel {
        return itemModels[position]
    }

    fun add(mc: MasterItemsModel) {
        itemModels.add(mc)
        // Each add sends one insertion notice at the new last index, so addAll of n items sends n
        // notices.
        notifyItemInserted(itemModels.size - 1)
    }

    fun addAll(mcList: List<MasterItemsModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    private fun remove(model: MasterItemsModel?) {
        // indexOf compares by equals and removes the first match. A model not found in the list is
        // skipped.
        val position: Int = itemModels.indexOf(model)
        if (position > -1) {
            itemModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clear() {
        // The flag is reset before the loop so the placeholder goes out with the items. Each pass
        // removes index 0 and sends its own removal notice.
        isLoadingAdded = false
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            // The placeholder is a normal model with loading set to 1, so it is counted by
            // getItemCount.
            add(MasterItemsModel("0").apply { loading = 1 })
        }
    }

    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            if (itemModels.isNotEmpty()) {
                // The last entry is treated as the placeholder. This holds only while nothing was
                // appended after addLoadingFooter.
                val position: Int = itemModels.size - 1
                if (getItem(position) != null) {
                    itemModels.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }
}
