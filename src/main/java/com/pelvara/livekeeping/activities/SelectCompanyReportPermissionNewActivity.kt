/*
 * Lets the user edit three report permissions (balance sheet, trial balance, profit and loss) for
 * one entry of the shared selectCompanyModels list held by ApplicationLoader. The entry is chosen
 * by the "position" intent extra. Its stored flags seed three switches, and tapping a switch's row
 * flips it. Submit posts the switch states to the server. Only on success are the states copied
 * back into the shared entry and the screen closed.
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

class SelectCompanyReportPermissionNewActivity : AppCompatActivity() {

    /**
     * Index into ApplicationLoader's selectCompanyModels, used by every read and write here. It
     * must be a valid index, or the lookups throw.
     */
    private var companyPosition: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_company_report_permission_new)

        val ivRightSearch: ImageView = findViewById(R.id.ivRight)
        ivRightSearch.setImageResource(R.drawable.ic_action_search)

        val tvTitle: AutoResizeTextView? = findViewById(R.id.tvTitle)
        tvTitle?.setText(resources.getString(R.string.str_report_permissions))

        // The back arrow and the system back both go through the overridden onBackPressed below.
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener { onBackPressed() }
        val llRight: LinearLayout = findViewById(R.id.llRight)
        llRight.visibility = View.INVISIBLE

        // Without the extra, the index stays 0, so the first company entry is edited.
        if (intent.hasExtra("position")) {
            companyPosition = intent.getIntExtra("position", 0)
        }

        // Each row toggles its own switch, so a tap anywhere on the row has the same effect as a
        // tap on the switch.
        findViewById<LinearLayout>(R.id.llBalanceSheet).setOnClickListener {
            findViewById<SwitchCompat>(R.id.scBalanceSheet).isChecked = !findViewById<SwitchCompat>(R.id.scBalanceSheet).isChecked
        }

        findViewById<LinearLayout>(R.id.llTrialBalance).setOnClickListener {
            findViewById<SwitchCompat>(R.id.scTrialBalance).isChecked = !findViewById<SwitchCompat>(R.id.scTrialBalance).isChecked
        }

        findViewById<LinearLayout>(R.id.llProfitLoss).setOnClickListener {
            findViewById<SwitchCompat>(R.id.scProfitLoss).isChecked = !findViewById<SwitchCompat>(R.id.scProfitLoss).isChecked
        }


        // Shows the currently stored permissions, so an unchanged submit sends the same values
        // back.
        findViewById<SwitchCompat>(R.id.scBalanceSheet).isChecked = ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isBalanceSheet
        findViewById<SwitchCompat>(R.id.scTrialBalance).isChecked = ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isTrialBalance
        findViewById<SwitchCompat>(R.id.scProfitLoss).isChecked = ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isProfitLoss

        findViewById<Button>(R.id.btnSubmit).setOnClickListener { onClickSubmit() }
    }

    /**
     * Builds a body such as {"permission_id":…, "companyId":…, "userId":…, "mainUserId":…,
     * "reports":{"isBalanceSheet":true, "isProfitLoss":false, "isTrialBalance":true}}. The ids
     * come from the selected entry, and mainUserId comes from the logged-in user.
     */
    private fun onClickSubmit() {

        val jsonObject = JsonObject()
        jsonObject.addProperty("permission_id", ApplicationLoader.getInstance().selectCompanyModels[companyPosition].permissionId)
        jsonObject.addProperty("companyId", ApplicationLoader.getInstance().selectCompanyModels[companyPosition].companyId)
        jsonObject.addProperty("userId", ApplicationLoader.getInstance().selectCompanyModels[companyPosition].userId)
        jsonObject.addProperty("mainUserId", LoginHelper.getInstance().userData.userId)

        val reportObject = JsonObject()

        reportObject.addProperty("isBalanceSheet",findViewById<SwitchCompat>(R.id.scBalanceSheet).isChecked)
        reportObject.addProperty("isProfitLoss",findViewById<SwitchCompat>(R.id.scProfitLoss).isChecked)
        reportObject.addProperty("isTrialBalance",findViewById<SwitchCompat>(R.id.scTrialBalance).isChecked)

        jsonObject.add("reports", reportObject)

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("UserPermissions/updateReportsPermissions"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                try {

                    // The shared entry is changed only after the server accepts, so it keeps its
                    // old flags until a successful response. The switches are read again at this
                    // point rather than taken from the sent body.
                    ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isBalanceSheet = findViewById<SwitchCompat>(R.id.scBalanceSheet).isChecked
                    ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isTrialBalance = findViewById<SwitchCompat>(R.id.scTrialBalance).isChecked
                    ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isProfitLoss = findViewById<SwitchCompat>(R.id.scProfitLoss).isChecked

                    onBackPressed()

                } catch (e: Exception) {
                    LogHelper.e(e.message)
                }
            }

            override fun onFailure(errorMessage: String) {

            }
        })
    }

    /**
     * Submit and back both close the screen through Utility.killActivity.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }

}
