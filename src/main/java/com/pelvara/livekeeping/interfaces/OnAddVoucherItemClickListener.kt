package com.pelvara.livekeeping.interfaces

import com.pelvara.livekeeping.models.VoucherAddItemModel

/**
 * Tap callback for an added voucher item. The model may arrive null.
 */
interface OnAddVoucherItemClickListener {
    fun onItemClick(model: VoucherAddItemModel?)
}
