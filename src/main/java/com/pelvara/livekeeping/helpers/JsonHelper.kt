/*
 * Reads typed values from an org.json JSONObject without throwing: each getter returns a fixed
 * default (empty string, 0, false or 0.0) when the key is absent or the org.json getter throws.
 */
package com.pelvara.livekeeping.helpers

import org.json.JSONObject

object JsonHelper {

    fun getString(jsonObject: JSONObject, key: String): String {
        var valueReturn = ""

        // The has check skips missing keys; the catch covers a present value of the wrong type,
        // such as getInt on "abc", leaving the default.
        if (jsonObject.has(key))
            try {
                valueReturn = jsonObject.getString(key)
            } catch (e: Exception) {
            }

        return valueReturn
    }

    fun getInt(jsonObject: JSONObject, key: String): Int {
        var valueReturn = 0

        if (jsonObject.has(key))
            try {
                valueReturn = jsonObject.getInt(key)
            } catch (e: Exception) {
            }

        return valueReturn
    }

    fun getBoolean(jsonObject: JSONObject, key: String): Boolean {
        var valueReturn = false

        if (jsonObject.has(key))
            try {
                valueReturn = jsonObject.getBoolean(key)
            } catch (e: Exception) {
            }

        return valueReturn
    }

    fun getDouble(jsonObject: JSONObject, key: String): Double {
        var valueReturn = 0.0

        if (jsonObject.has(key))
            try {
                valueReturn = jsonObject.getDouble(key)
            } catch (e: Exception) {
            }

        return valueReturn
    }

}
