/*
 * Shows one user's punch-in and punch-out entries for a date range as a paged list, and can export
 * the same range as a PDF. onCreate sets the range to one day taken from the app-wide calendar.
 * Every later range change, from the arrow buttons, the quick filter or the range picker, rewrites
 * startDate and endDate and then calls callAPI, which resets paging and fetches the first slice.
 * The scroll listener fetches further slices of 20 rows, and a response is dropped if
 * requestGeneration has changed since it was sent. Sharing asks the server for report HTML,
 * converts it to a PDF file and offers to view, send or print it.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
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
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.PunchInOutReportAdapter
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
import com.pelvara.livekeeping.models.LocationModel
import com.pelvara.livekeeping.models.PunchInOutReportModel
import com.pelvara.livekeeping.pdf.Html2Pdf
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.pelvara.livekeeping.views.datePicker.OnRangeDateSelectedListener
import com.pelvara.livekeeping.views.datePicker.RangeSpinnerDatePickerDialogBuilder
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_punch_in_out_report.*
import java.io.File
import java.util.Calendar

/**
 * Fetched rows go into punchInOutlist, which the adapter shows directly. Punch-in coordinates go
 * into locationlist, which is also published to ApplicationLoader for the map screen opened from
 * the toolbar.
 */
class PunchInOutReportActivity : AppCompatActivity(), OnItemClickListener {
    /**
     * Set only from the first page's totalCounts. It is then compared with the number of rows
     * loaded so far to decide whether to keep a loading footer.
     */
    internal var TOTAL_PAGES = 0
    internal var currentPage = PAGE_START
    private var dialog: AlertDialog? = null
    internal var isLastPage = false
    internal var isLoading = false
    private lateinit var punchInOutReportAdapter: PunchInOutReportAdapter
    /**
     * Row offset sent to the server. It is 0 for a fresh load and grows by endLimit (20) on each
     * scroll-triggered load, giving 0, 20, 40 and so on.
     */
    internal var startLimit = 0
    internal val endLimit = 20
    var punchInOutlist: ArrayList<PunchInOutReportModel> = ArrayList()
    var locationlist: ArrayList<LocationModel> = ArrayList()
    /**
     * The day the arrow buttons step from. It is its own Calendar instance, so stepping it never
     * changes the calendar held by ApplicationLoader.
     */
    private var currentCalendar = Calendar.getInstance()


    var user_id: String = ""

    var startDate = ""
    var endDate = ""

    private var searchTerm = ""

    /**
     * Raised by each callAPI. Delayed loads and API callbacks capture the value when they start
     * and do nothing if it has changed, so results for an older range cannot be appended to a
     * newer list.
     */
    private var requestGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_punch_in_out_report)
        // The caller must pass a "userId" extra; without it the !! throws and the screen fails to
        // open.
        user_id = intent.getStringExtra("userId")!!
        LogHelper.e("userid---" + user_id)

        // Only the time value is copied, so later arrow steps leave the shared calendar untouched.
        currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time


        val defaultDateRange = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
        // The range end is one day after the start. A single day is therefore queried as, for
        // example, startDate 2024-03-05 and endDate 2024-03-06, while the label shows only the
        // start day.
        val endCal = Calendar.getInstance()
        endCal.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR))
        endCal.set(Calendar.MONTH, currentCalendar.get(Calendar.MONTH))
        // Sets the end to the day after currentCalendar's date. Calendar is lenient, so
        // day 31 plus one rolls into the next month.
        endCal.set(Calendar.DATE, currentCalendar.get(Calendar.DATE) + 1)


        startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
        endDate = DateHelper.getFormattedDate("yyyy-MM-dd", endCal)

        updateFinancialYear(defaultDateRange.toUpperCase())

        if (tvTitle != null) {
            tvTitle.text = resources.getString(R.string.str_punch_in_out_report)
        }

        llLeftOne.setOnClickListener { onBackPressed() }

        ivRightOne.setImageResource(R.drawable.ic_new_location)
        ivRightTwo.setImageResource(R.drawable.ic_action_share)

        punchInOutReportAdapter = PunchInOutReportAdapter(this@PunchInOutReportActivity, punchInOutlist, this)
        val linearLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = linearLayoutManager

        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        val drawable = resources.getDrawable(R.drawable.list_bar)
        dividerItemDecoration.setDrawable(drawable)
        recyclerView.addItemDecoration(dividerItemDecoration)
        recyclerView.adapter = punchInOutReportAdapter
        // Paging state lives in the activity fields; this listener only reads them and triggers
        // loadMoreItems.
        recyclerView.addOnScrollListener(object : PaginationScrollListener(linearLayoutManager) {

            override fun getTotalPageCount(): Int {
                return TOTAL_PAGES
            }

            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }

            override fun loadMoreItems() {
                // The page is reset to PAGE_START and then incremented, so every scroll load runs
                // with currentPage 2. That keeps TOTAL_PAGES from being overwritten on any later
                // page.
                currentPage = PAGE_START
                startLimit = startLimit + endLimit
                isLoading = true
                isLastPage = false
                currentPage += 1

                val generation = requestGeneration
                // The load runs after one second. It is skipped if callAPI has run in the
                // meantime, because the offset and list it would use have been reset.
                Handler().postDelayed({ if (generation == requestGeneration) sendRequestChekInOutReport(false) }, 1000)
            }
        })

        ivArrowLeft.setOnClickListener { decreaseYear() }
        ivArrowRight.setOnClickListener { increaseYear() }

        llRightTwo.setOnClickListener { shareReport() }
        llRightOne.setOnClickListener {
            Utility.callActivity(
                this@PunchInOutReportActivity,
                MapActivity::class.java
            )
        }



        swipeToRefresh.setOnRefreshListener {
            // Pull-to-refresh reloads the current range from offset 0. The refresh spinner is
            // cleared right away instead of waiting for the response.
            callAPI(true)
            swipeToRefresh.isRefreshing = false
        }

        tvDate.setOnClickListener { chooseFilter() }


        callAPI(true)
    }

    /**
     * Every range change and refresh comes through here. It bumps the generation so pending work
     * is ignored, empties the list and the shared location list, resets offset and paging flags,
     * and then sends the first request.
     */
    fun callAPI(isLoad: Boolean) {
        requestGeneration++
        ApplicationLoader.getInstance().listoflocation.clear()
        punchInOutlist.clear()
        punchInOutReportAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false
        sendRequestChekInOutReport(isLoad)
    }


    /**
     * Moves the shown day forward by one. Calendar is lenient, so 31 Jan plus one becomes 1 Feb
     * and the range becomes 1 Feb to 2 Feb.
     */
    fun increaseYear() {
        currentCalendar.set(Calendar.DATE, currentCalendar.get(Calendar.DATE) + 1)

        val defaultDateRange = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

        val endCal = Calendar.getInstance()
        endCal.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR))
        endCal.set(Calendar.MONTH, currentCalendar.get(Calendar.MONTH))
        endCal.set(Calendar.DATE, currentCalendar.get(Calendar.DATE) + 1)

        startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
        endDate = DateHelper.getFormattedDate("yyyy-MM-dd", endCal)

        updateFinancialYear(defaultDateRange.toUpperCase())
        callAPI(true)
    }


    /**
     * Mirror of increaseYear: the day moves back by one, so 1 Mar becomes 28 or 29 Feb through
     * leniency. The end is still the day after the new start.
     */
    fun decreaseYear() {
        currentCalendar.set(Calendar.DATE, currentCalendar.get(Calendar.DATE) - 1)

        val defaultDateRange = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

        startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
        val endCal = Calendar.getInstance()
        endCal.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR))
        endCal.set(Calendar.MONTH, currentCalendar.get(Calendar.MONTH))
        endCal.set(Calendar.DATE, currentCalendar.get(Calendar.DATE) + 1)

        endDate = DateHelper.getFormattedDate("yyyy-MM-dd", endCal)

        updateFinancialYear(defaultDateRange.toUpperCase())
        callAPI(true)
    }

    private fun updateFinancialYear(string: String) {
        tvDate.text = string
    }

    /**
     * Quick filter backed by the filter_by_days array. Item 0 sets today to tomorrow, item 1 sets
     * yesterday to today, and item 2 opens the range picker. Items 0 and 1 change startDate and
     * endDate but leave currentCalendar as it was.
     */
    private fun chooseFilter() {

        val calendar = Calendar.getInstance()

        var startText = ""
        var endText = ""

        val items = resources.getStringArray(R.array.filter_by_days)
        val builder = AlertDialog.Builder(this)
        builder.setItems(items) { _, which ->

            when (which) {

                0 -> {
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    startText = DateHelper.getFormattedDate("dd MMM yy", calendar)
                    calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 1)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    endText = DateHelper.getFormattedDate("dd MMM yy", calendar)
                }
                1 -> {
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    endText = DateHelper.getFormattedDate("dd MMM yy", calendar)
                    calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - 1)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    startText = DateHelper.getFormattedDate("dd MMM yy", calendar)
                }
                2 -> {
                    openStartDatePicker()
                    // Returning here skips the reload. The picker's listener updates the label and
                    // calls callAPI itself.
                    return@setItems
                }
            }

            // Only the start day is shown, in the same single-day label used by the arrows.
            updateFinancialYear(startText.toUpperCase())

            callAPI(true)
        }

        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_title, null)
        dialogView.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_time)

        builder.setCustomTitle(dialogView)

        val dialog = builder.create()
        dialog.show()
    }


    /**
     * The picker opens on the current range, parsed back from the yyyy-MM-dd strings.
     */
    private fun openStartDatePicker() {

        val startCalendar = DateHelper.getFormattedCalendar("yyyy-MM-dd", startDate)
        val endCalendar = DateHelper.getFormattedCalendar("yyyy-MM-dd", endDate)

        RangeSpinnerDatePickerDialogBuilder()
            .context(this)
            .callback(onRangeDateSelectedListener)
            .spinnerTheme(R.style.DatePickerSpinner)
            .startDate(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DATE))
            .endDate(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DATE))
            .build()
            .show()
    }

    /**
     * Builds two calendars from the picked parts; the months are passed straight to
     * Calendar.MONTH. When DateHelper.compareDate accepts the order they are kept as chosen.
     * Otherwise they are swapped, so picking 10 Mar then 5 Mar queries 5 Mar to 10 Mar.
     */
    private val onRangeDateSelectedListener = object : OnRangeDateSelectedListener {
        override fun onRangeSelectedClick(
            sDay: Int, sMonthOfYear: Int, sYear: Int,
            eDay: Int, eMonthOfYear: Int, eYear: Int
        ) {

            LogHelper.e("$sYear $sMonthOfYear $sDay $eYear $eMonthOfYear $eDay")

            val startCalendar = Calendar.getInstance()
            startCalendar.set(Calendar.YEAR, sYear)
            startCalendar.set(Calendar.MONTH, sMonthOfYear)
            startCalendar.set(Calendar.DATE, sDay)

            val endCalendar = Calendar.getInstance()
            endCalendar.set(Calendar.YEAR, eYear)
            endCalendar.set(Calendar.MONTH, eMonthOfYear)
            endCalendar.set(Calendar.DATE, eDay)


            val defaultStartDate: String
            val defaultEndDate: String

            if (DateHelper.compareDate(startCalendar.time, endCalendar.time)) {
                startDate = DateHelper.getFormattedDate("yyyy-MM-dd", startCalendar)
                defaultStartDate = DateHelper.getFormattedDate("dd MMM yy", startCalendar)
                endDate = DateHelper.getFormattedDate("yyyy-MM-dd", endCalendar)
                defaultEndDate = DateHelper.getFormattedDate("dd MMM yy", endCalendar)
            } else {
                endDate = DateHelper.getFormattedDate("yyyy-MM-dd", startCalendar)
                defaultEndDate = DateHelper.getFormattedDate("dd MMM yy", startCalendar)
                startDate = DateHelper.getFormattedDate("yyyy-MM-dd", endCalendar)
                defaultStartDate = DateHelper.getFormattedDate("dd MMM yy", endCalendar)
            }

            // Re-anchors the arrow buttons on the new start day.
            currentCalendar.time = DateHelper.getFormattedCalendar("yyyy-MM-dd", startDate).time

            updateFinancialYear(defaultStartDate.toUpperCase())
            callAPI(true)
        }
    }


    /**
     * The isLoading parameter shadows the field. It is only passed on to callPostApi, and the
     * callback reaches the field through this@PunchInOutReportActivity.
     */
    fun sendRequestChekInOutReport(isLoading: Boolean) {
        val generation = requestGeneration
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", user_id)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData!!.companyId)
        jsonObject.addProperty("startLimit", startLimit)
        jsonObject.addProperty("endLimit", endLimit)
        jsonObject.addProperty("searchTerm", searchTerm)
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)

        ApiCallingHelper().callPostApi(this,
            WebLinks.getUrl("Reports/getPunchInReports"), jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    if (generation != requestGeneration) return
                    try {
                        punchInOutReportAdapter.removeLoadingFooter()
                        this@PunchInOutReportActivity.isLoading = false
                        val jsonObject: org.json.JSONObject
                        // The response is expected to hold data.punchs as an array plus
                        // data.totalCounts. A missing key throws and is only logged, leaving the
                        // list as it was.
                        jsonObject = org.json.JSONObject(response).getJSONObject("data")

                        val jsonArrayPunchs = jsonObject.getJSONArray("punchs")
                        for (i in 0 until jsonArrayPunchs.length()) {
                            val jsonObj = jsonArrayPunchs.getJSONObject(i)

                            val punchIn = jsonObj.getJSONObject("punchInDetails")
                            val punchOut = jsonObj.getJSONObject("punchOutDetails")

                            var punchInTime = ""
                            var punchOutTime = ""

                            // An empty punchInDetails object means no punch-in. Its time stays
                            // empty and no map location is recorded for that row.
                            if (punchIn.length() != 0) {
                                // The raw time is passed to DateHelper together with the full
                                // date-time pattern and the time-only pattern, so the row holds a
                                // time-of-day string.
                                punchInTime = DateHelper.getFormattedDate(
                                    "dd MMM yyyy hh:mm a",
                                    "hh:mm a",
                                    punchIn.getString("punchInTime")
                                )
                                locationlist.add(
                                    LocationModel(
                                        jsonObj.getString("ledgerName"),
                                        punchIn.getString("latitude"),
                                        punchIn.getString("longitude")
                                    )
                                )
                            }

                            if (punchOut.length() != 0) {
                                punchOutTime = DateHelper.getFormattedDate(
                                    "dd MMM yyyy hh:mm a",
                                    "hh:mm a",
                                    punchOut.getString("punchOutTime")
                                )
                            }

                            // Uses optString for the coordinates, so a row without punch-in
                            // details gets empty strings instead of throwing.
                            val model = PunchInOutReportModel(
                                jsonObj.getString("ledgerName"), punchInTime,
                                punchOutTime, punchIn.optString("latitude"), punchIn.optString("longitude")
                            )
                            punchInOutlist.add(model)
                        }
                        // Publishes the location list for the map screen. This is the same list
                        // object, so later additions also show up there.
                        ApplicationLoader.getInstance().listoflocation = locationlist

                        if (currentPage == PAGE_START)
                            TOTAL_PAGES = jsonObject.getInt("totalCounts")

                        // For example, totalCounts 45: after 20 rows the footer is added and
                        // scrolling continues. After the third load reaches 45 rows the else
                        // branch marks the last page and removes the footer.
                        if (TOTAL_PAGES > punchInOutlist.size) {
                            if (currentPage <= TOTAL_PAGES) {
                                punchInOutReportAdapter.addLoadingFooter()
                            } else {
                                isLastPage = true
                                punchInOutReportAdapter.removeLoadingFooter()
                            }
                        } else {
                            isLastPage = true
                            punchInOutReportAdapter.removeLoadingFooter()
                        }

                        punchInOutReportAdapter.notifyDataSetChanged()

                        // Toggles between the empty-state text and the list, based on the rows
                        // loaded so far.
                        if (punchInOutlist!!.size == 0) {
                            tvNoData.setVisibility(View.VISIBLE)
                            recyclerView.setVisibility(View.GONE)
                        } else {
                            tvNoData.setVisibility(View.GONE)
                            recyclerView.setVisibility(View.VISIBLE)
                        }

                    } catch (ex: Exception) {
                        LogHelper.e(ex.message)
                    }
                }

                override fun onFailure(errorMessage: String) {
                    if (generation != requestGeneration) return

                    // A failed load stops further paging until the next callAPI resets isLastPage.
                    // Rows already loaded stay visible.
                    isLastPage = true
                    punchInOutReportAdapter.removeLoadingFooter()
                    if (punchInOutlist.size == 0) {
                        tvNoData!!.visibility = View.VISIBLE
                        recyclerView!!.visibility = View.GONE
                    } else {
                        tvNoData!!.visibility = View.GONE
                        recyclerView!!.visibility = View.VISIBLE
                    }
                }
            }, isLoading
        )
    }


    /**
     * Stops when storage permissions are missing. If PermissionHelper then reports approval,
     * onRequestPermissionsResult calls this method again.
     */
    fun shareReport() {
        if (!PermissionHelper.getInstance(this!!).checkPermissions(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
        ) {
            return
        }

        val jsonObject = JsonObject()
        // isPaid is sent as the strings "1" or "0", together with the current user and date range.
        jsonObject.addProperty("isPaid", if (LoginHelper.getInstance().userData!!.isPaid) "1" else "0")
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData!!.companyId)
        jsonObject.addProperty("userId", user_id)
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)


        ApiCallingHelper().callPostApi(this,
            WebLinks.getUrl("PDFs/getPDFForPunchInsReports"), jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        if (Build.VERSION.SDK_INT < 19) {
                            ToastHelper.displayDialog(
                                this@PunchInOutReportActivity,
                                resources.getString(R.string.str_your_phone_not_support_create_pdf)
                            )
                        } else {
                            val jsonObject: org.json.JSONObject
                            jsonObject = org.json.JSONObject(response).getJSONObject("data")

                            // The loading indicator stays up while the PDF is written. It is
                            // dismissed on conversion success or failure, and in the catch below.
                            LoadingHelper.getInstance().show(this@PunchInOutReportActivity)

                            // The server's "fileName" becomes a local PDF path, and the server's
                            // "htmlString" is rendered into that file.
                            val fileName = FileHelper.getPdfFilePath(JsonHelper.getString(jsonObject, "fileName"))

                            Html2Pdf.Companion.Builder()
                                .context(this@PunchInOutReportActivity)
                                .html(JsonHelper.getString(jsonObject, "htmlString"))
                                .file(File(fileName))
                                .build().convertToPdf(object : Html2Pdf.OnCompleteConversion {
                                    override fun onSuccess() {
                                        LoadingHelper.getInstance().dismiss()
                                        showPdfOptionDialog(fileName)
                                    }

                                    override fun onFailed() {
                                        LoadingHelper.getInstance().dismiss()
                                        ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                                    }
                                })

                        }
                    } catch (ex: Exception) {
                        LogHelper.e(ex.message)
                        LoadingHelper.getInstance().dismiss()
                        ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                    }
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }
            })
    }

    /**
     * The PDF chooser uses the group_of_sharepdf array in a fixed order: 0 views the file in
     * ShowPdfActivity, 1 sends it, 2 prints it and 3 closes the chooser. The built dialog is kept
     * in the dialog field.
     */
    internal fun showPdfOptionDialog(filePath: String) {
        val alertDialogBuilder = AlertDialog.Builder(this!!)
        alertDialogBuilder.setTitle(resources.getString(R.string.str_choose_your_options))
        val options = resources.getStringArray(R.array.group_of_sharepdf)
        alertDialogBuilder.setItems(options) { dialog, which ->
            when (which) {

                0 -> {
                    val i = Intent(this@PunchInOutReportActivity, ShowPdfActivity::class.java)
                    i.putExtra("name", "Live Keeping - PDF")
                    i.putExtra("ledgers", filePath)
                    Utility.callActivity(this@PunchInOutReportActivity, i)
                }
                1 -> {
                    val intent = Intent(Intent.ACTION_SEND)
                    var uri: Uri? = null
                    // The file is shared through the app's FileProvider authority instead of a raw
                    // path, and the read grant lets the receiving app open it.
                    uri = FileProvider.getUriForFile(
                        this@PunchInOutReportActivity,
                        resources.getString(R.string.file_provider_authority),
                        File(filePath)
                    )
                    intent.putExtra(Intent.EXTRA_STREAM, uri)
                    intent.type = "application/pdf"
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    startActivity(intent)
                }
                2 -> {
                    // The print job is named after the last path segment, so a path ending in
                    // /reports/day.pdf gives day.pdf.
                    val startPosition = filePath.lastIndexOf("/") + 1
                    val fileName = filePath.substring(startPosition)

                    val mPrintManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
                    try {
                        val printAdapter = MyPdfAdpater(this@PunchInOutReportActivity, filePath)
                        mPrintManager.print(fileName, printAdapter, PrintAttributes.Builder().build())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                // Here dialog is the lambda's own parameter, which is the chooser itself, not the
                // activity field.
                3 -> dialog?.dismiss()
            }
        }
        dialog = alertDialogBuilder.create()
        if (dialog != null) {
            dialog!!.show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to PermissionHelper, and the share is retried only when it reports
        // approval.
        PermissionHelper.getInstance(this!!)
            .onRequestPermissionsResult(requestCode, permissions, grantResults, object :
                PermissionHelper.OnPermissionHelper {
                override fun permissionApprove() {
                   shareReport()
                }
            })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        Utility.killActivity(this@PunchInOutReportActivity)
    }

    override fun onItemClick(pos: Int) {

    }


    companion object {

        private const val PAGE_START = 1
    }
}
