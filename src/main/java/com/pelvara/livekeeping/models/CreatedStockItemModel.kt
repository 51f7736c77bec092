/*
 * Data class holding a stock item's id, name and transfer flag, each with a default.
 */
package com.pelvara.livekeeping.models

data class CreatedStockItemModel(
    var id: String = "0",
    var name: String = "0",
    var isTransfer: Int = 0
    ) {
    /**
     * Declared in the body, so equals, hashCode, copy and toString ignore it.
     */
    var loading: Int = 0
}
