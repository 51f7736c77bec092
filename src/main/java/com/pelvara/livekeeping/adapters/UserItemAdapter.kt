/*
 * Shows a paged list of users in a RecyclerView and lets the caller grow, shrink and clear that
 * list in place, reporting each change to the view. A single shared list holds the users and,
 * while a page is loading, one extra placeholder model at its end. The flag isLoadingAdded marks
 * that placeholder, so the view-type check, the footer methods and clear must agree on it. Taps on
 * a row or on its delete icon are passed to the listener as adapter positions.
 */
package com.pelvara.livekeeping.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.interfaces.OnUserItemClickListener
import com.pelvara.livekeeping.models.UserItemModel
import com.pelvara.livekeeping.views.PaginationViewHolder

class UserItemAdapter(
    private val mContext: Context?,
    private val originalModels: ArrayList<UserItemModel>,
    private val onUserItemClickListener: OnUserItemClickListener,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * True only while the placeholder model sits at the end of originalModels; it is reset before
     * that entry is removed.
     */
    private var isLoadingAdded = false

    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }


    /**
     * The count includes the loading placeholder while it is present.
     */
    override fun getItemCount(): Int {
        return originalModels!!.size
    }

    override fun getItemViewType(position: Int): Int {
        // With 10 users plus the footer, the size is 11, so only position 10 gets LOADING. Any
        // item added after the footer would take the last slot and be shown as the footer, so
        // callers remove the footer before adding a page.
        return if (position == originalModels!!.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val viewHolder: RecyclerView.ViewHolder = when (viewType) {
            ITEM -> {
                val v1 = LayoutInflater.from(mContext).inflate(R.layout.row_user_item, parent, false)
                MyViewHolder(v1)
            }
            LOADING -> {
                val inflater = LayoutInflater.from(parent.context)
                val v2 = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                PaginationViewHolder(v2)
            }
            else -> {
                val inflater = LayoutInflater.from(parent.context)
                val v2 = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                PaginationViewHolder(v2)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Only user rows are bound; the progress row has nothing to fill in.
        when (getItemViewType(position)) {
            ITEM -> {
                val mViewHolder = holder as MyViewHolder
                val model: UserItemModel = originalModels!![position]
                mViewHolder.tvUserName?.text = model.firstName + " " + model.lastName
                mViewHolder.tvUserEmail?.text = model.userEmail

                // The lambdas capture the position from this bind, so the listener receives the
                // index that was current when the row was bound.
                mViewHolder.llParent!!.setOnClickListener {
                    onUserItemClickListener.onItemClick(position)
                }
                mViewHolder.ivDelete!!.setOnClickListener {
                    onUserItemClickListener.onDeleteClick(position)
                }

            }

        }
    }


    private fun getItem(position: Int): UserItemModel {
        return originalModels!![position]
    }

    /**
     * Appends to the shared list and notifies a single insertion at the new last index.
     */
    fun add(mc: UserItemModel) {
        originalModels!!.add(mc)
        notifyItemInserted(originalModels!!.size - 1)
    }

    /**
     * Each item is added and notified one at a time, not as a range.
     */
    fun addAll(mcList: List<UserItemModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    /**
     * Looks up the item with indexOf and does nothing when it is not in the list.
     */
    private fun remove(model: UserItemModel?) {
        val position = originalModels!!.indexOf(model)
        if (position > -1) {
            originalModels!!.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * The flag is cleared first, then entries are removed from the head one by one, placeholder
     * included, until the count reaches zero.
     */
    fun clear() {
        isLoadingAdded = false
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    /**
     * The footer is a blank model marked with loading = LOADING and added like a normal item, so
     * it counts toward getItemCount.
     */
    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            val model = UserItemModel()
            model.loading = LOADING
            add(model)
        }
    }

    /**
     * Removes the last entry, which is taken to be the placeholder because the flag is set.
     */
    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            if (!originalModels.isEmpty()) {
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
        var llParent: LinearLayout?
        var tvUserName: TextView?
        var tvUserEmail: TextView?
        var ivDelete: ImageView?

        init {
            llParent = view.findViewById(R.id.llParent)
            tvUserName = view.findViewById(R.id.tvUserName)
            tvUserEmail = view.findViewById(R.id.tvUserEmail)
            ivDelete = view.findViewById(R.id.ivDelete)
        }

    }
}
