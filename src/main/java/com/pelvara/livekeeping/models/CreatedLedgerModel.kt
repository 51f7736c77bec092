/*
 * Holds a created ledger's id, name and transfer flag.
 */
package com.pelvara.livekeeping.models

data class CreatedLedgerModel( var id        : String = "0", var name: String ="0",var isTransfer:Int = 0){
    /**
     * Declared outside the constructor, so equals, hashCode and toString ignore it.
     */
    var loading = 0
}
