package com.pelvara.livekeeping.interfaces

import com.pelvara.livekeeping.models.LedgerOrderModel

/**
 * Tap callback for a ledger order row. The nullable model needs checking.
 */
interface OnLedgerOrderItemClickListener {
    fun onItemClick(model: LedgerOrderModel?)
}
