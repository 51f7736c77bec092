package com.pelvara.livekeeping.interfaces

import com.pelvara.livekeeping.models.LedgerOrderModel

/**
 * Tap callback for a ledger order row, with the tapped model.
 */
interface OnLedgerOrderItemClickListener {
    fun onItemClick(model: LedgerOrderModel)
}
