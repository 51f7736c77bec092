/*
 * Feeds a paged list of party ledger names to a RecyclerView, with an optional spinner row at the
 * end while the next page loads. The caller appends pages with add or addAll, calls
 * addLoadingFooter before a fetch and removeLoadingFooter after it, and calls clear to start over.
 * The footer is an ordinary placeholder model stored in originalModels; only isLoadingAdded
 * together with its last position marks it as the spinner. Taps on item rows are passed to the
 * listener by position.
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
import com.pelvara.livekeeping.models.PartyItemModel
import com.pelvara.livekeeping.views.PaginationViewHolder

class PartyItemsAdapter internal constructor(
    private val mContext: Context?,
    private val originalModels: ArrayList<PartyItemModel>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * True from addLoadingFooter until removeLoadingFooter or clear; while it is true, the last
     * element of originalModels is treated as the footer.
     */
    private var isLoadingAdded = false

    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }

    override fun getItemCount(): Int = originalModels.size

    /**
     * The view type comes from the position and this flag, not from the model's loading field. For
     * example, with 20 parties plus a footer, position 20 returns LOADING and positions 0 to 19
     * return ITEM.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == originalModels.size - 1) {
            if (isLoadingAdded) LOADING else ITEM
        } else {
            ITEM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM -> {
                val view = LayoutInflater.from(mContext).inflate(R.layout.row_fragment_master_party_items, parent, false)
                MyViewHolder(view)
            }
            // The footer, and any unknown view type, get the progress-bar row inflated from the
            // parent's context; it is never bound with data.
            LOADING -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.row_pagination_progress_bar, parent, false)
                PaginationViewHolder(view)
            }
            else -> {
                val inflater = LayoutInflater.from(parent.context)
                val view = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                PaginationViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            ITEM -> {
                holder as MyViewHolder

                val model = originalModels[position]
                // Leading and trailing whitespace is stripped from the ledger name before it is
                // shown.
                holder.tvMasterParty?.text = (model.ledgerName as CharSequence).trim().toString()
                holder.llParent!!.setOnClickListener { onItemClickListener.onItemClick(position) }
            }
        }
    }

    private fun getItem(position: Int): PartyItemModel = originalModels[position]

    fun add(mc: PartyItemModel) {
        originalModels.add(mc)
        notifyItemInserted(originalModels.size - 1)
    }

    fun addAll(mcList: List<PartyItemModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    private fun remove(model: PartyItemModel?) {
        // Uses indexOf, so the first equal element is removed; a model that is not in the list is
        // ignored and no notice is sent.
        val position = originalModels.indexOf(model)
        if (position > -1) {
            originalModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clear() {
        // The flag is reset first so that any footer is removed like an ordinary element. Each
        // pass removes index 0 and sends one removal notice, until the list is empty.
        isLoadingAdded = false
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    fun addLoadingFooter() {
        // A repeat call while the footer is showing does nothing, so at most one footer exists.
        if (!isLoadingAdded) {
            isLoadingAdded = true
            val partyItemModel = PartyItemModel()
            partyItemModel.loading = LOADING
            add(partyItemModel)
        }
    }

    fun removeLoadingFooter() {
        // Removes whatever element is last, so it depends on no items having been appended since
        // addLoadingFooter.
        if (isLoadingAdded) {
            isLoadingAdded = false

            if (originalModels.isNotEmpty()) {
                val position = originalModels.size - 1
                val item = getItem(position)

                if (item != null) {
                    originalModels.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvMasterParty: TextView?
        var llParent: RelativeLayout?

        init {
            tvMasterParty = view.findViewById(R.id.tvMasterParty)
            llParent = view.findViewById(R.id.llParent)
        }
    }
}
