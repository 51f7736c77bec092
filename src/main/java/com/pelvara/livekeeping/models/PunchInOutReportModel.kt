/*
 * Ledger check-in, check-out and coordinates, all held as text.
 */
package com.pelvara.livekeeping.models

data class PunchInOutReportModel(var ledgername:String="",
                           var checkInTime:String="",
                           var checkOutTime:String="",
                           var latitude:String="",
                           var longitude:String=""){
    /**
     * Declared outside the constructor, so equals and copy ignore it.
     */
    var loading:Int=0
}
