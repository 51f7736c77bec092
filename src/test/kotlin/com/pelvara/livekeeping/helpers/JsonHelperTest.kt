/*
 * Checks that JsonHelper converts values whose JSON type does not match the getter, and falls back
 * to defaults for keys it cannot parse or cannot find.
 */
package com.pelvara.livekeeping.helpers

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class JsonHelperTest {

    @Test
    fun readsValuesAndFallsBackToDefaults() {
        val json = JSONObject("""{"amount":"12.5","count":"x","name":5,"flag":true}""")
        assertEquals(12.5, JsonHelper.getDouble(json, "amount"), 0.0)
        assertEquals("5", JsonHelper.getString(json, "name"))
        // "x" is not a number, so getInt gives 0 here.
        assertEquals(0, JsonHelper.getInt(json, "count"))
        assertEquals(true, JsonHelper.getBoolean(json, "flag"))
        assertEquals("", JsonHelper.getString(json, "missing"))
    }
}
