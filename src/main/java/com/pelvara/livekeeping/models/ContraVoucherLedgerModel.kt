/*
 * Holds a name, type and value triple as strings.
 */
package com.pelvara.livekeeping.models

data class ContraVoucherLedgerModel
    (var name:String, var type:String,var value:String)
