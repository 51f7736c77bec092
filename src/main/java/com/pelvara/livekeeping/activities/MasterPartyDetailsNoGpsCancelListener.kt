/*
 * One shared dialog button listener that cancels the dialog whichever button was pressed.
 */
package com.pelvara.livekeeping.activities

import android.content.DialogInterface

object MasterPartyDetailsNoGpsCancelListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
