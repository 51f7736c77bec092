/*
 * Separate update and delete callbacks, each passing the tapped row's position.
 */
package com.pelvara.livekeeping.interfaces

interface OnCreateOrderItemClickListener {
    fun onUpdateClick(position: Int)
    fun onDeleteClick(position: Int)
}
