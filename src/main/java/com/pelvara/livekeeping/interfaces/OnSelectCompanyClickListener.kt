package com.pelvara.livekeeping.interfaces

import com.pelvara.livekeeping.models.SelectCompanyModel

/**
 * Both callbacks pass the row index together with its model.
 */
interface OnSelectCompanyClickListener {
    fun onItemClick(pos: Int, model: SelectCompanyModel)
    fun onDeleteClick(pos: Int, model: SelectCompanyModel)
}
