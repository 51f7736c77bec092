/*
 * Shows punch-in and punch-out records as a paged RecyclerView list, adding a progress row while
 * the next page loads. The caller's ArrayList is the only data and is edited in place by add,
 * addAll, clear and the footer methods, each sending the matching RecyclerView notification.
 * getItemViewType reads isLoadingAdded to treat the last position as the footer,
 * onCreateViewHolder builds a record row or a PaginationViewHolder from that type, and
 * onBindViewHolder fills record rows only. The footer should be removed before addAll appends the
 * next page, since only the last position counts as the footer.
 */
package com.pelvara.livekeeping.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.PunchInOutReportModel
import com.pelvara.livekeeping.views.PaginationViewHolder

class PunchInOutReportAdapter(private val mContext: Context?,private val originalModels: ArrayList<PunchInOutReportModel>,
                              private val onItemClickListener: OnItemClickListener)
    : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {
    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }
    /**
     * True while the last element of originalModels is the placeholder added by addLoadingFooter.
     */
    private var isLoadingAdded = false

    override fun getItemViewType(position: Int): Int {
        // With 10 records plus the placeholder the size is 11, so position 10 returns LOADING and
        // positions 0 to 9 return ITEM; without the flag every position is ITEM.
        return if (position == originalModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    inner class MyViewHolder(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
        var llParent: RelativeLayout? = view.findViewById(R.id.llParent)
        var tvUserName: TextView? = view.findViewById(R.id.tvLedgerName)
        var tvPunchInTime: TextView? = view.findViewById(R.id.tvPunchInTime)
        var tvPunchOutTime: TextView? = view.findViewById(R.id.tvPunchOutTime)
        var img_checkIn: ImageView? = view.findViewById(R.id.img_checkIn)
        var img_checkOut: ImageView? = view.findViewById(R.id.img_checkout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        return when (viewType) {
                ITEM -> {
                    val viewItem = LayoutInflater.from(mContext).inflate(R.layout.row_activity_punchinout_reports, parent, false)
                    MyViewHolder(viewItem)
                }
                LOADING -> {
                    val layoutInflater = LayoutInflater.from(parent.context)

                    val v2 = layoutInflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                    PaginationViewHolder(v2)
                }
                else -> {
                    val layoutInflater = LayoutInflater.from(parent.context)

                    val v2 = layoutInflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                    PaginationViewHolder(v2)
                }
            }
    }

    override fun getItemCount(): Int {
        return originalModels.size
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        if(getItemViewType(position)== ITEM) {
            val viewHolder = holder as MyViewHolder
            val punchInOutReportModel = originalModels[position]
            viewHolder.tvUserName?.text=punchInOutReportModel.ledgername

           // Each branch sets visibility because holders are recycled and could keep an earlier
           // row's state; INVISIBLE keeps the view's space, so the row layout does not shift when
           // a time is empty.
           if (punchInOutReportModel.checkOutTime==""){
               viewHolder.tvPunchOutTime?.visibility =View.INVISIBLE
                viewHolder.img_checkOut?.visibility=View.INVISIBLE
           }else{
               viewHolder.tvPunchOutTime?.visibility=View.VISIBLE
               viewHolder.img_checkOut?.visibility=View.VISIBLE
               viewHolder.tvPunchOutTime?.text=punchInOutReportModel.checkOutTime
           }
            if (punchInOutReportModel.checkInTime==""){
                viewHolder.tvPunchInTime?.visibility = View.INVISIBLE
                viewHolder.img_checkIn?.visibility=View.INVISIBLE
            }else{
                viewHolder.tvPunchInTime?.visibility=View.VISIBLE
                viewHolder.img_checkIn?.visibility=View.VISIBLE
                 viewHolder.tvPunchInTime?.text=punchInOutReportModel.checkInTime
            }

            viewHolder.llParent!!.setOnClickListener {
                onItemClickListener.onItemClick(position)
            }
        }
    }

    private fun getItem(position: Int): PunchInOutReportModel {
        return originalModels[position]
    }

    /**
     * Appends at the end and notifies only that position; addAll calls this once per element,
     * giving one insert notification per item.
     */
    fun add(mc: PunchInOutReportModel) {
        originalModels.add(mc)
        notifyItemInserted(originalModels.size - 1)
    }

    fun addAll(mcList: List<PunchInOutReportModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    private fun remove(model: PunchInOutReportModel?) {
        val position = originalModels.indexOf(model)
        if (position > -1) {
            originalModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * Resets the flag, then removes the front row until none remain, each removal notifying
     * position 0; three rows take three passes, and any placeholder goes with them.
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
            // The placeholder is a default-constructed model with loading set to 1;
            // onBindViewHolder skips it because its position reports LOADING.
            add(PunchInOutReportModel().also {  it.loading=1 })
        }
    }

    /**
     * Does nothing unless the flag is set, so a second call, or one made without a footer, leaves
     * the list unchanged.
     */
    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            if(!originalModels.isNullOrEmpty()) {
                val position = originalModels.size - 1
                val item = getItem(position)
                if (item!=null) {
                    originalModels.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }
}
