/*
 * Shows and edits the outstanding-report settings for the logged-in user's company. onCreate wires
 * the header, row and switch handlers, then calls sendGetOutstandingConfig, which copies the
 * server's outstandings object into the fields, the two switches and the ApplicationLoader aging
 * list. Only after that parse succeeds does isConfigLoaded open UpdateConfig. From then on, row
 * taps, switch taps and due-date picks each post the full settings payload. If a post fails, the
 * switches go back to the last values the server accepted. The aging and column screens get the
 * current fields as intent extras.
 */
package com.pelvara.livekeeping.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.models.AgingValuesModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import org.json.JSONObject

/**
 * Screen for the outstanding report settings. It loads the saved configuration once in onCreate,
 * and once it has loaded, every later change posts the whole configuration back through UpdateConfig.
 */
class OutStandingConfigActivity : AppCompatActivity() {
    /**
     * Picks which server array fills myaginglist on load (customisedAgings or defaultAgings), is
     * posted back as isCustomisedAging and is passed to both child screens.
     */
    var iscustomizeAging: Boolean = false
    /**
     * Holds the server's viewOutstandingBy, or the item picked in callDueDate, and is the text
     * shown in txDue_date.
     */
    var viewbyDate: String = ""
    /**
     * This field and outstandingByAdjustment hold the last values the server confirmed, set on
     * load or after a successful update; onFailure restores the switches from them.
     */
    var billByBillOutstanding: Boolean = false
    var outstandingByAdjustment: Boolean = false
    /**
     * These five flags mirror columnToShare.pdfs and are set only on load; UpdateConfig posts them
     * back unchanged and both child screens receive them as extras.
     */
    var column_date: Boolean = false
    var column_refNo: Boolean = false
    var column_pendingAmount: Boolean = false
    var column_dueOn: Boolean = false
    var column_overDueByDays: Boolean = false
    /**
     * Only ever appended to, by the single load per onCreate, and UpdateConfig posts it as
     * customisedAgings even when iscustomizeAging is false, so the default ranges are then sent
     * under that key.
     */
    var myaginglist: ArrayList<AgingValuesModel> = ArrayList<AgingValuesModel>()
    /**
     * Keeps UpdateConfig from posting the empty defaults before load; it stays false if the load
     * fails or its parse throws, and then every edit on the screen is ignored.
     */
    private var isConfigLoaded: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_out_standing_config)
        val tvTitle = findViewById<AutoResizeTextView?>(R.id.tvTitle)
        tvTitle?.text = resources.getString(R.string.str_outstanding_configuration)

        // The back arrow goes through onBackPressed, so it closes the screen with
        // Utility.killActivity, the same way the system back does.
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener(View.OnClickListener { view: View? -> onBackPressed() })
        val llRight = findViewById<LinearLayout>(R.id.llRight)
        llRight.visibility = View.INVISIBLE


        val mApplication = ApplicationLoader.getInstance()
        // Empties the shared aging list so no earlier screen's ranges remain while the load runs;
        // a successful load assigns myaginglist in its place.
        mApplication.listAgingvalue.clear()

        findViewById<TextView>(R.id.txDue_date).setOnClickListener(View.OnClickListener { view: View? -> callDueDate() })

        // Both launchers send the same seven extras, taken from the fields as they are at the
        // moment of the tap.
        findViewById<LinearLayout>(R.id.llAgingconfig).setOnClickListener(View.OnClickListener { view: View? ->
            val intent =
                Intent(this@OutStandingConfigActivity, ConfigurationAging::class.java)
            intent.putExtra("isCustomisedAging", iscustomizeAging)
            intent.putExtra("date", column_date)
            intent.putExtra("refNo", column_refNo)
            intent.putExtra("pendingAmount", column_pendingAmount)
            intent.putExtra("dueOn", column_dueOn)
            intent.putExtra("overDueByDays", column_overDueByDays)
            intent.putExtra("viewOutstandingBy", viewbyDate)
            Utility.callActivity(this@OutStandingConfigActivity, intent)
        })
        findViewById<LinearLayout>(R.id.llcolumToshare).setOnClickListener(View.OnClickListener { view: View? ->
            val intent =
                Intent(this@OutStandingConfigActivity, ConfigurationColumToShare::class.java)
            intent.putExtra("date", column_date)
            intent.putExtra("refNo", column_refNo)
            intent.putExtra("pendingAmount", column_pendingAmount)
            intent.putExtra("dueOn", column_dueOn)
            intent.putExtra("overDueByDays", column_overDueByDays)
            intent.putExtra("isCustomisedAging", iscustomizeAging)
            intent.putExtra("viewOutstandingBy", viewbyDate)
            Utility.callActivity(this@OutStandingConfigActivity, intent)
        })


        // Tapping the row flips the switch with its listener detached, so UpdateConfig runs once,
        // from the last line; with the listener attached the flip would post once more.
        findViewById<RelativeLayout>(R.id.llbillByBill).setOnClickListener(View.OnClickListener { view: View? ->
            findViewById<SwitchCompat>(R.id.scbillwiseoutstanding).setOnCheckedChangeListener(
                null
            )
            findViewById<SwitchCompat>(R.id.scbillwiseoutstanding).isChecked =
                !findViewById<SwitchCompat>(R.id.scbillwiseoutstanding).isChecked
            findViewById<SwitchCompat>(R.id.scbillwiseoutstanding).setOnCheckedChangeListener(
                onCheckedChangeListener
            )
            UpdateConfig()
        })
        // Same detach-flip-reattach steps as the bill-by-bill row, for the adjustment switch.
        findViewById<RelativeLayout>(R.id.llByAdjustment).setOnClickListener(View.OnClickListener { view: View? ->
            findViewById<SwitchCompat>(R.id.scOutstandingByAdjustment).setOnCheckedChangeListener(
                null
            )
            findViewById<SwitchCompat>(R.id.scOutstandingByAdjustment).isChecked =
                !findViewById<SwitchCompat>(R.id.scOutstandingByAdjustment).isChecked
            findViewById<SwitchCompat>(R.id.scOutstandingByAdjustment).setOnCheckedChangeListener(
                onCheckedChangeListener
            )
            UpdateConfig()
        })
        // Called last, after every handler is in place; until its response has been parsed,
        // isConfigLoaded keeps those handlers from posting.
        sendGetOutstandingConfig()
    }


    /**
     * Shared by both switches for direct taps on the switch itself; each change makes one
     * UpdateConfig call.
     */
    private val onCheckedChangeListener: CompoundButton.OnCheckedChangeListener =
        object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                UpdateConfig()
            }
        }


    /**
     * Posts the user and company ids (companyId and company_id both) with an empty searchTerm; the
     * response fills every field that UpdateConfig later posts.
     */
    fun sendGetOutstandingConfig() {
        val data = JsonObject()
        data.addProperty("userId", LoginHelper.getInstance().getUserData().userId)
        data.addProperty("companyId", LoginHelper.getInstance().getUserData().companyId)
        data.addProperty("searchTerm", "")
        data.addProperty("company_id", LoginHelper.getInstance().getUserData().company_id)

        val url = WebLinks.getUrl("Configuration/getOutstandingsConfigurations")
        ApiCallingHelper().callPostApi(
            this, url, data,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        // Any missing key along this path or below throws a JSONException; the
                        // catch only logs it, so isConfigLoaded stays false.
                        val outstandings = JSONObject(response).getJSONObject("data")
                            .getJSONObject("configurationDetails").getJSONObject("mobileAppConfigurations").getJSONObject("outstandings")

                        iscustomizeAging = outstandings.getBoolean("isCustomisedAging")
                        viewbyDate = outstandings.getString("viewOutstandingBy")
                        billByBillOutstanding = outstandings.getBoolean("billByBillOutstanding")
                        outstandingByAdjustment = outstandings.getBoolean("outstandingByAdjustment")

                        // At this point isConfigLoaded is still false, so the listener would
                        // return early anyway; detaching keeps setting the switch silent in any
                        // case.
                        findViewById<SwitchCompat>(R.id.scbillwiseoutstanding).setOnCheckedChangeListener(
                            null
                        )
                        findViewById<SwitchCompat>(R.id.scbillwiseoutstanding).isChecked =
                            billByBillOutstanding
                        findViewById<SwitchCompat>(R.id.scbillwiseoutstanding).setOnCheckedChangeListener(
                            onCheckedChangeListener
                        )

                        findViewById<SwitchCompat>(R.id.scOutstandingByAdjustment).setOnCheckedChangeListener(
                            null
                        )
                        findViewById<SwitchCompat>(R.id.scOutstandingByAdjustment).isChecked =
                            outstandingByAdjustment
                        findViewById<SwitchCompat>(R.id.scOutstandingByAdjustment).setOnCheckedChangeListener(
                            onCheckedChangeListener
                        )


                        // Each entry's fromDays and toDays are read as strings; for example, a
                        // customised response with three ranges adds three AgingValuesModel items,
                        // and the list is then assigned to ApplicationLoader.
                        if (iscustomizeAging) {
                            val customisedAgings = outstandings.getJSONArray("customisedAgings")
                            for (i in 0..<customisedAgings.length()) {
                                val `object` = customisedAgings.getJSONObject(i)

                                myaginglist.add(
                                    AgingValuesModel(
                                        `object`.getString("fromDays"),
                                        `object`.getString("toDays")
                                    )
                                )
                            }
                            val ll = ApplicationLoader.getInstance()
                            ll.listAgingvalue = myaginglist
                        } else {
                            val defaultAgings = outstandings.getJSONArray("defaultAgings")
                            for (i in 0..<defaultAgings.length()) {
                                val `object` = defaultAgings.getJSONObject(i)

                                myaginglist.add(
                                    AgingValuesModel(
                                        `object`.getString("fromDays"),
                                        `object`.getString("toDays")
                                    )
                                )
                            }
                            val ll = ApplicationLoader.getInstance()
                            ll.listAgingvalue = myaginglist
                        }


                        // Only the pdfs sub-object of columnToShare is read, and all five keys
                        // must be present.
                        val columnToShare = outstandings.getJSONObject("columnToShare").getJSONObject("pdfs")

                        column_date = columnToShare.getBoolean("date")
                        column_refNo = columnToShare.getBoolean("refNo")
                        column_pendingAmount = columnToShare.getBoolean("pendingAmount")
                        column_dueOn = columnToShare.getBoolean("dueOn")
                        column_overDueByDays = columnToShare.getBoolean("overDueByDays")
                        findViewById<TextView>(R.id.txDue_date).setText(viewbyDate)
                        // Set last, so a parse that fails partway leaves updates blocked even
                        // though the switches may already show server values.
                        isConfigLoaded = true
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                // A failed load is ignored; isConfigLoaded stays false, so later edits make no
                // request.
                override fun onFailure(errorMessage: String) {
                }
            },
            true
        )
    }

    /**
     * Builds the full payload from the fields, the live switch states, the pdf column flags and
     * myaginglist; it returns at once until the first load has succeeded.
     */
    fun UpdateConfig() {
        if (!isConfigLoaded) return
        val data = JsonObject()
        val customisedAgings = JsonArray()
        val columnToShare = JsonObject()
        val pdfObject = JsonObject()
        data.addProperty("userId", LoginHelper.getInstance().getUserData().userId)
        data.addProperty("companyId", LoginHelper.getInstance().getUserData().companyId)
        data.addProperty("company_id", LoginHelper.getInstance().getUserData().company_id)
        data.addProperty("isCustomisedAging", iscustomizeAging)
        data.addProperty("viewOutstandingBy", viewbyDate)

        val scbillwiseoutstanding = findViewById<SwitchCompat>(R.id.scbillwiseoutstanding)
        // Uses the switch's current state, not billByBillOutstanding. That field is set only on
        // load or by a successful update, and is not updated when the user toggles.
        data.addProperty("billByBillOutstanding", scbillwiseoutstanding.isChecked)
        // Captured when the request is sent, so a success stores exactly what was posted, even if
        // the user toggles again before the response arrives.
        val sentBillByBill = scbillwiseoutstanding.isChecked

        val scOutstandingByAdjustment =
            findViewById<SwitchCompat>(R.id.scOutstandingByAdjustment)
        data.addProperty("outstandingByAdjustment", scOutstandingByAdjustment.isChecked)
        val sentByAdjustment = scOutstandingByAdjustment.isChecked

        pdfObject.addProperty("dueOn", column_dueOn)
        pdfObject.addProperty("date", column_date)
        pdfObject.addProperty("refNo", column_refNo)
        pdfObject.addProperty("overDueByDays", column_overDueByDays)
        pdfObject.addProperty("pendingAmount", column_pendingAmount)

        columnToShare.add("pdfs", pdfObject)
        data.add("columnToShare", columnToShare)
        // Each AgingValuesModel becomes one {fromDays, toDays} object, in list order; an empty
        // list posts an empty array.
        for (i in myaginglist.indices) {
            val jSonObject = JsonObject()
            jSonObject.addProperty("fromDays", myaginglist.get(i).fromday)
            jSonObject.addProperty("toDays", myaginglist.get(i).toDays)
            customisedAgings.add(jSonObject)
        }
        data.add("customisedAgings", customisedAgings)

        val url = WebLinks.getUrl("Configuration/updateOutstandingsConfigurations")
        ApiCallingHelper().callPostApi(
            this, url, data,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // The new values are stored before the response is parsed, so a body that is
                    // not JSON still updates the fields; it only skips the toast.
                    billByBillOutstanding = sentBillByBill
                    outstandingByAdjustment = sentByAdjustment
                    try {
                        JSONObject(response)
                        ToastHelper.displayInfo(message)
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {
                    // Restores both switches with their listener detached so the restore does not
                    // post again; for example, if the confirmed value is false and the user's
                    // switch to true fails, the switch shows false again.
                    scbillwiseoutstanding.setOnCheckedChangeListener(null)
                    scbillwiseoutstanding.isChecked = billByBillOutstanding
                    scbillwiseoutstanding.setOnCheckedChangeListener(onCheckedChangeListener)
                    scOutstandingByAdjustment.setOnCheckedChangeListener(null)
                    scOutstandingByAdjustment.isChecked = outstandingByAdjustment
                    scOutstandingByAdjustment.setOnCheckedChangeListener(onCheckedChangeListener)
                    ToastHelper.displayInfo(errorMessage)
                }
            },
            true
        )
    }


    /**
     * Closes the screen through Utility.killActivity and does not call super.
     */
    override fun onBackPressed() {
        Utility.killActivity(this@OutStandingConfigActivity)
    }


    /**
     * Lists the filter_due_date entries; only items 0 and 1 change viewbyDate and the label, but
     * any pick still calls UpdateConfig, and that call posts only if the load has succeeded.
     */
    fun callDueDate() {
        val resources = resources
        val list = resources.getStringArray(R.array.filter_due_date)


        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setItems(
            list,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    if (which == 0) {
                        viewbyDate = list[which]
                        findViewById<TextView>(R.id.txDue_date).setText(viewbyDate)
                    } else if (which == 1) {
                        viewbyDate = list[which]
                        findViewById<TextView>(R.id.txDue_date).setText(viewbyDate)
                    }
                    UpdateConfig()
                }
            })
        val inflater = layoutInflater
        // The dialog title is inflated from dialog_title, and its tvTitle shows str_group_by.
        val titleDialog = inflater.inflate(R.layout.dialog_title, null)
        val textViewTitle: TextView = titleDialog.findViewById<TextView>(R.id.tvTitle)
        textViewTitle.setText(R.string.str_group_by)
        alertDialogBuilder.setCustomTitle(titleDialog)
        alertDialogBuilder.create().show()
    }
}
