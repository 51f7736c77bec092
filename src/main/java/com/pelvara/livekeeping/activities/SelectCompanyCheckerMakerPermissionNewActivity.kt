/*
 * Lets the main user change the checker and maker flags of one entry in ApplicationLoader's shared
 * selectCompanyModels list, chosen by the "position" intent extra. onCreate sets two switches from
 * that entry, and a tap anywhere on either row flips its switch. On submit, the entry's ids, both
 * switch states and its unchanged isAdmin flag are posted to the updateUsersRoles endpoint. The
 * new flags are written back into the shared model only after a successful reply, and then the
 * screen closes.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonObject

class SelectCompanyCheckerMakerPermissionNewActivity : AppCompatActivity() {

    /**
     * Index into ApplicationLoader's selectCompanyModels; it stays 0 when no position extra is
     * passed, so entry 0 is edited.
     */
    private var companyPosition: Int = 0

    //------------------------------------------------------------------------------------------------------------------
    //    ON CREATE
    //------------------------------------------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_company_checker_maker_permission_new)

        (findViewById(R.id.ivRight) as ImageView).setImageResource(R.drawable.ic_action_search)

        (findViewById(R.id.tvTitle) as AutoResizeTextView?)?.text =
            resources.getString(R.string.str_checker_maker_permission)

        (findViewById(R.id.llLeft) as LinearLayout).setOnClickListener {
            onBackPressed()
        }

        (findViewById(R.id.llRight) as LinearLayout).visibility = View.INVISIBLE

        // The default of 0 matches the field's initial value, so a missing extra still selects the
        // first entry.
        if (intent.hasExtra("position")) companyPosition = intent.getIntExtra("position", 0)

        (findViewById(R.id.llChecker) as LinearLayout).setOnClickListener {
            (findViewById(R.id.scChecker) as SwitchCompat).isChecked =
                !(findViewById(R.id.scChecker) as SwitchCompat).isChecked
        }

        (findViewById(R.id.llMaker) as LinearLayout).setOnClickListener {
            (findViewById(R.id.scMaker) as SwitchCompat).isChecked =
                !(findViewById(R.id.scMaker) as SwitchCompat).isChecked
        }

        (findViewById(R.id.scChecker) as SwitchCompat).isChecked =
            ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isChecker
        (findViewById(R.id.scMaker) as SwitchCompat).isChecked =
            ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isMaker

        (findViewById(R.id.btnSubmit) as Button).setOnClickListener {
            // Submission reads the switches at tap time, not the values they were first set to.
            onClickSubmit()
        }

    }

    //------------------------------------------------------------------------------------------------------------------
    //    ON CLICK SUBMIT
    //------------------------------------------------------------------------------------------------------------------
    private fun onClickSubmit() {
        // The body describes the edited entry by its permission, company and user ids.
        val jsonObject = JsonObject()
        jsonObject.addProperty(
            "permission_id",
            ApplicationLoader.getInstance().selectCompanyModels[companyPosition].permissionId
        )
        jsonObject.addProperty(
            "companyId",
            ApplicationLoader.getInstance().selectCompanyModels[companyPosition].companyId
        )
        jsonObject.addProperty(
            "userId",
            ApplicationLoader.getInstance().selectCompanyModels[companyPosition].userId
        )
        // mainUserId is the logged-in user making the change, while userId above is the entry's
        // user whose roles are updated.
        jsonObject.addProperty("mainUserId", LoginHelper.getInstance().userData.userId)
        // Both flags go as JSON booleans taken from the current switch positions.
        jsonObject.addProperty("isChecker", (findViewById(R.id.scChecker) as SwitchCompat).isChecked)
        jsonObject.addProperty("isMaker", (findViewById(R.id.scMaker) as SwitchCompat).isChecked)
        // isAdmin has no control on this screen and is sent back exactly as stored in the model.
        jsonObject.addProperty(
            "isAdmin",
            ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isAdmin
        )

        ApiCallingHelper().callPostApi(this,
            WebLinks.getUrl("UserPermissions/updateUsersRoles"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        // The switches are read again here, so the shared model takes whatever
                        // they show when the reply arrives.
                        ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isChecker =
                            (findViewById(R.id.scChecker) as SwitchCompat).isChecked
                        ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isMaker =
                            (findViewById(R.id.scMaker) as SwitchCompat).isChecked
                        // Closes the screen only after the model update, so the previous screen
                        // sees the new flags in the shared list.
                        onBackPressed()
                    } catch (e: Exception) {
                        // If the write-back fails, the error is only logged and the screen stays
                        // open.
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {

                }
            })
    }

    //------------------------------------------------------------------------------------------------------------------
    //    ON BACK PRESSED
    //------------------------------------------------------------------------------------------------------------------
    override fun onBackPressed() {
        // Back always ends the activity. Unsubmitted switch changes are dropped, because the model
        // is changed only in onSuccess.
        Utility.killActivity(this)
    }


}
