/*
 * Shows the vouchers for one party ledger and voucher type within a date range, one page of 15
 * rows at a time, and can export the same filter as a PDF. A date change from the toolbar arrows,
 * the filter dialog, the range picker or swipe-to-refresh updates startDate and endDate and then
 * calls showVoucher. showVoucher resets the paging state and fetches the first page through
 * callVoucher. The scroll listener fetches further pages by moving startLimit forward.
 * queryGeneration makes responses to an earlier query drop out once a newer one has started.
 * shareReport posts the same filters to a PDF endpoint, turns the returned HTML into a local file,
 * and then offers to view, share or print it.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.Html
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.PartyDetailVoucherAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.LoadingHelper
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.FileHelper
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.PermissionHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.PartyDetailsVoucherModel
import com.pelvara.livekeeping.pdf.Html2Pdf
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.pelvara.livekeeping.views.datePicker.OnRangeDateSelectedListener
import com.pelvara.livekeeping.views.datePicker.RangeSpinnerDatePickerDialogBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.io.File
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_master_party_details_voucher.*

import org.json.JSONObject

/**
 * Also serves as the adapter's OnItemClickListener, so a tapped row index comes back to
 * onItemClick.
 */
class MasterPartyDetailsVoucherActivity : AppCompatActivity(), OnItemClickListener {
    companion object {
        /**
         * Page number of a fresh query; callVoucher reads totalCounts only when currentPage equals
         * this.
         */
        private const val PAGE_START = 1
    }

    /**
     * Holds the server's totalCounts from the first response of the current query, not a page
     * count; the scroll listener and the footer logic in callVoucher both compare against it.
     */
    internal var TOTAL_PAGES: Int = 0
    /**
     * Keeps the last options dialog built by showPdfOptionDialog.
     */
    private var dialog: AlertDialog? = null
    internal var isLastPage = false
    internal var isLoading = false
    private lateinit var partyDetailVoucherAdapter: PartyDetailVoucherAdapter
    /**
     * Row offset sent as startLimit; showVoucher sets it to 0 and loadMoreItems adds endLimit
     * (15), so it runs 0, 15, 30 and so on.
     */
    internal var startLimit = 0
    private var partyDetailsVoucherModels: ArrayList<PartyDetailsVoucherModel> = ArrayList()
    /**
     * A copy of the application calendar's time, moved only by the year arrows; the filter dialog
     * works on its own local calendar and leaves this one alone.
     */
    private var currentCalendar: Calendar = Calendar.getInstance()
    private var partyLedgerName = ""
    private var vouchersType = ""
    private var voucherType = ""
    private var name = ""
    private var startDate = ""
    private var endDate = ""
    /**
     * Passed as the last argument of callPostApi: true for a fresh query from showVoucher, false
     * for a pagination request.
     */
    internal var isLoader = true
    internal var currentPage = PAGE_START
    /**
     * Delays each page fetch by one second; showVoucher removes any pending run so that a stale
     * page request cannot fire after the filter changes.
     */
    private val loadMoreHandler = Handler()
    private val loadMoreRunnable = Runnable { callVoucher() }
    /**
     * Bumped by every showVoucher call; each callVoucher captures the current value and ignores
     * its callbacks if the value has moved on.
     */
    private var queryGeneration = 0

    private val onRangeDateSelectedListener = object : OnRangeDateSelectedListener {
        // Calendar months here are zero-based, as the picker was seeded straight from
        // Calendar.MONTH in openStartDatePicker.
        override fun onRangeSelectedClick(sDay: Int, sMonth: Int, sYear: Int, eDay: Int, eMonth: Int, eYear: Int) {
            LogHelper.e(sYear.toString() + " " + sMonth + " " + sDay + " " + eYear + " " + eMonth + " " + eDay)
            // Calendar.getInstance keeps the current time of day, but only the date part is
            // formatted below.
            val startCalendar = Calendar.getInstance()
            startCalendar.set(Calendar.YEAR, sYear)
            startCalendar.set(Calendar.MONTH, sMonth)
            startCalendar.set(Calendar.DAY_OF_MONTH, sDay)

            val endCalendar = Calendar.getInstance()
            endCalendar.set(Calendar.YEAR, eYear)
            endCalendar.set(Calendar.MONTH, eMonth)
            endCalendar.set(Calendar.DAY_OF_MONTH, eDay)

            val sDate: String
            val eDate: String
            // If compareDate returns true the picked order is kept; otherwise the two ends are
            // swapped, so startDate always receives the date that the check treats as earlier.
            if (DateHelper.compareDate(startCalendar.time, endCalendar.time)) {
                startDate = DateHelper.getFormattedDate("yyyy-MM-dd", startCalendar)
                sDate = DateHelper.getFormattedDate("dd MMM yy", startCalendar)
                endDate = DateHelper.getFormattedDate("yyyy-MM-dd", endCalendar)
                eDate = DateHelper.getFormattedDate("dd MMM yy", endCalendar)
            } else {
                endDate = DateHelper.getFormattedDate("yyyy-MM-dd", startCalendar)
                eDate = DateHelper.getFormattedDate("dd MMM yy", startCalendar)
                startDate = DateHelper.getFormattedDate("yyyy-MM-dd", endCalendar)
                sDate = DateHelper.getFormattedDate("dd MMM yy", endCalendar)
            }
            // The label uses the "dd MMM yy" forms and the request uses the "yyyy-MM-dd" forms, so
            // both must be set before showVoucher runs.
            updateFinancialYear(sDate.toUpperCase() + " To " + eDate.toUpperCase())
            showVoucher()
        }
    }

    /**
     * Reads the filter from the launching intent, builds the list with its pagination listener,
     * and then loads the first page.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_master_party_details_voucher)
        setSupportActionBar(toolbar)
        currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time
        // Every extra is required; the !! throws a NullPointerException if the launching intent
        // leaves any of them out.
        partyLedgerName = intent.getStringExtra("partyLedgerName")!!
        vouchersType = intent.getStringExtra("vouchersType")!!
        voucherType = intent.getStringExtra("voucherType")!!
        name = intent.getStringExtra("name")!!
        startDate = intent.getStringExtra("startDate")!!
        endDate = intent.getStringExtra("endDate")!!
        tvTitle.text = partyLedgerName
        if (name.isEmpty()) {
            tvName.visibility = View.GONE
        } else {
            tvName.visibility = View.VISIBLE
            tvName.text = name
        }
        // Reformats the incoming yyyy-MM-dd dates for the label, e.g. "2023-04-01" becomes "01 APR
        // 23" after upper-casing.
        val sdate = DateHelper.getFormattedDate("yyyy-MM-dd", "dd MMM yy", startDate).toUpperCase()
        val edate = DateHelper.getFormattedDate("yyyy-MM-dd", "dd MMM yy", endDate).toUpperCase()
        updateFinancialYear("$sdate To $edate")

        llLeft.setOnClickListener { onBackPressed() }
        ivRight.setImageResource(R.drawable.ic_action_share)
        llRight.setOnClickListener { shareReport() }

        tvDate.setOnClickListener { chooseFilter() }

        ivArrowLeft.setOnClickListener { decreaseYear() }

        ivArrowRight.setOnClickListener {
            increaseYear()
        }

        // The adapter shares partyDetailsVoucherModels with this class, so changes to the list
        // become visible after notifyDataSetChanged.
        partyDetailVoucherAdapter = PartyDetailVoucherAdapter(this, partyDetailsVoucherModels, this@MasterPartyDetailsVoucherActivity)

        val linearLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        recyclerView.adapter = partyDetailVoucherAdapter
        recyclerView.addOnScrollListener(object : PaginationScrollListener(linearLayoutManager) {
            // Returns the totalCounts value, not a page number.
            override fun getTotalPageCount(): Int {
                return TOTAL_PAGES
            }

            override fun isLastPage(): Boolean {
                return this@MasterPartyDetailsVoucherActivity.isLastPage
            }

            override fun isLoading(): Boolean {
                return this@MasterPartyDetailsVoucherActivity.isLoading
            }

            // currentPage is reset and then incremented, so every pagination request runs with
            // currentPage 2; only the first request of a query sees PAGE_START and refreshes
            // TOTAL_PAGES.
            override fun loadMoreItems() {
                currentPage = PAGE_START
                startLimit += endLimit
                // Setting isLoading straight away stops the listener from queuing another page
                // while this one waits out its one-second delay; callVoucher clears it on success.
                this@MasterPartyDetailsVoucherActivity.isLoading = true
                isLoader = false
                this@MasterPartyDetailsVoucherActivity.isLastPage = false
                currentPage++

                loadMoreHandler.postDelayed(loadMoreRunnable, 1000)
            }
        })


        // showVoucher only starts the request, so the refresh spinner is hidden right away rather
        // than when the data arrives.
        swipeToRefresh.setOnRefreshListener {
            showVoucher()
            swipeToRefresh.isRefreshing = false
        }
        showVoucher()
    }

    /**
     * Moves the financial year forward by one and derives its bounds through FinancialYearHelper;
     * for example, a calendar in 2023 becomes 2024, whatever range that helper assigns to that
     * year.
     */
    private fun increaseYear() {
        currentCalendar[Calendar.YEAR] = currentCalendar[Calendar.YEAR] + 1
        startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        showVoucher()
    }

    /**
     * Mirror of increaseYear, one year back.
     */
    private fun decreaseYear() {
        currentCalendar[Calendar.YEAR] = currentCalendar[Calendar.YEAR] - 1
        startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        showVoucher()
    }

    /**
     * Wraps the text in <u> so that Html.fromHtml renders the date label underlined as a tappable
     * link.
     */
    private fun updateFinancialYear(string: String?) {
        tvDate.text = Html.fromHtml("<u>$string</u>")
    }

    /**
     * Sends the current filter to the PDF endpoint and converts the returned HTML into a local PDF
     * file.
     */
    private fun shareReport() {

        // When checkPermissions returns false nothing is sent here; onRequestPermissionsResult
        // calls shareReport again after approval.
        if (PermissionHelper.getInstance(this@MasterPartyDetailsVoucherActivity).checkPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE))) {

            val jsonObject = JsonObject()
            jsonObject.addProperty("startDate", startDate)
            jsonObject.addProperty("endDate", endDate)
            jsonObject.addProperty("partyLedgerName", partyLedgerName)
            jsonObject.addProperty("itemName", name)
            jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
            jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            // The server receives the paid flag as the string "1" or "0".
            jsonObject.addProperty("isPaid", if (LoginHelper.getInstance().userData.isPaid) "1" else "0")
            jsonObject.addProperty("voucherType", voucherType)
            // Same expansion as in callVoucher, so the PDF covers the rows on screen: Sales also
            // pulls Credit Note, Purchase also pulls Debit Note, and any other type is sent alone.
            when (vouchersType) {
                "Sales" -> {
                    val jsonArray = JsonArray()
                    jsonArray.add("Sales")
                    jsonArray.add("Credit Note")
                    jsonObject.add("vouchersType", jsonArray)
                }
                "Purchase" -> {
                    val jsonArray = JsonArray()
                    jsonArray.add("Purchase")
                    jsonArray.add("Debit Note")
                    jsonObject.add("vouchersType", jsonArray)
                }
                else -> {
                    val jsonArray = JsonArray()
                    jsonArray.add(vouchersType)
                    jsonObject.add("vouchersType", jsonArray)
                }
            }
            jsonObject.addProperty("currencySymbol", LoginHelper.getInstance().userData.currencyName)


            ApiCallingHelper().callPostApi(this@MasterPartyDetailsVoucherActivity, WebLinks.getUrl("PDFs/getPDFForVouchers"), jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        // Below API 19 only a message dialog is shown and no file is written.
                        if (Build.VERSION.SDK_INT < 19) {
                            ToastHelper.displayDialog(this@MasterPartyDetailsVoucherActivity, this@MasterPartyDetailsVoucherActivity.resources.getString(R.string.str_your_phone_not_support_create_pdf))
                        } else {
                            // The response's data object is expected to carry fileName and
                            // htmlString; a missing data key or a null path from FileHelper throws
                            // and lands in the catch below.
                            val jsonObject1 = JSONObject(response).getJSONObject("data")
                            // The loading indicator is shown before conversion starts and is
                            // dismissed in onSuccess, in onFailed and in the catch block, so every
                            // exit path hides it.
                            LoadingHelper.getInstance().show(this@MasterPartyDetailsVoucherActivity)
                            val pFile = FileHelper.getPdfFilePath(JsonHelper.getString(jsonObject1, "fileName"))!!
                            Html2Pdf.Companion.Builder().context(this@MasterPartyDetailsVoucherActivity).html(JsonHelper.getString(jsonObject1, "htmlString")).file(File(pFile)).build().convertToPdf(object : Html2Pdf.OnCompleteConversion {
                                override fun onSuccess() {
                                    LoadingHelper.getInstance().dismiss()
                                    showPdfOptionDialog(pFile)
                                }

                                override fun onFailed() {
                                    LoadingHelper.getInstance().dismiss()
                                    ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                                }
                            })
                        }
                    } catch (e: Exception) {
                        // Catches JSON errors and the !! on the file path, and reports them with
                        // the same message as a failed conversion.
                        LogHelper.e(e.message)
                        LoadingHelper.getInstance().dismiss()
                        ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                    }
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }
            })
        }
    }

    /**
     * Offers actions for the PDF at the path str: index 0 views it, 1 shares it, 2 prints it and 3
     * closes the menu, following the order of group_of_sharepdf.
     */
    internal fun showPdfOptionDialog(str: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.str_choose_your_options))
        builder.setItems(resources.getStringArray(R.array.group_of_sharepdf)
        ) { dialog, which ->
            when (which) {
                // The viewer receives the file path under the "ledgers" extra and a fixed "Sales
                // Report" name, whatever the voucher type.
                0 -> Utility.callActivity(this@MasterPartyDetailsVoucherActivity, Intent(this@MasterPartyDetailsVoucherActivity, ShowPdfActivity::class.java).putExtra("name", "Sales Report").putExtra("ledgers", str))
                1 -> {
                    val share = Intent(Intent.ACTION_SEND)
                    // The file is exposed through FileProvider with the authority from resources,
                    // and read access is granted to the receiving app, since a raw file path
                    // cannot be shared directly.
                    share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this@MasterPartyDetailsVoucherActivity, resources.getString(R.string.file_provider_authority), File(str)))
                    share.type = "application/pdf"
                    share.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    share.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    startActivity(share)
                }
                2 -> {
                    //Get a PrintManager instance
                    val str2 = str.substring(str.lastIndexOf("/") + 1)
                    val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
                    try {
                        // MyPdfAdpater is handed the full path while the job name uses the short
                        // file name.
                        printManager.print(str2, MyPdfAdpater(this@MasterPartyDetailsVoucherActivity, str), PrintAttributes.Builder().build())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Here dialog is the DialogInterface passed to the click callback, which shadows
                // the field, so this closes the menu that was tapped.
                3 -> dialog?.dismiss()
                else -> {
                }
            }
        }
        // The builder result is stored in the field before it is shown.
        dialog = builder.create()
        dialog?.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the approval path is handled here, and it restarts the export.
        PermissionHelper.getInstance(this@MasterPartyDetailsVoucherActivity).onRequestPermissionsResult(requestCode, permissions, grantResults, object : PermissionHelper.OnPermissionHelper {
            override fun permissionApprove() {
                shareReport()
            }
        })
    }

    /**
     * position indexes partyDetailsVoucherModels directly, so it must fall inside the rows loaded
     * so far.
     */
    override fun onItemClick(position: Int) {
        // Journal and Contra, in any letter case, open the journal detail screen; all other types
        // open the party voucher detail screen.
        if (vouchersType.toLowerCase() == "Journal".toLowerCase() || vouchersType.toLowerCase() == "Contra".toLowerCase())
            Utility.callActivity(this@MasterPartyDetailsVoucherActivity, Intent(this@MasterPartyDetailsVoucherActivity, JournalVoucherDetailsActivity::class.java).putExtra("guid", partyDetailsVoucherModels[position].guid).putExtra("voucherNumber", partyDetailsVoucherModels[position].voucherNumber).putExtra("vouchersType", vouchersType))
        else
            Utility.callActivity(this@MasterPartyDetailsVoucherActivity, Intent(this@MasterPartyDetailsVoucherActivity, MasterPartyDetailsVoucherDetailsActivity::class.java).putExtra("guid", partyDetailsVoucherModels[position].guid).putExtra("voucherNumber", partyDetailsVoucherModels[position].voucherNumber).putExtra("vouchersType", vouchersType))
    }

    /**
     * Each entry in filter_array sets startDate, endDate and the label from today's date; entry 8
     * hands over to the range picker instead.
     */
    private fun chooseFilter() {
        var sTitle = ""
        var eTitle = ""
        val filterArray = resources.getStringArray(R.array.filter_array)
        val builder = AlertDialog.Builder(this@MasterPartyDetailsVoucherActivity).setItems(filterArray) { dialog, which ->
            val currentCalendar = Calendar.getInstance()
            when (which) {
                0 -> {
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar) // YYYY-MM-DD
                    sTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar) // DD MMM YY
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    eTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                1 -> {
                    // Relies on lenient Calendar: on the 1st, day 0 rolls back to the last day of
                    // the previous month.
                    currentCalendar[Calendar.DAY_OF_MONTH] = currentCalendar[Calendar.DAY_OF_MONTH] - 1
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    sTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    eTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                2 -> {
                    // With Sunday as the first day of the week, the range runs from this week's
                    // Sunday to its Saturday, e.g. Wednesday 10th gives Sunday 7th to Saturday
                    // 13th.
                    currentCalendar.firstDayOfWeek = Calendar.SUNDAY
                    currentCalendar[Calendar.DAY_OF_WEEK] = Calendar.SUNDAY
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    sTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    currentCalendar[Calendar.DAY_OF_WEEK] = Calendar.SATURDAY
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    eTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                3 -> {
                    currentCalendar[Calendar.DATE] = 1
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    sTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

                    // getActualMaximum returns the month's true length, e.g. 29 for February in a
                    // leap year.
                    currentCalendar[Calendar.DATE] = currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    eTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                4 -> {
                    // In January this sets the month to -1, which lenient Calendar reads as
                    // December of the previous year.
                    currentCalendar[Calendar.MONTH] = currentCalendar[Calendar.MONTH] - 1

                    currentCalendar[Calendar.DATE] = 1
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    sTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    currentCalendar[Calendar.DATE] = currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    eTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                5 -> {
                    // Zero-based month divided by 3 gives the calendar quarter, e.g. August (7)
                    // gives 7 / 3 + 1 = 3, so July to September; the start is day 1 of the first
                    // month and the end is the last day of the third month.
                    when (currentCalendar[Calendar.MONTH] / 3 + 1) {
                        1 -> {
                            currentCalendar[Calendar.DATE] = 1
                            currentCalendar[Calendar.MONTH] = Calendar.JANUARY
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            sTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                            currentCalendar[Calendar.MONTH] = Calendar.MARCH
                            currentCalendar[Calendar.DATE] = currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            eTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }
                        2 -> {
                            currentCalendar[Calendar.DATE] = 1
                            currentCalendar[Calendar.MONTH] = Calendar.APRIL
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            sTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                            currentCalendar[Calendar.MONTH] = Calendar.JUNE
                            currentCalendar[Calendar.DATE] = currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            eTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }
                        3 -> {
                            currentCalendar[Calendar.DATE] = 1
                            currentCalendar[Calendar.MONTH] = Calendar.JULY
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            sTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                            currentCalendar[Calendar.MONTH] = Calendar.SEPTEMBER
                            currentCalendar[Calendar.DATE] = currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            eTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }
                        4 -> {
                            currentCalendar[Calendar.DATE] = 1
                            currentCalendar[Calendar.MONTH] = Calendar.OCTOBER
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            sTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                            currentCalendar[Calendar.MONTH] = Calendar.DECEMBER
                            currentCalendar[Calendar.DATE] = currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            eTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }
                    }
                }
                // Delegates to FinancialYearHelper, which decides where the financial year
                // containing today begins and ends.
                6 -> {
                    startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
                    sTitle = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "dd MMM yy")
                    endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
                    eTitle = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "dd MMM yy")
                }
                7 -> {
                    // Steps back one calendar year before asking for the financial year bounds,
                    // which gives the previous financial year.
                    currentCalendar[Calendar.YEAR] = currentCalendar[Calendar.YEAR] - 1
                    startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
                    sTitle = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "dd MMM yy")
                    endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
                    eTitle = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "dd MMM yy")
                }
                8 -> {
                    openStartDatePicker()

                    // Skips the label update and the fetch; onRangeDateSelectedListener does both
                    // once a range is picked.
                    return@setItems
                }
            }
            // sTitle and eTitle stay empty only if case 5 matches no quarter, which month / 3 + 1
            // cannot produce for months 0 to 11.
            updateFinancialYear(sTitle.toUpperCase() + " To " + eTitle.toUpperCase())
            showVoucher()
        }
        val titleView = layoutInflater.inflate(R.layout.dialog_title, null)
        val tvTitle1 = titleView.findViewById<TextView>(R.id.tvTitle)
        tvTitle1.setText(R.string.str_select_time)
        builder.setCustomTitle(titleView)
        builder.create().show()
    }

    private fun openStartDatePicker() {
        // Seeds the picker with the current range; both strings must be in yyyy-MM-dd form, which
        // every path that sets them uses.
        val sCal = DateHelper.getFormattedCalendar("yyyy-MM-dd", startDate)
        val eCal = DateHelper.getFormattedCalendar("yyyy-MM-dd", endDate)
        val rangeDatePickerDialogBuilder =
                RangeSpinnerDatePickerDialogBuilder()
                        .context(this)
                        .callback(onRangeDateSelectedListener)
                        .spinnerTheme(R.style.DatePickerSpinner)
                        .startDate(sCal[Calendar.YEAR], sCal[Calendar.MONTH], sCal[Calendar.DAY_OF_MONTH])
                        .endDate(eCal[Calendar.YEAR], eCal[Calendar.MONTH], eCal[Calendar.DAY_OF_MONTH])
        rangeDatePickerDialogBuilder.build().show()
    }

    /**
     * Starts a fresh query: it cancels a pending page fetch, invalidates in-flight responses,
     * empties the list and resets the offset and flags before fetching page one.
     */
    private fun showVoucher() {
        loadMoreHandler.removeCallbacks(loadMoreRunnable)
        queryGeneration++
        partyDetailsVoucherModels.clear()
        partyDetailVoucherAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoader = true
        isLoading = false
        isLastPage = false
        callVoucher()
    }

    /**
     * Page size sent to the server and the step by which startLimit advances; this value is
     * declared below the listener that reads it, which is fine because it is only read after
     * construction.
     */
    internal val endLimit = 15

    /**
     * Posts the filter with the current offset and page size, then appends the returned rows and
     * decides whether more pages remain.
     */
    fun callVoucher() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        when (vouchersType) {
            "Sales" -> {
                val jsonArray = JsonArray()
                jsonArray.add("Sales")
                jsonArray.add("Credit Note")
                jsonObject.add("vouchersType", jsonArray)
            }
            "Purchase" -> {
                val jsonArray = JsonArray()
                jsonArray.add("Purchase")
                jsonArray.add("Debit Note")
                jsonObject.add("vouchersType", jsonArray)
            }
            else -> {
                val jsonArray = JsonArray()
                jsonArray.add(vouchersType)
                jsonObject.add("vouchersType", jsonArray)
            }
        }
        jsonObject.addProperty("voucherType", voucherType)
        jsonObject.addProperty("partyLedgerName", partyLedgerName)
        jsonObject.addProperty("itemName", name)
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)
        // Offset and page size are sent as strings, e.g. startLimit "30" with endLimit "15" asks
        // for rows 31 to 45.
        jsonObject.addProperty("startLimit", startLimit.toString())
        jsonObject.addProperty("endLimit", endLimit.toString())
        val generation = queryGeneration

        ApiCallingHelper().callPostApi(this@MasterPartyDetailsVoucherActivity, WebLinks.getUrl("Vouchers"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                // Drops responses that belong to an older query, so they cannot add rows to a list
                // that showVoucher has since cleared.
                if (generation != queryGeneration) return
                isLoading = false
                val jsonObject1 = JSONObject(response).getJSONObject("data")
                val vouchers = jsonObject1.getJSONArray("vouchers")
                // Takes off the footer from the previous page before new rows are added, so it can
                // be re-added at the end if more rows remain.
                partyDetailVoucherAdapter.removeLoadingFooter()
                for (i in 0 until vouchers.length()) {
                    val `object` = vouchers.get(i) as JSONObject
                    // Every field is read with getString, so a voucher without one of these keys
                    // throws and stops the handler.
                    partyDetailsVoucherModels.add(PartyDetailsVoucherModel("0", `object`.getString("guid"), `object`.getString("voucherNumber"), `object`.getString("sold"), `object`.getString("amount"), `object`.getString("description"), `object`.getString("voucherType")))
                }
                // Only the first page of a query refreshes the total, because pagination requests
                // always run with currentPage 2.
                if (currentPage == PAGE_START) {
                    TOTAL_PAGES = jsonObject1.getInt("totalCounts")
                }
                // Worked example with totalCounts 40: after 15 rows, 40 > 15 adds the footer;
                // after 30 rows it adds it again; after 40 rows the check fails and isLastPage
                // stops further loads.
                if (TOTAL_PAGES > partyDetailsVoucherModels.size) {
                    if (currentPage <= TOTAL_PAGES)
                        partyDetailVoucherAdapter.addLoadingFooter()
                    else {
                        isLastPage = true
                        partyDetailVoucherAdapter.removeLoadingFooter()
                    }
                } else {
                    isLastPage = true
                    partyDetailVoucherAdapter.removeLoadingFooter()
                }
                partyDetailVoucherAdapter.notifyDataSetChanged()
                // An empty first page swaps the list for the no-data text.
                if (partyDetailsVoucherModels.size == 0) {
                    tvNoData.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                } else {
                    tvNoData.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                }
            }

            // Any failure marks the query finished so the scroll listener stops asking; rows
            // already shown stay, and the no-data text appears only when none were loaded.
            override fun onFailure(errorMessage: String) {
                if (generation != queryGeneration) return
                isLastPage = true
                partyDetailVoucherAdapter.removeLoadingFooter()
                if (partyDetailsVoucherModels.size == 0) {
                    tvNoData.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                }
            }
        }, isLoader)
    }

    /**
     * Closes the screen through Utility.killActivity instead of the default back handling.
     */
    override fun onBackPressed() {
        Utility.killActivity(this@MasterPartyDetailsVoucherActivity)
    }
}
