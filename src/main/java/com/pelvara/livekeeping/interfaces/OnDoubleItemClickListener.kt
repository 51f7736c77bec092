/*
 * Two distinct tap targets per row, each reported with that row's position.
 */
package com.pelvara.livekeeping.interfaces

interface OnDoubleItemClickListener {
    fun onFirstItemClick(position: Int)
    fun onSecondItemClick(position: Int)
}
