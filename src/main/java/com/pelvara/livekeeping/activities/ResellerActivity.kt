/*
 * Shows the reseller partner's name, email and mobile number, fetched from the server, and lets
 * the user tap the email to compose a message or the phone to open the dialer. onCreate wires the
 * header buttons and contact listeners, then calls callResellerCode. Its success callback fills
 * the text views that the email and phone taps later read. When the activity is started with a
 * "resellerCode" extra, the back button is hidden and disabled through isBackEnabled. The logout
 * icon then becomes the way out: after the user confirms, it runs sendRequestLogout.
 */
package com.pelvara.livekeeping.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.prefs.SessionManager
import com.pelvara.livekeeping.utils.Utility
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_reseller.*
import org.json.JSONObject

class ResellerActivity : AppCompatActivity() {

    /**
     * Read by onBackPressed. It is false only when a "resellerCode" extra was passed, and then
     * both the header back button and the system back key do nothing.
     */
    private var isBackEnabled: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reseller)

        // The logout button starts hidden and becomes visible only in the reseller-code branch
        // below.
        llRight.visibility = View.INVISIBLE
        ivRight.setImageResource(R.drawable.ic_logout_white)

        llLeft.setOnClickListener {
            onBackPressed()
        }

        llRight.setOnClickListener {
            // Logout runs only after the user confirms this dialog. The position passed to the
            // listener is ignored.
            ToastHelper.displayDialogOkCancel(this, resources.getString(R.string.str_are_you_sure_you_want_to_logout), object : OnItemClickListener {
                override fun onItemClick(position: Int) {
                    this@ResellerActivity.sendRequestLogout()
                }
            })
        }

        tvTitle.text = resources.getString(R.string.str_contact_us)
        isBackEnabled = true
        // Opened with a reseller code: back navigation is disabled and logout is offered instead
        if (intent.hasExtra("resellerCode")) {
            llLeft.visibility = View.INVISIBLE
            llRight.visibility = View.VISIBLE
            isBackEnabled = false
        }
        tvYourPartnerEmail.setOnClickListener {
            // The contact fields stay empty until callResellerCode succeeds, so a tap before the
            // response arrives does nothing.
            if (tvYourPartnerEmail.text.toString().length > 0)
                onEmail(tvYourPartnerEmail.text.toString())
        }
        tvYourPartnerPhone.setOnClickListener {
            if (tvYourPartnerPhone.text.toString().length > 0)
                onCall(tvYourPartnerPhone.text.toString())
        }
        tvCompanyEmail.setOnClickListener {
            if (tvCompanyEmail.text.toString().length > 0)
                onEmail(tvCompanyEmail.text.toString())
        }
        tvCompanyPhone.setOnClickListener {
            if (tvCompanyPhone.text.toString().length > 0)
                onCall(tvCompanyPhone.text.toString())
        }


        callResellerCode()
    }


    private fun callResellerCode() {
        val params = JsonObject()
        // The request uses the reseller code stored with the logged-in user, not the intent extra.
        // The extra only decides whether back navigation is disabled.
        params.addProperty("resellerCode", LoginHelper.getInstance().userData.resellerCode)
        ApiCallingHelper().callPostApi(this,
                WebLinks.getUrl("Login/getResellerDetails"), params, object : ApiCallingInterface {
            override fun onFailure(errorMessage: String) {
            }

            override fun onSuccess(response: String, message: String) {
                // Expects data.details to hold "name", "email" and "mobile". A missing key makes
                // getJSONObject or getString throw JSONException.
                val jsonObject = JSONObject(response).getJSONObject("data")
                val jsonObjectDetails = jsonObject.getJSONObject("details")
                tvName.text = jsonObjectDetails.getString("name")
                tvYourPartnerEmail.text = jsonObjectDetails.getString("email")
                tvYourPartnerPhone.text = jsonObjectDetails.getString("mobile")
            }

        })
    }


    internal fun sendRequestLogout() {
        val params = JsonObject()
        // The logout body identifies the main user, the master-key flag, the push token and the
        // device id, so the server can end this device's session.
        params.addProperty("userId", LoginHelper.getInstance().userData.mainUserId)
        params.addProperty("isMasterKey", LoginHelper.getInstance().userData.isMasterKey)
        params.addProperty("deviceToken", FirebaseInstanceId.getInstance().token)
        params.addProperty("deviceId", ApplicationLoader.getInstance().android_id)

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("User/logout"), params, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                try {
                    // Local user data and the API-version flag are cleared only after the server
                    // confirms logout, and then the login screen opens. An exception here is only
                    // logged, so the user stays on this screen.
                    LoginHelper.getInstance().clearUserData()
                    SessionManager.setSessionBooleanForApiVersion(false)
                    Utility.callNewActivity(this@ResellerActivity, LoginActivity::class.java)
                } catch (e: Exception) {
                    LogHelper.e(e.message)
                }
            }

            override fun onFailure(errorMessage: String) {}
        })
    }

    private fun onCall(number: String) {
        val intent = Intent(Intent.ACTION_DIAL)
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        intent.data = Uri.parse("tel:$number")
        startActivity(intent)
    }

    private fun onEmail(email: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.data = Uri.parse("mailto:")
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        intent.putExtra(Intent.EXTRA_SUBJECT, "")
        intent.putExtra(Intent.EXTRA_TEXT, "")
        // This second type assignment replaces "text/plain", so the chooser offers apps that
        // handle message/rfc822.
        intent.type = "message/rfc822"
        try {
            startActivity(Intent.createChooser(intent, "Send email using..."))
        } catch (ex: ActivityNotFoundException) {
            // Reached when no installed app can take the send intent.
            ToastHelper.displayInfo(ex.message!!)
        }

    }

    override fun onBackPressed() {
        // When back is disabled the key press is consumed and the activity stays open.
        if (isBackEnabled) {
            Utility.killActivity(this)
        }
    }
}
