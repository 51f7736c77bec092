package com.pelvara.livekeeping.interfaces

import com.pelvara.livekeeping.models.CompanyItemModel

/**
 * A company row has two separate tap targets, item and info, each given the row's model.
 */
interface OnCompanyClickListener {
    fun onItemClick(model: CompanyItemModel)
    fun onInfoClick(model: CompanyItemModel)
}
