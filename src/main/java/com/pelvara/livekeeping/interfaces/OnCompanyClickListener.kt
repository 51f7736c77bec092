package com.pelvara.livekeeping.interfaces

import com.pelvara.livekeeping.models.CompanyItemModel

/**
 * A company row has two separate tap targets, item and info. Either model may be null.
 */
interface OnCompanyClickListener {
    fun onItemClick(model: CompanyItemModel?)
    fun onInfoClick(model: CompanyItemModel?)
}
