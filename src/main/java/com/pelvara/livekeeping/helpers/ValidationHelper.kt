package com.pelvara.livekeeping.helpers

import android.util.Patterns

/**
 * Each check answers true when the text FAILS it (callers show their error message on true), so
 * isValidEmail("a@b.com") is false and isValidEmail("ab") is true.
 */
object ValidationHelper {

    fun isValidEmail(email: String): Boolean = !Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /** True for a number that is not ten digits. */
    fun isValidMobileNumber(mobileNumber: String): Boolean = !mobileNumber.matches(Regex("[0-9]{10}"))

    fun isPasswordAtLeastSixChar(password: String): Boolean = password.length < 6

    /** True for a text that is not a 15-character GSTIN (state code, PAN, entity, Z, check). */
    fun isGstNumber(gstNumber: String): Boolean =
        !gstNumber.matches(Regex("[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z][1-9A-Z]Z[0-9A-Z]"))
}
