package com.pelvara.livekeeping.interfaces

import com.pelvara.livekeeping.models.OrderAddItemModel

/**
 * Tap callback for an added order item. The model may be null, so guard before use.
 */
interface OnAddOrderItemClickListener {
    fun onItemClick(model: OrderAddItemModel?)
}
