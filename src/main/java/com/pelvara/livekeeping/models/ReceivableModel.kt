/*
 * Holds one receivable row: a name plus credit, creditRs and balance, each kept as a string.
 */
package com.pelvara.livekeeping.models

data class ReceivableModel (
    var name:                     String = "0",
    var credit:		              String = "0",
    var creditRs:			      String = "0",
    var balance:			      String = "0"
) {
    /**
     * Declared in the body, so equals, hashCode, toString and copy ignore it.
     */
    var loading: Int              = 0
}
