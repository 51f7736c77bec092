/*
 * Shows a paged list of party vouchers in a RecyclerView, with a progress row at the end while
 * more data is loading. The adapter works directly on the caller's mutable list. The add, addAll,
 * clear and footer methods change that list and send the matching insert or remove notifications.
 * addLoadingFooter appends a placeholder model and sets isLoadingAdded, which getItemViewType
 * reads to draw the last position as a spinner. removeLoadingFooter drops that last row again, so
 * the footer has to stay the last entry while it is shown.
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
import com.pelvara.livekeeping.models.PartyDetailsVoucherModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationViewHolder

class PartyDetailVoucherAdapter(
    private val mContext: Context,
    private val partyDetailsVoucherModels: MutableList<PartyDetailsVoucherModel>,
    private val onItemClickListener: OnItemClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder?>() {
    /**
     * True while the placeholder row from addLoadingFooter sits at the end of the list. It keeps
     * the footer from being added twice and decides which row is drawn as the spinner.
     */
    private var isLoadingAdded = false
    override fun getItemCount(): Int {
        return partyDetailsVoucherModels.size
    }

    /**
     * Only the last position becomes LOADING, and only while the footer flag is set. With 5 rows
     * and a footer, position 4 is LOADING and positions 0 to 3 are ITEM; once the flag is cleared,
     * position 4 would be an ITEM again.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == partyDetailsVoucherModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var tvName: TextView? = view.findViewById(R.id.tvName)
        var tvLastSoldValue: TextView? = view.findViewById(R.id.tvLastSoldValue)

        var tvRate: TextView? = view.findViewById(R.id.tvRate)
        var tvTotalQty: TextView? = view.findViewById(R.id.tvTotalQty)


        var tvQty: TextView? = view.findViewById(R.id.tvQty)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val viewHolder: RecyclerView.ViewHolder
        // Any view type other than ITEM gets the progress-bar layout, so the LOADING branch and
        // the fallback branch build the same holder.
        when (viewType) {
            ITEM -> {
                val view = LayoutInflater.from(mContext)
                    .inflate(R.layout.row_fragment_party_details_voucher, parent, false)
                viewHolder = MyViewHolder(view)
            }

            LOADING -> {
                val v2 = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(v2)
            }

            else -> {
                val v22 = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(v22)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        // Footer rows fall into the empty branch, so the placeholder model's fields are never read
        // or shown.
        when (viewType) {
            ITEM -> {
                val myViewHolder = holder as MyViewHolder
                val partyDetailsVoucherModel = getItem(position)

                myViewHolder.tvName?.setText(partyDetailsVoucherModel.voucherNumber)
                // The same pattern is passed as both input and output format, so the sold value is
                // expected to already be in dd MMM yy form.
                myViewHolder.tvLastSoldValue?.setText(
                    DateHelper.getFormattedDate(
                        "dd MMM yy",
                        "dd MMM yy", partyDetailsVoucherModel.sold
                    )
                )

                // tvQty receives the voucher type and tvTotalQty the formatted rate, and tvRate is
                // hidden on every bound row.
                myViewHolder.tvQty?.setText(partyDetailsVoucherModel.voucherType)
                myViewHolder.tvTotalQty?.setText(
                    Utility.getAbsoluteAmountInFormatDebitCredit(
                        partyDetailsVoucherModel.rate
                    )
                )
                myViewHolder.tvRate?.setVisibility(View.GONE)

                // The click reports the position captured when the row was bound, not a position
                // looked up at click time.
                myViewHolder.llParent!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        onItemClickListener.onItemClick(position)
                    }
                })
            }

            else -> {}
        }
    }

    fun getItem(position: Int): PartyDetailsVoucherModel {
        return partyDetailsVoucherModels.get(position)
    }

    /**
     * Appends to the shared list and notifies only the new last index, so existing rows are not
     * rebound.
     */
    fun add(mc: PartyDetailsVoucherModel) {
        partyDetailsVoucherModels.add(mc)
        notifyItemInserted(partyDetailsVoucherModels.size - 1)
    }

    /**
     * Each model goes through add, so a batch of three sends three separate insert notifications
     * rather than one range update.
     */
    fun addAll(mcList: List<PartyDetailsVoucherModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    /**
     * Finds the model by equality and does nothing when it is not in the list.
     */
    private fun remove(model: PartyDetailsVoucherModel) {
        val position = partyDetailsVoucherModels.indexOf(model)
        if (position > -1) {
            partyDetailsVoucherModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * Resets the footer flag first, then removes row 0 until the list is empty, sending one remove
     * notification per row, the footer included.
     */
    fun clear() {
        isLoadingAdded = false
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    /**
     * The placeholder is marked with loading set to 1 and added like a normal model, so it becomes
     * the last row, which getItemViewType reports as LOADING.
     */
    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            val partyDetailsVoucherModel = PartyDetailsVoucherModel("0")
            partyDetailsVoucherModel.loading = 1

            add(partyDetailsVoucherModel)
        }
    }

    /**
     * Treats the last row as the footer and removes that index. On an empty list only the flag is
     * cleared.
     */
    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false

            if (partyDetailsVoucherModels.isNotEmpty()) {
                val position = partyDetailsVoucherModels.size - 1
                val model = getItem(position)
                if (model != null) {
                    partyDetailsVoucherModels.removeAt(position)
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
