/*
 * Verifies a one-time code for the email held in ApplicationLoader. onCreate reads that email and
 * mobile number once, then wires the buttons: send and resend both post the email to the
 * troubleshoot endpoint and, on success, show the verify section. Verify runs checkValidation
 * first, then posts email and code. On success the screen is handed to Utility.killActivity and
 * LoggedInUserActivity is opened. Failures only show a toast.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.utils.Utility
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_otp.*

class OTPActivity : AppCompatActivity() {

    // Both requests send this value as the email key, so it must be set in onCreate before any
    // button is clicked.
    private var email = ""
    private var mobileNumber = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)

        email = ApplicationLoader.getInstance().emailOtp
        mobileNumber = ApplicationLoader.getInstance().mobileOtp

        // Show the mobile number masked: first digit and last four digits only
        if (mobileNumber.isNotEmpty())
            // For example, 9876543210 becomes 9XXXXX3210, kept inside the localized sentence.
            tvLoggedText.text =
                resources.getString(
                    R.string.str_we_have_sent_sms_question, mobileNumber.substring(
                        0,
                        1
                    ) + "XXXXX" + mobileNumber.substring(
                        mobileNumber.length - 4,
                        mobileNumber.length
                    )
                )

        pnOTP.setTextSize(18);
        pnOTP.setTextColor(resources.getColor(R.color.colorBlack));

        // Send and resend run the same request; only the button differs.
        btnSendOTP.setOnClickListener {
            callTroubleShoot()
        }
        btnVerifyOTP.setOnClickListener {
            if (checkValidation())
                callVerifyOTP()
        }
        btnResendOTP.setOnClickListener {
            callTroubleShoot()
        }
    }

    private fun callTroubleShoot() {

        val obj = JsonObject()
        obj.addProperty("email", email)
        ApiCallingHelper().callPostApi(this,
            WebLinks.getUrl("User/troubleshoot"), obj, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // The code entry and verify button become visible only after a send succeeds.
                    llVerifyOTP.visibility = View.VISIBLE
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }
            })

    }

    // An empty value gets its own message first; otherwise the length must equal pinLength. For
    // example, with pinLength 4, the value 12 shows the valid-OTP dialog and nothing is sent.
    private fun checkValidation(): Boolean {
        if (pnOTP.value.isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_enter_otp)
            return false
        } else if (pnOTP.value.length != pnOTP.pinLength) {
            ToastHelper.displayDialog(this, R.string.str_enter_valid_otp)
            return false
        } else
            return true
    }

    private fun callVerifyOTP() {

        val obj = JsonObject()
        obj.addProperty("email", email)
        obj.addProperty("otp", pnOTP.value)
        ApiCallingHelper().callPostApi(this,
            WebLinks.getUrl("User/verifyOtp"), obj, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // Runs the overridden back handler, so this screen goes to
                    // Utility.killActivity before the next one is opened.
                    onBackPressed()
                    Utility.callActivity(
                        this@OTPActivity,
                        LoggedInUserActivity::class.java,
                        "email",
                        email
                    )
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }
            })

    }

    // Back navigation always goes through Utility.killActivity, never through the default handler.
    override fun onBackPressed() {
        Utility.killActivity(this)
    }

}
