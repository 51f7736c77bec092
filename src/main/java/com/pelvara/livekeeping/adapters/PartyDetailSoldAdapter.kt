/*
 * Feeds a RecyclerView with sold-item rows for a party, plus an optional progress-bar row at the
 * end while the next page loads. Callers grow the list through add or addAll, and wrap each page
 * load in addLoadingFooter and removeLoadingFooter. The footer is a placeholder model appended to
 * the same list. The isLoadingAdded flag makes getItemViewType treat the last position as that
 * footer, so rows should be appended only after the footer is removed. Row taps are reported to
 * the listener by position.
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
import com.pelvara.livekeeping.models.PartyDetailsSoldModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationViewHolder

class PartyDetailSoldAdapter(private val mContext: Context, private val partyDetailsSoldModels:MutableList<PartyDetailsSoldModel>,
                             private val onItemClickListener: OnItemClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    // View Type for Items & Load (Pagination) ProgressBar
    companion object {
        /**
         * View-type codes returned by getItemViewType; LOADING is also stored in the footer
         * model's loading field.
         */
        private const val ITEM = 0
        private const val LOADING = 1
    }
    /**
     * True while the last list element is the footer; getItemViewType checks only this flag, so it
     * must stay in step with the list.
     */
    private var isLoadingAdded = false


    override fun getItemCount(): Int {
        return partyDetailsSoldModels.size
    }

    override fun getItemViewType(position: Int): Int {
        // Example: with five elements and the flag set, position 4 is LOADING and positions 0 to 3
        // are ITEM; with the flag clear every position is ITEM.
        return if (position == partyDetailsSoldModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        //based on viewType val
        val viewHolder: RecyclerView.ViewHolder
        val inflater = LayoutInflater.from(parent.context)
        // Any unrecognised view type falls back to the progress-bar row, as LOADING does.
        when (viewType) {
            ITEM -> {
                val view = LayoutInflater.from(
                    mContext
                ).inflate(R.layout.row_fragment_party_details_sold, parent, false)

                viewHolder = MyViewHolder(view)
            }

            LOADING -> {
                val v2: View = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(v2)
            }

            else -> {
                val v2: View = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(v2)
            }
        }
        return viewHolder
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only ITEM rows are bound; the progress-bar holder needs no data.
        when (getItemViewType(position)) {
            ITEM -> {
                val myHolder = holder as MyViewHolder
                val model = getItem(position)
                myHolder.tvName!!.text = model.name
                myHolder.tvLastSoldValue!!.text = mContext.resources.getString(
                    R.string.str_last_sold_question,
                    DateHelper.getFormattedDate(
                        "dd MMM yy",
                        "dd MMM yy",
                        model.lastSalesDate
                    )
                )

                myHolder.tvQty!!.text = model.noOfQty

                // An empty or "0" discount shows just the price with a rupee sign; any other
                // discount shows the price, without the sign, together with the discount.
                if(model.lastDiscount.isEmpty() || model.lastDiscount == "0")
                    myHolder.tvLastPrice!!.text = mContext.resources.getString(
                        R.string.str_rate_question,
                        Utility.addRupeeSign(model.lastPrice)
                    )
                else
                    myHolder.tvLastPrice!!.text = mContext.resources.getString(
                        R.string.str_rate_question_nos_question_disc,
                        model.lastPrice,
                        model.lastDiscount
                    )


                // The listener receives the position captured at this bind.
                myHolder.llParent!!.setOnClickListener {
                    onItemClickListener.onItemClick(position)
                }
            }
        }
    }

    fun getItem(position: Int): PartyDetailsSoldModel {
        return partyDetailsSoldModels[position]
    }

    /**
     * Appends at the end and notifies that single index, so each call produces one insertion
     * event.
     */
    fun add(mc: PartyDetailsSoldModel) {
        partyDetailsSoldModels.add(mc)
        notifyItemInserted(partyDetailsSoldModels.size - 1)
    }


    /**
     * Goes through add, so a list of n models yields n separate insertion notifications.
     */
    fun addAll(mcList: List<PartyDetailsSoldModel>) {
        for (model in mcList) {
            add(model)
        }
    }

    //delete items
    private fun remove(model: PartyDetailsSoldModel) {
        // indexOf relies on the model's equals and finds the first match; a model not in the list
        // is ignored.
        val position: Int = partyDetailsSoldModels.indexOf(model)
        if (position > -1) {
            partyDetailsSoldModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    //clear list/items
    fun clear() {
        // The flag is reset first so that no remaining row is taken for the footer.
        isLoadingAdded = false
        // Removes elements from the front one at a time, each with its own removal notification,
        // until itemCount reaches zero.
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            // Placeholder marked with the LOADING code; its fields are never bound, because
            // getItemViewType routes the last position to the progress-bar holder.
            val footerModel = PartyDetailsSoldModel("0")
            footerModel.loading = LOADING
            add(footerModel)
        }
    }

    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            if (!partyDetailsSoldModels.isEmpty()) {
                // Removes whatever element is last, which is the footer only if nothing was
                // appended after addLoadingFooter.
                val position: Int = partyDetailsSoldModels.size - 1
                val item: PartyDetailsSoldModel = getItem(position)
                if (item != null) {
                    partyDetailsSoldModels.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }

    // ViewHolder for Items
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up once per holder; the nullable fields are unwrapped with !! in
         * onBindViewHolder.
         */
        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var tvName: TextView? = view.findViewById(R.id.tvName)
        var tvLastSoldValue: TextView? = view.findViewById(R.id.tvLastSoldValue)
        var tvLastPrice: TextView? = view.findViewById(R.id.tvLastPrice)
        var tvQty: TextView? = view.findViewById(R.id.tvQty)
    }

}
