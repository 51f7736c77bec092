/*
 * Builds an absolute path for a new PDF report under external storage's Documents folder, then a
 * folder named by the app_name string, then Reports, creating each missing level first, since
 * mkdir makes only one level.
 */
package com.pelvara.livekeeping.helpers

import android.os.Environment
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import java.io.File

object FileHelper {

    private val filePath = Environment.getExternalStorageDirectory()

    fun getPdfFilePath(name: String): String {
        var path = File(filePath, Environment.DIRECTORY_DOCUMENTS)

        if (!path.isDirectory)
            path.mkdir()

        path = File(path, ApplicationLoader.getInstance().resources.getString(R.string.app_name))

        if (!path.isDirectory)
            path.mkdir()

        path = File(path, "Reports")

        if (!path.isDirectory)
            path.mkdir()

        val currentTimeMillis = System.currentTimeMillis()
        // A name of Sales becomes Sales_<millis>.pdf, so repeated calls rarely collide; only the
        // path is returned and the file itself is not created here.
        val finalName = "${name}_${currentTimeMillis}.pdf"
        return File(path, finalName).absolutePath
    }
}
