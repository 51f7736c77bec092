/*
 * Holds an expense name and amount keyed by expenseId, which defaults to "0".
 */
package com.pelvara.livekeeping.models

class ExpenseItemModel (
    var expenseId : String = "0"
)
{
    var loading: Int = 0
    /**
     * Name and amount are set only by the three-argument constructor; reading them otherwise
     * throws.
     */
    internal lateinit var  expenseName: String
    internal lateinit var expenseAmount: String

    constructor(expenseId : String,expenseName: String, expenseAmount: String) : this(expenseId) {
        this.expenseId = expenseId
        this.expenseName = expenseName
        this.expenseAmount = expenseAmount
    }

}
