/*
 * Update and delete taps on a row, each reported by row position.
 */
package com.pelvara.livekeeping.interfaces

interface OnCreateCreditNoteDebitNoteItemClickListener {
    fun onUpdateClick(position: Int)
    fun onDeleteClick(position: Int)
}
