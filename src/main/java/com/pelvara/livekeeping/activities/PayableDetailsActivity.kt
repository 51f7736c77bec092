/*
 * Shows one party's outstanding purchase vouchers as a paged list, with a grand total and an
 * on-account amount, and lets the user filter the list, open bill details or share it as a PDF.
 * callReceipt resets paging and starts the first request. After that, the scroll listener fetches
 * further pages through sendRequestFetchReceipt, each offset by endLimit rows. All loads share the
 * paging fields and loadGeneration, which callReceipt bumps so that any response or delayed load
 * started before a reset is dropped.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.PayableDetailsAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.LoadingHelper
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.FileHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.PermissionHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.FilterModel
import com.pelvara.livekeeping.models.PayableDetailsModel
import com.pelvara.livekeeping.pdf.Html2Pdf
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.google.gson.JsonObject

import java.io.File

import kotlinx.android.synthetic.main.activity_payable_details.*

import org.json.JSONObject

/**
 * Acts as the adapter's OnItemClickListener, so row taps arrive in onItemClick with the row's
 * index into payableModels.
 */
class PayableDetailsActivity : AppCompatActivity(), OnItemClickListener {
    /**
     * Holds the server's "totalCounts", read only when currentPage equals PAGE_START. It is
     * compared against the number of loaded rows, not against a page number, to decide whether
     * more rows remain.
     */
    private var TOTAL_PAGES = 0
    private var dialog: AlertDialog? = null
    private var currentPosition = 0
    private var isLastPage = false
    private var isLoading = false
    /**
     * Built in onCreate over payableModels itself, so every add to or clear of that list must be
     * followed by a notify call on this adapter.
     */
    private lateinit var payableAdapter : PayableDetailsAdapter
    /**
     * Row offset sent as "startLimit": 0 on reset, then raised by endLimit on each scroll load,
     * giving 0, 15, 30 and so on.
     */
    private var startLimit = 0
    private var payableModels = ArrayList<PayableDetailsModel>()
    /**
     * Passed as the last argument of callPostApi; true for the first page after a reset and false
     * for scroll-triggered pages.
     */
    private var isLoader = true
    private var currentPage =  PAGE_START
    // edit this to change number of items to load per instance
    private val endLimit = 15
    private var startDate = ""
    private var endDate = ""
    private var searchTerm = ""
    private var totalSales = "0"
    private var partyName = ""
    private var amount = ""
    /**
     * Sent as "filterBy"; it becomes a filter's value, or "Range" when the chosen filter is a
     * range one.
     */
    private var filterBy = "All"
    /**
     * Sent as "rangeValue"; it is "0" unless a range filter is chosen, in which case it holds that
     * filter's value.
     */
    private var isRange = "0"
    /**
     * Incremented by each callReceipt. Requests and delayed loads capture it and do nothing if it
     * has changed by the time they run.
     */
    private var loadGeneration = 0
    /**
     * Set to "On Account" when the on-account row is tapped, and sent as both voucherNumber and
     * billType.
     */
    var onaccount : String = ""

    companion object {
        // pagination
        private const val PAGE_START = 1

        private var groupByAmount = "Gross"
    }
    /**
     * Filter options cached from the server; while this list is empty, tapping the filter icon
     * fetches them again.
     */
    private var filterModels = ArrayList<FilterModel>()
    private var billArray = arrayOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payable_details)
        // The double-bang operators make "partyLedgerName" and "amount" required extras: a launch
        // without them throws NullPointerException here. startDate and endDate stay empty strings
        // when absent.
        partyName = intent.getStringExtra("partyLedgerName")!!
        amount = intent.getStringExtra("amount")!!
        if (intent.hasExtra("startDate")){
            startDate = intent.getStringExtra("startDate")!!
        }
        if (intent.hasExtra("endDate")){
            endDate = intent.getStringExtra("endDate")!!
        }
        tvTitle.text = partyName
        llRightOne.visibility = View.VISIBLE
        ivRightOne.setImageResource(R.drawable.ic_action_filter)
        llRightTwo.visibility = View.VISIBLE
        ivRightTwo.setImageResource(R.drawable.ic_action_share)

        llLeftOne.setOnClickListener { onBackPressed() }
        llRightOne.setOnClickListener {onClickFilter()}
        llRightTwo.setOnClickListener {shareReport()}
        // Fills the days caption from the "date" extra through a formatted string resource.
        tvDays.text = resources.getString(R.string.str_question_days,intent.getStringExtra("date"))

        payableAdapter = PayableDetailsAdapter(this,payableModels, this)
        val mLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = mLayoutManager
        val dividerItemDecoration = DividerItemDecoration(this, mLayoutManager.orientation)
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        recyclerView.addItemDecoration(dividerItemDecoration)
        recyclerView.adapter = payableAdapter
        // The listener asks for more rows only through loadMoreItems, and reads isLoading and
        // isLastPage to decide when to call it.
        recyclerView.addOnScrollListener(object : PaginationScrollListener(mLayoutManager) {
            override fun getTotalPageCount(): Int {
                return TOTAL_PAGES
            }
            override fun isLastPage(): Boolean {
                return isLastPage
            }
            override fun isLoading(): Boolean {
                return isLoading
            }
            // Advances the offset, marks a load in flight so the listener does not ask again, and
            // turns the loader off for this page. currentPage is reset and then incremented, so it
            // is PAGE_START + 1 after every scroll load. TOTAL_PAGES is therefore taken only from
            // the first page's response.
            override fun loadMoreItems() {
                currentPage = PAGE_START
                startLimit += endLimit
                isLoading = true
                isLoader = false
                isLastPage = false
                currentPage += 1
                // The generation is captured before the one-second delay. If callReceipt runs
                // meanwhile, the delayed fetch is skipped, so rows from an old offset are not
                // appended to the fresh list.
                val generation = loadGeneration
                Handler().postDelayed({
                    if (generation == loadGeneration) sendRequestFetchReceipt()
                }, 1000)
            }
        })
        // setup refresh listener which triggers new data loading
        swipeToRefresh.setOnRefreshListener {
            // The refresh spinner is cleared as soon as callReceipt returns, not from the
            // request's callbacks.
            callReceipt()
            swipeToRefresh.isRefreshing = false
        }
        // Opens the bill-wise detail screen for the party's on-account balance, with an empty guid
        // in place of a voucher's.
        rl_onaccount.setOnClickListener {
            onaccount = "On Account"
            val intent = Intent(this, OutStandingBillwiseVoucherDetailActivity::class.java)
            intent.putExtra("partyLedgerName", partyName)
            intent.putExtra("startDate", startDate)
            intent.putExtra("endDate", endDate)
            intent.putExtra("isPayable", false)
            intent.putExtra("guid", "")
            intent.putExtra("voucherNumber",onaccount)
            intent.putExtra("billType", onaccount)
            Utility.callActivity(this, intent)
        }
        callReceipt()

        // tvTotalAmount and tvAmount are also written by sendRequestFetchReceipt's success
        // handler, and tvAmount also by its failure handler.
        tvTotalAmount.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        tvCreditLimit.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        tvAmount.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
    }
    /**
     * Records the tapped index in currentPosition, which showBillEntries also reads, and opens
     * bill-wise detail for that row's voucher as an "Agst Ref" bill. isPayable is false here, as
     * in the on-account path.
     */
    override fun onItemClick(position: Int){
        currentPosition = position
        val intent = Intent(this, OutStandingBillwiseVoucherDetailActivity::class.java)
        intent.putExtra("partyLedgerName", partyName)
        intent.putExtra("startDate", startDate)
        intent.putExtra("endDate", endDate)
        intent.putExtra("isPayable", false)
        intent.putExtra("guid", payableModels[currentPosition].guid)
        intent.putExtra("voucherNumber", payableModels[currentPosition].voucherNumber)
        intent.putExtra("billType", "Agst Ref")
        Utility.callActivity(this, intent)
    }

    /**
     * Fetches filter options only while none are cached; later taps reuse them.
     */
    private fun onClickFilter(){
        if (filterModels.size==0){
            callFilter()
        } else{
            openDialogFilter()
        }
    }

    /**
     * Posts the user and company ids to the filter endpoint, rebuilds filterModels from
     * data.filters, then opens the chooser. With no "filters" key the list stays empty and the
     * chooser opens with no items. A failed request is ignored without any message.
     */
    private fun callFilter(){
        val params = JsonObject()
        params.addProperty("userId", LoginHelper.getInstance().userData.userId)
        params.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        params.addProperty("company_id", LoginHelper.getInstance().userData.company_id)
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Dashboard/getFiltersForOutstandings"), params, object : ApiCallingInterface {
        override fun onSuccess(response: String, message: String) {
            val jsonObject = JSONObject(response).getJSONObject("data")
            filterModels.clear()
            if (jsonObject.has("filters")){
                val jsonArray = jsonObject.getJSONArray("filters")
                for (i in 0 until jsonArray.length()){
                    with(jsonArray.getJSONObject(i)){
                        filterModels.add(FilterModel(JsonHelper.getString(this, "name"),
                                JsonHelper.getString(this, "value"),JsonHelper.getString(this, "isRange")))
                    }
                }

            }
            openDialogFilter()
        }
        override fun onFailure(errorMessage: String){}
    })
    }
    /**
     * Lists the cached filter names in order, so the dialog's which index matches filterModels. A
     * filter whose range is "0" sets filterBy to its value; any other range value switches
     * filterBy to "Range" and carries the value in isRange. Either choice reloads from the first
     * page through callReceipt.
     */
    private fun openDialogFilter(){
        val arrayName = arrayOfNulls<CharSequence>(filterModels.size)
        for (i in 0 until filterModels.size){
            arrayName[i] = filterModels[i].name
        }
        val builder = AlertDialog.Builder(this)
        builder.setItems(arrayName) { _, which ->
            if (filterModels[which].range=="0"){
                filterBy = filterModels[which].value
                isRange = "0"
            } else{
                filterBy = "Range"
                isRange = filterModels[which].value
            }
            callReceipt()

        }
    val dialogTitle = View.inflate(this, R.layout.dialog_title,null)
        dialogTitle.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_filter)
        builder.setCustomTitle(dialogTitle)
        builder.create().show()
    }
    /**
     * Runs only when both storage permissions are granted; otherwise nothing is sent here, and
     * onRequestPermissionsResult calls this again once PermissionHelper reports approval. The
     * request uses the list request's party, dates and filter, but has no paging and an empty
     * search term. It adds the paid flag as "1" or "0" and the user's currency name.
     */
    private fun shareReport(){
        if (PermissionHelper.getInstance(this).checkPermissions(arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE))){
            val params = JsonObject()
            params.addProperty("userId", LoginHelper.getInstance().userData.userId)
            params.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            params.addProperty("searchTerm", "")
            params.addProperty("vouchersType","Purchase")

            params.addProperty("partyLedgerName", partyName)
            params.addProperty("startDate", startDate)
            params.addProperty("endDate", endDate)
            params.addProperty("isPaid", if (LoginHelper.getInstance().userData.isPaid) "1" else "0")
            params.addProperty("currencySymbol", LoginHelper.getInstance().userData.currencyName)
            params.addProperty("filterBy", filterBy)
            params.addProperty("rangeValue", isRange)
            ApiCallingHelper().callPostApi(this, WebLinks.getUrl("PDFs/getPDFForOutstandingVouchersDetails"), params, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        // On API levels below 19 only a message is shown. Otherwise the loader
                        // stays up from here until the conversion callback or the catch block
                        // dismisses it.
                        if (Build.VERSION.SDK_INT < 19) {
                            ToastHelper.displayDialog(this@PayableDetailsActivity, resources.getString(R.string.str_your_phone_not_support_create_pdf))
                            return
                        } else {
                            val jsonObject = JSONObject(response).getJSONObject("data")
                            LoadingHelper.getInstance().show(this@PayableDetailsActivity)
                            // The server's "fileName" sets the output path, and its "htmlString"
                            // is rendered into that file. showPdfOptionDialog receives the same
                            // path, but only after a successful conversion.
                            val filePath = FileHelper.getPdfFilePath(JsonHelper.getString(jsonObject, "fileName"))
                            Html2Pdf.Companion.Builder()
                                .context(this@PayableDetailsActivity)
                                .html(JsonHelper.getString(jsonObject, "htmlString"))
                                .file(File(filePath))
                                .build()
                                .convertToPdf(object : Html2Pdf.OnCompleteConversion {
                                    override fun onSuccess() {
                                        LoadingHelper.getInstance().dismiss()
                                        showPdfOptionDialog(filePath)
                                    }
                                    override fun onFailed() {
                                        LoadingHelper.getInstance().dismiss()
                                        ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                                    }
                                })
                        }
                    } catch (e: Exception){
                        LogHelper.e(e.message)
                        LoadingHelper.getInstance().dismiss()
                        ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                    }
                }
                override fun onFailure(errorMessage: String){
                    ToastHelper.displayInfo(errorMessage)
                }
            })
        }
    }
    /**
     * Offers actions on the saved PDF by index into the group_of_sharepdf array, so that array's
     * order must match the branches: 0 view, 1 send, 2 print, 3 close.
     */
    internal fun showPdfOptionDialog(filePath: String){
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.str_choose_your_options))
        val pdfOptions = resources.getStringArray(R.array.group_of_sharepdf)
        builder.setItems(pdfOptions) { dialog, which ->
            when (which) {
                0 -> {
                    val intent = Intent(this@PayableDetailsActivity, ShowPdfActivity::class.java)
                    intent.putExtra("name", "Sales Report")
                    intent.putExtra("ledgers", filePath)
                    Utility.callActivity(this@PayableDetailsActivity, intent)
                }
                1 -> {
                    val whatsapp = Intent(Intent.ACTION_SEND)
                    // The file is shared through the app's FileProvider authority with a read
                    // grant, so the receiving app can open it without direct file access.
                    val uri = FileProvider.getUriForFile(this@PayableDetailsActivity, resources.getString(R.string.file_provider_authority), File(filePath))
                    whatsapp.putExtra(Intent.EXTRA_STREAM, uri)
                    whatsapp.type = "application/pdf"
                    whatsapp.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    whatsapp.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    startActivity(whatsapp)
                }
                2 -> {
                    // The print job name is the text after the last slash, e.g. "/docs/report.pdf"
                    // gives "report.pdf". A path with no slash gives lastIndex 0 and so uses the
                    // whole path.
                    val lastIndex = filePath.lastIndexOf("/") + 1
                    val jobName = filePath.substring(lastIndex)
                    val printManager = this@PayableDetailsActivity.getSystemService(PRINT_SERVICE) as PrintManager
                    try {
                        val printAdapter = MyPdfAdpater(this@PayableDetailsActivity, filePath)
                        printManager.print(jobName, printAdapter, PrintAttributes.Builder().build())
                    } catch (e: Exception){
                        e.printStackTrace()
                    }
                }
                3 -> dialog?.dismiss()
            }
        }
        // Kept in the dialog field so later code can reach the shown dialog.
        dialog = builder.create()
        dialog?.show()
    }
    /**
     * Forwards the result to PermissionHelper, whose approval callback restarts shareReport.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.getInstance(this).onRequestPermissionsResult(requestCode, permissions,
                grantResults, object : PermissionHelper.OnPermissionHelper{
            override fun permissionApprove(){
                shareReport()
            }
        })
    }
    /**
     * Builds one "date | type | amount" line for each entry of the voucher at currentPosition,
     * then opens the matching detail screen for the picked entry. The type is compared without
     * regard to case: Journal and Contra go to the journal screen, Receipt and Payment to the
     * receipt/payment screen, and any other type to the party voucher screen. Each screen gets the
     * entry's guid, type and voucher number.
     */
    private fun showBillEntries(){
        billArray = Array(payableModels[currentPosition].entries.size) { "" }
        for (i in payableModels[currentPosition].entries.indices){
            billArray[i] = payableModels[currentPosition].entries[i].voucherDate + " | "+
                    payableModels[currentPosition].entries[i].parentType + " | "+
                    Utility.getAbsoluteAmountInFormatDebitCredit(payableModels[currentPosition].entries[i].amount)
        }
        val builder = AlertDialog.Builder(this)
        builder.setItems(billArray) { _, which ->
            if (payableModels[currentPosition].entries[which].parentType.toLowerCase() == "Journal".toLowerCase() ||
                    payableModels[currentPosition].entries[which].parentType.toLowerCase() == "Contra".toLowerCase()){
                val intent = Intent(this, JournalVoucherDetailsActivity::class.java)
                intent.putExtra("guid",payableModels[currentPosition].entries[which].guid)
                intent.putExtra("vouchersType",payableModels[currentPosition].entries[which].parentType)
                intent.putExtra("voucherNumber",payableModels[currentPosition].entries[which].voucherNumber)
                Utility.callActivity(this, intent)
            } else if (payableModels[currentPosition].entries[which].parentType.toLowerCase() == "Receipt".toLowerCase() ||
                    payableModels[currentPosition].entries[which].parentType.toLowerCase() == "Payment".toLowerCase()){
                val intent = Intent(this, ReceiptPaymentVoucherDetailsActivity::class.java)
                intent.putExtra("guid",payableModels[currentPosition].entries[which].guid)
                intent.putExtra("vouchersType",payableModels[currentPosition].entries[which].parentType)
                intent.putExtra("voucherNumber",payableModels[currentPosition].entries[which].voucherNumber)
                Utility.callActivity(this, intent)
            } else{
                val intent = Intent(this, MasterPartyDetailsVoucherDetailsActivity::class.java)
                intent.putExtra("guid",payableModels[currentPosition].entries[which].guid)
                intent.putExtra("vouchersType",payableModels[currentPosition].entries[which].parentType)
                intent.putExtra("voucherNumber",payableModels[currentPosition].entries[which].voucherNumber)
                Utility.callActivity(this, intent)
            }
        }
    val dialogTitle = layoutInflater.inflate(R.layout.dialog_title, null)
        dialogTitle.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_option)
        builder.setCustomTitle(dialogTitle)
        builder.create().show()
    }

    /**
     * Restarts the list from offset 0. The generation is bumped first, so in-flight responses and
     * pending delayed loads from before the reset are discarded rather than appended to the
     * cleared list.
     */
    private fun callReceipt(){
        loadGeneration++
        payableModels.clear()
        // Notifying right after clearing keeps the adapter in step with the emptied list before
        // any response arrives.
        payableAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        isLoader = true
        startLimit = 0
        isLoading = false
        isLastPage = false
        sendRequestFetchReceipt()
    }

    /**
     * Sends the current offset, page size, search term, party, dates and filter. On success it
     * appends the returned rows to payableModels.
     */
    internal fun sendRequestFetchReceipt(){
        val generation = loadGeneration
        val params = JsonObject()
        params.addProperty("userId", LoginHelper.getInstance().userData.userId)
        params.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        params.addProperty("startLimit", startLimit)
        params.addProperty("endLimit", endLimit)
        params.addProperty("searchTerm", searchTerm)
        params.addProperty("vouchersType","Purchase")

        params.addProperty("partyLedgerName", partyName)
        params.addProperty("startDate", startDate)
        params.addProperty("endDate", endDate)
        params.addProperty("filterBy", filterBy)
        params.addProperty("rangeValue", isRange)
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Vouchers/getOutstandingVouchersDetails"), params, object : ApiCallingInterface {
        override fun onSuccess(response: String, message: String){
            // A response from before the latest callReceipt is dropped entirely, leaving the fresh
            // list and totals untouched.
            if (generation != loadGeneration) return
            isLoading = false
            val jsonObject = JSONObject(response).getJSONObject("data")
            val jsonArray = jsonObject.getJSONArray("outstanding")
            // The loading footer is removed before rows are appended, and is added back below only
            // if more rows remain.
            payableAdapter.removeLoadingFooter()
            for (i in 0 until jsonArray.length()){
                with(jsonArray.getJSONObject(i)){
                    payableModels.add(PayableDetailsModel(JsonHelper.getString(this, "voucherNumber"),
                            JsonHelper.getString(this, "guid"),
                            JsonHelper.getString(this, "voucherDate"),
                            JsonHelper.getString(this, "DueDate"),
                            JsonHelper.getString(this, "noOfDays"),
                            JsonHelper.getString(this, "billClAmount")))
                }
            }
            // Without "onAccountDetails" the on-account amount keeps its previous text, since
            // callReceipt does not reset it.
            if (jsonObject.has("onAccountDetails")){
                val jsonObject = jsonObject.getJSONObject("onAccountDetails")
                tvAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit(jsonObject.getString("amount"))
            }
            // "grandTotal", like "outstanding", is read without a has-check, so a response missing
            // either key throws JSONException inside this callback.
            totalSales = jsonObject.getString("grandTotal")
            tvTotalAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit(totalSales)
            if (currentPage == PayableDetailsActivity.PAGE_START){
                TOTAL_PAGES = jsonObject.getInt("totalCounts")
            }
            // Example with totalCounts 40 and 15 rows per load: after the first page, 40 > 15 and
            // currentPage 1 ≤ 40, so the footer stays. After the second, 40 > 30 keeps it. After
            // the third, 40 rows are loaded, 40 > 40 fails, and isLastPage stops further loads.
            if (TOTAL_PAGES > payableModels.size){
                if (currentPage <= TOTAL_PAGES){payableAdapter.addLoadingFooter()
                } else{isLastPage = true
                payableAdapter.removeLoadingFooter()}
            } else{
                isLastPage = true
                payableAdapter.removeLoadingFooter()
            }
            payableAdapter.notifyDataSetChanged()
            // Either the no-data text or the list is shown, depending on whether any rows are
            // loaded.
            tvNoData.visibility = if (payableModels.size == 0) View.VISIBLE else View.GONE
                if (payableModels.size == 0){
                    recyclerView.visibility = View.GONE
                } else{
                    recyclerView.visibility = View.VISIBLE
                }
        }
            // Unless a newer reset has happened, a failed load stops paging, hides both the list
            // and the no-data text, and shows a zero on-account amount.
            override fun onFailure(errorMessage: String){
                if (generation != loadGeneration) return
                isLastPage = true
                payableAdapter.removeLoadingFooter()
                tvNoData.visibility = View.GONE
                recyclerView.visibility = View.GONE
                tvAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit(0.0)
            }
        }, isLoader)
    }
    /**
     * Back leaves through Utility.killActivity instead of the default back handling.
     */
    override fun onBackPressed(){
        Utility.killActivity(this)
    }
}
