/*
 * Single-method callback that passes a start and end date as six separate integers.
 */
package com.pelvara.livekeeping.views.datePicker

fun interface OnRangeDateSelectedListener {
    fun onRangeSelectedClick(sDay:Int, sMonth:Int,sYear:Int,eDay:Int, eMonth:Int,eYear:Int)
}
