/*
 * Carries one contra entry row as mutable strings, including ledger, amount and cheque details,
 * with a readable toString.
 */
package com.pelvara.livekeeping.models

/**
 * A plain class, so equality is by identity, not by field values.
 */
class ContraAddItemModel(
    var type: String,
    var ledgerName: String,
    var ledgerId:String,
    var parent:String,
    var parentGroup:String,
    var masterReservedName:String,
    var amount: String,
    var isBankAccount: String,
    var chequeNumber: String,
    var transactionType: String,
    var bankName: String,
    var chequeCalenderDate:String,
) {
    override fun toString(): String {
        // Prints amount under the label billClAmount.
        return "ContraAddItemModel(type='$type', ledgerName='$ledgerName', ledgerId='$ledgerId', parent='$parent', parentGroup='$parentGroup', billClAmount='$amount', isBankAccount='$isBankAccount', chequeNumber='$chequeNumber', transactionType='$transactionType', bankName='$bankName', chequeCalenderDate=$chequeCalenderDate)"
    }

}
