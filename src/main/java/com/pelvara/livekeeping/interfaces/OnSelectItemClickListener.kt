package com.pelvara.livekeeping.interfaces

import com.pelvara.livekeeping.models.SelectItemModel

/**
 * Passes both the index and the chosen row's model.
 */
interface OnSelectItemClickListener {
    fun onItemClick(pos: Int, model: SelectItemModel)
}
