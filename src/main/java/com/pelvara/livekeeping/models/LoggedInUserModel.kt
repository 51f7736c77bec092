/*
 * Data class of four text fields defaulting to empty, giving value equality and copy.
 */
package com.pelvara.livekeeping.models

data class LoggedInUserModel(
    var deviceName:String = "",
    var deviceType:String = "",
    var token:String = "",
    var deviceID:String = ""
)
