/*
 * Two row actions, update and delete, each reported with the row index.
 */
package com.pelvara.livekeeping.interfaces

interface OnCreateVoucherItemClickListener {
    fun onUpdateClick(position: Int)
    fun onDeleteClick(position: Int)
}
