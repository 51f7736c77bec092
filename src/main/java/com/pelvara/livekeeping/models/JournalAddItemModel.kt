/*
 * Carries one journal line as plain strings: a ledger and its parent groups, an amount, and bank
 * or cheque details.
 */
package com.pelvara.livekeeping.models

class JournalAddItemModel(
    var type: String,
    var ledgerName: String,
    var ledgerId: String,
    var parent: String,
    var parentGroup: String,
    var masterReservedName: String,
    var amount: String,
    var isBankAccount: String,
    var chequeNumber: String,
    var transactionType: String,
    var bankName: String,
    var chequeCalenderDate: String,
) {
     /**
      * This is not a data class, so this override supplies readable output, while equality still
      * compares references.
      */
     override fun toString(): String {
        // The amount property is printed under the label billClAmount, so search printed output by
        // that label.
        return "JournalAddItemModel(" +
                "" +
                "type='$type', " +
                "ledgerName='$ledgerName', " +
                "ledgerId='$ledgerId', " +
                "parent='$parent', " +
                "parentGroup='$parentGroup', " +
                "masterReservedName='$masterReservedName', " +
                "billClAmount='$amount', " +
                "isBankAccount='$isBankAccount', " +
                "chequeNumber='$chequeNumber', " +
                "transactionType='$transactionType', " +
                "bankName='$bankName', " +
                "chequeCalenderDate='$chequeCalenderDate'" +
                ")"
    }
}
