package com.pelvara.livekeeping.views

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Holder for the loading-footer row of a paged list; the row only shows progress and binds no data.
 */
class PaginationViewHolder(view: View) : RecyclerView.ViewHolder(view)
