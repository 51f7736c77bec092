/*
 * Delete and tap callbacks for a row, each given its position.
 */
package com.pelvara.livekeeping.interfaces

interface OnUserItemClickListener {
    fun onDeleteClick(position: Int)
    fun onItemClick(position: Int)
}
