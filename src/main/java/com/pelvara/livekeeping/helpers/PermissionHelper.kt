package com.pelvara.livekeeping.helpers

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Runtime permissions for one activity. checkPermissions answers true when all are held, and
 * otherwise asks for the missing ones; the activity hands its onRequestPermissionsResult here, and
 * permissionApprove runs once every permission of that request was granted.
 */
class PermissionHelper private constructor(private val activity: Activity) {

    interface OnPermissionHelper {
        fun permissionApprove()
    }

    companion object {
        private const val REQUEST_CODE = 1001

        fun getInstance(activity: Activity): PermissionHelper = PermissionHelper(activity)
    }

    fun checkPermissions(permissions: Array<String>): Boolean {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) return true
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_CODE)
        return false
    }

    @JvmName("checkPermissionsVararg")
    fun checkPermissions(vararg permissions: String): Boolean = checkPermissions(arrayOf(*permissions))

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String?>, grantResults: IntArray, listener: OnPermissionHelper) {
        if (requestCode == REQUEST_CODE && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            listener.permissionApprove()
        }
    }
}
