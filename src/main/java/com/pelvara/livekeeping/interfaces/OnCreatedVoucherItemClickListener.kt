/*
 * Three separate row callbacks (tap, check tap and delete), each given the position.
 */
package com.pelvara.livekeeping.interfaces

interface OnCreatedVoucherItemClickListener {
    fun onItemClick(position: Int)
    fun onCheckItemClick(position: Int)
    fun onDeleteItemClick(position:Int)
}
