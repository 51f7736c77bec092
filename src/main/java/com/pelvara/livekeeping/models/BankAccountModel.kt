/*
 * Holds a bank account's guid and name, plus a flag for whether it is checked.
 */
package com.pelvara.livekeeping.models

data class BankAccountModel(var guid: String = "", var bankName: String  = "", var isChecked: Boolean = false) {

    /**
     * Puts the two string fields in single quotes, unlike the data class's generated form.
     */
    override fun toString(): String {
        return "BankAccountModel(guid='$guid', bankName='$bankName', isChecked=$isChecked)"
    }
}
