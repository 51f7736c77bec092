/*
 * Shows a paged list of created vouchers in a RecyclerView, each row giving the voucher number,
 * amount and a status line coloured by its transfer, approval and cancel state. The adapter
 * renders the caller's mutable list directly, and add, addAll, clear and the loading-footer pair
 * change that list and send matching notify calls. While a page loads, addLoadingFooter appends a
 * placeholder model and sets a flag so getItemViewType draws the last row as a progress bar.
 * removeLoadingFooter must run before the next page is added, otherwise a real voucher would sit
 * in the last slot and be drawn as the footer. Row taps, delete taps and checkbox toggles reach
 * the listener by position.
 */
package com.pelvara.livekeeping.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.interfaces.OnCreatedVoucherItemClickListener
import com.pelvara.livekeeping.models.CreatedVoucherModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationViewHolder

class CreatedVoucherAdapter(private val mContext: Context?, private val createdVoucherModels: MutableList<CreatedVoucherModel>, private val onItemClickListener: OnCreatedVoucherItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * True while the last list entry is the placeholder from addLoadingFooter; getItemViewType
     * reads it together with the list size.
     */
    private var isLoadingAdded = false

    // The last row is the loading footer while pagination is in progress
    override fun getItemViewType(position: Int): Int {
        // Example: ten vouchers plus a footer give size 11, so only position 10 is LOADING; with
        // the flag off every position is ITEM.
        return if (position == createdVoucherModels.size - 1 && isLoadingAdded) {
            LOADING
        } else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val viewHolder: RecyclerView.ViewHolder
        // Any view type other than ITEM, including unknown values, gets the progress-bar footer
        // layout.
        viewHolder = when (viewType) {
            ITEM -> {
                val v1: View = LayoutInflater.from(mContext).inflate(R.layout.row_activity_created_voucher, parent, false)
                MyViewHolder(v1)
            }
            LOADING -> {
                val v2 = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                PaginationViewHolder(v2)
            }
            else -> {
                val v = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                PaginationViewHolder(v)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Footer rows need no binding, so only ITEM rows are filled.
        if (getItemViewType(position) == ITEM) {
            val vh = holder as MyViewHolder
            val model = createdVoucherModels[position]
            if (vh.tvName != null) vh.tvName!!.text = model.parentType + " : " + model.voucherNumber
            if (vh.tvAmount != null) vh.tvAmount!!.text = Utility.getFormattedAmount(model.amount)
            // Holders are recycled, so every bind first restores defaults (delete shown; comment,
            // checkbox and made-by label hidden) before the status branch turns parts back on;
            // without this a previous voucher's state would carry over into the row.
            if (vh.ivDelete != null) vh.ivDelete!!.visibility = View.VISIBLE
            if (vh.tvComment != null) vh.tvComment!!.visibility = View.GONE
            if (vh.cbCheck != null) vh.cbCheck!!.visibility = View.GONE
            // The checked state is restored from the model even while the checkbox is hidden, so a
            // recycled checkbox never shows another row's tick.
            if (vh.cbCheck != null) vh.cbCheck!!.isChecked = model.isChecked
            if (vh.tvMadeBy != null) vh.tvMadeBy!!.visibility = View.GONE
            // isTransfer picks the status: 0 pending, 1 completed, 3 awaiting approval or
            // rejected, and -1 or any other value an error with the model comment shown in dark
            // red.
            when (model.isTransfer) {
                0 -> {
                    if (vh.tvStatus != null) vh.tvStatus!!.text = model.name + " : " + mContext!!.resources.getString(R.string.str_pending)
                    if (vh.tvStatus != null) vh.tvStatus!!.setTextColor(mContext!!.resources.getColor(R.color.colorOrange))
                    if (ApplicationLoader.getInstance().maker) {
                        // Example: with maker and admin both set and the voucher created by the
                        // logged-in user, this test is false and no "Checked By" label appears; a
                        // maker who is not admin sees it whenever approvalStatus is 1.
                        if (!ApplicationLoader.getInstance().admin || model.createdBy != LoginHelper.instance.userData.userId) {
                            if (model.approvalStatus == 1) {
                                if (vh.tvMadeBy != null) vh.tvMadeBy!!.visibility = View.VISIBLE
                                if (vh.tvMadeBy != null) vh.tvMadeBy!!.text = "Checked By " + model.checkFirstName + " " + model.checkLastName
                            }
                        }
                    }
                }
                1 -> {
                    // Completed vouchers lose the delete icon.
                    if (vh.ivDelete != null) vh.ivDelete!!.visibility = View.GONE
                    if (vh.tvStatus != null) vh.tvStatus!!.text = model.name + " : " + mContext!!.resources.getString(R.string.str_completed)
                    if (vh.tvStatus != null) vh.tvStatus!!.setTextColor(mContext!!.resources.getColor(R.color.colorDarkGreen))
                }
                3 -> {
                    // Admin or checker sees who made the voucher, and gets the checkbox only while
                    // approvalStatus is 0.
                    if (ApplicationLoader.getInstance().admin || ApplicationLoader.getInstance().checker) {
                        if (model.approvalStatus == 0) {
                            if (vh.cbCheck != null) vh.cbCheck!!.visibility = View.VISIBLE
                        }
                        if (vh.tvMadeBy != null) vh.tvMadeBy!!.visibility = View.VISIBLE
                        if (vh.tvMadeBy != null) vh.tvMadeBy!!.text = "Made By " + model.firstName + " " + model.lastName
                    }
                    if (ApplicationLoader.getInstance().maker) {
                        if (model.approvalStatus == 2) {
                            if (vh.tvMadeBy != null) vh.tvMadeBy!!.visibility = View.VISIBLE
                            if (vh.tvMadeBy != null) vh.tvMadeBy!!.text = "Rejected By " + model.checkFirstName + " " + model.checkLastName
                        }
                    }
                    // approvalStatus 2 reads as rejected; any other value under isTransfer 3 reads
                    // as pending for approval, both in orange.
                    if (model.approvalStatus == 2) {
                        if (vh.tvStatus != null) vh.tvStatus!!.text = model.name + " : " + mContext!!.resources.getString(R.string.str_reject)
                    } else {
                        if (vh.tvStatus != null) vh.tvStatus!!.text = model.name + " : " + mContext!!.resources.getString(R.string.str_pending_for_approval)
                    }
                    if (vh.tvStatus != null) vh.tvStatus!!.setTextColor(mContext!!.resources.getColor(R.color.colorOrange))
                }
                -1 -> {
                    if (vh.tvStatus != null) vh.tvStatus!!.text = model.name + " : " + mContext!!.resources.getString(R.string.str_error)
                    if (vh.tvStatus != null) vh.tvStatus!!.setTextColor(mContext!!.resources.getColor(R.color.colorDarkRed))
                    if (vh.tvComment != null) vh.tvComment!!.visibility = View.VISIBLE
                    if (vh.tvComment != null) vh.tvComment!!.text = model.comment
                    if (vh.tvComment != null) vh.tvComment!!.setTextColor(mContext!!.resources.getColor(R.color.colorDarkRed))
                }
                else -> {
                    if (vh.tvStatus != null) vh.tvStatus!!.text = model.name + " : " + mContext!!.resources.getString(R.string.str_error)
                    if (vh.tvStatus != null) vh.tvStatus!!.setTextColor(mContext!!.resources.getColor(R.color.colorDarkRed))
                    if (vh.tvComment != null) vh.tvComment!!.visibility = View.VISIBLE
                    if (vh.tvComment != null) vh.tvComment!!.text = model.comment
                    if (vh.tvComment != null) vh.tvComment!!.setTextColor(mContext!!.resources.getColor(R.color.colorDarkRed))
                }
            }
            // Runs after the status branch so a cancelled voucher always ends with the cancelled
            // text in red and no checkbox or delete, whatever isTransfer chose; the error comment
            // stays visible only for isTransfer -1.
            if (model.isCancelled == 1) {
                if (vh.cbCheck != null) vh.cbCheck!!.visibility = View.GONE
                if (vh.ivDelete != null) vh.ivDelete!!.visibility = View.GONE
                if (vh.tvStatus != null) vh.tvStatus!!.text = model.name + " : " + mContext!!.resources.getString(R.string.str_cancelled)
                if (vh.tvStatus != null) vh.tvStatus!!.setTextColor(mContext!!.resources.getColor(R.color.colorRed))
                if (model.isTransfer == -1) {
                    if (vh.tvComment != null) vh.tvComment!!.visibility = View.VISIBLE
                    if (vh.tvComment != null) vh.tvComment!!.text = model.comment
                    if (vh.tvComment != null) vh.tvComment!!.setTextColor(mContext!!.resources.getColor(R.color.colorDarkRed))
                }
            }
            // Each listener captures the position from this bind.
            vh.ivDelete!!.setOnClickListener { onItemClickListener.onDeleteItemClick(position) }
            vh.cbCheck!!.setOnClickListener {
                // The model flag is flipped before the listener is called, so onCheckItemClick
                // already sees the new checked value.
                createdVoucherModels[position].isChecked = !createdVoucherModels[position].isChecked
                onItemClickListener.onCheckItemClick(position)
            }
            vh.llParent!!.setOnClickListener { onItemClickListener.onItemClick(position) }
        }
    }

    override fun getItemCount(): Int {
        return createdVoucherModels.size
    }

    fun getItem(position:Int):CreatedVoucherModel{
        return createdVoucherModels[position];
    }
    /**
     * Appends at the end and notifies that single new index.
     */
    fun add(mc: CreatedVoucherModel) {
        createdVoucherModels.add(mc)
        notifyItemInserted(createdVoucherModels.size - 1)
    }

    /**
     * Each item goes through add, giving one insert notification per item.
     */
    fun addAll(mcList: List<CreatedVoucherModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    private fun remove(model: CreatedVoucherModel) {
        // indexOf finds the first equal model; if none is found nothing changes.
        val position = createdVoucherModels.indexOf(model)
        if (position > -1) {
            createdVoucherModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clear() {
        // The flag is reset first, so the footer placeholder is removed as an ordinary entry and a
        // later removeLoadingFooter call does nothing.
        isLoadingAdded = false
        // Removes from the front one at a time, each with its own notifyItemRemoved(0), until the
        // list is empty.
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    fun addLoadingFooter() {
        // Guarded by the flag so repeated calls add only one footer.
        if (!isLoadingAdded) {
            isLoadingAdded = true
            // Placeholder model, marked with loading 1, that fills the footer slot.
            val model = CreatedVoucherModel("0")
            model.loading = 1
            add(model)
        }
    }

    fun removeLoadingFooter() {
        // Assumes the footer is still the last entry and removes whatever sits at the final index;
        // an empty list is left alone.
        if (isLoadingAdded) {
            isLoadingAdded = false
            if (!createdVoucherModels.isEmpty()) {
                val position = createdVoucherModels.size - 1
                val item: CreatedVoucherModel = getItem(position)
                if (item != null) {
                    createdVoucherModels.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout? = null
        var tvName: TextView? = null
        var tvAmount: TextView? = null
        var tvStatus: TextView? = null
        var tvComment: TextView? = null
        var ivDelete: ImageView? = null
        var cbCheck: CheckBox? = null
        var tvMadeBy: TextView? = null

        /**
         * Each view is looked up once per holder; a layout lacking an id leaves that field null,
         * and the guarded bind lines then skip it.
         */
        init {
            llParent = view.findViewById(R.id.llParent)
            tvName = view.findViewById(R.id.tvName)
            tvAmount = view.findViewById(R.id.tvAmount)
            tvStatus = view.findViewById(R.id.tvStatus)
            tvComment = view.findViewById(R.id.tvComment)
            ivDelete = view.findViewById(R.id.ivDelete)
            cbCheck = view.findViewById(R.id.cbCheck)
            tvMadeBy = view.findViewById(R.id.tvMadeBy)
        }
    }

    companion object {
        /**
         * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
         */
        private const val ITEM = 0
        private const val LOADING = 1
    }
}
