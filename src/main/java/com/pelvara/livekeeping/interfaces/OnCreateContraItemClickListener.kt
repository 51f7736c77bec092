/*
 * Callbacks for updating or deleting a row, each identified by its position.
 */
package com.pelvara.livekeeping.interfaces

interface OnCreateContraItemClickListener {
    fun onUpdateClick(position: Int)
    fun onDeleteClick(position: Int)
}
