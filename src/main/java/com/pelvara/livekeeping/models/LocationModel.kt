/*
 * Plain class, so equality is by identity; coordinates are kept as strings.
 */
package com.pelvara.livekeeping.models

class LocationModel(
    var ledgername:String = "",
    var latitude:String = "",
    var longitude:String = ""
)
