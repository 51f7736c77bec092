/*
 * Shows a paged list of items a party purchased: name, last sale date, last price with an optional
 * discount, and quantity. The adapter edits the caller's MutableList directly. A trailing
 * placeholder model marked loading=1, together with the isLoadingAdded flag, makes the last row a
 * progress bar. Pages are added item by item through add/addAll, and removeLoadingFooter must run
 * before the next page is appended so that the placeholder stays last. clear empties the list and
 * resets the footer state, so the next load starts from scratch.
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
import com.pelvara.livekeeping.models.PartyDetailsPurchasedModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationViewHolder

class PartyDetailPurchasedAdapter(
    private val mContext: Context,
    private val partyDetailsPurchasedModels: MutableList<PartyDetailsPurchasedModel>,
    private val onItemClickListener: OnItemClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val ITEM = 0

        private const val LOADING = 1
    }

    /**
     * Set only by addLoadingFooter and reset by removeLoadingFooter and clear. It is what makes
     * the last position report LOADING.
     */
    private var isLoadingAdded = false


    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout? = null
        var tvName: TextView? = null
        var tvLastSoldValue: TextView? = null
        var tvLastPrice: TextView? = null
        var tvQty: TextView? = null

        init {
            llParent = view.findViewById(R.id.llParent)
            tvName = view.findViewById(R.id.tvName)
            tvLastSoldValue = view.findViewById(R.id.tvLastSoldValue)
            tvLastPrice = view.findViewById(R.id.tvLastPrice)
            tvQty = view.findViewById(R.id.tvQty)
        }
    }

    override fun getItemCount(): Int {
        return partyDetailsPurchasedModels.size
    }

    override fun getItemViewType(position: Int): Int {
        // Example: 5 items plus the footer give a size of 6, so position 5 is LOADING. Once the
        // footer is removed, position 4 is ITEM again.
        return if (position == partyDetailsPurchasedModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)

        val viewHolder: RecyclerView.ViewHolder
        // View types other than ITEM and LOADING also get a progress row, so onCreateViewHolder
        // never fails on an unexpected type.
        when (viewType) {

            ITEM -> {
                return MyViewHolder(
                    LayoutInflater.from(mContext)
                        .inflate(R.layout.row_fragment_party_details_purchased, parent, false)
                )
            }
            LOADING -> {
                val v2 = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(v2)
            }
            else -> {
                val v3 = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(v3)
            }
        }
        return viewHolder

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Progress rows are left unbound. Only ITEM positions read a model.
        when (getItemViewType(position)) {
            ITEM -> {
                val myViewHolder = holder as MyViewHolder
                val model = getItem(position)
                // These !! calls require every listed view id to exist in
                // row_fragment_party_details_purchased, or binding throws.
                myViewHolder.tvName!!.setText(model.name)
                // DateHelper reads lastSalesDate in the "yyyy-MM-dd hh:mm:ss" pattern and shows it
                // as "dd MMM yy" inside the last-sold string.
                myViewHolder.tvLastSoldValue!!.setText(
                    mContext.resources.getString(
                        R.string.str_last_sold_question,
                        DateHelper.getFormattedDate(
                            "yyyy-MM-dd hh:mm:ss",
                            "dd MMM yy",
                            model.lastSalesDate
                        )
                    )
                )
                // Only an empty string or exactly "0" counts as no discount, so a value such as
                // "0.0" takes the discount branch. The plain branch adds a rupee sign through
                // Utility, while the discount branch passes price and discount to the format
                // string as they are.
                if (model.lastDiscount.isEmpty() || model.lastDiscount == "0") {
                    myViewHolder.tvLastPrice!!.setText(
                        mContext.resources.getString(
                            R.string.str_rate_question,
                            Utility.addRupeeSign(model.lastPrice)
                        )
                    )
                } else {
                    myViewHolder.tvLastPrice!!.setText(
                        mContext.resources.getString(
                            R.string.str_rate_question_nos_question_disc,
                            model.lastPrice,
                            model.lastDiscount
                        )
                    )
                }
                // The unit suffix is a literal here, not a string resource, so it is not localised
                // with the other texts.
                myViewHolder.tvQty!!.setText(model.noOfQty.toString() + " Nos.")

                // The listener receives the position of this bind, which is an index into
                // partyDetailsPurchasedModels.
                myViewHolder.llParent!!.setOnClickListener { onItemClickListener.onItemClick(position) }


            }
        }
    }

    fun getItem(position: Int): PartyDetailsPurchasedModel {
        return partyDetailsPurchasedModels[position]
    }

    fun add(mc: PartyDetailsPurchasedModel) {
        partyDetailsPurchasedModels.add(mc)
        // The new element is at size - 1, so that index is reported as inserted.
        notifyItemInserted(partyDetailsPurchasedModels.size - 1)
    }

    /**
     * Each element is inserted and notified separately, in list order.
     */
    fun addAll(mcList: List<PartyDetailsPurchasedModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    /**
     * indexOf uses equals, so only the first equal model is removed. An absent model changes
     * nothing.
     */
    private fun remove(model: PartyDetailsPurchasedModel) {
        val position: Int = partyDetailsPurchasedModels.indexOf(model)
        if (position > -1) {
            partyDetailsPurchasedModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * Resetting the flag first keeps getItemViewType from calling the last remaining item LOADING
     * while rows are removed from the front.
     */
    fun clear() {
        isLoadingAdded = false
        // getItem(0) is always found at index 0, so each pass removes the head and the loop runs
        // exactly itemCount times.
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    /**
     * The guard keeps the list to at most one placeholder.
     */
    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            // The placeholder is built with "0" and flagged with loading=1. getItemViewType does
            // not read that flag; only the position and isLoadingAdded decide the row type.
            val model = PartyDetailsPurchasedModel("0")
            model.loading = 1
            add(model)
        }
    }

    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            // The last element is removed on the assumption that it is the placeholder. The
            // isNotEmpty check keeps a position of -1 from being used on an empty list.
            val position: Int = partyDetailsPurchasedModels.size - 1
            if (partyDetailsPurchasedModels.isNotEmpty()) {
                val item: PartyDetailsPurchasedModel? = getItem(position)
                if (item != null) {
                    partyDetailsPurchasedModels.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }


}
