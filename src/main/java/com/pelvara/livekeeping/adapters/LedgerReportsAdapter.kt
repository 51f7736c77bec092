/*
 * Shows ledger report names in a paged list with a progress row at the bottom while the next page
 * loads. One mutable list holds the real rows and, during loading, a placeholder at the end. The
 * isLoadingAdded flag together with the last position decides which slot is drawn as the spinner.
 * A caller adds the footer before fetching, then removes it before appending the new page with
 * addAll; clear empties everything and resets the flag.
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
import com.pelvara.livekeeping.models.LedgerReportsModel
import com.pelvara.livekeeping.views.PaginationViewHolder

class LedgerReportsAdapter(
    private val mContext: Context,
    private val ledgerReportsModels: MutableList<LedgerReportsModel>,
    private val onItemClickListener: OnItemClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * True while the placeholder sits at the end of the list; it must change together with the
     * list, since getItemViewType trusts it.
     */
    private var isLoadingAdded = false

    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }


    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var tvName: TextView? = view.findViewById(R.id.tvName)
    }

    override fun getItemCount(): Int {
        return ledgerReportsModels.size
    }

    override fun getItemViewType(position: Int): Int {
        // Only the last slot can be the spinner, and only while the flag is set, e.g. with 5
        // entries and the flag on, position 4 is LOADING and 0 to 3 are ITEM.
        return if (position == ledgerReportsModels.size - 1 && isLoadingAdded) {
            LOADING
        } else {
           ITEM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val inflater = LayoutInflater.from(parent.context)
        val viewHolder: RecyclerView.ViewHolder
        // Any type other than ITEM also gets the progress row.
        when(viewType){
            ITEM -> {
                val view = LayoutInflater.from(mContext).inflate(R.layout.row_activity_ledger_reports, parent, false)
                viewHolder = MyViewHolder(view)
            }
            LOADING ->{
                val v2 = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(v2)
            }
            else ->{
                val v2 = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(v2)
            }
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Nothing is bound for the progress row; only real rows get a name and a click handler.
        when (getItemViewType(position)) {
            LedgerReportsAdapter.ITEM -> {
                val viewHolder = holder as MyViewHolder
                val model = getItem(position)
                viewHolder.tvName!!.text = getItem(position).name
                viewHolder.llParent!!.setOnClickListener{
                    // Reports the position rather than the model, so the listener has to look the
                    // row up itself, for example with getItem.
                    onItemClickListener.onItemClick(position)
                }

            }
        }
    }

    /*
        Helpers - Pagination
       _________________________________________________________________________________________________
    */


    fun getItem(position: Int): LedgerReportsModel {
        return ledgerReportsModels[position]
    }

    /**
     * Appends at the end and notifies only that single insertion.
     */
    fun add(mc: LedgerReportsModel) {
        ledgerReportsModels.add(mc)
        notifyItemInserted(ledgerReportsModels.size - 1)
    }

    /**
     * Fires one insertion per item. The footer has to be removed first, or the newest item would
     * be drawn as the spinner and the placeholder as a row.
     */
    fun addAll(mcList: List<LedgerReportsModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    /**
     * Finds the model by equality, and nothing happens if it is not in the list.
     */
    private fun remove(model: LedgerReportsModel) {
        val position = ledgerReportsModels.indexOf(model)
        if (position > -1) {
            ledgerReportsModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * The flag is reset first, then entries are removed from the front one at a time, each with
     * its own removal notice, until none remain.
     */
    fun clear() {
        isLoadingAdded = false
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            // The "0" model only marks the footer slot. Its view type comes from position and the
            // flag, not from loading.
            add(LedgerReportsModel("0").apply {
                loading=1
            })
        }
    }

    /**
     * Only acts when a footer was added, and then takes off the last entry, which is where
     * addLoadingFooter put the placeholder.
     */
    fun removeLoadingFooter() {
        if (isLoadingAdded){
            isLoadingAdded = false
            if (ledgerReportsModels.isNotEmpty()) {
                val position = ledgerReportsModels.lastIndex
                getItem(position).let{
                    ledgerReportsModels.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }

}
