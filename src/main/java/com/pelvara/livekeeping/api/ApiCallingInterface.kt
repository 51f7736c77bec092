/*
 * Callback contract that delivers either a response with its message or an error message.
 */
package com.pelvara.livekeeping.api

import org.json.JSONException

interface ApiCallingInterface {

    @Throws(JSONException::class)
    fun onSuccess(response: String, message: String)
    fun onFailure(errorMessage: String)
}
