/*
 * Data class holding a voucher's id, amount, number, parent, cancellation, approval and creator
 * names; every property has a default, so an instance can be built with no arguments.
 */
package com.pelvara.livekeeping.models

data class CreatedVoucherModel(
    var id: String = "0",
    var name: String = "0",
    var amount: String = "0",
    var isTransfer: Int = 0,
    var voucherNumber: String="",
    var parentType: String="",
    var parent: String="",
    var comment: String = "",
    var isCancelled: Int = 0,
    var isAccountingInvoice: Boolean = false,
    var isChecked: Boolean = false,
    var approvalStatus: Int = 0,
    var firstName: String = "",
    var lastName: String = "",
    var checkFirstName: String = "",
    var checkLastName: String = "",
    var createdBy: String = ""
) {
    /**
     * Declared in the body, so data-class equals, hashCode, copy and toString leave it out.
     */
    var loading: Int = 0
}
