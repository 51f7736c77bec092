/*
 * Feeds a paged RecyclerView of CashDetailsVouchersModel rows, with a progress-bar footer kept as
 * the last list entry. addLoadingFooter appends a placeholder flagged loading = 1 and sets
 * isLoadingAdded. While the flag is set, getItemViewType reports the last position as LOADING, so
 * onCreateViewHolder builds a PaginationViewHolder for it and onBindViewHolder leaves it blank.
 * Pages should be appended with addAll only after removeLoadingFooter, otherwise a real voucher
 * becomes last and is drawn as the footer. clear empties the list and resets the flag.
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
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.CashDetailsVouchersModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationViewHolder

/**
 * Paged list of voucher rows; while isLoadingAdded is set, the last entry of cashDetailsVouchersModels is a
 * placeholder footer, not a voucher.
 */
class CashDetailsVouchersAdapter(
    private val mContext: Context,
    private val cashDetailsVouchersModels: MutableList<CashDetailsVouchersModel>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set only between addLoadingFooter and removeLoadingFooter or clear.
     */
    private var isLoadingAdded = false

    override fun getItemCount(): Int {
        return cashDetailsVouchersModels.size
    }

    override fun getItemViewType(position: Int): Int {
        // With 15 vouchers plus the footer, the size is 16, so only position 15 is LOADING; with
        // the flag off, every position is ITEM.
        return if (position == cashDetailsVouchersModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)


        return when (viewType) {

            // Voucher rows inflate with mContext; the progress rows use the parent's context.
            ITEM -> {
                MyViewHolder(
                    LayoutInflater.from(mContext).inflate(R.layout.row_activity_cash_details_vouchers, parent, false)
                )
            }
            LOADING -> {
                val v1 = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                PaginationViewHolder(v1)
            }

            else -> {
                val v1 = inflater.inflate(
                    R.layout.row_pagination_progress_bar,
                    parent,
                    false
                )
                PaginationViewHolder(v1)
            }


        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (getItemViewType(position)) {
            ITEM -> {
                // The cast holds because onCreateViewHolder builds MyViewHolder for every ITEM
                // position.
                val view = holder as MyViewHolder
                val model = cashDetailsVouchersModels?.get(position)

                // The id is prefixed with "# ", so id 42 shows as "# 42".
                view.tvId!!.text = "# ${model?.id}"
                view.tvName!!.text = model?.parentType
                view.tvAmount!!.text = Utility.getAbsoluteAmountInFormatDebitCredit(model!!.amount!!.toDouble())
                view.tvBalance!!.text = Utility.getAbsoluteAmountInFormatDebitCredit(model!!.balance!!.toDouble())

                try{
                // Below zero is drawn dark red; zero and positive amounts are drawn dark green.
                if(model!!.amount!!.toDouble() < 0){
                    view.tvAmount!!.setTextColor(mContext.resources.getColor(R.color.colorDarkRed))
                }else{
                    view.tvAmount!!.setTextColor(mContext.resources.getColor(R.color.colorDarkGreen))
                }}catch (e : Exception){}


                // The date text is passed to DateHelper together with two date patterns, and the
                // result is shown in tvDate.
                view.tvDate?.text = DateHelper.getFormattedDate("yyyy-MM-dd hh:mm:ss", "dd MMM yy", model.date)

                // The listener receives the position captured at bind time; getItem resolves it to
                // the voucher.
                view.llParent!!.setOnClickListener {
                    onItemClickListener.onItemClick(position)
                }
            }
            // The footer has nothing to bind.
            LOADING -> {
            }
        }


    }


    fun getItem(position: Int): CashDetailsVouchersModel? {
        return cashDetailsVouchersModels?.get(position)
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var tvId: TextView? = view.findViewById(R.id.tvId)
        var tvName: TextView? = view.findViewById(R.id.tvName)
        var tvAmount: TextView? = view.findViewById(R.id.tvAmount)
        var tvDate: TextView? = view.findViewById(R.id.tvDate)
        var tvBalance: TextView? = view.findViewById(R.id.tvBalance)


    }


    /*
  Add
   */
    fun add(mc: CashDetailsVouchersModel) {
        cashDetailsVouchersModels?.add(mc)
        // The appended entry is last, so size - 1 is its index: the first add into an empty list
        // notifies position 0.
        notifyItemInserted(cashDetailsVouchersModels?.size!! - 1)
    }

    fun addAll(mcList: List<CashDetailsVouchersModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    /*
     Remove
     */
    private fun remove(model: CashDetailsVouchersModel?) {
        // Called only with getItem(0), and indexOf returns the first match, so position is 0 and
        // each pass removes the front row.
        val position = cashDetailsVouchersModels?.indexOf(model)!!
        if (position > -1) {
            cashDetailsVouchersModels?.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clear() {
        // The flag is reset before the removals, so no remaining row is typed as a footer while
        // the list shrinks.
        isLoadingAdded = false
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }
    /*
     Help to add Progress Bar at the bottom.
   */
    fun addLoadingFooter() {
        // This check prevents a second placeholder if the footer is already showing.
        if (!isLoadingAdded) {
            isLoadingAdded = true
            val mCommodityModel = CashDetailsVouchersModel("0")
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
            if (cashDetailsVouchersModels != null && cashDetailsVouchersModels.isNotEmpty()) {
                // The last entry is removed whatever it is, so this is correct only while the
                // placeholder is still last.
                val position = cashDetailsVouchersModels?.size!! - 1
                val item = getItem(position)

                if (item != null) {
                    cashDetailsVouchersModels?.removeAt(position)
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
