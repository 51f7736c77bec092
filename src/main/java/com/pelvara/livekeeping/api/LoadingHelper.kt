/*
 * Shows a non-cancellable loading dialog with a transparent, undimmed window, shared across the
 * app through one lazily created instance. Callers get the instance, call a show overload with an
 * activity context, and later call dismiss. Show returns early while a dialog is already showing,
 * so repeated calls do not stack dialogs. The dialog and its context stay in instance fields until
 * dismiss clears them. Exceptions in show or dismiss are logged, not thrown.
 */
package com.pelvara.livekeeping.api

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.helpers.LogHelper

class LoadingHelper private constructor() {

    private var dialog: Dialog? = null
    private var mContext: Context? = null

    companion object {

        private var instance: LoadingHelper? = null

        /**
         * Creates the instance on the first call and returns that same instance on every later
         * call.
         */
        fun getInstance(): LoadingHelper {
            if (null == instance) {
                instance = LoadingHelper()
            }
            return instance as LoadingHelper
        }
    }

    /**
     * True only when a dialog exists and is showing; dismiss nulls the field, so this returns
     * false after it.
     */
    fun isDialogShowing(): Boolean {

        dialog?.let {
            if (it.isShowing)
                return it.isShowing
        }
        return false
    }

    fun show(mContext: Context) {

        try {
            if (checkProgressOpen())
                return
            this.mContext = mContext
            // The context must be an AppCompatActivity: any other context fails this cast, the
            // catch logs it, and no dialog appears.
            if ((mContext as AppCompatActivity).isFinishing)
                return
            val inflater = LayoutInflater.from(mContext)
            val dialogLayout: View = inflater.inflate(R.layout.dialog_progress, null)
            // Glide loads the loader drawable into the layout's image view, tied to the stored
            // context.
            Glide.with(this.mContext!!).load(R.drawable.loader).into(dialogLayout.findViewById<ImageView>(R.id.loading_progress_bar))
            dialog = Dialog(mContext, R.style.DialogTheme)
            dialog!!.setCancelable(false)
            dialog!!.setCanceledOnTouchOutside(false)
            dialog!!.setContentView(dialogLayout)
            val window: Window? = dialog!!.window
            window?.let {
                it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // The transparent background plus the cleared dim flag leave the screen behind
                // fully visible around the loader.
                it.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
            dialog?.apply {
                if (!isShowing) show()
            }
        } catch (e: Exception) {
            LogHelper.e(e.message)
        }
    }

    /**
     * Same steps as show(Context), plus asking for the soft keyboard to stay visible while the
     * dialog is up.
     */
    fun show(mContext: Context, keyboardStatus: Boolean) {

        try {
            if (checkProgressOpen())
                return
            this.mContext = mContext
            if ((mContext as AppCompatActivity).isFinishing)
                return
            val inflater = LayoutInflater.from(mContext)
            val dialogLayout: View = inflater.inflate(R.layout.dialog_progress, null)
            Glide.with(this.mContext!!).load(R.drawable.loader).into(dialogLayout.findViewById<ImageView>(R.id.loading_progress_bar))
            dialog = Dialog(mContext, R.style.DialogTheme)
            dialog!!.setCancelable(false)
            dialog!!.setCanceledOnTouchOutside(false)
            dialog!!.setContentView(dialogLayout)
            val window: Window? = dialog!!.window
            window?.let {
                it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                it.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                it.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            }
            dialog?.apply {
                if (!isShowing) show()
            }
        } catch (e: Exception) {
            LogHelper.e(e.message)
        }
    }

    fun dismiss() {
        try {
            dialog?.let { dialog ->
                dialog.dismiss()
            }
        } catch (e: Exception) {
            LogHelper.e(e.message)
        } finally {
            // Done in finally so the fields are cleared even if dismiss throws; the next show then
            // builds a fresh dialog.
            dialog = null
            mContext = null
        }
    }

    /**
     * Lets show skip building a second dialog while one is still on screen.
     */
    private fun checkProgressOpen(): Boolean {
        dialog?.let { return it.isShowing }
        return false
    }
}
