/*
 * A single-method fun interface, so callers can pass a lambda taking the position.
 */
package com.pelvara.livekeeping.interfaces

fun interface OnItemClickListener {
    fun onItemClick(position: Int)
}
