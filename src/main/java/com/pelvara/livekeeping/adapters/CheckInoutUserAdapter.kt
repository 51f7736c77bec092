/*
 * Shows a paged list of users in a RecyclerView, with an optional progress-bar row at the end
 * while more pages load. The footer is a placeholder UserItemModel added to the same list as the
 * real users. isLoadingAdded records that the footer is present, so getItemViewType can give the
 * last position the LOADING type. Callers add pages with add or addAll, wrap each load with
 * addLoadingFooter and removeLoadingFooter, and reset with clear. Each change sends a matching
 * per-item notification instead of a full refresh, and row taps report the bound position to the
 * OnItemClickListener.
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
import com.pelvara.livekeeping.models.UserItemModel
import com.pelvara.livekeeping.views.PaginationViewHolder

class CheckInoutUserAdapter(
    private val mContext: Context?,
    private val originalModels: ArrayList<UserItemModel>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * True while the last list entry is the loading placeholder; it stops a second footer being
     * added and stops a real user being removed as if it were the footer.
     */
    private var isLoadingAdded = false

    override fun getItemCount(): Int {
        return originalModels.size
    }

    override fun getItemViewType(position: Int): Int {
        // Only the final position can be a footer: with ten entries and the flag set, position 9
        // is LOADING and positions 0 to 8 are ITEM.
        return if (position == originalModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val viewHolder: RecyclerView.ViewHolder
        when (viewType) {
            ITEM -> {
                val view = LayoutInflater.from(mContext)
                    .inflate(R.layout.row_activity_punchinout_users, parent, false)
                viewHolder = MyViewHolder(view)
            }

            LOADING -> {
                val view = layoutInflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(view)
            }

            else -> {
                val view = layoutInflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(view)
            }
        }
        return viewHolder
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            ITEM -> {
                val myHolder = holder as MyViewHolder
                val model = originalModels[position]
                myHolder.tvUserName?.text =
                    model.firstName + " " + model.lastName
                myHolder.tvUserEmail?.text = model.userEmail
                // The click lambda captures the position at bind time, and that index is what the
                // listener receives.
                myHolder.llParent!!.setOnClickListener {
                    onItemClickListener.onItemClick(position)
                }
            }
            LOADING -> {}
        }
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var llParent: LinearLayout? = null
        var tvUserName: TextView? = null
        var tvUserEmail: TextView? = null

        init {
            tvUserName = view.findViewById(R.id.tvUserName)
            tvUserEmail = view.findViewById(R.id.tvUserEmail)
            llParent = view.findViewById(R.id.llParent)
        }
    }

    private fun getItem(position: Int): UserItemModel? {
        return originalModels[position]

    }

    fun add(mc: UserItemModel) {
        originalModels.add(mc)
        // Only the new last index is notified, so existing rows are not rebound.
        notifyItemInserted(originalModels.size - 1)
    }

    fun addAll(mcList: List<UserItemModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    private fun remove(model: UserItemModel?) {
        val position = originalModels.indexOf(model)
        if (position > -1) {
            originalModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clear() {
        // The flag is reset before the rows are removed, so a later addLoadingFooter can add a
        // fresh footer.
        isLoadingAdded = false
        // Removes entries from the front one at a time, each with its own removal notice, until
        // the list is empty, footer included.
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            val model = UserItemModel()
            model.loading = LOADING
            add(model)
        }
    }

    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            // The flag alone does not prove that an entry exists, so an empty list is skipped.
            if (originalModels.isNotEmpty()) {
                val position: Int = originalModels.size - 1
                val result: UserItemModel? = getItem(position)
                if (result != null) {
                    originalModels.removeAt(position)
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
