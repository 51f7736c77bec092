/*
 * Lists trial balance rows, each showing a name and its debit and credit amounts, in a
 * RecyclerView that reads and edits a caller-supplied mutable list. Each change made through add,
 * addAll, clear or the footer methods is followed by a matching insert or remove notice, so the
 * RecyclerView never reads a list that differs from what it was told. The isLoadingAdded flag
 * marks that an extra model with loading set to 1 sits at the end of the list, and getItemViewType
 * shows that last slot as a progress bar. Clicks are passed to the OnItemClickListener as
 * positions.
 */
package com.pelvara.livekeeping.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.TrialBalanceModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationViewHolder

class TrialBalanceAdapter(
    private val mContext: Context?,
    private val trialBalanceModels: MutableList<TrialBalanceModel>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Set only while the final list entry is the loading placeholder.
     */
    private var isLoadingAdded = false
    override fun getItemViewType(position: Int): Int {
        // The footer test looks only at the last index; with 20 rows and a footer, size is 21 and
        // position 20 alone becomes LOADING.
        return if (position == trialBalanceModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val viewHolder: RecyclerView.ViewHolder
        val v1: View
        // LOADING and any unknown type both fall through to the same progress-bar layout.
        when (viewType) {
            ITEM -> {
                v1 = LayoutInflater.from(mContext)
                    .inflate(R.layout.row_activity_trial_balance, parent, false)
                viewHolder = MyViewHolder(v1)
            }
            LOADING -> {
                val viewLoading =
                    inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(viewLoading)
            }
            else -> {
                val viewLoading =
                    inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(viewLoading)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            ITEM -> {
                val holds = holder as MyViewHolder
                val trialBalanceObj = trialBalanceModels[position]
                holds.tvName?.setText(trialBalanceObj.name)
                // Debit and credit both go through Utility.getFormattedAmountWithoutRupee before
                // display.
                holds.tvDebitAmount?.setText(Utility.getFormattedAmountWithoutRupee(trialBalanceObj.debit))
                holds.tvCreditAmount?.setText(Utility.getFormattedAmountWithoutRupee(trialBalanceObj.credit))
                // The position is captured at bind time and handed to the listener on click.
                holds.llParent!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        onItemClickListener!!.onItemClick(position)
                    }
                })
            }
            // Nothing to bind for the progress row.
            LOADING -> {
            }
            else -> {
            }
        }
    }

    override fun getItemCount(): Int {
        return trialBalanceModels.size
    }

    fun getItem(position: Int): TrialBalanceModel {
        return trialBalanceModels[position]
    }

    /**
     * Caches the row's views when the holder is created; the clickable container is the
     * RelativeLayout with id rlParent.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvName: TextView? = null
        var tvDebitAmount: TextView? = null
        var tvCreditAmount: TextView? = null
        var llParent: RelativeLayout?

        init {
            tvName = itemView.findViewById(R.id.tvName)
            tvDebitAmount = itemView.findViewById(R.id.tvDebitAmount)
            tvCreditAmount = itemView.findViewById(R.id.tvCreditAmount)
            llParent = itemView.findViewById(R.id.rlParent)
        }
    }

    /* Pagination Library Functionality */
    fun add(mc: TrialBalanceModel) {
        trialBalanceModels!!.add(mc)
        // Appending means the inserted index is always size minus one after the add.
        notifyItemInserted(trialBalanceModels!!.size - 1)
    }

    fun addAll(mcList: List<TrialBalanceModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    /**
     * Looks up the model by equality, so only its first match is removed; an absent model changes
     * nothing.
     */
    private fun remove(model: TrialBalanceModel?) {
        var position = trialBalanceModels!!.indexOf(model)
        if (position > -1) {
            trialBalanceModels!!.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * Clears the footer flag first, then removes index 0 repeatedly until the list is empty,
     * notifying each removal.
     */
    fun clear() {
        isLoadingAdded = false
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    /**
     * Guarded by the flag, so at most one footer model is ever appended.
     */
    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            var trialBalanceModel: TrialBalanceModel = TrialBalanceModel("0")
            trialBalanceModel.loading = 1
            add(trialBalanceModel)
        }
    }

    /**
     * Removes the last entry when a footer is flagged, trusting it to be the placeholder; an empty
     * list leaves only the flag reset.
     */
    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            if (!trialBalanceModels!!.isEmpty()) {
                var position = trialBalanceModels!!.size - 1
                val item: TrialBalanceModel = getItem(position)
                if (item != null) {
                    trialBalanceModels!!.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }

    companion object {
        /* Pagination Library Functionality */
        private val ITEM = 0
        private val LOADING = 1
    }
}
