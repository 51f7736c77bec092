/*
 * Shows one voucher loaded from the server and lets the user turn it into a PDF. The launching
 * intent supplies guid, voucher type and voucher number, and callVoucher posts them. Its success
 * handler fills the header fields, the stock-item and summary lists and both totals. The share
 * button stays invisible until that request succeeds. Sharing checks storage permissions, fetches
 * HTML for the voucher, converts it to a PDF file and then opens a dialog to view, send, print or
 * close it. A permission grant re-enters shareReport.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.PartyDetailVoucherPartyAdapter
import com.pelvara.livekeeping.adapters.PartyDetailVoucherPartySummaryAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.LoadingHelper
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.FileHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.PermissionHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.PartyDetailVoucherPartyModel
import com.pelvara.livekeeping.models.PartyDetailVoucherPartySummaryModel
import com.pelvara.livekeeping.pdf.Html2Pdf
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.google.gson.JsonObject

import java.io.File
import java.util.Locale

import kotlinx.android.synthetic.main.activity_master_item_details_voucher_details.*

import org.json.JSONObject

/**
 * Implements OnItemClickListener so that row taps from the stock-item adapter arrive in
 * onItemClick.
 */
class MasterItemDetailsVoucherDetailsActivity : AppCompatActivity(), OnItemClickListener {

    /**
     * These three fields are filled once from the intent extras in onCreate and are then reused as
     * request parameters by callVoucher and shareReport.
     */
    private var guid: String = ""
    private var voucherType: String = ""
    private var voucherNumber: String = ""
    private lateinit var partyDetailVoucherPartyAdapter: PartyDetailVoucherPartyAdapter
    private lateinit var partyDetailVoucherPartySummaryAdapter: PartyDetailVoucherPartySummaryAdapter
    /**
     * The adapters hold these lists, so the lists are cleared and refilled in place, and
     * notifyDataSetChanged must follow each change.
     */
    private var partyDetailVoucherPartyModels: ArrayList<PartyDetailVoucherPartyModel> = ArrayList()
    private var partyDetailVoucherPartySummaryModels: ArrayList<PartyDetailVoucherPartySummaryModel> = ArrayList()
    /**
     * Assigned only in callVoucher's success handler; reading it before a successful response
     * throws because it is lateinit.
     */
    lateinit var jsonObjectResponse: JSONObject
    /**
     * Keeps the most recently created PDF options dialog.
     */
    private var dialog: AlertDialog? = null

    public override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_master_item_details_voucher_details)
        setSupportActionBar(toolbar)

        // The launching intent must carry all three extras; if one is missing, getStringExtra
        // gives null and the cast to String throws.
        guid = intent.getStringExtra("guid") as String
        voucherType = intent.getStringExtra("vouchersType") as String
        voucherNumber = intent.getStringExtra("voucherNumber") as String

        tvTitle.text = resources.getString(R.string.str_voucher_no_question, voucherNumber)
        llLeft.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                      onBackPressed()
                    }
                })
        ivRight.setImageResource(R.drawable.ic_action_share)
        llRight.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                      shareReport()
                    }
                })
        // INVISIBLE rather than GONE keeps the toolbar layout stable; the share action becomes
        // usable only after the voucher request succeeds.
        llRight.visibility=View.INVISIBLE
        // The activity is passed as the click listener so taps come back to onItemClick with the
        // row position.
        partyDetailVoucherPartyAdapter = PartyDetailVoucherPartyAdapter(this, partyDetailVoucherPartyModels,this)
        val linearLayoutManager = LinearLayoutManager(this)
        // Both lists have nested scrolling turned off so that they scroll with the surrounding
        // content instead of on their own.
        recyclerViewItems.isNestedScrollingEnabled = false
        recyclerViewItems.layoutManager = linearLayoutManager
        recyclerViewItems.addItemDecoration(
            DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        )
        recyclerViewItems.adapter = partyDetailVoucherPartyAdapter


        partyDetailVoucherPartySummaryAdapter = PartyDetailVoucherPartySummaryAdapter(this, partyDetailVoucherPartySummaryModels)
        val linearLayoutManager1 = LinearLayoutManager(this)
        recyclerViewSummary.isNestedScrollingEnabled = false
        recyclerViewSummary.layoutManager = linearLayoutManager1
        recyclerViewSummary.adapter = partyDetailVoucherPartySummaryAdapter

        callVoucher()
        // A zero placeholder; callVoucher's success handler writes the computed gross total over
        // it.
        tvGrossTotal.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
    }

    /**
     * Does nothing when checkPermissions returns false; after the user approves,
     * onRequestPermissionsResult calls this method again.
     */
    private fun shareReport() {
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (PermissionHelper.getInstance(this@MasterItemDetailsVoucherDetailsActivity).checkPermissions(permissions)) {
            val jsonObject = JsonObject()
            jsonObject.addProperty("userId", LoginHelper.getInstance().getUserData().userId)
            jsonObject.addProperty("companyId", LoginHelper.getInstance().getUserData().companyId)
            // The paid flag is sent as the string "1" or "0", not as a boolean.
            jsonObject.addProperty("isPaid", if (LoginHelper.getInstance().getUserData().isPaid) "1" else "0")
            jsonObject.addProperty("guid", guid)
                // The currency name from the user data is sent under the key currencySymbol.
                jsonObject.addProperty("currencySymbol", LoginHelper.getInstance().getUserData().currencyName)
                ApiCallingHelper().callPostApi(this@MasterItemDetailsVoucherDetailsActivity, WebLinks.getUrl("PDFs/getPDFForVoucherDetails"), jsonObject, object : ApiCallingInterface {
                    override fun onSuccess(str: String, str2: String) {
                        try {
                            // Below API level 19 only an explanatory dialog is shown, and no PDF
                            // is created.
                            if (Build.VERSION.SDK_INT < 19) {
                                ToastHelper.displayDialog(this@MasterItemDetailsVoucherDetailsActivity, resources.getString(R.string.str_your_phone_not_support_create_pdf))
                            } else {
                                // The response must contain a data object with fileName and
                                // htmlString; a missing data object throws and lands in the catch
                                // below.
                                val jsonObject = JSONObject(str).getJSONObject("data")
                                // The loader is shown before the conversion and dismissed in each
                                // converter callback and in the catch block, so it never stays on
                                // screen.
                                LoadingHelper.getInstance().show(this@MasterItemDetailsVoucherDetailsActivity)
                                val pdfFilePath = FileHelper.getPdfFilePath(JsonHelper.getString(jsonObject, "fileName"))
                                // The same pdfFilePath that the converter writes to is later
                                // handed to showPdfOptionDialog, which reads the file back from
                                // that path.
                                Html2Pdf.Companion.Builder().context(this@MasterItemDetailsVoucherDetailsActivity).html(JsonHelper.getString(jsonObject, "htmlString")).file(File(pdfFilePath)).build().convertToPdf(object : Html2Pdf.OnCompleteConversion {
                                    override fun onSuccess() {
                                        LoadingHelper.getInstance().dismiss()
                                        this@MasterItemDetailsVoucherDetailsActivity.showPdfOptionDialog(pdfFilePath)
                                    }
                                    override fun onFailed() {
                                        LoadingHelper.getInstance().dismiss()
                                        ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                                    }
                                })
                            }
                        } catch (e: Exception) {
                            // Any exception from parsing the response or starting the conversion
                            // dismisses the loader and shows the PDF save error.
                            LogHelper.e(e.message)
                            LoadingHelper.getInstance().dismiss()
                            ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                        }

                    }

                    // The loader has not been shown on this path, so showing the server message is
                    // enough.
                    override fun onFailure(str: String) {
                        ToastHelper.displayInfo(str)
                    }
                })
        }
    }

    /**
     * The item index picks the action in the order of the group_of_sharepdf array: 0 opens the
     * file in ShowPdfActivity, 1 sends it, 2 prints it and 3 dismisses the dialog. Any other index
     * does nothing.
     */
    fun showPdfOptionDialog(str: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.str_choose_your_options))
        val strArr = resources.getStringArray(R.array.group_of_sharepdf)
        builder.setItems(strArr, object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                if (i != 0) {
                    if (i != 1) {
                        if (i != 2) {
                            if (i == 3 && dialogInterface != null) {
                                dialogInterface.dismiss()
                            }
                        } else {
                            // Takes the text after the last slash, so "/dir/sub/voucher.pdf" gives
                            // "voucher.pdf". A path with no slash gives lastIndexOf -1, and
                            // substring(0) returns the whole string.
                            val lastIndexOf = str.lastIndexOf("/")
                            val substring = str.substring(lastIndexOf + 1)
                            val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
                            try {
                                // The file name is used as the print job name; a print
                                // failure is only written to the stack trace.
                                printManager.print(substring, MyPdfAdpater(this@MasterItemDetailsVoucherDetailsActivity, str), PrintAttributes.Builder().build())
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    } else {
                        // The file goes out as a FileProvider content URI built with the authority
                        // from resources, not as a file path. The read grant lets the receiving
                        // app open the URI.
                        val intent = Intent("android.intent.action.SEND")
                        intent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(this@MasterItemDetailsVoucherDetailsActivity,this@MasterItemDetailsVoucherDetailsActivity.resources
                                    .getString(
                                        R.string.file_provider_authority
                                    ), File(str)))
                        intent.type = "application/pdf"
                        // Assigning flags replaces any existing flags, and addFlags then adds the
                        // persistable grant on top.
                        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                        this@MasterItemDetailsVoucherDetailsActivity.startActivity(intent)
                    }
                } else {
                    // The PDF path goes in the "ledgers" extra, and the title is the fixed text
                    // "Sales Report" whatever the voucher is.
                    val intent2 = Intent(this@MasterItemDetailsVoucherDetailsActivity, ShowPdfActivity::class.java)
                    intent2.putExtra("name", "Sales Report")
                    intent2.putExtra("ledgers", str)
                    Utility.callActivity(this@MasterItemDetailsVoucherDetailsActivity as Context, intent2)
                }
            }
        })
        // Also stored in the field so the activity keeps a reference to the shown dialog.
        dialog = builder.create()
        if (dialog != null) {
            dialog!!.show()
        }
    }

    /**
     * Passes the result to PermissionHelper; on approval, shareReport runs again so the share flow
     * continues without a second tap.
     */
    override fun onRequestPermissionsResult(i: Int, strArr: Array<String>, iArr: IntArray) {
        super.onRequestPermissionsResult(i, strArr, iArr)
        PermissionHelper.getInstance(this).onRequestPermissionsResult(i, strArr, iArr, object : PermissionHelper.OnPermissionHelper {
            override fun permissionApprove() {
                shareReport()
            }
        })
    }

    /**
     * The outer position is captured, and the inner pos is ignored. Once the inner callback runs,
     * it opens item details for the itemName of that row.
     */
    override fun onItemClick(position: Int) {
        ApplicationLoader.getInstance().callGetUserPermissions(this,object:OnItemClickListener{
            override fun onItemClick(pos: Int) {
                Utility.callActivity(this@MasterItemDetailsVoucherDetailsActivity as Context, MasterItemDetailsActivity::class.java, "itemName", partyDetailVoucherPartyModels[position].itemName)
            }

        })
    }

    /**
     * Clearing the list before posting removes rows from an earlier load while the request is
     * pending.
     */
    private fun callVoucher() {
        partyDetailVoucherPartyModels.clear()
        partyDetailVoucherPartyAdapter.notifyDataSetChanged()
        val jsonObject = JsonObject()
        jsonObject.addProperty("companyId", LoginHelper.getInstance().getUserData().companyId)
        jsonObject.addProperty("vouchersType", voucherType)
        jsonObject.addProperty("voucherNumber", voucherNumber)
        jsonObject.addProperty("guid", guid)
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Vouchers/getVoucherDetails"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(str: String, str2: String) {
                // The content is shown on success; the share button becomes visible only here.
                svData.visibility = View.VISIBLE
                llRight.visibility=View.VISIBLE
                jsonObjectResponse = JSONObject(str)
                var jsonObject2 = jsonObjectResponse.getJSONObject("data")
                var jsonObject3 = jsonObject2.getJSONObject("voucherdetails")
                tvCompanyName.text = jsonObject3.getString("partyLedgerName")
                // Reformats the server timestamp from the pattern "yyyy-MM-dd hh:mm:ss" to the
                // shorter pattern "dd MMM yy" for display.
                tvDate.text = DateHelper.getFormattedDate("yyyy-MM-dd hh:mm:ss", "dd MMM yy", jsonObject3.getString("voucherDate"))
                // With an empty reference only the voucher type is shown; otherwise both are
                // combined through str_question_ref_question.
                if (jsonObject3.getString("reference").isEmpty()) {
                    tvRef.text = jsonObject3.getString("voucherType")
                } else {
                    tvRef.text = resources.getString(
                        R.string.str_question_ref_question, jsonObject3.getString("voucherType"),
                        jsonObject3.getString("reference")
                    )
                }

                // grossTotal is the item total plus the summary total; summaryTotal holds the
                // signed sum of the summary values.
                var grossTotal = 0.0
                var summaryTotal = 0.0

                var totalAmount = 0.0
                // stockItemEntries is optional. When it is absent, the item card visibility and
                // tvNetAmount stay as they are, and the item total stays 0.0.
                if (jsonObject3.has("stockItemEntries")) {
                    var jsonArray1 = jsonObject3.getJSONArray("stockItemEntries")
                    partyDetailVoucherPartyModels.clear()
                    partyDetailVoucherPartyAdapter.notifyDataSetChanged()
                    // An empty array hides the item card, while the net amount is still written
                    // below as 0.00.
                    if (jsonArray1.length() == 0) {
                        cvItem.visibility = View.GONE
                    } else {
                        cvItem.visibility = View.VISIBLE
                        val length = jsonArray1.length()
                        for (i in 0 until length) {

                            var jsonObject = jsonArray1.getJSONObject(i)
                            // A non-numeric amount makes getDouble throw inside this callback.
                            totalAmount += jsonObject.getDouble("amount")
                            // The first model field is always given an empty string here.
                            partyDetailVoucherPartyModels.add(
                                PartyDetailVoucherPartyModel(
                                    "",
                                    jsonObject.getString("stockItemName"),
                                    jsonObject.getString("amount"),
                                    jsonObject.getString("rate"),
                                    jsonObject.getString("actualQty")
                                )
                            )
                        }
                    }
                    partyDetailVoucherPartyAdapter.notifyDataSetChanged()
                    grossTotal = grossTotal + totalAmount
                    // Formatting with Locale.ENGLISH always gives a dot as the decimal separator
                    // before Utility applies its own formatting. For example, amounts 100.5 and
                    // 20.25 become "120.75".
                    tvNetAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit(String.format(Locale.ENGLISH, "%.2f", totalAmount))
                }
                if (jsonObject3.has("summary")) {
                    var jsonArray1 = jsonObject3.getJSONArray("summary")
                    partyDetailVoucherPartySummaryModels.clear()
                    partyDetailVoucherPartySummaryAdapter.notifyDataSetChanged()
                    val len = jsonArray1.length()
                    for (j in 0 until len) {

                        val jsonObject = jsonArray1.getJSONObject(j)
                        partyDetailVoucherPartySummaryModels.add(
                            PartyDetailVoucherPartySummaryModel(
                                JsonHelper.getString(jsonObject, "name"),
                                JsonHelper.getString(jsonObject, "hsnCode"),
                                JsonHelper.getString(jsonObject, "value")
                            )
                        )

                        // Index j lines up with the model just added, because the list was cleared
                        // before the loop and each pass adds exactly one model.
                        summaryTotal += partyDetailVoucherPartySummaryModels[j].value.toDouble()
                    }
                    // Summary entries are added to the item total as an absolute amount
                    grossTotal += Utility.getAbsoluteValue(summaryTotal)
                    partyDetailVoucherPartySummaryAdapter.notifyDataSetChanged()
                }
                // For example, items totalling 1000.0 and summary values 180 and 20 give
                // summaryTotal 200.0 and grossTotal 1200.0, which is formatted as "1200.00".
                tvGrossTotal.text = Utility.getAbsoluteAmountInFormatDebitCredit(String.format(Locale.ENGLISH, "%.2f", grossTotal))
            }

            // On failure the content area is still shown, but the lists stay empty and the share
            // button stays invisible.
            override fun onFailure(str: String) {
                svData.visibility = View.VISIBLE
                ToastHelper.displayInfo(str)
            }
        })
    }

    /**
     * Back presses, including the toolbar's left button, go through Utility.killActivity instead
     * of the default back handling.
     */
    public override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
