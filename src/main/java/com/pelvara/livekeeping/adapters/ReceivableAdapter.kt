/*
 * Lists receivables in a RecyclerView that loads page by page, showing each entry's name, balance
 * and credit terms. The models sit in one mutable list that can also hold a placeholder footer at
 * the end. The isLoadingAdded flag makes getItemViewType turn that last slot into a progress-bar
 * row. Callers add the footer while a page loads, remove it, and then append the page through
 * addAll. Taps forward the row position to the listener.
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
import com.pelvara.livekeeping.models.ReceivableModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationViewHolder

class ReceivableAdapter(
    private val mContext: Context?,
    private val receivableModels: MutableList<ReceivableModel> ,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * True only while the placeholder footer is the last element of receivableModels.
     */
    private var isLoadingAdded = false
    override fun getItemCount(): Int {
        return receivableModels.size
    }

    /**
     * The decision depends only on the flag and the last index, never on the model's loading
     * field. For example, with 4 entries and the footer present, only position 4 returns LOADING.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == receivableModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        val inflater = LayoutInflater.from(parent.context)
        // The else branch is a fallback, so an unexpected type still yields a progress row rather
        // than crashing.
        when (viewType) {
            ITEM -> {
                val inflate = LayoutInflater.from(mContext)
                    .inflate(R.layout.row_activity_receivable, parent, false)
                viewHolder = MyViewHolder(inflate)
            }
            LOADING -> {
                val v1 = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(v1)
            }
            else -> {
                val v2 = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(v2)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            ITEM -> {
                // The cast is valid because onCreateViewHolder builds a MyViewHolder for every
                // ITEM type.
                val myViewHolder = holder as MyViewHolder
                val current = receivableModels[position]


                myViewHolder.tvName?.text = current.name
                myViewHolder.tvAmount?.text = Utility.getAbsoluteAmountInFormatDebitCredit(current.balance)
                // The credit line combines the credit period and amount, for example "Credit: 30
                // days | " followed by the formatted creditRs.
                myViewHolder.tvCredit?.text = "Credit: ${current.credit} days | ${Utility.getFormattedAmount(current.creditRs)}"
                // The click passes the position as it was at binding, and callers resolve the
                // entry with getItem.
                myViewHolder.llParent!!.setOnClickListener {
                    onItemClickListener.onItemClick(position)
                }
            }
            LOADING -> {
            }
        }
    }


    fun getItem(position: Int): ReceivableModel {
        return receivableModels[position]
    }

    /**
     * Appends at the end and notifies only that single new index.
     */
    fun add(mc: ReceivableModel) {
        receivableModels.add(mc)
        notifyItemInserted(receivableModels.size - 1)
    }

    /**
     * Delegates to add for each element, giving one insert notification per entry.
     */
    fun addAll(mcList: List<ReceivableModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    /**
     * Finds the position with equals and ignores models that are not in the list.
     */
    private fun remove(model: ReceivableModel?) {
        val position = receivableModels.indexOf(model)
        if (position > -1) {
            receivableModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * Clears the flag before emptying the list, because the footer, if present, is removed by the
     * same loop. Entries are removed from the front one at a time, each with its own notification.
     */
    fun clear() {
        isLoadingAdded = false
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    /**
     * Appends a single placeholder model flagged as loading, and never a second one while the flag
     * is set.
     */
    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            add(ReceivableModel("0").apply {
                loading=1
            })
        }
    }

    /**
     * Removes the last element without checking that it is the placeholder. The footer must
     * therefore still be last when this is called.
     */
    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            if (receivableModels.isNotEmpty()) {
                val position = receivableModels.size - 1
                val item: ReceivableModel? = getItem(position)
                if (item != null) {
                    receivableModels.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }

   /**
    * Resolves the four row views once, when the holder is created.
    */
   inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout?=null
        var tvName: TextView?= null
        var tvAmount: TextView? = null
        var tvCredit: TextView?= null

        init {
            llParent = view.findViewById(R.id.llParent)
            tvName = view.findViewById(R.id.tvName)
            tvAmount = view.findViewById(R.id.tvAmount)
            tvCredit = view.findViewById(R.id.tvCredit)
        }
    }


    /**
     * Shared by getItemViewType and onCreateViewHolder to tell data rows from the footer.
     */
    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }
}
