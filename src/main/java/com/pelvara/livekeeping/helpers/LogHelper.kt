package com.pelvara.livekeeping.helpers

/**
 * Both overloads discard their arguments, so calls produce no output.
 */
object LogHelper {

    // Logging is disabled
    fun e(message: String?) {
    }

    // Logging is disabled
    fun e(key: String, message: String?) {
    }

}
