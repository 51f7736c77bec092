/*
 * Lets the user turn Google Assistant on or off and set its pass code, then saves both to the
 * server. The switch and code field start from the stored user data. Save requires a non-empty
 * code only when the switch is on, posts the flag and code, and on success writes the same values
 * back into the stored user before closing.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.utils.Utility
import com.google.gson.JsonObject

import kotlinx.android.synthetic.main.activity_configuration_google_assistant.*

class ConfigurationGoogleAssistantActivity : AppCompatActivity(){


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configuration_google_assistant)
        tvTitle?.text = resources.getString(R.string.str_google_assistant)
        llLeft.setOnClickListener { onBackPressed() }
        llRight.visibility = View.INVISIBLE

        // Initial state comes from the locally stored user, not from a server fetch.
        switchgoogleassistant.isChecked=LoginHelper.getInstance().userData.isGoogleAssistant
        etCode.setText(LoginHelper.getInstance().userData.googlePassCode)

        btnSave.setOnClickListener { onClickSave() }
    }

    private fun onClickSave() {
        // An empty code blocks saving only while enabled; when the switch is off, an empty code is
        // allowed.
        if(switchgoogleassistant.isChecked){
            if(etCode.text.toString().length==0){
                ToastHelper.displayInfo(R.string.str_enter_code)
                return
            }
        }
        val jsonRequest=JsonObject()
        jsonRequest.addProperty("userId", LoginHelper.getInstance().userData.userId )

        jsonRequest.addProperty("isGoogleAssistant", switchgoogleassistant.isChecked)

        // When disabled, an empty pass code is sent, so turning the feature off also clears the
        // code.
        jsonRequest.addProperty("googlePassCode", if (switchgoogleassistant.isChecked) etCode.text.toString() else "")

        // Captures what was sent before the asynchronous call, so the stored user matches the
        // request even if the switch or text changes before the response arrives.
        val sentIsGoogleAssistant = switchgoogleassistant.isChecked
        val sentPassCode = if (sentIsGoogleAssistant) etCode.text.toString() else ""
        val apiCallingHelper=ApiCallingHelper()

        apiCallingHelper.callPostApi(this,WebLinks.getUrl("Configuration/updateGoogleAssistantDetails"),jsonRequest,object:ApiCallingInterface{
            override fun onSuccess(response: String, message: String) {
                val user=LoginHelper.getInstance().userData
                user.isGoogleAssistant = sentIsGoogleAssistant
                user.googlePassCode = sentPassCode
                LoginHelper.getInstance().userData = user
                onBackPressed()
            }

            // A failure is only logged, with no toast, and the screen stays open with the user's
            // edits.
            override fun onFailure(errorMessage: String) {
                LogHelper.e(errorMessage)
            }
        })
    }

    // Back closes the screen directly, and the success callback reuses it to leave after saving.
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
