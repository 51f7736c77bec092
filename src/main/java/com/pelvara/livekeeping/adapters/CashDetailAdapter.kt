/*
 * Feeds a paged RecyclerView of CashDetailModel rows, with a progress-bar footer at the end. Rows
 * and the footer share cashDetailModels, and isLoadingAdded tells getItemViewType that the last
 * entry is the footer. A page load should call addLoadingFooter, then removeLoadingFooter, and
 * only then addAll the new rows, so that the footer stays last.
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
import com.pelvara.livekeeping.models.CashDetailModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationViewHolder

/**
 * Paged list of CashDetailModel rows; while a footer is shown, the last entry of cashDetailModels is a
 * placeholder, not real data.
 */
class CashDetailAdapter(private val mContext: Context, private  val cashDetailModels: MutableList<CashDetailModel>, private val onItemClickListener: OnItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>()   {
    /**
     * True from addLoadingFooter until removeLoadingFooter or clear; while it is true, the last
     * list entry is the placeholder.
     */
    private var isLoadingAdded = false

    override fun getItemCount(): Int {
        return cashDetailModels?.size!!
    }

    override fun getItemViewType(position: Int): Int {
        // With 20 rows plus the footer, the size is 21, so position 20 is LOADING and positions 0
        // to 19 are ITEM.
        return if (position == cashDetailModels?.size!! - 1 && isLoadingAdded) LOADING else ITEM
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any type other than ITEM, including an unknown one, gets the progress-bar row.
        return when (viewType) {
            ITEM -> {
                MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_activity_cash_detail, parent, false))
            }
            LOADING -> {
                val v1 = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                PaginationViewHolder(v1)
            }
            else -> {
                val v1 = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                PaginationViewHolder(v1)
            }
        }
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (getItemViewType(position)) {
            ITEM -> {
                val view = holder as MyViewHolder
                val model = cashDetailModels?.get(position)
                view.tvName!!.text = model?.name
                view.tvAmount!!.text = Utility.getAbsoluteAmountInFormatDebitCreditForCash(model!!.amount)

                view.llParent!!.setOnClickListener {
                    onItemClickListener.onItemClick(position)
                }
            }
            // The footer row needs no data, so nothing is bound.
            LOADING -> {
            }
        }


    }

    fun getItem(position: Int): CashDetailModel? {
        return cashDetailModels?.get(position)
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var tvName: TextView? = view.findViewById(R.id.tvName)
        var tvAmount: TextView? = view.findViewById(R.id.tvAmount)

    }

    /*
  Add
   */
    fun add(mc: CashDetailModel) {
        cashDetailModels?.add(mc)
        // The new entry is last, so its index is size - 1: the 10th row added lands at position 9.
        notifyItemInserted(cashDetailModels?.size!! - 1)
    }

    fun addAll(mcList: List<CashDetailModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    /*
     Remove
     */
    private fun remove(model: CashDetailModel?) {
        // Only clear calls this, with getItem(0), and indexOf returns the first match, so position
        // is 0 here.
        val position = cashDetailModels?.indexOf(model)!!
        if (position > -1) {
            cashDetailModels?.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clear() {
        // Reset first so the removals below do not treat the remaining last row as a footer.
        isLoadingAdded = false
        // Rows go one at a time from the front, with one notifyItemRemoved each: three rows mean
        // three removals at position 0.
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }
    /*
     Help to add Progress Bar at the bottom.
   */
    fun addLoadingFooter() {
        // The guard stops a second call from appending another placeholder.
        if (!isLoadingAdded) {
            isLoadingAdded = true
            val mCommodityModel = CashDetailModel("")
            mCommodityModel.loading = 1
            add(mCommodityModel)
        }
    }

    /*
    Help to remove Progress Bar at the bottom
   */
    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            if (cashDetailModels != null && cashDetailModels.isNotEmpty()) {
                // This removes whatever entry is last, which is the footer only if nothing was
                // appended after addLoadingFooter.
                val position = cashDetailModels?.size!! - 1
                val item = getItem(position)

                if (item != null) {
                    cashDetailModels?.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }

    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }

}
