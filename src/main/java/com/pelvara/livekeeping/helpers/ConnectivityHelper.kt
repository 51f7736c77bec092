package com.pelvara.livekeeping.helpers

import android.content.Context
import android.net.ConnectivityManager
import com.pelvara.livekeeping.ApplicationLoader

object ConnectivityHelper {

    /** Despite its name, true when there is NO network connection (both callers read it so). */
    @Suppress("DEPRECATION")
    fun isConnectingToInternet(): Boolean {
        val manager = ApplicationLoader.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected != true
    }
}
