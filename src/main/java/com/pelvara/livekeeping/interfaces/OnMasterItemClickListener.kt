package com.pelvara.livekeeping.interfaces

import com.pelvara.livekeeping.models.MasterItemsModel

/**
 * Tap callback for a master item, with the tapped model.
 */
interface OnMasterItemClickListener {
    fun onItemClick(model: MasterItemsModel)
}
