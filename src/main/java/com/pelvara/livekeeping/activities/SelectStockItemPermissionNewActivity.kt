/*
 * Edits two stock item permissions, amount access and average purchase rate access, for one entry
 * of the cached company list in ApplicationLoader. The entry is chosen by the "position" extra,
 * and its current flags set the two switches when the screen opens. Tapping either row flips its
 * switch. Submit posts the switch states together with that entry's permission, company and user
 * IDs. Only after the server reports success are the states written back to the cached entry and
 * the screen closed.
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

class SelectStockItemPermissionNewActivity : AppCompatActivity() {
    /**
     * Index into ApplicationLoader's selectCompanyModels, 0 when no "position" extra is given;
     * onCreate, submit and the success handler all use this same entry.
     */
    private var companyPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_stock_item_permission_new)
        findViewById<ImageView>(R.id.ivRight).setImageResource(R.drawable.ic_action_search)
        findViewById<AutoResizeTextView>(R.id.tvTitle)?.text =
            resources.getString(R.string.str_itemss_permission)
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener {
            this.onBackPressed()
        }
        // The right toolbar area is hidden, so it shows nothing and takes no taps.
        findViewById<LinearLayout>(R.id.llRight).visibility = View.INVISIBLE
        if (intent.hasExtra("position")) {
            companyPosition = intent.getIntExtra("position", 0)
        }
        // Tapping anywhere on the row flips the switch, as tapping the switch itself does.
        findViewById<LinearLayout>(R.id.llAmount).setOnClickListener {
            findViewById<SwitchCompat>(R.id.scAmount).isChecked =
                !findViewById<SwitchCompat>(R.id.scAmount).isChecked
        }
        findViewById<LinearLayout>(R.id.llAverageRate).setOnClickListener {
            findViewById<SwitchCompat>(R.id.scAvgPerchaseRate).isChecked =
                !findViewById<SwitchCompat>(R.id.scAvgPerchaseRate).isChecked
        }
        // The switches start from the cached entry, so they show the last state saved through this
        // screen or loaded into that list.
        findViewById<SwitchCompat>(R.id.scAmount).isChecked =
            ApplicationLoader.getInstance().selectCompanyModels[companyPosition].hasAmtAccess
        findViewById<SwitchCompat>(R.id.scAvgPerchaseRate).isChecked =
            ApplicationLoader.getInstance().selectCompanyModels[companyPosition].hasAvgPerchaseRate

        findViewById<Button>(R.id.btnItemSubmit).setOnClickListener {
            onClickSubmit()
        }
    }

    /**
     * Back closes the screen at once through Utility.killActivity; onSuccess calls this to close
     * after saving.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }

    private fun onClickSubmit() {
        val param = JsonObject()
        param.addProperty("mainUserId", LoginHelper.getInstance().userData.userId)
        param.addProperty(
            "permission_id",
            ApplicationLoader.getInstance().selectCompanyModels[companyPosition].permissionId
        )
        param.addProperty(
            "companyId",
            ApplicationLoader.getInstance().selectCompanyModels[companyPosition].companyId
        )
        param.addProperty(
            "userId",
            ApplicationLoader.getInstance().selectCompanyModels[companyPosition].userId
        )

        // Example body part: {"hasAvgPerRateAccess": true, "hasAmountAccess": false} under the key
        // "stockItemAccessibility".
        val stockItemAccessibilityObject = JsonObject()
        stockItemAccessibilityObject.addProperty(
            "hasAvgPerRateAccess",
            findViewById<SwitchCompat>(R.id.scAvgPerchaseRate).isChecked
        )
        stockItemAccessibilityObject.addProperty(
            "hasAmountAccess",
            findViewById<SwitchCompat>(R.id.scAmount).isChecked
        )
        param.add("stockItemAccessibility", stockItemAccessibilityObject)
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("UserPermissions/updateStockItemAccessibilityPermissions"),
            param,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        // The cache is updated only on success, using the switch states at the
                        // time the response arrives.
                        ApplicationLoader.getInstance().selectCompanyModels[companyPosition]
                            .hasAmtAccess =
                            findViewById<SwitchCompat>(R.id.scAmount).isChecked
                        ApplicationLoader.getInstance().selectCompanyModels[companyPosition]
                            .hasAvgPerchaseRate =
                            findViewById<SwitchCompat>(R.id.scAvgPerchaseRate).isChecked
                        onBackPressed()
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                // On failure nothing changes: the cached entry keeps its old flags and the screen
                // stays open with the user's switch states.
                override fun onFailure(errorMessage: String) {
                }
            })
    }
}
