/*
 * Holds one ledger entry of a party list with check-in state; equality and hashCode depend on
 * ledgerId alone.
 */
package com.pelvara.livekeeping.models

data class PartyItemModel(var ledgerId:String = "0") {

    var loading: Int = 0
    /**
     * Internal lateinit: visible only within the module, and throws if read before the full
     * constructor sets it.
     */
    internal lateinit var ledgerName:String
    internal var punch_id:String = ""
    internal lateinit var masterReservedName:String
    var ledger_guid:String = ""
    var isAddition: Boolean = false
    var IscheckIn:Boolean = false


    constructor(ledgerId:String, ledgerName: String, masterReservedName: String, checkedIn: Boolean, punch_id: String, ledger_guid: String): this(ledgerId)
    {
        this.ledgerId = ledgerId
        this.ledgerName = ledgerName
        this.masterReservedName = masterReservedName
        this.IscheckIn = checkedIn
        this.punch_id = punch_id
        this.ledger_guid = ledger_guid
    }
}
