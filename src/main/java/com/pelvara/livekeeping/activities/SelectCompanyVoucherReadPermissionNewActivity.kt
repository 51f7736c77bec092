/*
 * Shows and edits the twelve voucher read permissions of one company entry in the shared
 * ApplicationLoader.getInstance().selectCompanyModels list, chosen by the "position" extra.
 * onCreate fixes that index, wires each row so a tap toggles its switch, and loads the entry's
 * flags into the switches. onClickSubmit posts the switch states with the entry's ids to the
 * voucher-read-permission endpoint. Only the success callback writes the switch states back into
 * the shared entry and closes the screen, so the index must be set in onCreate before any list
 * access.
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

class SelectCompanyVoucherReadPermissionNewActivity : AppCompatActivity() {

    /**
     * Index into selectCompanyModels used by onCreate, onClickSubmit and the success callback
     * alike; it stays 0 when the starting intent carries no "position" extra, so the first entry
     * is shown and edited in that case.
     */
    private var companyPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_company_voucher_read_permission_new)

        findViewById<ImageView>(R.id.ivRight).setImageResource(R.drawable.ic_action_search)
        findViewById<AutoResizeTextView>(R.id.tvTitle)?.text = resources.getString(R.string.str_voucher_read_permissions)
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener { onBackPressed() }
        // INVISIBLE hides the right-hand container, search icon included, while keeping its space
        // in the toolbar layout, unlike GONE.
        findViewById<LinearLayout>(R.id.llRight).visibility = View.INVISIBLE

        // The guard keeps the default of 0 when the caller omits the extra; getIntExtra's own
        // default of 0 gives the same result if the extra exists with another type.
        if (intent.hasExtra("position")) {
            companyPosition = intent.getIntExtra("position", 0)
        }

        //Sales
        findViewById<LinearLayout>(R.id.llSales).setOnClickListener { findViewById<SwitchCompat>(R.id.scSales).isChecked = !findViewById<SwitchCompat>(R.id.scSales).isChecked }
        //Purchase
        findViewById<LinearLayout>(R.id.llPurchase).setOnClickListener { findViewById<SwitchCompat>(R.id.scPurchase).isChecked = !findViewById<SwitchCompat>(R.id.scPurchase).isChecked }
        //Cash
        findViewById<LinearLayout>(R.id.llCash).setOnClickListener { findViewById<SwitchCompat>(R.id.scCash).isChecked = !findViewById<SwitchCompat>(R.id.scCash).isChecked }
        //Bank
        findViewById<LinearLayout>(R.id.llBank).setOnClickListener { findViewById<SwitchCompat>(R.id.scBank).isChecked = !findViewById<SwitchCompat>(R.id.scBank).isChecked }
        //Receipt
        findViewById<LinearLayout>(R.id.llReceipt).setOnClickListener { findViewById<SwitchCompat>(R.id.scReceipt).isChecked = !findViewById<SwitchCompat>(R.id.scReceipt).isChecked }
        //Payment
        findViewById<LinearLayout>(R.id.llPayment).setOnClickListener { findViewById<SwitchCompat>(R.id.scPayment).isChecked = !findViewById<SwitchCompat>(R.id.scPayment).isChecked }
        //Journal
        findViewById<LinearLayout>(R.id.llJournal).setOnClickListener { findViewById<SwitchCompat>(R.id.scJournal).isChecked = !findViewById<SwitchCompat>(R.id.scJournal).isChecked }
        //Contra
        findViewById<LinearLayout>(R.id.llContra).setOnClickListener { findViewById<SwitchCompat>(R.id.scContra).isChecked = !findViewById<SwitchCompat>(R.id.scContra).isChecked }
        //Credit Note
        findViewById<LinearLayout>(R.id.llCreditNote).setOnClickListener { findViewById<SwitchCompat>(R.id.scCreditNote).isChecked = !findViewById<SwitchCompat>(R.id.scCreditNote).isChecked }
        //Debit Note
        findViewById<LinearLayout>(R.id.llDebitNote).setOnClickListener { findViewById<SwitchCompat>(R.id.scDebitNote).isChecked = !findViewById<SwitchCompat>(R.id.scDebitNote).isChecked }
        //Outstanding Receivable
        findViewById<LinearLayout>(R.id.llOutstandingReceivables).setOnClickListener { findViewById<SwitchCompat>(R.id.scOutstandingReceivables).isChecked = !findViewById<SwitchCompat>(R.id.scOutstandingReceivables).isChecked }
        //Outstanding Payables
        findViewById<LinearLayout>(R.id.llOutstandingPayables).setOnClickListener { findViewById<SwitchCompat>(R.id.scOutstandingPayables).isChecked = !findViewById<SwitchCompat>(R.id.scOutstandingPayables).isChecked }

        // Each switch starts from the matching isRead flag of the selected entry, e.g. an entry
        // with isReadSales = true and isReadCash = false opens with Sales on and Cash off. The row
        // listeners above only react to taps, so setting these states after wiring them starts
        // nothing.
        findViewById<SwitchCompat>(R.id.scSales).isChecked = ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isReadSales
        findViewById<SwitchCompat>(R.id.scPurchase).isChecked = ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isReadPurchase
        findViewById<SwitchCompat>(R.id.scCash).isChecked = ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isReadCash
        findViewById<SwitchCompat>(R.id.scBank).isChecked = ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isReadBank
        findViewById<SwitchCompat>(R.id.scReceipt).isChecked = ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isReadReceipt
        findViewById<SwitchCompat>(R.id.scPayment).isChecked = ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isReadPayment
        findViewById<SwitchCompat>(R.id.scJournal).isChecked = ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isReadJournal
        findViewById<SwitchCompat>(R.id.scContra).isChecked = ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isReadContra
        findViewById<SwitchCompat>(R.id.scCreditNote).isChecked = ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isReadCreditNote
        findViewById<SwitchCompat>(R.id.scDebitNote).isChecked = ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isReadDebitNote
        findViewById<SwitchCompat>(R.id.scOutstandingReceivables).isChecked = ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isReadOutstandingReceivables
        findViewById<SwitchCompat>(R.id.scOutstandingPayables).isChecked = ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isReadOutstandingPayables

        // Submit is the only path that sends changes; leaving by back discards any toggles because
        // the shared entry is untouched until the server answers with success.
        findViewById<Button>(R.id.btnSubmit).setOnClickListener { onClickSubmit() }
    }

    /**
     * Builds the request from the switches as they stand at click time, not from the stored model,
     * and hands it to ApiCallingHelper with a callback that commits the same switch states locally
     * on success.
     */
    private fun onClickSubmit() {
        val jsonObject = JsonObject()
        // permission_id, companyId and userId identify the edited entry; all three come from the
        // same list element as the displayed flags.
        jsonObject.addProperty("permission_id", ApplicationLoader.getInstance().selectCompanyModels[companyPosition].permissionId)
        jsonObject.addProperty("companyId", ApplicationLoader.getInstance().selectCompanyModels[companyPosition].companyId)
        jsonObject.addProperty("userId", ApplicationLoader.getInstance().selectCompanyModels[companyPosition].userId)
        // mainUserId is the logged-in user's id from LoginHelper, sent alongside the entry's own
        // userId so both users appear in the payload.
        jsonObject.addProperty("mainUserId", LoginHelper.getInstance().userData.userId)
        // The nested object's keys are server field names and differ from the model's, e.g.
        // scOutstandingReceivables is sent as "isOutstandingReceivable" but stored as
        // isReadOutstandingReceivables; renaming either side must keep this mapping in step.
        val childObject = JsonObject()
        childObject.addProperty("isBank", findViewById<SwitchCompat>(R.id.scBank).isChecked)
        childObject.addProperty("isCash", findViewById<SwitchCompat>(R.id.scCash).isChecked)
        childObject.addProperty("isContra", findViewById<SwitchCompat>(R.id.scContra).isChecked)
        childObject.addProperty("isCreditNote", findViewById<SwitchCompat>(R.id.scCreditNote).isChecked)
        childObject.addProperty("isDebitNote", findViewById<SwitchCompat>(R.id.scDebitNote).isChecked)
        childObject.addProperty("isJournal", findViewById<SwitchCompat>(R.id.scJournal).isChecked)
        childObject.addProperty("isOutstandingReceivable", findViewById<SwitchCompat>(R.id.scOutstandingReceivables).isChecked)
        childObject.addProperty("isOutstandingPayable", findViewById<SwitchCompat>(R.id.scOutstandingPayables).isChecked)
        childObject.addProperty("isPayment", findViewById<SwitchCompat>(R.id.scPayment).isChecked)
        childObject.addProperty("isPurchase", findViewById<SwitchCompat>(R.id.scPurchase).isChecked)
        // No switch on this screen backs purchase orders or sales orders, so "isPurchaseOrder" and
        // "isSalesOrder" are sent as false on every submit, whatever else is set.
        childObject.addProperty("isPurchaseOrder", false)
        childObject.addProperty("isReceipt", findViewById<SwitchCompat>(R.id.scReceipt).isChecked)
        childObject.addProperty("isSales", findViewById<SwitchCompat>(R.id.scSales).isChecked)
        childObject.addProperty("isSalesOrder", false)
        // The payload ends up shaped like {"permission_id":…, "companyId":…, "userId":…,
        // "mainUserId":…, "isRead":{"isBank":true, "isCash":false, …}}, with the fourteen flags
        // nested under "isRead".
        jsonObject.add("isRead", childObject)

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("UserPermissions/updateVoucherReadPermissions"), jsonObject, object : ApiCallingInterface {
            // Runs after the server accepts the update; it re-reads all twelve switches and copies
            // them into the shared entry so other screens using selectCompanyModels see the new
            // permissions without another fetch.
            override fun onSuccess(response: String, message: String) {
                try {
                    ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isReadSales = findViewById<SwitchCompat>(R.id.scSales).isChecked
                    ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isReadPurchase = findViewById<SwitchCompat>(R.id.scPurchase).isChecked
                    ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isReadCash = findViewById<SwitchCompat>(R.id.scCash).isChecked
                    ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isReadBank = findViewById<SwitchCompat>(R.id.scBank).isChecked
                    ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isReadReceipt = findViewById<SwitchCompat>(R.id.scReceipt).isChecked
                    ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isReadPayment = findViewById<SwitchCompat>(R.id.scPayment).isChecked
                    ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isReadJournal = findViewById<SwitchCompat>(R.id.scJournal).isChecked
                    ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isReadContra = findViewById<SwitchCompat>(R.id.scContra).isChecked
                    ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isReadCreditNote = findViewById<SwitchCompat>(R.id.scCreditNote).isChecked
                    ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isReadDebitNote = findViewById<SwitchCompat>(R.id.scDebitNote).isChecked
                    ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isReadOutstandingReceivables = findViewById<SwitchCompat>(R.id.scOutstandingReceivables).isChecked
                    ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isReadOutstandingPayables = findViewById<SwitchCompat>(R.id.scOutstandingPayables).isChecked
                    // Closing happens only after every flag has been copied; a failure in any
                    // assignment above jumps to the catch and skips this call.
                    onBackPressed()
                } catch (e: Exception) {
                    // A failed local update is only logged, so the screen stays open and the
                    // shared entry may be partly updated, with the flags before the failing line
                    // already written.
                    LogHelper.e(e.message)
                }
            }

            // No action on failure: the shared entry keeps its old flags and the screen stays open
            // with the user's toggles intact for another submit.
            override fun onFailure(errorMessage: String) {}
        })
    }

    /**
     * Both the toolbar back row and a successful submit route through this override, so every exit
     * from the screen goes through Utility.killActivity instead of the default back handling.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
