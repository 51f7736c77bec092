package com.pelvara.livekeeping.interfaces

import com.pelvara.livekeeping.models.LedgerReceiptPaymentModel

/**
 * Tap callback for a ledger receipt or payment, with the tapped model.
 */
interface OnLedgerReceiptPaymentItemClickListener {
    fun onItemClick(paymentModel: LedgerReceiptPaymentModel)
}
