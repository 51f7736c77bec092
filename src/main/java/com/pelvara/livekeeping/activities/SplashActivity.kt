/*
 * Decides where the app goes after a one-second splash delay, and for a logged-in user refreshes
 * the stored profile before opening the main screen. init posts the routing step. Logged-out users
 * go to the intro or login screen depending on a session flag. Logged-in users pass through
 * checkInternet, which either shows a retry dialog or posts the profile request. A successful
 * reply is copied into LoginHelper's user data, while a failed one shows a dialog that clears that
 * data and returns to login.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.ConnectivityHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.prefs.SessionManager
import com.pelvara.livekeeping.utils.Utility
import com.google.gson.JsonObject
import org.json.JSONObject

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        LogHelper.e("value--" +LoginHelper.getInstance().isLoggedIn)

        init()
    }


    private fun init() {
        try {
            // The try only guards posting the runnable; an exception thrown inside it a second
            // later runs outside this block.
            Handler().postDelayed({
                if (LoginHelper.getInstance().isLoggedIn) {
                    checkInternet()
                } else {
                    if (SessionManager.getSessionBoolean()){
                        Utility.callNewActivity(this,IntroActivity::class.java)
                    } else {
                        Utility.callNewActivity(this, LoginActivity::class.java)
                    }
                    // Only the logged-out branch calls finish() itself; the logged-in branch does
                    // not call it here.
                    finish()
                }
            }, 1000)
        } catch (e: Exception) {
            LogHelper.e("oncreateex",e.message)
        }

    }

    /**
     * Retry calls back into this method, so the dialog keeps reappearing until the connectivity
     * check takes the request branch.
     */
    private fun checkInternet() {
        if (ConnectivityHelper.isConnectingToInternet()) {
            openRetryDialog()
        } else {
            sendRequestFetchProfile()
        }
    }

    private fun openRetryDialog() {
        try {
            val builder = AlertDialog.Builder(this)
            // Not cancelable, so the dialog closes only through Retry or Exit.
            builder.setCancelable(false)
            builder.setMessage(resources.getString(R.string.no_internet_connection))
            builder.setPositiveButton(R.string.str_retry) { dialog, _ ->
                dialog.dismiss()
                checkInternet()
            }.setNegativeButton(R.string.str_exit) { dialog, _ ->
                dialog.dismiss()
                // Exit falls to the default back handling, which this activity does not override.
                onBackPressed()
            }
            // Showing a dialog for an activity that is finishing can fail with a bad window token,
            // so it is skipped in that case.
            if (!isFinishing) {
                builder.create().show()
            }
        } catch (e: Exception) {
            LogHelper.e(e.message)
        }
    }

    private fun sendRequestFetchProfile() {
        val jsonObjectBody = JsonObject()
        jsonObjectBody.addProperty("userId", LoginHelper.getInstance().userData.mainUserId)

        val api = ApiCallingHelper()
        api.callPostApi(this, WebLinks.getUrl("User"), jsonObjectBody, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                try {
                    val jsonObject = JSONObject(response)
                    val data = jsonObject.getJSONObject("data")
                    // Fields are set one by one. A missing key or wrong type throws, which leaves
                    // the fields set before it changed on this object and skips the write-back
                    // below.
                    val userData = LoginHelper.getInstance().userData.apply {
                        isVerified = data.getBoolean("isVerified")
                        isPaid = data.getBoolean("isPaid")
                        startDate = data.getString("startDate")
                        endDate = data.getString("endDate")
                        serverDate = data.getString("serverDate")
                        apiVersion = data.getString("androidApiVersion")
                        resellerCode = data.getString("resellerCode")
                        pinCode = data.getString("pinCode")
                    }
                    // The updated object is assigned back through the userData setter.
                    LoginHelper.getInstance().userData = userData
                } catch (e: Exception) {
                    LogHelper.e(e.message)
                }
                // This call sits outside the try, so the main screen opens even when parsing the
                // reply failed.
                Utility.callNewActivity(this@SplashActivity, MainActivity::class.java)
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayDialog(this@SplashActivity, errorMessage, object : OnItemClickListener {
                    override fun onItemClick(position: Int) {
                        // Every failure, whatever its message, clears the user data and goes to
                        // login once the dialog reports a click.
                        LoginHelper.getInstance().clearUserData()
                        Utility.callNewActivity(this@SplashActivity, LoginActivity::class.java)
                    }
                })
            }

        }, false)
    }

     /**
      * Reads data.apiDetails.androidApiVersion and updates only apiVersion in the cached user
      * data. Parse errors are logged, and request failures are shown through
      * ToastHelper.displayInfo.
      */
     fun sendRequestAPIVersions() {
        val api = ApiCallingHelper()
        api.callGetApi(this, WebLinks.getUrl("APIVersion"), object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                try {
                    val jsonObject = JSONObject(response)
                    val data = jsonObject.getJSONObject("data")
                    val jsonObjectApiDetails=data.getJSONObject("apiDetails")

                    val userData = LoginHelper.getInstance().userData.apply {
                        apiVersion = jsonObjectApiDetails.getString("androidApiVersion")
                    }
                    LoginHelper.getInstance().userData = userData
                } catch (e: Exception) {
                    LogHelper.e(e.message)
                }
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        }, false)
    }

}
