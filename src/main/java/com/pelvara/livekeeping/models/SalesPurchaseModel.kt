/*
 * Carries a ledger entry built by one of three constructors, each filling a different subset of
 * the lateinit fields, with isAddition false in every case.
 */
package com.pelvara.livekeeping.models

class SalesPurchaseModel {
    var isAddition = false
    /**
     * Reading any lateinit field that the chosen constructor skipped throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var ledgerId: String
    internal lateinit var ledgerName: String
    internal lateinit var amount: String
    internal lateinit var voucherNo: String
    internal lateinit var voucherDate: String

    /**
     * Leaves amount, voucherNo and voucherDate unset.
     */
    constructor(ledgerId: String, ledgerName: String){
        isAddition = false
        this.ledgerId = ledgerId
        this.ledgerName = ledgerName
    }
    constructor(ledgerId: String, ledgerName: String, amount: String) {
        isAddition = false
        this.ledgerId = ledgerId
        this.ledgerName = ledgerName
        this.amount = amount
    }
    /**
     * Leaves ledgerName unset, so only ledgerId, voucherNo, voucherDate and amount are readable.
     */
    constructor(ledgerId: String, voucherNo: String, voucherDate: String, amount: String){
        isAddition = false
        this.ledgerId = ledgerId
        this.voucherNo = voucherNo
        this.voucherDate = voucherDate
        this.amount = amount
    }

}
