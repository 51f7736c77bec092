package com.pelvara.livekeeping.interfaces

import com.pelvara.livekeeping.models.LedgerReceiptPaymentModel

/**
 * Tap callback for a ledger receipt or payment. The model may be null.
 */
interface OnLedgerReceiptPaymentItemClickListener {
    fun onItemClick(paymentModel: LedgerReceiptPaymentModel?)
}
