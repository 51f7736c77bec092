/*
 * An activity that lets the user pick which of five columns go into shared outstanding PDFs,
 * loading the stored choice from the server and posting changes back. onCreate reads the
 * aging-customisation flag and view-by value from the intent and the aging ranges from
 * ApplicationLoader, wires each switch to flip its boolean field, then starts the fetch. A
 * successful fetch overwrites those fields, syncs the switches and enables save. UpdateConfig then
 * sends the same fields plus the aging ranges. The boolean fields are the shared state that the
 * switch handlers, the fetch callback and the save request all read or write.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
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
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.models.AgingValuesModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.json.JSONObject

class ConfigurationColumToShare : AppCompatActivity() {

    /**
     * Each column flag matches one key of the "pdfs" object, by the same name in both the fetched
     * response and the save request.
     */
    var column_date: Boolean = false
    var column_refNo: Boolean = false
    var column_pendingAmount: Boolean = false
    var column_dueOn: Boolean = false
    var column_overDueByDays: Boolean = false
    /**
     * Set first from the intent extra, then replaced by the fetched value if the fetch gets that
     * far; saved as it stands.
     */
    var iscusomized: Boolean = false
    /**
     * Starts empty and is replaced in onCreate by the loader's list; each entry becomes one
     * fromDays/toDays pair when saving.
     */
    var aginglist: ArrayList<AgingValuesModel>
    var viewbyDate:String =""

    init {
        aginglist = ArrayList<AgingValuesModel>()
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configuration_colum_to_share)

        val tvTitle = findViewById<AutoResizeTextView>(R.id.tvTitle)
        tvTitle?.text = getString(R.string.str_coloum_toshare)

        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener {
            onBackPressed()
        }

        val llRight = findViewById<LinearLayout>(R.id.llRight)
        // INVISIBLE hides the right header area but keeps its space in the layout.
        llRight.visibility = View.INVISIBLE

        iscusomized = intent.getBooleanExtra("isCustomisedAging",false)
        // The !! throws if the starting intent lacks "viewOutstandingBy", so every caller must
        // supply it.
        viewbyDate = intent.getStringExtra("viewOutstandingBy")!!
        aginglist = ApplicationLoader.getInstance().getListAgingvalue()

        // The handler flips the field and then forces the switch to match it, so the field is the
        // source of truth. For example, field false becomes true and the switch is set checked.
        // The next four switches follow the same pattern.
        findViewById<SwitchCompat>(R.id.switchtoDate).setOnClickListener(View.OnClickListener {
            if (!column_date) {
                column_date = true
            } else {
                column_date = false
            }
            findViewById<SwitchCompat>(R.id.switchtoDate).setChecked(column_date)
        })

        findViewById<SwitchCompat>(R.id.switchToRefNo).setOnClickListener(View.OnClickListener {
            if (!column_refNo) {
                column_refNo = true
            } else {
                column_refNo = false
            }
            findViewById<SwitchCompat>(R.id.switchToRefNo).setChecked(column_refNo)
        })

        findViewById<SwitchCompat>(R.id.switchtoPendingAmt).setOnClickListener(View.OnClickListener {
            if (!column_pendingAmount) {
                column_pendingAmount = true
            } else {
                column_pendingAmount = false
            }
            findViewById<SwitchCompat>(R.id.switchtoPendingAmt).setChecked(column_pendingAmount)
        })

        findViewById<SwitchCompat>(R.id.switchtodueDate).setOnClickListener(View.OnClickListener {

            if (!column_dueOn) {
                column_dueOn = true
            } else {
                column_dueOn = false
            }
            findViewById<SwitchCompat>(R.id.switchtodueDate).setChecked(column_dueOn)
        })

        findViewById<SwitchCompat>(R.id.switchtooverDue).setOnClickListener(View.OnClickListener {
            if (!column_overDueByDays) {
                column_overDueByDays = true
            } else {
                column_overDueByDays = false
            }
            findViewById<SwitchCompat>(R.id.switchtooverDue).setChecked(column_overDueByDays)
        })
        findViewById<Button>(R.id.btnSave).setOnClickListener(View.OnClickListener {
         UpdateConfig()
        })
        findViewById<Button>(R.id.btnSave).isEnabled = false

       // Listeners are attached before the fetch. Until it succeeds, every column flag is false,
       // so save stays disabled until then.
       sendGetOutstandingConfig()
    }

    override fun onBackPressed() {
        // Both the header's left area and the system back action end up here.
        Utility.killActivity(this)
    }

    /**
     * Builds one request from the user ids, the customisation flag, the view-by value,
     * columnToShare.pdfs with the five flags, and customisedAgings. For example, aging entries
     * (0,30) and (31,60) produce a two-element array of fromDays/toDays objects in list order.
     */
    public fun UpdateConfig(){
        val request = JsonObject()
        val agings = JsonArray()
        val columnToShare = JsonObject()
        val pdfs = JsonObject()
        request.addProperty("userId", LoginHelper.getInstance().userData.userId)
        request.addProperty("companyId",  LoginHelper.getInstance().userData.companyId)
        request.addProperty("company_id",  LoginHelper.getInstance().userData.company_id)
        request.addProperty("isCustomisedAging",  iscusomized)
        request.addProperty("viewOutstandingBy",  viewbyDate)

        pdfs.addProperty("dueOn",  column_dueOn)
        pdfs.addProperty("date",  column_date)
        pdfs.addProperty("refNo",  column_refNo)
        pdfs.addProperty("overDueByDays",  column_overDueByDays)
        pdfs.addProperty("pendingAmount",  column_pendingAmount)
        columnToShare.add("pdfs", pdfs)
        request.add("columnToShare", columnToShare)
        val listSize= aginglist.size
        for (i in 0 until listSize){
            val outstandingAging=JsonObject()
            outstandingAging.addProperty("fromDays",aginglist.get(i).fromday)
            outstandingAging.addProperty("toDays",aginglist.get(i).toDays)
            agings.add(outstandingAging)
        }

        request.add("customisedAgings", agings)

        ApiCallingHelper().callPostApi(
            this@ConfigurationColumToShare, WebLinks.getUrl("Configuration/updateOutstandingsConfigurations"),
            request, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val responseJsonObject = JSONObject(response)
                        // Throws when the response carries no "data" object
                        responseJsonObject.getJSONObject("data")
                        // The server message is shown only when the response holds a "data"
                        // object; otherwise the exception is just logged.
                        ToastHelper.displayInfo(message)
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }
                // Failures produce no UI change; the switches and fields keep their current
                // values.
                override fun onFailure(errorMessage: String) {
                }
            },
            true
        )
    }
    /**
     * Requests the stored configuration and reads it along the path
     * data.configurationDetails.mobileAppConfigurations.outstandings.
     */
    public fun sendGetOutstandingConfig(){
        val request = JsonObject()
        request.addProperty("userId",LoginHelper.getInstance().userData.userId)
        request.addProperty("companyId",  LoginHelper.getInstance().userData.companyId)
        request.addProperty("searchTerm", "")
        request.addProperty("company_id",  LoginHelper.getInstance().userData.company_id)

        ApiCallingHelper().callPostApi(
            this, WebLinks.getUrl("Configuration/getOutstandingsConfigurations"),
            request, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val responseJsonObject = JSONObject(response)
                        // Each getJSONObject/getBoolean throws if its key is missing, which jumps
                        // to the catch. Fields read before the failure stay overwritten. For
                        // example, if "pdfs" is absent, iscusomized and viewbyDate are already
                        // updated, but the column flags keep their old values and save stays
                        // disabled.
                        val dataJson = responseJsonObject.getJSONObject("data")
                        val configurationDetails=dataJson.getJSONObject("configurationDetails")
                        val mobileAdd=configurationDetails.getJSONObject("mobileAppConfigurations")
                        val outstandings=mobileAdd.getJSONObject("outstandings")

                        iscusomized=outstandings.getBoolean("isCustomisedAging")
                        viewbyDate=outstandings.getString("viewOutstandingBy")
                        var columnToShare=outstandings.getJSONObject("columnToShare")
                        val pdfs=columnToShare.getJSONObject("pdfs")

                        column_date=pdfs.getBoolean("date")
                        column_refNo=pdfs.getBoolean("refNo")
                        column_pendingAmount=pdfs.getBoolean("pendingAmount")
                        column_dueOn=pdfs.getBoolean("dueOn")
                        column_overDueByDays=pdfs.getBoolean("overDueByDays")

                        // setChecked from code does not fire the OnClickListener, so syncing the
                        // switches here leaves the flags untouched.
                        findViewById<SwitchCompat>(R.id.switchtoDate).setChecked(column_date)
                        findViewById<SwitchCompat>(R.id.switchToRefNo).setChecked(column_refNo)
                        findViewById<SwitchCompat>(R.id.switchtoPendingAmt).setChecked(column_pendingAmount)
                        findViewById<SwitchCompat>(R.id.switchtodueDate).setChecked(column_dueOn)
                        findViewById<SwitchCompat>(R.id.switchtooverDue).setChecked(column_overDueByDays)
                        // Reached only after every key above was read, so save is enabled only
                        // with a complete configuration loaded.
                        findViewById<Button>(R.id.btnSave).isEnabled = true

                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }


                override fun onFailure(errorMessage: String) {
                }
            },
            true
        )


    }
}
