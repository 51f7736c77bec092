/*
 * Clears the activity's chosen ledger whenever the watched text changes.
 */
package com.pelvara.livekeeping.activities

import android.text.Editable
import android.text.TextWatcher

class AutoTextWatcher(private val activity: UpdateCreatedVoucherActivity): TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Runs on every edit, deletions included, so GUID and name are emptied even if the text
        // ends up unchanged.
        activity.ledgerGuid = ""
        activity.ledgerName=""
    }

    override fun afterTextChanged(s: Editable?) {

    }
}
