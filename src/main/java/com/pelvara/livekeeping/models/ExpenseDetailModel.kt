/*
 * Holds one expense detail row whose body fields start as empty strings, so ExpenseDetailModel(id)
 * yields a blank but readable row.
 */
package com.pelvara.livekeeping.models

class ExpenseDetailModel(
    var id: String = "0"
) {
    var loading: Int = 0
    var name: String = ""
    var guid: String = ""
    var amount: String = ""
    var parentType : String = ""
    var voucherDate : String = ""

    /**
     * Delegates to the primary constructor, which already sets id, then fills the remaining
     * fields.
     */
    constructor(
        id: String,
        name: String,
        guid: String,
        amount: String,
        parentType: String,
        voucherDate: String
    ) : this(id) {
        this.id = id
        this.name = name
        this.guid = guid
        this.amount = amount
        this.parentType = parentType
        this.voucherDate = voucherDate
    }
}
