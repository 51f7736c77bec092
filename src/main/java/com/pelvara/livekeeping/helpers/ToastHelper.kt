package com.pelvara.livekeeping.helpers

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.interfaces.OnDoubleItemClickListener
import com.pelvara.livekeeping.interfaces.OnItemClickListener

/**
 * displayInfo shows a short toast. The dialogs show a message with OK (and Cancel) buttons; they
 * cannot be dismissed any other way, so a listener always hears which button was pressed. The
 * listeners get position 0.
 */
object ToastHelper {

    fun displayInfo(message: String) {
        Toast.makeText(ApplicationLoader.getInstance(), message, Toast.LENGTH_SHORT).show()
    }

    fun displayInfo(messageId: Int) {
        displayInfo(ApplicationLoader.getInstance().getString(messageId))
    }

    fun displayDialog(context: Context?, messageId: Int) {
        displayDialog(context, context!!.getString(messageId))
    }

    fun displayDialog(context: Context?, message: String, listener: OnItemClickListener? = null) {
        displayDialog(context, null, message, listener)
    }

    fun displayDialog(context: Context?, title: String?, message: String, listener: OnItemClickListener?) {
        AlertDialog.Builder(context!!)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
                listener?.onItemClick(0)
            }
            .show()
    }

    /** OK calls the listener; Cancel only closes the dialog. */
    fun displayDialogOkCancel(context: Context?, message: String, listener: OnItemClickListener) {
        AlertDialog.Builder(context!!)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
                listener.onItemClick(0)
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /** OK calls onFirstItemClick, Cancel calls onSecondItemClick. */
    fun displayDialogOkCancel(context: Context?, message: String, listener: OnDoubleItemClickListener) {
        AlertDialog.Builder(context!!)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
                listener.onFirstItemClick(0)
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog.dismiss()
                listener.onSecondItemClick(0)
            }
            .show()
    }
}
