package com.pelvara.livekeeping.interfaces

import com.pelvara.livekeeping.models.OrderAddItemModel

/**
 * Tap callback for an added order item, with the tapped model.
 */
interface OnAddOrderItemClickListener {
    fun onItemClick(model: OrderAddItemModel)
}
