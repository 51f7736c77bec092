/*
 * Shows the vouchers of one cash or bank ledger for a chosen date range, fetched from the server
 * and listed in a RecyclerView with opening and closing balances. The range lives in startDate and
 * endDate as "yyyy-MM-dd" strings. The year arrows, the preset filter list and the custom range
 * picker each rewrite those two fields, update the underlined period label, and then call
 * callSales. callSales empties the shared list and sends a request. Only the newest request's
 * reply, identified by fetchSerial, fills the list again. The share button asks the server for
 * report HTML, converts it to a local PDF and offers to open, share or print it, while tapping a
 * row opens a details screen chosen by the row's parentType.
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
import android.text.Html
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.CashDetailsVouchersAdapter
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
import com.pelvara.livekeeping.models.CashDetailsVouchersModel
import com.pelvara.livekeeping.pdf.Html2Pdf
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.datePicker.OnRangeDateSelectedListener
import com.pelvara.livekeeping.views.datePicker.RangeSpinnerDatePickerDialogBuilder
import com.google.gson.JsonObject

import java.io.File
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_cash_details_vouchers.*

import org.json.JSONObject

class CashDetailsVouchersActivity : AppCompatActivity(), OnItemClickListener {
    /**
     * Holds the most recent PDF options dialog so that its fourth option can dismiss it. It is
     * replaced each time showPdfOptionDialog runs and is null until then.
     */
    private var dialog: AlertDialog? = null
    /**
     * Backing list for the adapter: callSales clears it and the fetch success handler appends one
     * model per voucher, so list positions are the positions onItemClick receives.
     */
    private var cashDetailsVouchersModels: MutableList<CashDetailsVouchersModel> = ArrayList()
    private lateinit var salesItemAdapter: CashDetailsVouchersAdapter
    /**
     * Set to the "data" object of the latest accepted fetch reply; it is assigned before any read
     * inside that handler, so it is never read uninitialised.
     */
    private lateinit var jsonObjectResponse: JSONObject

    /**
     * vouchersType, name and ledgerGroup come from the launching intent and are sent unchanged in
     * both the fetch and the PDF request.
     */
    private var vouchersType = ""
    private var name = ""
    private var ledgerGroup = ""
    /**
     * Separate Calendar instance whose time is copied from the application-wide calendar in
     * onCreate, so set() calls here never move that shared calendar. The arrows step its year and
     * chooseFilter resets it to now.
     */
    private var currentCalendar = Calendar.getInstance()

    /**
     * Range bounds in "yyyy-MM-dd". They are sent to the server and parsed back with the same
     * pattern by openStartDatePicker, so every writer must keep that format.
     */
    private var startDate = ""
    private var endDate = ""
    /**
     * Text of the current period label, such as a financial year or "DD MMM YY To DD MMM YY" in
     * upper case. It is written only through updateFinancialYear.
     */
    private var period = ""
    /**
     * Incremented once per fetch. Each callback compares its captured value with this field and
     * returns early when they differ. Example: the initial load takes serial 1 and a quick arrow
     * tap takes serial 2; if reply 1 arrives last, 1 != 2 and it is ignored, so the list shows
     * only the second range.
     */
    private var fetchSerial = 0

    /**
     * Receives the custom range from the picker. Each day, month and year triple is set onto a
     * fresh Calendar, with the month used directly as the Calendar.MONTH value. The time of day
     * stays at now, but only the date is formatted. currentCalendar is not touched here, so a
     * later arrow tap steps from the year it held before.
     */
    private val onRangeDateSelectedListener = object : OnRangeDateSelectedListener {
        override fun onRangeSelectedClick(
            sDay: Int,
            sMonth: Int,
            sYear: Int,
            eDay: Int,
            eMonth: Int,
            eYear: Int
        ) {
            LogHelper.e("$sYear $sMonth $sDay $eYear $eMonth $eDay")
            val startCalendar = Calendar.getInstance()
            startCalendar.set(Calendar.YEAR, sYear)
            startCalendar.set(Calendar.MONTH, sMonth)
            startCalendar.set(Calendar.DAY_OF_MONTH, sDay)

            val endCalendar = Calendar.getInstance()
            endCalendar.set(Calendar.YEAR, eYear)
            endCalendar.set(Calendar.MONTH, eMonth)
            endCalendar.set(Calendar.DAY_OF_MONTH, eDay)
            var startDateTemp: String
            var endDateTemp: String
            // When compareDate returns true the two dates are kept as picked; otherwise they are
            // swapped, so startDate takes the end calendar's date and endDate the start
            // calendar's. The label is swapped the same way.
            if (DateHelper.compareDate(startCalendar.time, endCalendar.time)) {
                startDate = DateHelper.getFormattedDate("yyyy-MM-dd", startCalendar)
                startDateTemp = DateHelper.getFormattedDate("dd MMM yy", startCalendar)

                endDate = DateHelper.getFormattedDate("yyyy-MM-dd", endCalendar)
                endDateTemp = DateHelper.getFormattedDate("dd MMM yy", endCalendar)

            } else {
                endDate = DateHelper.getFormattedDate("yyyy-MM-dd", startCalendar)
                endDateTemp = DateHelper.getFormattedDate("dd MMM yy", startCalendar)

                startDate = DateHelper.getFormattedDate("yyyy-MM-dd", endCalendar)
                startDateTemp = DateHelper.getFormattedDate("dd MMM yy", endCalendar)

            }
            // The label uses the "dd MMM yy" strings in upper case, while the request uses the
            // "yyyy-MM-dd" fields set just above.
            updateFinancialYear("${startDateTemp.toUpperCase()} To ${endDateTemp.toUpperCase()}")
            callSales()
        }
    }

    private var creditTotal = ""
    private var debitTotal = ""
    /**
     * Raw balance strings from the reply's optional "balance" object. They are formatted into the
     * two balance views and keep their previous values when a reply has no "balance".
     */
    private var openingBalance = ""
    private var closingBalance = ""

    /**
     * Setup order matters. The adapter must be created before the first callSales, because
     * callSales calls notifyDataSetChanged on the lateinit adapter. The extras and dates must be
     * set before that call too, because the request reads them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cash_details_vouchers)
        setSupportActionBar(toolbar)
        // The !! makes a missing "vouchersType", "name" or "ledgerGroup" extra throw a
        // NullPointerException here, so every caller must supply all three.
        vouchersType = intent.getStringExtra("vouchersType")!!
        name = intent.getStringExtra("name")!!
        ledgerGroup = intent.getStringExtra("ledgerGroup")!!
        // Copies only the instant, leaving currentCalendar a distinct object. The start and end
        // dates are taken as given, while the label is computed from the calendar's financial
        // year.
        currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time
        startDate = ApplicationLoader.getInstance().startDate
        endDate = ApplicationLoader.getInstance().endDate
        tvTitle.text = name
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))

        // The right toolbar slot is turned into the share button that starts shareReport.
        llRight.visibility = View.VISIBLE
        ivRight.setImageResource(R.drawable.ic_action_share)

        llLeft.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                onBackPressed()
            }
        })

        llRight.setOnClickListener { shareReport() }

        tvDate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                chooseFilter()
            }
        })

        ivArrowLeft.setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                decreaseYear()
            }
        })
        ivArrowRight.setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                increaseYear()
            }
        })

        // The response handler and callSales refill cashDetailsVouchersModels in place and then call
        // notifyDataSetChanged, so the field must not be reassigned after this point.
        salesItemAdapter = CashDetailsVouchersAdapter(this@CashDetailsVouchersActivity, cashDetailsVouchersModels, this)
        val llm = LinearLayoutManager(this@CashDetailsVouchersActivity)
        recyclerView.layoutManager = llm

        val dividerItemDecoration =
            DividerItemDecoration(this@CashDetailsVouchersActivity, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        recyclerView.addItemDecoration(dividerItemDecoration)
        recyclerView.adapter = salesItemAdapter

        // The refresh indicator is switched off as soon as the request is sent, not when its reply
        // arrives.
        swipeToRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                callSales()
                swipeToRefresh.isRefreshing = false
            }
        })
        callSales()

        // Placeholder zero balances. They stay until a reply that contains "balance" overwrites
        // them.
        tvOpeningBal.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        tvClosingBal.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
    }

    /**
     * Stores the label and shows it underlined through HTML. Every range change, from the arrows,
     * the presets or the picker, goes through here before fetching.
     */
    private fun updateFinancialYear(string: String) {
        period = string
        tvDate.text = Html.fromHtml("<u>${period}</u>")
    }

    /**
     * Moves the calendar forward one year and recomputes both bounds as the financial year
     * FinancialYearHelper derives from it. The step starts from wherever the calendar currently
     * is, including today or a shifted month left behind by chooseFilter.
     */
    private fun increaseYear() {
        currentCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR) + 1)
        startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")

        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        callSales()
    }

    /**
     * Mirror of increaseYear: moves back one year and rebuilds the range and label from
     * FinancialYearHelper.
     */
    private fun decreaseYear() {
        currentCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR) - 1)
        startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")

        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        callSales()
    }

    /**
     * Proceeds only when checkPermissions returns true for both storage permissions. Otherwise
     * nothing is sent here, and onRequestPermissionsResult calls this method again once permission
     * is approved. The request carries the same range and ledger filters as the list, plus the
     * user's currency name and a "1"/"0" paid flag.
     */
    private fun shareReport() {
        if (PermissionHelper.getInstance(this@CashDetailsVouchersActivity)
                .checkPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE))
        ) {
            val parameter = JsonObject()
            parameter.addProperty("searchTerm", "")
            parameter.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            parameter.addProperty("ledgerGroup", ledgerGroup)
            parameter.addProperty("startDate", startDate)
            parameter.addProperty("endDate", endDate)
            parameter.addProperty("userId", LoginHelper.getInstance().userData.userId)
            parameter.addProperty("currencySymbol", LoginHelper.getInstance().userData.currencyName)
            parameter.addProperty("isPaid", if (LoginHelper.getInstance().userData.isPaid) "1" else "0")
            parameter.addProperty("partyLedgerName", name)
            parameter.addProperty("vouchersType", vouchersType)
            ApiCallingHelper().callPostApi(
                this@CashDetailsVouchersActivity,
                WebLinks.getUrl("PDFs/getPDFForVouchersCashAndBankWise"),
                parameter,
                object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        try {
                            // On devices below KitKat only a dialog is shown and no file is
                            // created.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                ToastHelper.displayDialog(
                                    this@CashDetailsVouchersActivity,
                                    resources.getString(R.string.str_your_phone_not_support_create_pdf)
                                )
                            } else {
                                // The loader is shown only after "data" has been parsed. Any error
                                // lands in the catch below, which dismisses the loader and reports
                                // the failure.
                                val object1 = JSONObject(response).getJSONObject("data")
                                LoadingHelper.getInstance().show(this@CashDetailsVouchersActivity)

                                // The reply's "data" must carry "fileName", used to build the
                                // local path, and "htmlString", the report body converted into
                                // that file.
                                val filePath =
                                    FileHelper.getPdfFilePath(JsonHelper.getString(object1, "fileName"))
                                // Conversion is asynchronous. Each outcome callback dismisses the
                                // loader shown just above, and the success path hands the same
                                // path to the options dialog.
                                Html2Pdf.Companion.Builder()
                                    .context(this@CashDetailsVouchersActivity)
                                    .html(JsonHelper.getString(object1, "htmlString"))
                                    .file(File(filePath))
                                    .build().convertToPdf(object :
                                        Html2Pdf.OnCompleteConversion {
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
                        } catch (exception: Exception) {
                            LogHelper.e(exception.message)
                            LoadingHelper.getInstance().dismiss()
                            ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                        }
                    }

                    // Only the message is shown; no loader was started on this path, so there is
                    // nothing to dismiss.
                    override fun onFailure(errorMessage: String) {
                        ToastHelper.displayInfo(errorMessage)
                    }
                })
        }
    }


    /**
     * Indices match the order of R.array.group_of_sharepdf. 0 opens the file in ShowPdfActivity, 1
     * shares it, 2 prints it and 3 dismisses the dialog. The created dialog is kept in the field
     * so that option 3 can reach it.
     */
    fun showPdfOptionDialog(filePath: String) {
        val alertDialog = AlertDialog.Builder(this@CashDetailsVouchersActivity)
        alertDialog.setTitle(resources.getString(R.string.str_choose_your_options))
        val items = resources.getStringArray(R.array.group_of_sharepdf)
        alertDialog.setItems(items) { dialog, item ->
            when (item) {
                0 -> {
                    val openPdfIntent =
                        Intent(this@CashDetailsVouchersActivity, ShowPdfActivity::class.java)
                    openPdfIntent.putExtra("name", "Sales Report")
                    // The viewer receives the absolute file path under the "ledgers" key and the
                    // title under "name".
                    openPdfIntent.putExtra("ledgers", filePath)
                    Utility.callActivity(this@CashDetailsVouchersActivity, openPdfIntent)
                }

                1 -> {
                    val sharingIntent = Intent(Intent.ACTION_SEND)
                    // getUriForFile throws IllegalArgumentException unless the authority matches a
                    // FileProvider declared by the app and the file lies under one of its
                    // configured paths.
                    val apkURI = FileProvider.getUriForFile(
                        this@CashDetailsVouchersActivity,
                        resources.getString(R.string.file_provider_authority),
                        File(filePath)
                    )
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, apkURI)
                    sharingIntent.type = "application/pdf"
                    // The read grant lets the receiving app open the content URI without storage
                    // permission of its own.
                    sharingIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    sharingIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    startActivity(sharingIntent)
                }
                2 -> {
                    // The print job is named after the text after the last "/". If the path has no
                    // slash, lastIndexOf gives -1 and the whole path is used.
                    val filename = filePath.substring(filePath.lastIndexOf("/") + 1)
                    val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
                    // Any error while creating the adapter or starting the print job is only
                    // printed to the log.
                    try {
                        val printAdapter = MyPdfAdpater(
                            this@CashDetailsVouchersActivity,
                            filePath
                        )
                        printManager.print(
                            filename,
                            printAdapter, PrintAttributes.Builder().build()
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                3 -> {
                    dialog?.dismiss()
                }
            }
        }

        dialog = alertDialog.create()
        dialog?.show()
    }

    /**
     * Hands the result to PermissionHelper. On approval shareReport runs again, and this time its
     * permission check passes.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.getInstance(this@CashDetailsVouchersActivity).onRequestPermissionsResult(requestCode, permissions, grantResults, object : PermissionHelper.OnPermissionHelper {
            override fun permissionApprove() {
                shareReport()
            }
        })
    }

    /**
     * Preset positions follow the order of R.array.filter_array. Each choice first resets
     * currentCalendar to now, so presets are relative to today and not to the year on screen.
     * Positions 0 to 7 set both bounds and both labels, then refresh; position 8 returns early to
     * the picker, which does its own refresh.
     */
    private fun chooseFilter() {
        // Label strings for the chosen range. They stay empty only for a position outside 0 to 8,
        // in which case the label shows " To " and the old dates are fetched.
        var startTemp = ""
        var endTemp = ""
        val items = resources.getStringArray(R.array.filter_array)
        val alertDialog = AlertDialog.Builder(this@CashDetailsVouchersActivity)
        alertDialog.setItems(items, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, position: Int) {
                currentCalendar = Calendar.getInstance()
                when (position) {
                    0 -> {
                        //Today
                        startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)

                        startTemp = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        endTemp = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    }
                    // A lenient Calendar turns day 0 into the last day of the previous month, so
                    // choosing this on the 1st of a month gives the final day of the month before.
                    1 -> {
                        //Yesterday
                        currentCalendar.set(
                            Calendar.DAY_OF_MONTH,
                            currentCalendar.get(Calendar.DAY_OF_MONTH) - 1
                        )
                        startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)

                        startTemp = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        endTemp = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    }
                    // Both days resolve inside the week the calendar currently falls in, taken as
                    // starting on Sunday, so the result runs Sunday to Saturday.
                    2 -> {
                        //This Week
                        currentCalendar.firstDayOfWeek = Calendar.SUNDAY
                        currentCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
                        startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        startTemp = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

                        currentCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY)
                        endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        endTemp = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    }
                    // getActualMaximum returns the length of the calendar's month, from 28 to 31,
                    // so the end bound is that month's last day.
                    3 -> {
                        //This Month
                        currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                        startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        startTemp = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

                        currentCalendar.set(
                            Calendar.DAY_OF_MONTH,
                            currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                        )
                        endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        endTemp = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    }
                    // Month 0 minus 1 rolls back to December of the previous year. Because the day
                    // is set to 1 before the fields are recomputed, a current day of 31 cannot
                    // push the result into the following month.
                    4 -> {
                        //Last Month
                        currentCalendar.set(Calendar.MONTH, currentCalendar.get(Calendar.MONTH) - 1)
                        currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                        startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        startTemp = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

                        currentCalendar.set(
                            Calendar.DAY_OF_MONTH,
                            currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                        endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        endTemp = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    }
                    // Integer division maps months to quarters: MONTH 0 to 2 gives 1, 3 to 5 gives
                    // 2, 6 to 8 gives 3 and 9 to 11 gives 4. For example, MONTH 7 gives 7 / 3 + 1
                    // = 3, so the range runs from the first of July to the last day of September.
                    // Each branch sets the day to 1 before changing the month, so month lengths
                    // cannot cause overflow.
                    5 -> {
                        //This Quarter
                        val quarter = currentCalendar.get(Calendar.MONTH) / 3 + 1
                        if (quarter == 1) {
                            currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                            currentCalendar.set(Calendar.MONTH, Calendar.JANUARY)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            startTemp = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

                            currentCalendar.set(Calendar.MONTH, Calendar.MARCH)
                            currentCalendar.set(
                                Calendar.DAY_OF_MONTH,
                                currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                            )
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            endTemp = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

                        } else if (quarter == 2) {
                            currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                            currentCalendar.set(Calendar.MONTH, Calendar.APRIL)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            startTemp = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

                            currentCalendar.set(Calendar.MONTH, Calendar.JUNE)
                            currentCalendar.set(
                                Calendar.DAY_OF_MONTH,
                                currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                            )
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            endTemp = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

                        } else if (quarter == 3) {
                            currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                            currentCalendar.set(Calendar.MONTH, Calendar.JULY)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            startTemp = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

                            currentCalendar.set(Calendar.MONTH, Calendar.SEPTEMBER)
                            currentCalendar.set(
                                Calendar.DAY_OF_MONTH,
                                currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                            )
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            endTemp = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

                        } else if (quarter == 4) {
                            currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                            currentCalendar.set(Calendar.MONTH, Calendar.OCTOBER)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            startTemp = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

                            currentCalendar.set(Calendar.MONTH, Calendar.DECEMBER)
                            currentCalendar.set(
                                Calendar.DAY_OF_MONTH,
                                currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                            )
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            endTemp = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

                        }
                    }
                    // The financial year is the one FinancialYearHelper derives from today's
                    // calendar.
                    6 -> {
                        //This Financial Year
                        startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
                        startTemp = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "dd MMM yy")

                        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
                        endTemp = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "dd MMM yy")

                    }
                    // Same as the case above, one calendar year earlier.
                    7 -> {
                        //Last Financial Year
                        currentCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR) - 1)
                        startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
                        startTemp = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "dd MMM yy")

                        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
                        endTemp = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "dd MMM yy")

                    }
                    // The early return skips the label update and fetch below, and startDate and
                    // endDate are still unchanged when the picker reads them.
                    8 -> {
                        //Select the dates
                        openStartDatePicker()
                        return
                    }
                }
                updateFinancialYear("${startTemp.toUpperCase()} To ${endTemp.toUpperCase()}")
                callSales()
            }
        })

        // The list dialog uses a custom title view inflated from dialog_title, showing the "select
        // time" string.
        val inflater = this@CashDetailsVouchersActivity.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_title, null)
        val tvTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
        tvTitle.setText(R.string.str_select_time)
        alertDialog.setCustomTitle(dialogView)
        val dialog = alertDialog.create()
        dialog.show()
    }

    /**
     * Parses the current bounds back with "yyyy-MM-dd" to preselect the picker. The chosen range
     * comes back through onRangeDateSelectedListener, which sets the dates and fetches.
     */
    private fun openStartDatePicker() {
        val calendar1 = DateHelper.getFormattedCalendar("yyyy-MM-dd", startDate)
        val calendar2 = DateHelper.getFormattedCalendar("yyyy-MM-dd", endDate)

        RangeSpinnerDatePickerDialogBuilder().context(this)
            .callback(onRangeDateSelectedListener)
            .spinnerTheme(R.style.DatePickerSpinner)
            .startDate(calendar1.get(Calendar.YEAR),calendar1.get(Calendar.MONTH),calendar1.get(Calendar.DAY_OF_MONTH))
            .endDate(calendar2.get(Calendar.YEAR),calendar2.get(Calendar.MONTH),calendar2.get(Calendar.DAY_OF_MONTH))
            .build()
            .show()
    }

    /**
     * Compares the row's parentType ignoring case. Journal and Contra rows open
     * JournalVoucherDetailsActivity, Receipt and Payment rows open
     * ReceiptPaymentVoucherDetailsActivity, and any other type opens
     * MasterItemDetailsVoucherDetailsActivity. The first three pass the row's parentType as
     * "vouchersType"; the last passes this screen's vouchersType instead. The row's id goes as
     * "voucherNumber".
     */
    override fun onItemClick(position: Int) {
        when {
            cashDetailsVouchersModels[position].parentType.toLowerCase() == "Journal".toLowerCase() -> {
                Utility.callActivity(
                    this@CashDetailsVouchersActivity,
                    Intent(
                        this@CashDetailsVouchersActivity,
                        JournalVoucherDetailsActivity::class.java
                    )
                        .putExtra("guid", cashDetailsVouchersModels[position].guid)
                        .putExtra("voucherNumber", cashDetailsVouchersModels[position].id)
                        .putExtra("vouchersType", cashDetailsVouchersModels[position].parentType)
                )
            }
            cashDetailsVouchersModels[position].parentType.toLowerCase() == "Contra".toLowerCase() -> {
                Utility.callActivity(
                    this@CashDetailsVouchersActivity,
                    Intent(
                        this@CashDetailsVouchersActivity,
                        JournalVoucherDetailsActivity::class.java
                    )
                            .putExtra("guid", cashDetailsVouchersModels[position].guid)
                            .putExtra("voucherNumber", cashDetailsVouchersModels[position].id)
                            .putExtra("vouchersType", cashDetailsVouchersModels[position].parentType)
                )
            }
            cashDetailsVouchersModels[position].parentType.toLowerCase() == "Receipt".toLowerCase() -> {
                Utility.callActivity(
                    this@CashDetailsVouchersActivity,
                    Intent(
                        this@CashDetailsVouchersActivity,
                        ReceiptPaymentVoucherDetailsActivity::class.java
                    )
                            .putExtra("guid", cashDetailsVouchersModels[position].guid)
                            .putExtra("voucherNumber", cashDetailsVouchersModels[position].id)
                            .putExtra("vouchersType", cashDetailsVouchersModels[position].parentType)
                )
            }
            cashDetailsVouchersModels[position].parentType.toLowerCase() == "Payment".toLowerCase() -> {
                Utility.callActivity(
                    this@CashDetailsVouchersActivity,
                    Intent(
                        this@CashDetailsVouchersActivity,
                        ReceiptPaymentVoucherDetailsActivity::class.java
                    )

                            .putExtra("guid", cashDetailsVouchersModels[position].guid)
                            .putExtra("voucherNumber", cashDetailsVouchersModels[position].id)
                            .putExtra("vouchersType", cashDetailsVouchersModels[position].parentType)
                )
            }
            else -> {
                Utility.callActivity(
                    this@CashDetailsVouchersActivity,
                    Intent(
                        this@CashDetailsVouchersActivity,
                        MasterItemDetailsVoucherDetailsActivity::class.java
                    )
                            .putExtra("guid", cashDetailsVouchersModels[position].guid)
                            .putExtra("voucherNumber", cashDetailsVouchersModels[position].id)
                            .putExtra("vouchersType", vouchersType)
                )
            }
        }
    }

    /**
     * Clearing and notifying first removes the old rows at once while the new request is in
     * flight. The list stays empty if the reply fails or is superseded.
     */
    private fun callSales() {
        cashDetailsVouchersModels.clear()
        salesItemAdapter.notifyDataSetChanged()
        sendRequestFetchSales()
    }

    /**
     * Sends the list filters and captures a new serial. Callbacks compare that serial before
     * touching the list or the views.
     */
    private fun sendRequestFetchSales() {

        val parameters = JsonObject()
        parameters.addProperty("userId", LoginHelper.getInstance().userData.userId)
        parameters.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        parameters.addProperty("partyLedgerName", name)
        parameters.addProperty("searchTerm", "")
        parameters.addProperty("startDate", startDate)
        parameters.addProperty("endDate", endDate)
        parameters.addProperty("ledgerGroup", ledgerGroup)
        parameters.addProperty("vouchersType", vouchersType)
        // Pre-increment, so the first request of the screen gets serial 1 and the field always
        // equals the newest request's serial.
        val serial = ++fetchSerial

        ApiCallingHelper().callPostApi(this@CashDetailsVouchersActivity, WebLinks.getUrl("Vouchers/getVouchersForCashOrBank"), parameters, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                if (serial != fetchSerial) return
                // The reply must hold "data" with a "vouchers" array whose items carry all seven
                // string fields read below. It must also hold "creditTotal" and "debitTotal".
                // org.json throws JSONException for any of these keys that is missing.
                jsonObjectResponse = JSONObject(response)
                jsonObjectResponse = jsonObjectResponse.getJSONObject("data")

                val jsonArray = jsonObjectResponse.getJSONArray("vouchers")
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.get(i) as JSONObject

                    val voucherNumber = jsonObject.getString("voucherNumber")
                    val guid = jsonObject.getString("guid")
                    val partyLedgerName = jsonObject.getString("partyLedgerName")
                    val amount = jsonObject.getString("amount")
                    val voucherDate = jsonObject.getString("voucherDate")
                    val currentBalance = jsonObject.getString("currentBalance")
                    val parentType = jsonObject.getString("parentType")

                    val cashDetailsVouchersModel = CashDetailsVouchersModel(voucherNumber, guid, partyLedgerName, amount, voucherDate, currentBalance, parentType)
                    // Rows are appended in the order of the server's array; the list was emptied
                    // by callSales before this request was sent.
                    cashDetailsVouchersModels.add(cashDetailsVouchersModel)
                }

                // "balance" is optional. Without it, the balance views keep whatever they showed
                // before, which is the zero placeholders or the previous range's values.
                if(jsonObjectResponse.has("balance")) {
                    val jsonBalanceObject = jsonObjectResponse.getJSONObject("balance")
                    openingBalance = jsonBalanceObject.getString("openingBalance")
                    closingBalance = jsonBalanceObject.getString("closingBalance")

                    tvOpeningBal.text = Utility.getAbsoluteAmountInFormatDebitCredit(openingBalance)
                    tvClosingBal.text = Utility.getAbsoluteAmountInFormatDebitCredit(closingBalance)
                }

                creditTotal = jsonObjectResponse.getString("creditTotal")
                debitTotal = jsonObjectResponse.getString("debitTotal")

                // Exactly one of the list and the empty-state text is visible afterwards, chosen
                // by whether any voucher arrived.
                salesItemAdapter.notifyDataSetChanged()
                if (cashDetailsVouchersModels.isEmpty()) {
                    tvNoData.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                } else {
                    tvNoData.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                }
            }

            // A failure of the current request shows the empty state. The list was already cleared
            // by callSales, and the balance views are left as they were.
            override fun onFailure(errorMessage: String) {
                if (serial != fetchSerial) return
                tvNoData.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            }

        })
    }

    /**
     * Back navigation and the toolbar's left button both finish through Utility.killActivity, and
     * the default back handling is not called.
     */
    override fun onBackPressed() {
        Utility.killActivity(this@CashDetailsVouchersActivity)
    }
}
