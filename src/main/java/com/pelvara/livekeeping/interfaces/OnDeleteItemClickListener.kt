/*
 * A row tap and a delete tap, each passed the row position.
 */
package com.pelvara.livekeeping.interfaces

interface OnDeleteItemClickListener {
    fun onItemClick(position: Int)
    fun onDeleteItemClick(position: Int)
}
