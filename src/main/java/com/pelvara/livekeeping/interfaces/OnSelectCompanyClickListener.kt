package com.pelvara.livekeeping.interfaces

import com.pelvara.livekeeping.models.SelectCompanyModel

/**
 * Both callbacks pass the row index together with a model that may be null.
 */
interface OnSelectCompanyClickListener {
    fun onItemClick(pos: Int, model: SelectCompanyModel?)
    fun onDeleteClick(pos: Int, model: SelectCompanyModel?)
}
