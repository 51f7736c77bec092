/*
 * Row update and delete callbacks, each receiving the index of the row.
 */
package com.pelvara.livekeeping.interfaces

interface OnCreateJournalItemClickListener {
    fun onUpdateClick(position: Int)
    fun onDeleteClick(position: Int)
}
