package com.pelvara.livekeeping.interfaces

import com.pelvara.livekeeping.models.LedgerVoucherModel

/**
 * Tap callback for a ledger voucher row, with the tapped model.
 */
interface OnLedgerVoucherItemClickListener {
    fun onItemClick(model: LedgerVoucherModel)
}
