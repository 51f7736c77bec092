/*
 * Shows one company's ten voucher write permissions as switches and posts any changes to the
 * server. The company is chosen by an integer index passed as the "position" intent extra. That
 * index points into the company list shared through ApplicationLoader. onCreate fills each switch
 * from that entry, and tapping the submit button sends the nested JSON payload built by
 * onClickSubmit. Only a successful response writes the switch states back into the shared entry
 * and closes the screen; a failed request changes nothing.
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
import com.pelvara.livekeeping.models.SelectCompanyModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonObject

class SelectCompanyVoucherWritePermissionNewActivity : AppCompatActivity() {

    /**
     * Index into ApplicationLoader.getInstance().getSelectCompanyModels(), and the same index is
     * read in onCreate, onClickSubmit and the success callback. It stays 0 when no "position"
     * extra is supplied, so the list must hold an entry at this index and keep its order while the
     * screen is open, or each get() call lands on a different company or throws.
     */
    private var companyPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_company_voucher_write_permission_new)
        // The header's right slot gets a search icon here, but its container llRight is set to
        // INVISIBLE a few lines below, so the icon is never shown or tappable on this screen.
        findViewById<ImageView>(R.id.ivRight).setImageResource(R.drawable.ic_action_search)
        findViewById<AutoResizeTextView>(R.id.tvTitle)?.text = resources.getString(R.string.str_voucher_write_permissions)
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
        findViewById<LinearLayout>(R.id.llRight).visibility = View.INVISIBLE
        // getIntExtra already falls back to 0, so the hasExtra check only makes it explicit that a
        // missing extra keeps the field's initial 0.
        if (intent.hasExtra("position")) {
            companyPosition = intent.getIntExtra("position", 0)
        }
        // Each row container flips its own switch, so the whole row works as a tap target.
        // Toggling only changes the local switch state; nothing is saved or sent until the submit
        // button is tapped.
        findViewById<LinearLayout>(R.id.llSales).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                findViewById<SwitchCompat>(R.id.scSales).isChecked = !findViewById<SwitchCompat>(R.id.scSales).isChecked
            }
        })

        findViewById<LinearLayout>(R.id.llPurchase).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                findViewById<SwitchCompat>(R.id.scPurchase).isChecked = !findViewById<SwitchCompat>(R.id.scPurchase).isChecked
            }
        })
        findViewById<LinearLayout>(R.id.llReceipt).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                findViewById<SwitchCompat>(R.id.scReceipt).isChecked = !findViewById<SwitchCompat>(R.id.scReceipt).isChecked
            }
        })
        findViewById<LinearLayout>(R.id.llPayment).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                findViewById<SwitchCompat>(R.id.scPayment).isChecked = !findViewById<SwitchCompat>(R.id.scPayment).isChecked
            }
        })
        findViewById<LinearLayout>(R.id.llSalesOrder).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                findViewById<SwitchCompat>(R.id.scSalesOrder).isChecked = !findViewById<SwitchCompat>(R.id.scSalesOrder).isChecked
            }
        })
        findViewById<LinearLayout>(R.id.llPurchaseOrder).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                findViewById<SwitchCompat>(R.id.scPurchaseOrder).isChecked = !findViewById<SwitchCompat>(R.id.scPurchaseOrder).isChecked
            }
        })
        findViewById<LinearLayout>(R.id.llCreditNote).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                findViewById<SwitchCompat>(R.id.scCreditNote).isChecked = !findViewById<SwitchCompat>(R.id.scCreditNote).isChecked
            }
        })
        findViewById<LinearLayout>(R.id.llDebitNote).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                findViewById<SwitchCompat>(R.id.scDebitNote).isChecked = !findViewById<SwitchCompat>(R.id.scDebitNote).isChecked
            }
        })
        findViewById<LinearLayout>(R.id.llJournal).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                findViewById<SwitchCompat>(R.id.scJournal).isChecked = !findViewById<SwitchCompat>(R.id.scJournal).isChecked
            }
        })
        findViewById<LinearLayout>(R.id.llContra).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                findViewById<SwitchCompat>(R.id.scContra).isChecked = !findViewById<SwitchCompat>(R.id.scContra).isChecked
            }
        })
        // Switch states are loaded from the cached company entry after the row listeners are
        // attached. Setting isChecked here does not trigger those listeners, because they are
        // click listeners on the rows and not change listeners on the switches.
        findViewById<SwitchCompat>(R.id.scSales).isChecked = ApplicationLoader.getInstance().getSelectCompanyModels().get(companyPosition).isWriteSales
        findViewById<SwitchCompat>(R.id.scPurchase).isChecked = ApplicationLoader.getInstance().getSelectCompanyModels().get(companyPosition).isWritePurchase
        findViewById<SwitchCompat>(R.id.scReceipt).isChecked = ApplicationLoader.getInstance().getSelectCompanyModels().get(companyPosition).isWriteReceipt
        findViewById<SwitchCompat>(R.id.scPayment).isChecked = ApplicationLoader.getInstance().getSelectCompanyModels().get(companyPosition).isWritePayment
        findViewById<SwitchCompat>(R.id.scSalesOrder).isChecked = ApplicationLoader.getInstance().getSelectCompanyModels().get(companyPosition).isWriteSalesOrder
        findViewById<SwitchCompat>(R.id.scPurchaseOrder).isChecked = ApplicationLoader.getInstance().getSelectCompanyModels().get(companyPosition).isWritePurchaseOrder
        findViewById<SwitchCompat>(R.id.scCreditNote).isChecked = ApplicationLoader.getInstance().getSelectCompanyModels().get(companyPosition).isWriteCreditNote
        findViewById<SwitchCompat>(R.id.scDebitNote).isChecked = ApplicationLoader.getInstance().getSelectCompanyModels().get(companyPosition).isWriteDebitNote
        findViewById<SwitchCompat>(R.id.scJournal).isChecked = ApplicationLoader.getInstance().getSelectCompanyModels().get(companyPosition).isWriteJournal
        findViewById<SwitchCompat>(R.id.scContra).isChecked = ApplicationLoader.getInstance().getSelectCompanyModels().get(companyPosition).isWriteContra
        findViewById<Button>(R.id.btnSubmit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onClickSubmit()
            }
        })
    }

    /**
     * Builds a two-level payload: company and user ids at the top, plus an "isWrite" object with
     * one boolean per voucher type. The booleans are read from the switches at the moment of the
     * tap. For example, with only Sales and Journal switched on, isSales and isJournal are true
     * and the other eight are false.
     */
    private fun onClickSubmit() {
        val jsonObject = JsonObject()
        // permission_id, companyId and userId come from the selected company entry, while
        // mainUserId comes from the logged-in user held by LoginHelper, so the two user ids can
        // differ.
        jsonObject.addProperty("permission_id", ApplicationLoader.getInstance().getSelectCompanyModels().get(companyPosition).permissionId)
        jsonObject.addProperty("companyId", ApplicationLoader.getInstance().getSelectCompanyModels().get(companyPosition).companyId)
        jsonObject.addProperty("userId", ApplicationLoader.getInstance().getSelectCompanyModels().get(companyPosition).userId)
        jsonObject.addProperty("mainUserId", LoginHelper.getInstance().getUserData().userId)
        val jsonObject1 = JsonObject()
        jsonObject1.addProperty("isContra", findViewById<SwitchCompat>(R.id.scContra).isChecked)
        jsonObject1.addProperty("isCreditNote", findViewById<SwitchCompat>(R.id.scCreditNote).isChecked)
        jsonObject1.addProperty("isDebitNote", findViewById<SwitchCompat>(R.id.scDebitNote).isChecked)
        jsonObject1.addProperty("isJournal", findViewById<SwitchCompat>(R.id.scJournal).isChecked)
        jsonObject1.addProperty("isPayment", findViewById<SwitchCompat>(R.id.scPayment).isChecked)
        jsonObject1.addProperty("isPurchase", findViewById<SwitchCompat>(R.id.scPurchase).isChecked)
        jsonObject1.addProperty("isPurchaseOrder", findViewById<SwitchCompat>(R.id.scPurchaseOrder).isChecked)
        jsonObject1.addProperty("isReceipt", findViewById<SwitchCompat>(R.id.scReceipt).isChecked)
        jsonObject1.addProperty("isSales", findViewById<SwitchCompat>(R.id.scSales).isChecked)
        jsonObject1.addProperty("isSalesOrder", findViewById<SwitchCompat>(R.id.scSalesOrder).isChecked)
        // The ten permission flags are nested under the single key "isWrite" rather than placed
        // beside the ids.
        jsonObject.add("isWrite", jsonObject1)
        // The endpoint path is turned into a full URL by WebLinks.getUrl. Both results reach this
        // screen only through the ApiCallingInterface callbacks below.
        ApiCallingHelper().callPostApi(this@SelectCompanyVoucherWritePermissionNewActivity, WebLinks.getUrl("UserPermissions/updateVoucherWritePermissions"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                // The switch states are read again when the response arrives, not taken from the
                // payload that was sent, so the cache gets whatever the switches show at that
                // moment.
                try {
                    // Keep the cached company model in sync with the saved switches
                    ApplicationLoader.getInstance().getSelectCompanyModels().get(companyPosition).isWriteSales = findViewById<SwitchCompat>(R.id.scSales).isChecked
                    ApplicationLoader.getInstance().getSelectCompanyModels().get(companyPosition).isWritePurchase = findViewById<SwitchCompat>(R.id.scPurchase).isChecked
                    ApplicationLoader.getInstance().getSelectCompanyModels().get(companyPosition).isWriteReceipt = findViewById<SwitchCompat>(R.id.scReceipt).isChecked
                    ApplicationLoader.getInstance().getSelectCompanyModels().get(companyPosition).isWritePayment = findViewById<SwitchCompat>(R.id.scPayment).isChecked
                    ApplicationLoader.getInstance().getSelectCompanyModels().get(companyPosition).isWriteSalesOrder = findViewById<SwitchCompat>(R.id.scSalesOrder).isChecked
                    ApplicationLoader.getInstance().getSelectCompanyModels().get(companyPosition).isWritePurchaseOrder = findViewById<SwitchCompat>(R.id.scPurchaseOrder).isChecked
                    ApplicationLoader.getInstance().getSelectCompanyModels().get(companyPosition).isWriteCreditNote = findViewById<SwitchCompat>(R.id.scCreditNote).isChecked
                    ApplicationLoader.getInstance().getSelectCompanyModels().get(companyPosition).isWriteDebitNote = findViewById<SwitchCompat>(R.id.scDebitNote).isChecked
                    ApplicationLoader.getInstance().getSelectCompanyModels().get(companyPosition).isWriteJournal = findViewById<SwitchCompat>(R.id.scJournal).isChecked
                    ApplicationLoader.getInstance().getSelectCompanyModels().get(companyPosition).isWriteContra = findViewById<SwitchCompat>(R.id.scContra).isChecked
                    // Closing happens only after all ten cached flags are written, so the shared
                    // entry is already updated when this screen goes away.
                    onBackPressed()
                } catch (e: Exception) {
                    // If any step above throws, the message is logged and the screen stays open.
                    // Cache fields written before the exception keep their new values.
                    LogHelper.e(e.message)
                }
            }

            // On failure nothing is shown or reverted. The switches keep their edited states, the
            // cached entry keeps its old values, and the user can submit again.
            override fun onFailure(errorMessage: String) {}
        })
    }

    /**
     * Both the system back action and the header's left button (llLeft calls onBackPressed) end up
     * in Utility.killActivity instead of the default back handling.
     */
    override fun onBackPressed() {
        Utility.killActivity(this@SelectCompanyVoucherWritePermissionNewActivity)
    }
}
