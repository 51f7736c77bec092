/*
 * Holds the shared preferences file name and a device token key.
 */
package com.pelvara.livekeeping.prefs

object AppPrefData {
    const val PREF_NAME = "LIVEKEEPING_PREF"

    const val DEVICE_TOKEN = "DEVICE_TOKEN"
}
