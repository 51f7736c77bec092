package com.pelvara.livekeeping.interfaces

import com.pelvara.livekeeping.models.LedgerVoucherModel

/**
 * Tap callback for a ledger voucher row. Implementers must null-check the model.
 */
interface OnLedgerVoucherItemClickListener {
    fun onItemClick(model: LedgerVoucherModel?)
}
