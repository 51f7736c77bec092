package com.pelvara.livekeeping.interfaces

import com.pelvara.livekeeping.models.VoucherAddItemModel

/**
 * Tap callback for an added voucher item, with the tapped model.
 */
interface OnAddVoucherItemClickListener {
    fun onItemClick(model: VoucherAddItemModel)
}
