package com.pelvara.livekeeping.interfaces

import com.pelvara.livekeeping.models.MasterItemsModel

/**
 * Tap callback for a master item. The model is nullable and must be guarded.
 */
interface OnMasterItemClickListener {
    fun onItemClick(model: MasterItemsModel?)
}
