/*
 * Shows one party ledger in three tabs, a type-wise summary and item-wise sold and purchased
 * lists, each loaded by POST requests for the date range held in startDate and endDate. The static
 * screenStatus records the open tab, so the year arrows, the filter dialog, the range picker,
 * swipe-to-refresh and search all go through refreshCurrent or refreshCurrentForSearch to reload
 * that tab; the sold and purchased lists page through currentPage, startLimit, TOTAL_PAGES and a
 * loading footer. The fused location client keeps latitude, longitude and a geocoded address up to
 * date so the check-in and check-out buttons can post them, passing the returned insertedId from
 * one call to the next and flipping a flag on ApplicationLoader. Other actions fetch and cache the
 * ledger's allowed voucher types and party information on first use, route a chosen voucher type
 * to the matching create screen through ApplicationLoader.parent, and request a PDF report that
 * can be opened, shared or printed.
 */
package com.pelvara.livekeeping.activities

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.pelvara.livekeeping.adapters.LedgerVoucherDialogAdapter
import com.pelvara.livekeeping.adapters.PartyDetailPurchasedAdapter
import com.pelvara.livekeeping.adapters.PartyDetailSoldAdapter
import com.pelvara.livekeeping.adapters.PartyDetailSummaryAdapter
import com.pelvara.livekeeping.adapters.PartyDetailsDialogAdapter
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.LedgerVoucherModel
import com.pelvara.livekeeping.models.PartyDetailsModel
import com.pelvara.livekeeping.models.PartyDetailsPurchasedModel
import com.pelvara.livekeeping.models.PartyDetailsSoldModel
import com.pelvara.livekeeping.models.PartyDetailsSummaryModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.pelvara.livekeeping.views.datePicker.OnRangeDateSelectedListener
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import java.util.Calendar
import java.util.Locale

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.Settings
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.tasks.OnSuccessListener
import com.google.gson.JsonObject
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper.getFormattedDate
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.PermissionHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnLedgerVoucherItemClickListener
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.views.EqualSpacingItemDecoration
import com.pelvara.livekeeping.views.datePicker.RangeSpinnerDatePickerDialogBuilder
import java.io.File
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import kotlinx.android.synthetic.main.activity_master_party_details.*
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Screen for one party's ledger, split into summary, sold and purchased lists, with punch-in and
 * punch-out controls that depend on location.
 *
 * Screen that loads one party ledger's summary for the selected date range and shows it as a
 * sorted list. When the list is empty it shows a no-data message instead.
 *
 * Shows a party's item-wise Sales or Purchase lines in one of two lists, loaded page by page from
 * the same endpoint with only vouchersType changed.
 *
 * Screen holding a date range; each change stores the range as query dates, shows it as a label
 * and calls refreshCurrent().
 */
class MasterPartyDetailsActivity : AppCompatActivity(), SearchingViewTwo.OnQueryTextListener {
    /**
     * Rows of the summary tab. The summary adapter is built on this list and notified after each
     * change, so showSummary empties it and callSummary's success handler refills it in place
     * rather than assigning a new list.
     */
    private var partyDetailsSummaryModels: ArrayList<PartyDetailsSummaryModel> = ArrayList()
    private lateinit var partyDetailSummaryAdapter: PartyDetailSummaryAdapter

    /**
     * Rows of the sold tab, appended page by page by callSold and showSoldForSearch and emptied
     * whenever the tab is opened or searched again; onItemClickListenerSold reads its entries by
     * adapter position.
     */
    private var partyDetailsSoldModels: ArrayList<PartyDetailsSoldModel> = ArrayList()

    private lateinit var partyDetailSoldAdapter: PartyDetailSoldAdapter

    /**
     * Rows of the purchased tab, filled the same way as the sold rows but from the Purchase array
     * of the response.
     */
    private var partyDetailsPurchasedModels: ArrayList<PartyDetailsPurchasedModel> = ArrayList()
    private lateinit var partyDetailPurchasedAdapter: PartyDetailPurchasedAdapter

    /**
     * Ledger key taken from the required ledgerId extra; it goes out as ledgerGuId in the punch
     * calls, as ledgerId in the item-wise requests, and to every create-voucher screen.
     */
    private var ledgerId: String = ""
    /**
     * Party name from the partyLedgerName extra; it is the toolbar title and the field the
     * summary, item-wise, PDF and party-information requests use to name the ledger.
     */
    private var partyLedgerName: String = ""
    /**
     * Taken from the masterReservedName extra and sent only with the getLedgerVoucherType request.
     */
    private var masterReservedName: String = ""

    /**
     * Adapter of the voucher-type list dialog; openVoucherTypesDialog builds a new one on
     * voucherTypesModels each time it runs.
     */
    private var voucherTypesDialogAdapter: LedgerVoucherDialogAdapter? = null

    /**
     * Set only in openDialogAddVoucher, so it must not be read before that dialog has been opened
     * once.
     */
    private lateinit var dialogSelect: AlertDialog
    /**
     * Holds the PDF option dialog built by showPdfOptionDialog; it is null until a report has been
     * offered.
     */
    private var dialog: AlertDialog? = null

    /**
     * Set by openVoucherTypesDialog before show(). The list's item click dismisses it, which can
     * only happen after the dialog has been assigned.
     */
    private lateinit var dialogSelectVoucher: AlertDialog

    private var partyDetailsDialogAdapter: PartyDetailsDialogAdapter? = null

    /**
     * Passed as the last argument of every item-wise request. It starts true and onQueryTextChange
     * sets it to false; nothing in this class sets it back, so once any query text arrives, all
     * later sold and purchased loads in this screen pass false.
     */
    var isLoader: Boolean = true
    /**
     * Paging state shared by the sold and purchased tabs, since only one is open at a time.
     * Opening or searching a tab resets it. The response handlers set isLoading false, fill
     * TOTAL_PAGES from the first page's totalCounts and set isLastPage once no more rows are
     * expected. These are public vars, so code outside this class can read and change them.
     */
    var isLoading = false
    var isLastPage = false
    var TOTAL_PAGES = 0
    var currentPage = PAGE_START

    /**
     * This screen's own calendar. onCreate copies the app's current instant into it and the year
     * arrows move it by a year. chooseFilter replaces it with a fresh calendar set to now, so
     * arrows used after a filter step from today's date.
     */
    private var currentCalendar: Calendar = Calendar.getInstance()
    /**
     * Query range in yyyy-MM-dd form. It is sent with the summary, item-wise and PDF requests and
     * passed to the list screens opened by the row taps; the label under the tabs is set
     * separately through updateFinancialYear.
     */
    private var startDate: String = ""
    private var endDate: String = ""
    /**
     * Current search text. onQueryTextChange sets it, and it goes out with the item-wise and PDF
     * requests but not with the summary request.
     */
    private var searchTerm: String = ""
    /**
     * Last address line geocoded from a location fix, posted with check-in and check-out; it stays
     * empty until the first fix is geocoded.
     */
    var myAdress = ""
    /**
     * Time of onCreate in yyyy-MM-dd HH:mm:ss form; the punch methods format their own time into a
     * local of the same name instead.
     */
    var currentTime = ""
    /**
     * Paging window sent with the item-wise requests: startLimit is reset to 0 whenever a tab is
     * reloaded, and endLimit goes out as 15 with every request.
     */
    var startLimit = 0
    val endLimit = 15
    /**
     * Id of the open punch record. It starts from the required punch_id extra, is replaced by the
     * insertedId returned from check-in, is sent as punch_id on check-out and is cleared once
     * check-out succeeds.
     */
    var inserted_id: String = ""
    /**
     * Copy of ApplicationLoader's punch flag, read once in onCreate; true shows the check-in
     * button and false the check-out button.
     */
    var ispunchIn = false

    // Every new screen instance starts again from the first status
    init {
        screenStatus = 0
    }

    /**
     * Routes a tapped summary row by its name, compared in lower case so any casing matches.
     * Receipt and Payment open their company-wise screens with the row total, and every other type
     * opens the voucher list for that type. All three pass the current startDate and endDate so
     * the next screen shows the same range.
     */
    private val onItemClickListenerSummary = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            if (partyDetailsSummaryModels[position].name.lowercase(Locale.getDefault()) == "Receipt".lowercase(Locale.getDefault())) {
                val intent = Intent(
                    this@MasterPartyDetailsActivity,
                    ReceiptCompanyWiseActivity::class.java
                )
                intent.putExtra("name", (partyLedgerName))
                intent.putExtra("total", (partyDetailsSummaryModels[position].total))
                intent.putExtra("startDate", startDate)
                intent.putExtra("endDate", endDate)
                Utility.callActivity(this@MasterPartyDetailsActivity, intent)
            } else if (partyDetailsSummaryModels[position].name.lowercase(Locale.getDefault()) == "Payment".lowercase(Locale.getDefault())) {
                val intent = Intent(
                    this@MasterPartyDetailsActivity,
                    PaymentCompanyWiseActivity::class.java
                )
                intent.putExtra("name", (partyLedgerName))
                intent.putExtra("total", (partyDetailsSummaryModels[position].total))
                intent.putExtra("startDate", startDate)
                intent.putExtra("endDate", endDate)
                Utility.callActivity(this@MasterPartyDetailsActivity, intent)
            } else {
                // Any other type, such as Sales or Journal, opens the voucher list with
                // vouchersType set to the row name. Here name and voucherType are passed empty,
                // whereas the sold and purchased listeners put the tapped item's name in name.
                val intent = Intent(
                    this@MasterPartyDetailsActivity,
                    MasterPartyDetailsVoucherActivity::class.java
                )
                intent.putExtra("partyLedgerName", (partyLedgerName))
                intent.putExtra("vouchersType", partyDetailsSummaryModels[position].name)
                intent.putExtra("name", "")
                intent.putExtra("voucherType", "")
                intent.putExtra("startDate", startDate)
                intent.putExtra("endDate", endDate)
                Utility.callActivity(this@MasterPartyDetailsActivity, intent)
            }

        }
    }
    /**
     * Opens the voucher list for the tapped sold item: vouchersType is fixed to Sales and name
     * carries the item name, with the same date range as this screen.
     */
    private val onItemClickListenerSold = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            val intent = Intent(
                this@MasterPartyDetailsActivity,
                MasterPartyDetailsVoucherActivity::class.java
            )
            intent.putExtra("partyLedgerName", (partyLedgerName))
            intent.putExtra("vouchersType", "Sales")
            intent.putExtra("voucherType", "")
            intent.putExtra("name", partyDetailsSoldModels[position].name)
            intent.putExtra("startDate", startDate)
            intent.putExtra("endDate", endDate)
            Utility.callActivity(this@MasterPartyDetailsActivity, intent)
        }
    }
    /**
     * Same as the sold listener, with vouchersType fixed to Purchase and the name read from the
     * purchased rows.
     */
    private val onItemClickListenerPurchase = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            val intent = Intent(
                this@MasterPartyDetailsActivity,
                MasterPartyDetailsVoucherActivity::class.java
            )
            intent.putExtra("partyLedgerName", (partyLedgerName))
            intent.putExtra("vouchersType", "Purchase")
            intent.putExtra("voucherType", "")
            intent.putExtra("name", partyDetailsPurchasedModels[position].name)
            intent.putExtra("startDate", startDate)
            intent.putExtra("endDate", endDate)
            Utility.callActivity(this@MasterPartyDetailsActivity, intent)
        }
    }

    /**
     * Receives the range chosen in the spinner picker opened by openStartDatePicker. It stores the
     * range as the query dates, writes the label and reloads the open tab.
     */
    private val onRangeDateSelectedListener = object : OnRangeDateSelectedListener {
        override fun onRangeSelectedClick(
            sDay: Int,
            sMonth: Int,
            sYear: Int,
            eDay: Int,
            eMonth: Int,
            eYear: Int,
        ) {

            LogHelper.e("$sYear $sMonth $sDay $eYear $eMonth $eDay")
            // The picker's months go straight into Calendar.MONTH, so they are 0-based.
            // openStartDatePicker seeds the picker with Calendar.MONTH values too, so both
            // directions agree, with 0 meaning January. Only year, month and day are set; the time
            // of day stays at now.
            val calendar1 = Calendar.getInstance()
            calendar1.set(Calendar.YEAR, sYear)
            calendar1.set(Calendar.MONTH, sMonth)
            calendar1.set(Calendar.DAY_OF_MONTH, sDay)
            val calendar2 = Calendar.getInstance()
            calendar2.set(Calendar.YEAR, eYear)
            calendar2.set(Calendar.MONTH, eMonth)
            calendar2.set(Calendar.DAY_OF_MONTH, eDay)
            // When DateHelper.compareDate returns true, the first picked date becomes startDate.
            // Otherwise the two swap roles, with the second date as startDate and the first as
            // endDate. Each date is formatted twice: yyyy-MM-dd for the query and dd MMM yy,
            // uppercased, for the label.
            if (DateHelper.compareDate(calendar1.time, calendar2.time)) {
                startDate = (DateHelper.getFormattedDate("yyyy-MM-dd", calendar1))
                val start = (DateHelper.getFormattedDate("dd MMM yy", calendar1))

                endDate = (DateHelper.getFormattedDate("yyyy-MM-dd", calendar2))
                val end = (DateHelper.getFormattedDate("dd MMM yy", calendar2))
                updateFinancialYear("${start.uppercase(Locale.getDefault())} To ${end.uppercase(Locale.getDefault())}")
            } else {
                endDate = (DateHelper.getFormattedDate("yyyy-MM-dd", calendar1))

                val end = (DateHelper.getFormattedDate("dd MMM yy", calendar1))
                startDate = (DateHelper.getFormattedDate("yyyy-MM-dd", calendar2))

                val start = (DateHelper.getFormattedDate("dd MMM yy", calendar2))
                updateFinancialYear("${start.uppercase(Locale.getDefault())} To ${end.uppercase(Locale.getDefault())}")
            }

            // refreshCurrent reloads whichever tab screenStatus names, now with the new range.
            refreshCurrent()
        }


    }

    /**
     * Last fix from the fused client or its cached last location. It is lateinit, so nothing may
     * read it before a location callback has assigned it.
     */
    lateinit var currentLocation: Location
    /**
     * Request code for the location permission. onRequestPermissionsResult starts GPS updates only
     * for results carrying it, while every result is also handed to PermissionHelper.
     */
    private val PERMISSION_REQUEST_CODE = 101
    /**
     * Coordinates of the last fix. They stay 0.0 until one arrives, so a punch sent before any fix
     * posts 0.0 for both.
     */
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    /**
     * Read once in onCreate; the check-in and check-out handlers ask locationManager again on each
     * tap instead of using it.
     */
    var isGPSEnabled = false
    /**
     * Created in onCreate; initGPS registers locationCallback with it and onPause removes that
     * callback.
     */
    lateinit var mFusedLocationClient: FusedLocationProviderClient
    lateinit var locationCallback: LocationCallback
    lateinit var locationManager: LocationManager
    /**
     * Taken from the required ledger_id extra and sent as ledger_id in the punch calls, alongside
     * ledgerId sent as ledgerGuId.
     */
    var ledger__id = ""
    /**
     * Voucher types the user may create for this ledger, shown by openDialogAddVoucher. Empty
     * means they have not been fetched yet; a non-empty array is reused on later taps without a
     * new request.
     */
    private var selectModels = arrayOf<String>()

    /**
     * Voucher types of the chosen kind, cleared and refilled by onCallGetVoucherTypes and shown
     * through voucherTypesDialogAdapter.
     */
    private var voucherTypesModels: ArrayList<LedgerVoucherModel> = ArrayList()
    /**
     * Party information rows cached after the first getPartyInformation response, so later taps on
     * the info icon open the dialog without a request.
     */
    private var partyDetailsModels: ArrayList<PartyDetailsModel> = ArrayList()
    companion object{
        // Page number a fresh load starts from; the item-wise handlers read totalCounts only while
        // currentPage still equals it.
        private const val PAGE_START = 1
        // One value for the whole process, not per screen; it is reset to 0 by every instance's
        // init block.
        // 0 = summary, 1 = sold, 2 = purchased
        private var screenStatus = 0

        // Lets code outside this class read and set the shared tab status, since the field itself
        // is private.
        fun getScreenStatus(): Int {
            return screenStatus
        }

        fun setScreenStatus(status: Int) {
            screenStatus = status
        }
    }

    /**
     * Builds the screen in a fixed order: views and listeners, the location client, the required
     * extras and date range, the three lists and their adapters, then showSummary for the first
     * load, and initGPS last. The adapters must exist before showSummary runs, because it notifies
     * the summary adapter before requesting data.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_master_party_details)

        setSupportActionBar(toolbar)

        // ApplicationLoader's punch flag decides which punch button is shown. The buttons use
        // INVISIBLE rather than GONE, so the hidden one keeps its space in the layout.
        ispunchIn = ApplicationLoader.getInstance().isPunching
        if (ispunchIn) {
            check_In.visibility = View.VISIBLE
            check_Out.visibility = View.INVISIBLE
        } else {
            check_In.visibility = View.INVISIBLE
            check_Out.visibility = View.VISIBLE
        }

        // Location manager used to test whether the GPS provider is switched on.
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Fills the callback field. On each result it takes lastLocation from the batch and
        // geocodes it into myAdress.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                for (location in locationResult.locations) {
                    if (location != null) {
                        currentLocation = locationResult.lastLocation
                        latitude = currentLocation!!.latitude
                        longitude = currentLocation!!.longitude
                        myAdress = getAddressLine(this@MasterPartyDetailsActivity).toString()
                    }
                }
            }
        }

        // These extras are required: each !! throws a NullPointerException if the starting Intent
        // lacks it, before any list is loaded.
        ledgerId = intent.getStringExtra("ledgerId")!!
        partyLedgerName = intent.getStringExtra("partyLedgerName")!!
        masterReservedName = intent.getStringExtra("masterReservedName")!!
        // Copies only the instant into this screen's own Calendar, so moving currentCalendar later
        // leaves the app-wide calendar unchanged.
        currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time
        // The first query range comes from the app-wide dates, while the label set below is
        // derived from currentCalendar through FinancialYearHelper.
        startDate = ApplicationLoader.getInstance().startDate
        endDate = ApplicationLoader.getInstance().endDate
        ledger__id = intent.getStringExtra("ledger_id")!!
        inserted_id = intent.getStringExtra("punch_id")!!

        tvTitle.text = partyLedgerName


        val usedRate = Calendar.getInstance().time
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(
            usedRate
        )
        currentTime = dateFormat

        // Only makers and admins see the add-voucher button; for other users INVISIBLE keeps its
        // place in the toolbar.
        if (ApplicationLoader.getInstance().maker || ApplicationLoader.getInstance().admin) {
            ivAdd.visibility = View.VISIBLE
        } else {
            ivAdd.visibility = View.INVISIBLE
        }

        // Toolbar slots: the left one goes back, right one is the search icon, hidden until the
        // sold or purchased tab is shown, right two opens party information, and right three
        // shares the PDF report.
        llLeftOne.setOnClickListener { onBackPressed() }
        ivRightOne.setImageResource(R.drawable.ic_action_search)
        llRightOne.visibility = View.GONE
        ivRightTwo.setImageResource(R.drawable.ic_action_info)
        ivRightThree.setImageResource(R.drawable.ic_action_share)
        // The search view starts closed, and its text changes come back to onQueryTextChange.
        searchingView.setCursorDrawable(R.drawable.color_cursor_white)
        searchingView.setOnQueryTextListener(this)
        searchingView.setOpenSearchStartup(false)

        updateFinancialYear(
            FinancialYearHelper.displayFinancialYear(
                currentCalendar
            )
        )

        llRightOne.setOnClickListener { searchingView.showSearch(true) }

        ivRightTwo.setOnClickListener { onClickPartyInfo() }

        ivRightThree.setOnClickListener { shareReport() }

        ivAdd.setOnClickListener { onClickAddVoucher() }

        // The summary tab closes an open search first, since the summary request carries no search
        // term and its search icon is hidden.
        tvSummary.setOnClickListener {
            if (searchingView.isSearchOpen) {
                searchingView.closeSearch()
            }
            showSummary()
        }

        // The sold and purchased tabs keep any open search, and their reload still sends the
        // current searchTerm.
        tvSold.setOnClickListener { showSold() }

        tvPurchased.setOnClickListener { showPurchased() }

        // Each adapter is built on its backing list and its click listener. The summary list uses
        // spacing between cards, while the item lists use vertical dividers.
        partyDetailSummaryAdapter = PartyDetailSummaryAdapter(this, partyDetailsSummaryModels,onItemClickListenerSummary)
        val linearLayoutManagerOne = LinearLayoutManager(this)
        recyclerViewSummary.layoutManager = linearLayoutManagerOne
        recyclerViewSummary.addItemDecoration(EqualSpacingItemDecoration(30))
        recyclerViewSummary.adapter = partyDetailSummaryAdapter

        partyDetailSoldAdapter = PartyDetailSoldAdapter(this, partyDetailsSoldModels,onItemClickListenerSold)
        val linearLayoutManager = LinearLayoutManager(this)
        recyclerViewSold.layoutManager = linearLayoutManager
        recyclerViewSold.addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )
        recyclerViewSold.adapter = partyDetailSoldAdapter
        // Scroll listener that drives paging of the sold list; it receives this activity and the
        // list's layout manager.
        recyclerViewSold.addOnScrollListener(
            MasterPartyDetailsSoldScrollListener(
                this,
                linearLayoutManager,
                linearLayoutManager
            )
        )

        partyDetailPurchasedAdapter =
            PartyDetailPurchasedAdapter(this, partyDetailsPurchasedModels,onItemClickListenerPurchase)
        val linearLayoutManagerPurchase = LinearLayoutManager(this)
        recyclerViewPurchased.layoutManager = linearLayoutManagerPurchase
        recyclerViewPurchased.addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )
        recyclerViewPurchased.adapter = partyDetailPurchasedAdapter
        // Same paging scroll listener setup for the purchased list, with its own layout manager.
        recyclerViewPurchased.addOnScrollListener(
            MasterPartyDetailsPurchasedScrollListener(
                this,
                linearLayoutManagerPurchase,
                linearLayoutManagerPurchase
            )
        )

        // Swipe-to-refresh reloads the open tab and stops the spinner at once, without waiting for
        // the response.
        swipeToRefresh.setOnRefreshListener {
            refreshCurrent()
            swipeToRefresh.isRefreshing = false
        }

        // First load: opens the summary tab and requests its data for the starting range.
        showSummary()

        // Each punch tap runs three steps. If location permission is missing,
        // checkLocationPermission asks for it and the tap ends there. If GPS is off, checkGPS
        // offers the settings screen. Only with both in place is the punch posted, carrying
        // whatever latitude, longitude and address the last fix left.
        check_In.setOnClickListener {
            if (checkLocationPermission()) {
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    checkGPS()
                } else {
                    callChekIn()
                }
            }
        }

        check_Out.setOnClickListener {
            if (checkLocationPermission()) {
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    checkGPS()
                } else {
                    callChekOut()
                }
            }
        }

        // Starts location updates; this also runs again from onRequestPermissionsResult once the
        // permission is granted.
        initGPS()

    }

    /**
     * Nothing beyond the default; initGPS is not called here.
     */
    override fun onResume() {
        super.onResume()
    }

    /**
     * Stops location updates while the screen is paused. Updates are requested in initGPS, which
     * runs from onCreate and after a permission grant.
     */
    override fun onPause() {
        super.onPause()
        if (!mFusedLocationClient.equals(null)) {
            mFusedLocationClient.removeLocationUpdates(locationCallback)
        }
    }

    /**
     * Called when a punch is tapped with GPS off. It reports a device whose GPS is already enabled
     * or that has no GPS provider; otherwise it asks whether to open the location settings. Each
     * early return stops after its toast.
     */
    private fun checkGPS() {

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && this.hasGPSDevice(
                this
            )
        ) {
            Toast.makeText(this, "Gps already enabled", Toast.LENGTH_SHORT).show()
            return
        }

        if (!this.hasGPSDevice(this)) {
            Toast.makeText(this, "Gps not Supported", Toast.LENGTH_SHORT).show()
            return
        }

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps()
        }
    }

    /**
     * Non-cancelable dialog: Yes opens the system location settings and closes the dialog, No only
     * closes it. The punch is not retried, so the user taps again after returning.
     */
    private fun buildAlertMessageNoGps() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton(
                        "Yes"
                ) { di, s ->
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    di.cancel()
                    di.dismiss()
                }
                .setNegativeButton("No", DialogInterface.OnClickListener { dialog, id -> dialog.cancel() })
        val alert: AlertDialog = builder.create()
        alert.show()
    }

    /**
     * True only when the device lists a GPS provider among all its location providers; a null
     * provider list counts as none.
     */
    private fun hasGPSDevice(context: Context): Boolean {
        val mgr = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = mgr.allProviders ?: return false
        return providers.contains(LocationManager.GPS_PROVIDER)
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it requests the
     * permission, the same way in both branches, and returns false, so the caller stops and the
     * action waits for another tap after the user answers.
     */
    fun checkLocationPermission(): Boolean {
        var rc: Boolean = false
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
        ) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                ActivityCompat.requestPermissions(
                        this,
                        arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION),
                        PERMISSION_REQUEST_CODE
                )
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION),
                        PERMISSION_REQUEST_CODE
                )
            }
        } else {
            rc = true
        }
        return rc
    }

    /**
     * Handles results for both permission flows. A granted location request starts GPS updates.
     * Every result, whatever its code, is also passed to PermissionHelper, which calls shareReport
     * through permissionApprove.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Request for location permission.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted.
                if (ContextCompat.checkSelfPermission(
                                this,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        ) ==
                        PackageManager.PERMISSION_GRANTED
                ) { //Request location updates:
                    initGPS()
                }
            }
        }
        PermissionHelper.getInstance(this).onRequestPermissionsResult(
                requestCode, permissions,
                grantResults,
                object : PermissionHelper.OnPermissionHelper {
                    override fun permissionApprove() {
                        shareReport()
                    }
                }
        )
    }

    /**
     * Registers for high-accuracy updates on the calling thread's looper and also reads the cached
     * last location, so a fix can be available before the first update arrives. Each result sets
     * currentLocation, latitude, longitude and myAdress together.
     */
    private fun initGPS() {
        // Replaces the callback held in the field with the one registered below; onPause removes
        // whatever callback the field holds at that time.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                currentLocation = locationResult.lastLocation
                latitude = currentLocation!!.latitude
                longitude = currentLocation!!.longitude
                myAdress = getAddressLine(this@MasterPartyDetailsActivity).toString()
            }
        }

        // Updates are asked for every 10 seconds and may arrive as often as every second.
        val mLocationRequest = LocationRequest.create()
        mLocationRequest.interval = 10000
        mLocationRequest.fastestInterval = 1000
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        val builder = LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest)
        builder.setAlwaysShow(true)

        // When this runs from onCreate or the permission callback, Looper.myLooper() is the main
        // looper, so results are delivered on the main thread.
        mFusedLocationClient.requestLocationUpdates(
                mLocationRequest,
                locationCallback,
                Looper.myLooper()
        )

        // The cached last location can be null, for example when no fix has been made yet. Null is
        // ignored and the regular updates fill the fields later.
        mFusedLocationClient.lastLocation.addOnSuccessListener(
                OnSuccessListener { location: Location? ->
                    if (location != null) {
                        currentLocation = location!!
                        latitude = currentLocation!!.latitude
                        longitude = currentLocation!!.longitude
                        myAdress = getAddressLine(this@MasterPartyDetailsActivity).toString()
                    }

                }
        )
    }

    /**
     * Reloads the open tab from scratch for a new range: 0 is summary, 1 is sold and 2 is
     * purchased; any other status does nothing. Unlike refreshCurrentForSearch, the sold and
     * purchased loads go through showSold and showPurchased.
     */
    private fun refreshCurrent() {
        when (screenStatus) {
            0 -> {
                showSummary()
                return
            }
            1 -> {

                showSold()
                return
            }
            2 -> {

                showPurchased()
                return
            }
            else -> return
        }
    }

    /**
     * Writes the range label under the tabs, underlined, and binds the label and the two arrows to
     * their actions.
     */
    private fun updateFinancialYear(year: String) {
        val tvDate = findViewById<TextView>(R.id.tvDate)
        if (tvDate != null) {
            tvDate.text = Html.fromHtml("<u>$year</u>")
        }
        // The listeners are set again on every call; each set replaces the earlier one, so
        // repeated calls leave one listener per view.
        findViewById<TextView>(R.id.tvDate).setOnClickListener {
            run {
                chooseFilter()
            }
        }
        findViewById<ImageView>(R.id.ivArrowLeft).setOnClickListener {
            run {
                decreaseYear()
            }
        }
        findViewById<ImageView>(R.id.ivArrowRight).setOnClickListener {
            run {
                increaseYear()
            }
        }
    }

    /**
     * Moves this screen's calendar one year forward and asks FinancialYearHelper for the financial
     * year's first and last day in query form. It then updates the label and reloads the open tab.
     */
    private fun increaseYear() {
        currentCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR) + 1)
        startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        refreshCurrent()
    }

    /**
     * Mirror of increaseYear, one year back.
     */
    private fun decreaseYear() {
        currentCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR) - 1)
        startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        refreshCurrent()
    }

    /**
     * Posts a punch-in for this ledger with the current time and the last known position. On
     * success the returned insertedId is kept for check-out and the buttons swap so check-out
     * shows. ApplicationLoader's punch flag turns false, and that flag is what onCreate reads to
     * choose the button.
     */
    fun callChekIn() {
        val currentTime = Calendar.getInstance().time
        val pst: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val ist_time: String = pst.format(currentTime)


        // Body: user and company ids at the top with both ledger keys. A nested punchInDetails
        // holds latitude and longitude as strings, the geocoded address and the time.
        val jsonObject = JsonObject()
        val jsonObjectdebug = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("company_id", LoginHelper.getInstance().userData.company_id)
        jsonObject.addProperty("ledgerGuId", ledgerId)
        jsonObject.addProperty("ledger_id", ledger__id)

        jsonObjectdebug.addProperty("latitude", latitude.toString())
        jsonObjectdebug.addProperty("longitude", longitude.toString())
        jsonObjectdebug.addProperty("address", myAdress)


        // The time is taken at the moment of posting, in yyyy-MM-dd HH:mm:ss form and in the
        // device's default time zone.
        jsonObjectdebug.addProperty("punchInTime", ist_time)

        jsonObject.add("punchInDetails", jsonObjectdebug)


        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/addPunchDetails"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                // The response must contain data.insertedId. If it is missing, getJSONObject or
                // getString throws inside this handler before the buttons change.
                var jsonObject: JSONObject? = JSONObject(response).getJSONObject("data")
                inserted_id = jsonObject!!.getString("insertedId")
                ToastHelper.displayInfo(message)
                findViewById<Button>(R.id.check_In).visibility = View.INVISIBLE
                findViewById<Button>(R.id.check_Out).visibility = View.VISIBLE
                ApplicationLoader.getInstance().punching=false
            }

            // A failed punch-in changes nothing, so the check-in button stays visible.
            override fun onFailure(error: String) {

            }
        })
    }

    /**
     * Posts the punch-out, sending the stored inserted_id as punch_id so it closes the same
     * record. On success the id is cleared, the buttons swap back and the flag returns to true.
     */
    fun callChekOut() {
        val currentTime = Calendar.getInstance().time
        val pst: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val ist_time: String = pst.format(currentTime)

        val jsonObject = JsonObject()
        val jsonObjectdebug = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("company_id", LoginHelper.getInstance().userData.company_id)
        jsonObject.addProperty("ledgerGuId", ledgerId)
        jsonObject.addProperty("ledger_id", ledger__id)
        jsonObject.addProperty("punch_id", inserted_id)

        jsonObjectdebug.addProperty("latitude", latitude.toString())
        jsonObjectdebug.addProperty("longitude", longitude.toString())
        jsonObjectdebug.addProperty("address", myAdress)


        jsonObjectdebug.addProperty("punchOutTime", ist_time)

        // Same layout as check-in, with the nested details under punchOutDetails and the time
        // under punchOutTime.
        jsonObject.add("punchOutDetails", jsonObjectdebug)


        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/updatePunchDetails"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                var jsonObject: JSONObject? = JSONObject(response).getJSONObject("data")
                inserted_id = ""
                ToastHelper.displayInfo(message)
                findViewById<Button>(R.id.check_In).visibility = View.VISIBLE
                findViewById<Button>(R.id.check_Out).visibility = View.INVISIBLE
                ApplicationLoader.getInstance().punching=true
            }

            // A failed punch-out keeps inserted_id and the check-out button, so it can be tried
            // again.
            override fun onFailure(error: String) {

            }
        })
    }

    /**
     * Requests a PDF of this ledger's vouchers for the current range and search text, only when
     * PermissionHelper reports both storage permissions. After they are granted,
     * onRequestPermissionsResult calls this method again through PermissionHelper.
     */
    private fun shareReport() {
        if (PermissionHelper.getInstance(this).checkPermissions(permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE))) {
            val jsonObject =JsonObject()

            jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            jsonObject.addProperty("currencySymbol", LoginHelper.getInstance().userData.currencyName)
            // isPaid is sent as the string 1 or 0 rather than a boolean.
            jsonObject.addProperty("isPaid", if (LoginHelper.getInstance().userData.isPaid) "1" else "0")
            jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
            jsonObject.addProperty("startDate", startDate)
            jsonObject.addProperty("endDate", endDate)
            jsonObject.addProperty("searchTerm", searchTerm)
            jsonObject.addProperty("ledgerName", partyLedgerName)


            // The response goes to MasterPartyDetailsReportCallback, which receives this activity.
            ApiCallingHelper().callPostApi(this, WebLinks.getUrl("PDFs/getPDFForVouchersByLedgerNameAndGroup"), jsonObject, MasterPartyDetailsReportCallback(this))
        }
    }

    /**
     * Offers what to do with a report at link. The method is internal, so other classes of this
     * module can call it as well. The positions in R.array.group_of_sharepdf must match the cases
     * below: 0 opens ShowPdfActivity, 1 shares, 2 prints and 3 closes.
     */
    internal fun showPdfOptionDialog(link: String) {
        val builder = AlertDialog.Builder(this@MasterPartyDetailsActivity)
        builder.setTitle(resources.getString(R.string.str_choose_your_options))
        val groupOfSharePdf = resources.getStringArray(R.array.group_of_sharepdf)
        builder.setItems(groupOfSharePdf) { dialogInterface, i ->
            when (i) {
                0 -> {
                    // Opens ShowPdfActivity with the link under ledgers and Sales Report as its
                    // name extra, whatever the ledger.
                    val emailPdf = Intent(this@MasterPartyDetailsActivity, ShowPdfActivity::class.java)
                    emailPdf.putExtra("name", "Sales Report")
                    emailPdf.putExtra("ledgers", link)
                    Utility.callActivity(this@MasterPartyDetailsActivity, emailPdf)
                }
                1 -> {
                    // Shares the file through the app's FileProvider, so link must be a local file
                    // path under one of that provider's configured roots. The read grant lets the
                    // receiving app open the URI.
                    val sharePdf = Intent()
                    sharePdf.action = Intent.ACTION_SEND
                    sharePdf.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                            this@MasterPartyDetailsActivity,
                            resources.getString(R.string.file_provider_authority),
                            File(link)
                    ))
                    sharePdf.type = "application/pdf"
                    // Assigning flags replaces any earlier ones before the persistable grant is
                    // added.
                    sharePdf.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    sharePdf.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    startActivity(sharePdf)
                }
                2 -> {
                    // Everything after the last slash names the print job, so a link ending in
                    // reports/ledger.pdf prints as ledger.pdf. With no slash, lastIndexOf gives -1
                    // and the whole link is used.
                    val filenameIndex = link.lastIndexOf("/") + 1
                    val fileName = link.substring(filenameIndex)
                    // Get a PrintManager instance
                    val printManager = this@MasterPartyDetailsActivity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                    try {
                        val pda = MyPdfAdpater(this@MasterPartyDetailsActivity, link)
                        // The file name is used as the print job name. Failures in building the
                        // adapter or printing are only logged.
                        printManager.print(fileName, pda, PrintAttributes.Builder().build())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // The last option only closes the list.
                3 -> if (dialogInterface != null) {
                    dialogInterface.dismiss()
                }
            }
        }
        // The dialog is kept in the dialog field after it is shown.
        dialog = builder.create()
        dialog?.show()
    }

    // Switches the screen into its summary view: shows the summary list, hides the others,
    // recolours the tab labels, clears the summary data and reloads it.
    private fun showSummary() {
        // Records the tab first, so any refresh, search or date change that follows reloads the
        // summary.
        screenStatus = 0

        // Hides the search icon, since the summary cannot be searched.
        val layoutOne = findViewById<LinearLayout>(R.id.llRightOne)
        layoutOne.visibility = View.GONE
        val recyclerViewSummary = findViewById<RecyclerView>(R.id.recyclerViewSummary)
        recyclerViewSummary.visibility = View.VISIBLE
        val recyclerViewSold = findViewById<RecyclerView>(R.id.recyclerViewSold)
        recyclerViewSold.visibility = View.GONE
        val recyclerViewPurchased = findViewById<RecyclerView>(R.id.recyclerViewPurchased)
        recyclerViewPurchased.visibility = View.GONE

        findViewById<TextView>(R.id.tvSummary).setBackgroundColor(resources.getColor(R.color.colorPrimary))
        findViewById<TextView>(R.id.tvSold).setBackgroundColor(resources.getColor(R.color.colorWhite))
        findViewById<TextView>(R.id.tvPurchased).setBackgroundColor(resources.getColor(R.color.colorWhite))

        findViewById<TextView>(R.id.tvSummary).setTextColor(resources.getColor(R.color.colorWhite))
        findViewById<TextView>(R.id.tvSold).setTextColor(resources.getColor(R.color.colorPrimary))
        findViewById<TextView>(R.id.tvPurchased).setTextColor(resources.getColor(R.color.colorPrimary))
        // Empties the rows and notifies at once, so old rows are not shown while the request is
        // pending and the response adds to an empty list.
        partyDetailsSummaryModels.clear()
        partyDetailSummaryAdapter.notifyDataSetChanged()
        callSummary()
    }

    //Call Summary
    @SuppressLint("NotifyDataSetChanged")
    private fun callSummary() {
        // Summary request: company, party name and range only, with no search term and no paging.
        val jsonObject: com.google.gson.JsonObject = JsonObject()
        jsonObject.addProperty("companyId", LoginHelper.instance.userData.companyId)
        jsonObject.addProperty("partyLedgerName", partyLedgerName)
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)
        ApiCallingHelper().callPostApi(
            this@MasterPartyDetailsActivity,
            WebLinks.getUrl("LedgerDetails/getLedgerSummary"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val jsonObject1 = JSONObject(response)
                    val jsonObject2 = jsonObject1.getJSONObject("data")
                    // Without a summary array the list stays empty and the no-data message shows
                    // below.
                    if (jsonObject2.has("summary")) {
                        val jsonArray: JSONArray = jsonObject2.getJSONArray("summary")
                        for (i in 0 until jsonArray.length()) {
                            val itemName = jsonArray.getJSONObject(i).getString("name")
                            val itemLast = jsonArray.getJSONObject(i).getString("last")
                            val itemTotal = jsonArray.getJSONObject(i).getString("total")
                            // Admins get every row the server sends, with an icon picked by name
                            // and ic_payment for any name not matched. Other users get a row only
                            // for the seven known types whose read permission is set, and rows of
                            // any other name are dropped.
                            if (ApplicationLoader.getInstance().admin) {
                                val partyDetailsSummaryModel = PartyDetailsSummaryModel(
                                    "0",
                                    itemName,
                                    itemLast,
                                    itemTotal,
                                    R.drawable.ic_payment
                                )
                                // Names compare in lower case, so SALES and sales both match.
                                // Credit Note, Debit Note and Payment share ic_payment, and
                                // Journal reuses ic_sales.
                                if (partyDetailsSummaryModel.name.lowercase(Locale.getDefault()) == "Sales".lowercase(
                                        Locale.getDefault()
                                    )
                                ) {
                                    partyDetailsSummaryModel.image = R.drawable.ic_sales
                                } else if (partyDetailsSummaryModel.name.lowercase(
                                        Locale.getDefault()
                                    ) == "Purchase".lowercase(Locale.getDefault())
                                ) {
                                    partyDetailsSummaryModel.image = R.drawable.ic_purchase
                                } else if (partyDetailsSummaryModel.name.lowercase(
                                        Locale.getDefault()
                                    ) == "Receipt".lowercase(Locale.getDefault())
                                ) {
                                    partyDetailsSummaryModel.image = R.drawable.ic_receipt
                                } else if (partyDetailsSummaryModel.name.lowercase(
                                        Locale.getDefault()
                                    ) == "Payment".lowercase(Locale.getDefault())
                                ) {
                                    partyDetailsSummaryModel.image = R.drawable.ic_payment
                                } else if (partyDetailsSummaryModel.name.lowercase(
                                        Locale.getDefault()
                                    ) == "Credit Note".lowercase(Locale.getDefault())
                                ) {
                                    partyDetailsSummaryModel.image = R.drawable.ic_payment
                                } else if (partyDetailsSummaryModel.name.lowercase(
                                        Locale.getDefault()
                                    ) == "Debit Note".lowercase(Locale.getDefault())
                                ) {
                                    partyDetailsSummaryModel.image = R.drawable.ic_payment
                                } else if (partyDetailsSummaryModel.name.lowercase(
                                        Locale.getDefault()
                                    ) == "Journal".lowercase(Locale.getDefault())
                                ) {
                                    partyDetailsSummaryModel.image = R.drawable.ic_sales
                                }
                                partyDetailsSummaryModels.add(partyDetailsSummaryModel)
                            } else {
                                // For non-admins the icon is fixed when the model is built, using
                                // the same mapping as the admin branch.
                                if (ApplicationLoader.getInstance().readSales && itemName.lowercase(
                                        Locale.getDefault()
                                    ) == "Sales".lowercase(Locale.getDefault())
                                ) {
                                    val partyDetailsSummaryModel = PartyDetailsSummaryModel(
                                        "0",
                                        itemName,
                                        itemLast,
                                        itemTotal,
                                        R.drawable.ic_sales
                                    )
                                    partyDetailsSummaryModels.add(partyDetailsSummaryModel)
                                } else if (ApplicationLoader.getInstance().readReceipt && itemName.lowercase(
                                        Locale.getDefault()
                                    ) == "Receipt".lowercase(Locale.getDefault())
                                ) {
                                    val partyDetailsSummaryModel = PartyDetailsSummaryModel(
                                        "0",
                                        itemName,
                                        itemLast,
                                        itemTotal,
                                        R.drawable.ic_receipt
                                    )
                                    partyDetailsSummaryModels.add(partyDetailsSummaryModel)
                                } else if (ApplicationLoader.getInstance().readPayment && itemName.lowercase(
                                        Locale.getDefault()
                                    ) == "Payment".lowercase(Locale.getDefault())
                                ) {
                                    val partyDetailsSummaryModel = PartyDetailsSummaryModel(
                                        "0",
                                        itemName,
                                        itemLast,
                                        itemTotal,
                                        R.drawable.ic_payment
                                    )
                                    partyDetailsSummaryModels.add(partyDetailsSummaryModel)
                                } else if (ApplicationLoader.getInstance().readPurchase && itemName.lowercase(
                                        Locale.getDefault()
                                    ) == "Purchase".lowercase(Locale.getDefault())
                                ) {
                                    val partyDetailsSummaryModel = PartyDetailsSummaryModel(
                                        "0",
                                        itemName,
                                        itemLast,
                                        itemTotal,
                                        R.drawable.ic_purchase
                                    )
                                    partyDetailsSummaryModels.add(partyDetailsSummaryModel)
                                } else if (ApplicationLoader.getInstance().readCreditNote && itemName.lowercase(
                                        Locale.getDefault()
                                    ) == "Credit Note".lowercase(Locale.getDefault())
                                ) {
                                    val partyDetailsSummaryModel = PartyDetailsSummaryModel(
                                        "0",
                                        itemName,
                                        itemLast,
                                        itemTotal,
                                        R.drawable.ic_payment
                                    )
                                    partyDetailsSummaryModels.add(partyDetailsSummaryModel)
                                } else if (ApplicationLoader.getInstance().readDebitNote && itemName.lowercase(
                                        Locale.getDefault()
                                    ) == "Debit Note".lowercase(Locale.getDefault())
                                ) {
                                    val partyDetailsSummaryModel = PartyDetailsSummaryModel(
                                        "0",
                                        itemName,
                                        itemLast,
                                        itemTotal,
                                        R.drawable.ic_payment
                                    )
                                    partyDetailsSummaryModels.add(partyDetailsSummaryModel)
                                } else if (ApplicationLoader.getInstance().readJournal && itemName.lowercase(
                                        Locale.getDefault()
                                    ) == "Journal".lowercase(Locale.getDefault())
                                ) {
                                    val partyDetailsSummaryModel = PartyDetailsSummaryModel(
                                        "0",
                                        itemName,
                                        itemLast,
                                        itemTotal,
                                        R.drawable.ic_sales
                                    )
                                    partyDetailsSummaryModels.add(partyDetailsSummaryModel)
                                }
                            }
                        }
                        // Order the summary rows by name
                        Collections.sort(partyDetailsSummaryModels) { first, second ->
                            first.name.compareTo(second.name)
                        }
                    }
                    // Notifies after the sort, so the adapter draws the rows in name order. The
                    // sort uses String.compareTo, which is case-sensitive, so any uppercase letter
                    // sorts before every lowercase one; for example, the order is Credit Note,
                    // Journal, Payment, Receipt, Sales.
                    partyDetailSummaryAdapter.notifyDataSetChanged()
                    // Swaps the list for the shared no-data text when nothing survived the
                    // filtering, including when the user may read none of the returned types.
                    if (partyDetailsSummaryModels.size == 0) {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerViewSummary).visibility =
                            View.GONE
                    } else {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerViewSummary).visibility =
                            View.VISIBLE
                    }
                }

                // On failure the emptied list is hidden and the no-data text is shown.
                override fun onFailure(errorMessage: String) {
                    partyDetailSummaryAdapter.notifyDataSetChanged()
                    findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerViewSummary).visibility =
                        View.GONE
                }
            })
    }

    /**
     * Opens the sold tab: it shows the search icon, recolours the tabs, empties the rows, resets
     * paging to the first page and loads it.
     */
    private fun showSold() {
        screenStatus = 1
        findViewById<LinearLayout>(R.id.llRightOne).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.recyclerViewSummary).visibility = View.GONE
        findViewById<RecyclerView>(R.id.recyclerViewSold).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.recyclerViewPurchased).visibility = View.GONE
        findViewById<TextView>(R.id.tvSummary).setBackgroundColor(resources.getColor(R.color.colorWhite))
        findViewById<TextView>(R.id.tvSold).setBackgroundColor(resources.getColor(R.color.colorPrimary))
        findViewById<TextView>(R.id.tvPurchased).setBackgroundColor(resources.getColor(R.color.colorWhite))
        findViewById<TextView>(R.id.tvSummary).setTextColor(resources.getColor(R.color.colorPrimary))
        findViewById<TextView>(R.id.tvSold).setTextColor(resources.getColor(R.color.colorWhite))
        findViewById<TextView>(R.id.tvPurchased).setTextColor(resources.getColor(R.color.colorPrimary))
        partyDetailsSoldModels.clear()
        partyDetailSoldAdapter.notifyDataSetChanged()
        // Paging restarts here, so callSold asks for the first window and reads totalCounts again.
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false
        callSold()
    }

    /**
     * Loads one window of Sales item rows and appends them. It is public and always appends, so a
     * caller loading the next page must advance startLimit and currentPage first.
     */
    fun callSold() {
        val params = JsonObject()
        params.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        params.addProperty("vouchersType", "Sales")
        params.addProperty("partyLedgerName", partyLedgerName)
        params.addProperty("ledgerId", ledgerId)
        params.addProperty("startDate", startDate)
        params.addProperty("endDate", endDate)
        params.addProperty("startLimit", startLimit.toString())
        params.addProperty("endLimit", endLimit.toString())
        params.addProperty("searchTerm", searchTerm)
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("LedgerDetails/getItemWiseLedgerDetails"),
            params,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // isLoading is cleared as soon as a response arrives, before the rows are
                    // parsed.
                    isLoading = false
                    val jsonObject = JSONObject(response).getJSONObject("data")
                    // The rows sit under a key named after the vouchersType sent, Sales here.
                    val jsonArray = jsonObject.getJSONArray("Sales")
                    // The loading footer is removed before appending, so new rows land after the
                    // old ones rather than after the footer. It is added back below if more rows
                    // are expected.
                    partyDetailSoldAdapter.removeLoadingFooter()
                    for (i in 0 until jsonArray.length()) {
                        val item = jsonArray.get(i) as JSONObject
                        partyDetailsSoldModels.add(
                            PartyDetailsSoldModel(
                                "0",
                                JsonHelper.getString(item, "name"),
                                JsonHelper.getString(item, "lastSalesDate"),
                                JsonHelper.getString(item, "lastPrice"),
                                JsonHelper.getString(item, "noOfQty"),
                                JsonHelper.getString(item, "lastDiscount")
                            )
                        )
                    }
                    // totalCounts is read only on the first page, so later pages keep the first
                    // total even if the server's count changes.
                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES = jsonObject.getInt("totalCounts")
                    }
                    // More rows are expected while fewer than totalCounts are held. For example,
                    // with totalCounts 40 and a first window of 15 rows, 40 > 15 and currentPage 1
                    // <= 40, so the footer is added and isLastPage stays false. With totalCounts
                    // 12 and 12 rows, the else branch marks the last page and removes the footer.
                    if (TOTAL_PAGES > partyDetailsSoldModels.size) {
                        if (currentPage <= TOTAL_PAGES) partyDetailSoldAdapter.addLoadingFooter()
                        else {
                            isLastPage = true
                            partyDetailSoldAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        partyDetailSoldAdapter.removeLoadingFooter()
                    }

                    // One full notify after the footer change redraws the list.
                    partyDetailSoldAdapter.notifyDataSetChanged()
                    // Shows the shared no-data text instead of the list when the accumulated rows
                    // are empty.
                    if (partyDetailsSoldModels.size == 0) {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.recyclerViewSold).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerViewSold).visibility = View.VISIBLE
                    }
                }

                // A failed page ends paging for this load and shows the no-data text, hiding rows
                // already loaded on earlier pages.
                override fun onFailure(errorMessage: String) {
                    isLastPage = true
                    partyDetailSoldAdapter.removeLoadingFooter()
                    findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerViewSold).visibility = View.GONE
                }
            },
            isLoader
        )
    }

    /**
     * Purchased counterpart of showSold, setting status 2 and loading through callPurchased.
     */
    private fun showPurchased() {
        screenStatus = 2
        findViewById<LinearLayout>(R.id.llRightOne).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.recyclerViewSummary).visibility = View.GONE
        findViewById<RecyclerView>(R.id.recyclerViewSold).visibility = View.GONE
        findViewById<RecyclerView>(R.id.recyclerViewPurchased).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvSummary).setBackgroundColor(resources.getColor(R.color.colorWhite))
        findViewById<TextView>(R.id.tvSold).setBackgroundColor(resources.getColor(R.color.colorWhite))
        findViewById<TextView>(R.id.tvPurchased).setBackgroundColor(resources.getColor(R.color.colorPrimary))
        findViewById<TextView>(R.id.tvSummary).setTextColor(resources.getColor(R.color.colorPrimary))
        findViewById<TextView>(R.id.tvSold).setTextColor(resources.getColor(R.color.colorPrimary))
        findViewById<TextView>(R.id.tvPurchased).setTextColor(resources.getColor(R.color.colorWhite))
        partyDetailsPurchasedModels.clear()
        partyDetailPurchasedAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false
        callPurchased()
    }

    /**
     * Purchase counterpart of callSold: same endpoint and body with vouchersType Purchase, and
     * rows read from the Purchase array.
     */
    fun callPurchased() {
        val params = JsonObject()
        params.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        params.addProperty("vouchersType", "Purchase")
        params.addProperty("partyLedgerName", partyLedgerName)
        params.addProperty("ledgerId", ledgerId)
        params.addProperty("startDate", startDate)
        params.addProperty("endDate", endDate)
        params.addProperty("startLimit", startLimit.toString())
        params.addProperty("endLimit", endLimit.toString())
        params.addProperty("searchTerm", searchTerm)
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("LedgerDetails/getItemWiseLedgerDetails"),
            params,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    isLoading = false
                    val jsonObject = JSONObject(response).getJSONObject("data")
                    val jsonArray = jsonObject.getJSONArray("Purchase")
                    partyDetailPurchasedAdapter.removeLoadingFooter()
                    for (i in 0 until jsonArray.length()) {
                        val item = jsonArray.get(i) as JSONObject
                        // PartyDetailsPurchasedModel takes its fields in a different order from
                        // the sold model: discount comes before price, and noOfQty is an int read
                        // through JsonHelper.getInt rather than a string.
                        partyDetailsPurchasedModels.add(
                            PartyDetailsPurchasedModel(
                                "0",
                                JsonHelper.getString(item, "name"),
                                JsonHelper.getString(item, "lastSalesDate"),
                                JsonHelper.getString(item, "lastDiscount"),
                                JsonHelper.getString(item, "lastPrice"),
                                JsonHelper.getInt(item, "noOfQty")
                            )
                        )
                    }
                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES = jsonObject.getInt("totalCounts")
                    }
                    // Same paging rule as the sold list, counted against the purchased rows.
                    if (TOTAL_PAGES > partyDetailsPurchasedModels.size) {
                        if (currentPage <= TOTAL_PAGES) partyDetailPurchasedAdapter.addLoadingFooter()
                        else {
                            isLastPage = true
                            partyDetailPurchasedAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        partyDetailPurchasedAdapter.removeLoadingFooter()
                    }

                    partyDetailPurchasedAdapter.notifyDataSetChanged()
                    if (partyDetailsPurchasedModels.size == 0) {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.recyclerViewPurchased).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerViewPurchased).visibility = View.VISIBLE
                    }
                }

                override fun onFailure(errorMessage: String) {
                    isLastPage = true
                    partyDetailPurchasedAdapter.removeLoadingFooter()
                    findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerViewPurchased).visibility = View.GONE
                }
            },
            isLoader
        )
    }

    /**
     * Offers preset ranges from R.array.filter_array, whose positions must match the cases below.
     * Each preset sets startDate and endDate for the query and startD and endD for the label, then
     * updates the label and reloads the open tab. The last option hands over to the range picker
     * instead.
     */
    private fun chooseFilter(){
        val itemArray = resources.getStringArray(R.array.filter_array)
        val dialog = AlertDialog.Builder(this)
               .setItems(itemArray) { dialog, i ->
                   currentCalendar = Calendar.getInstance()
                   // Display texts of the chosen range; startDate and endDate keep the query format
                   var startD:String = ""
                   var endD:String = ""
                   when(i){
                       //For Current Day
                       0 -> {
                           // Today: both ends are the same day.
                           startDate = getFormattedDate("yyyy-MM-dd",currentCalendar!!)
                           startD = getFormattedDate("dd MMM yy",currentCalendar!!)
                           endDate = getFormattedDate("yyyy-MM-dd",currentCalendar!!)
                           endD = getFormattedDate("dd MMM yy",currentCalendar!!)
                       }
                       //For Previous Day
                       1 -> {
                           // Yesterday: day minus one. A lenient Calendar rolls day 0 back to the
                           // last day of the previous month, and across a year end if needed.
                           currentCalendar!!.set(Calendar.DAY_OF_MONTH, currentCalendar!!.get(Calendar.DAY_OF_MONTH) - 1)
                           startDate = getFormattedDate("yyyy-MM-dd",currentCalendar!!)
                           startD = getFormattedDate("dd MMM yy",currentCalendar!!)
                           endDate = getFormattedDate("yyyy-MM-dd",currentCalendar!!)
                           endD = getFormattedDate("dd MMM yy",currentCalendar!!)
                       }
                       //For Current Week
                       2 -> {
                           // The week runs Sunday to Saturday. firstDayOfWeek is set to Sunday
                           // before the day is moved, so the Sunday and Saturday come from a week
                           // that starts on Sunday whatever the locale.
                           currentCalendar!!.firstDayOfWeek = Calendar.SUNDAY
                           currentCalendar!!.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
                           startDate = getFormattedDate("yyyy-MM-dd", currentCalendar!!)
                           startD = getFormattedDate("dd MMM yy", currentCalendar!!)
                           currentCalendar!!.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY)
                           endDate = getFormattedDate("yyyy-MM-dd",currentCalendar!!)
                           endD = getFormattedDate("dd MMM yy",currentCalendar!!)
                       }
                       //For Current Month
                       3 -> {
                           // Month: day 1, then the month's actual last day from getActualMaximum,
                           // for example 29 for a leap-year February.
                           currentCalendar!!.set(Calendar.DAY_OF_MONTH, 1)
                           startDate = getFormattedDate("yyyy-MM-dd", currentCalendar!!)
                           startD = getFormattedDate("dd MMM yy", currentCalendar!!)
                           currentCalendar!!.set(Calendar.DATE, currentCalendar!!.getActualMaximum(Calendar.DAY_OF_MONTH))
                           endDate = getFormattedDate("yyyy-MM-dd",currentCalendar!!)
                           endD = getFormattedDate("dd MMM yy",currentCalendar!!)
                       }
                       //For Previous Month
                       4 -> {
                           // Previous month: January minus one becomes month -1, which the lenient
                           // Calendar resolves to December of the previous year. Day 1 is set
                           // before any field is read, so a current day of 31 does not spill into
                           // the following month.
                           currentCalendar!!.set(Calendar.MONTH, currentCalendar!!.get(Calendar.MONTH) -1)
                           currentCalendar!!.set(Calendar.DAY_OF_MONTH, 1)
                           startDate = getFormattedDate("yyyy-MM-dd", currentCalendar!!)
                           startD = getFormattedDate("dd MMM yy", currentCalendar!!)
                           currentCalendar!!.set(Calendar.DATE, currentCalendar!!.getActualMaximum(Calendar.DAY_OF_MONTH))
                           endDate = getFormattedDate("yyyy-MM-dd",currentCalendar!!)
                           endD = getFormattedDate("dd MMM yy",currentCalendar!!)
                       }
                       //For Current Quarterly
                       5 -> {
                           // The quarter comes from the 0-based month as month / 3 + 1. For
                           // example, month 7, August, gives 7 / 3 = 2 and quarter 3, July to
                           // September. Calendar quarters are used here, not the financial year.
                           val currentMonth = currentCalendar!!.get(Calendar.MONTH)
                           val quarter = currentMonth / 3 + 1
                           when (quarter) {
                               1 -> {
                                   //JAN-MAR
                                   currentCalendar!!.set(Calendar.DAY_OF_MONTH, 1)
                                   // Day 1 and the start month are both set before any read, so
                                   // the start is the first of the quarter's first month. The end
                                   // month then gets its last day from getActualMaximum.
                                   currentCalendar!!.set(Calendar.MONTH, Calendar.JANUARY)
                                   startDate = getFormattedDate("yyyy-MM-dd", currentCalendar!!)
                                   startD = getFormattedDate("dd MMM yy", currentCalendar!!)
                                   currentCalendar!!.set(Calendar.MONTH, Calendar.MARCH)
                                   currentCalendar!!.set(Calendar.DATE, currentCalendar!!.getActualMaximum(Calendar.DAY_OF_MONTH))
                                   endDate = getFormattedDate("yyyy-MM-dd", currentCalendar!!)
                                   endD = getFormattedDate("dd MMM yy", currentCalendar!!)
                               }
                               2 -> {
                                   // APR-JUN
                                   currentCalendar!!.set(Calendar.DAY_OF_MONTH, 1)
                                   currentCalendar!!.set(Calendar.MONTH, Calendar.APRIL)
                                   startDate = getFormattedDate("yyyy-MM-dd", currentCalendar!!)
                                   startD = getFormattedDate("dd MMM yy", currentCalendar!!)
                                   currentCalendar!!.set(Calendar.MONTH, Calendar.JUNE)
                                   currentCalendar!!.set(Calendar.DATE, currentCalendar!!.getActualMaximum(Calendar.DAY_OF_MONTH))
                                   endDate = getFormattedDate("yyyy-MM-dd", currentCalendar!!)
                                   endD = getFormattedDate("dd MMM yy", currentCalendar!!)
                               }
                               3 -> {
                                   //JUL-SEP
                                   currentCalendar!!.set(Calendar.DAY_OF_MONTH, 1)
                                   currentCalendar!!.set(Calendar.MONTH, Calendar.JULY)
                                   startDate = getFormattedDate("yyyy-MM-dd", currentCalendar!!)
                                   startD = getFormattedDate("dd MMM yy", currentCalendar!!)
                                   currentCalendar!!.set(Calendar.MONTH, Calendar.SEPTEMBER)
                                   currentCalendar!!.set(Calendar.DATE, currentCalendar!!.getActualMaximum(Calendar.DAY_OF_MONTH))
                                   endDate = getFormattedDate("yyyy-MM-dd", currentCalendar!!)
                                   endD = getFormattedDate("dd MMM yy", currentCalendar!!)
                               }
                               4 -> {
                                   //OCT-DEC
                                   currentCalendar!!.set(Calendar.DAY_OF_MONTH, 1)
                                   currentCalendar!!.set(Calendar.MONTH, Calendar.OCTOBER)
                                   startDate = getFormattedDate("yyyy-MM-dd", currentCalendar!!)
                                   startD = getFormattedDate("dd MMM yy", currentCalendar!!)
                                   currentCalendar!!.set(Calendar.MONTH, Calendar.DECEMBER)
                                   currentCalendar!!.set(Calendar.DATE, currentCalendar!!.getActualMaximum(Calendar.DAY_OF_MONTH))
                                   endDate = getFormattedDate("yyyy-MM-dd", currentCalendar!!)
                                   endD = getFormattedDate("dd MMM yy", currentCalendar!!)
                               }
                           }
                       }
                       //For Current Financial Year
                       6 -> {
                           // Financial year containing today, with both ends taken from
                           // FinancialYearHelper in each format.
                           startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar!!,"yyyy-MM-dd")
                           startD = FinancialYearHelper.displayFinancialStartDate(currentCalendar!!,"dd MMM yy")
                           endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar!!,"yyyy-MM-dd")
                           endD = FinancialYearHelper.displayFinancialEndDate(currentCalendar!!,"dd MMM yy")
                       }
                       //For Previous Financial Year
                       7 -> {
                           // Previous financial year: the same helper calls after moving today
                           // back one calendar year.
                           currentCalendar!!.set(Calendar.YEAR, currentCalendar!!.get(Calendar.YEAR) - 1)
                           startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar!!,"yyyy-MM-dd")
                           startD = FinancialYearHelper.displayFinancialStartDate(currentCalendar!!,"dd MMM yy")
                           endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar!!,"yyyy-MM-dd")
                           endD = FinancialYearHelper.displayFinancialEndDate(currentCalendar!!,"dd MMM yy")
                       }
                       //For Date Range
                       8 -> {
                           // The range picker sets the dates and label and reloads through
                           // onRangeDateSelectedListener, so this option returns before the shared
                           // steps below.
                           openStartDatePicker()
                           return@setItems
                       }
                   }
                   // Shared end of every preset: writes the uppercased label, shaped DD MMM YY To
                   // DD MMM YY, and reloads the open tab.
                   updateFinancialYear("${startD.uppercase(Locale.getDefault())} To ${endD.uppercase(Locale.getDefault())}")
                   refreshCurrent()
               }

            // The list dialog uses the shared dialog_title layout as its custom title.
            val inflater = layoutInflater
            val view = inflater.inflate(R.layout.dialog_title, null)
            view.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_time)
            dialog.setCustomTitle(view)
        dialog.create().show()
    }

    /**
     * Opens the range picker seeded with the current startDate and endDate, parsed back from
     * yyyy-MM-dd; the chosen range returns through onRangeDateSelectedListener.
     */
    private fun openStartDatePicker() {
        val startMyFormattedCalendar = DateHelper.getFormattedCalendar("yyyy-MM-dd",startDate)
        val endMyFormattedCalendar = DateHelper.getFormattedCalendar("yyyy-MM-dd",endDate)
        RangeSpinnerDatePickerDialogBuilder()
                .context(this)
                .callback(onRangeDateSelectedListener)
                .spinnerTheme(R.style.DatePickerSpinner)
                .startDate(startMyFormattedCalendar.get(Calendar.YEAR),startMyFormattedCalendar.get(Calendar.MONTH),startMyFormattedCalendar.get(Calendar.DAY_OF_MONTH))
                .endDate(endMyFormattedCalendar.get(Calendar.YEAR),endMyFormattedCalendar.get(Calendar.MONTH),endMyFormattedCalendar.get(Calendar.DAY_OF_MONTH))
                .build()
                .show()
    }

    /**
     * Reloads the sold tab for a new search term. It differs from showSold by leaving the search
     * icon as it is and by building the request itself. Its success handler also empties the rows
     * again before appending, so when several searches are in flight the list ends up with the
     * rows of whichever response arrives last, not a mix.
     */
    private fun showSoldForSearch() {
        screenStatus = 1
        findViewById<RecyclerView>(R.id.recyclerViewSummary).visibility = View.GONE
        findViewById<RecyclerView>(R.id.recyclerViewSold).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.recyclerViewPurchased).visibility = View.GONE
        findViewById<TextView>(R.id.tvSummary).setBackgroundColor(resources.getColor(R.color.colorWhite))
        findViewById<TextView>(R.id.tvSold).setBackgroundColor(resources.getColor(R.color.colorPrimary))
        findViewById<TextView>(R.id.tvPurchased).setBackgroundColor(resources.getColor(R.color.colorWhite))
        findViewById<TextView>(R.id.tvSummary).setTextColor(resources.getColor(R.color.colorPrimary))
        findViewById<TextView>(R.id.tvSold).setTextColor(resources.getColor(R.color.colorWhite))
        findViewById<TextView>(R.id.tvPurchased).setTextColor(resources.getColor(R.color.colorPrimary))
        partyDetailsSoldModels.clear()
        partyDetailSoldAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false
        val jsonObject = JsonObject()
        jsonObject.addProperty("companyId", LoginHelper.instance.userData.companyId)
        jsonObject.addProperty("vouchersType", "Sales")
        jsonObject.addProperty("partyLedgerName", partyLedgerName)
        jsonObject.addProperty("ledgerId", ledgerId)
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)
        jsonObject.addProperty("startLimit", "" + startLimit)
        jsonObject.addProperty("endLimit", "" + endLimit)
        jsonObject.addProperty("searchTerm", searchTerm)
        ApiCallingHelper().callPostApi(
            this@MasterPartyDetailsActivity,
            WebLinks.getUrl("LedgerDetails/getItemWiseLedgerDetails"),
            jsonObject,
            object : ApiCallingInterface {

                @Throws(JSONException::class)
                override fun onSuccess(response: String, message: String) {
                    partyDetailsSoldModels.clear()
                    partyDetailSoldAdapter.notifyDataSetChanged()
                    isLoading = false
                    val jtCape = JSONObject(response)
                    val jObj = jtCape.getJSONObject("data")
                    val jsonSalesObject = jObj.getJSONArray("Sales")
                    partyDetailSoldAdapter.removeLoadingFooter()
                    run {
                        var d = 0
                        val n = jsonSalesObject.length()
                        while (d < n) {
                            val jsonObject1 = jsonSalesObject.get(d) as JSONObject
                            partyDetailsSoldModels.add(
                                PartyDetailsSoldModel(
                                    "0",
                                    JsonHelper.getString(jsonObject1, "name"),
                                    JsonHelper.getString(jsonObject1, "lastSalesDate"),
                                    JsonHelper.getString(jsonObject1, "lastPrice"),
                                    JsonHelper.getString(jsonObject1, "noOfQty"),
                                    JsonHelper.getString(jsonObject1, "lastDiscount")
                                )
                            )
                            d++
                        }
                    }
                    // Paging then follows the same rule as callSold, with this load's first
                    // response setting TOTAL_PAGES.
                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES = jObj.getInt("totalCounts")
                    }
                    if (TOTAL_PAGES > partyDetailsSoldModels.size) {
                        if (currentPage <= TOTAL_PAGES) partyDetailSoldAdapter.addLoadingFooter() else {
                            isLastPage = true
                            partyDetailSoldAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        partyDetailSoldAdapter.removeLoadingFooter()
                    }
                    partyDetailSoldAdapter.notifyDataSetChanged()

                    if (partyDetailsSoldModels.size == 0) {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.recyclerViewSold).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerViewSold).visibility = View.VISIBLE
                    }

                }

                override fun onFailure(errorMessage: String) {
                    isLastPage = true
                    partyDetailSoldAdapter.removeLoadingFooter()
                    findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerViewSold).visibility = View.GONE
                }

            },
            isLoader
        )
    }

    /**
     * This mirrors showSoldForSearch with "Purchase" as the voucher type and response key.
     */
    private fun showPurchasedForSearch() {
        screenStatus = 2
        findViewById<RecyclerView>(R.id.recyclerViewSummary).visibility = View.GONE
        findViewById<RecyclerView>(R.id.recyclerViewSold).visibility = View.GONE
        findViewById<RecyclerView>(R.id.recyclerViewPurchased).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvSummary).setBackgroundColor(resources.getColor(R.color.colorWhite))
        findViewById<TextView>(R.id.tvSold).setBackgroundColor(resources.getColor(R.color.colorWhite))
        findViewById<TextView>(R.id.tvPurchased).setBackgroundColor(resources.getColor(R.color.colorPrimary))
        findViewById<TextView>(R.id.tvSummary).setTextColor(resources.getColor(R.color.colorPrimary))
        findViewById<TextView>(R.id.tvSold).setTextColor(resources.getColor(R.color.colorPrimary))
        findViewById<TextView>(R.id.tvPurchased).setTextColor(resources.getColor(R.color.colorWhite))
        partyDetailsPurchasedModels.clear()
        partyDetailPurchasedAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false
        val jsonObject = JsonObject()
        jsonObject.addProperty("companyId", LoginHelper.instance.userData.companyId)
        jsonObject.addProperty("vouchersType", "Purchase")
        jsonObject.addProperty("partyLedgerName", partyLedgerName)
        jsonObject.addProperty("ledgerId", ledgerId)
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)
        jsonObject.addProperty("startLimit", "" + startLimit)
        jsonObject.addProperty("endLimit", "" + endLimit)
        jsonObject.addProperty("searchTerm", searchTerm)
        ApiCallingHelper().callPostApi(
            this@MasterPartyDetailsActivity,
            WebLinks.getUrl("LedgerDetails/getItemWiseLedgerDetails"),
            jsonObject,
            object : ApiCallingInterface {

                @Throws(JSONException::class)
                override fun onSuccess(response: String, message: String) {
                    partyDetailsPurchasedModels.clear()
                    partyDetailPurchasedAdapter.notifyDataSetChanged()
                    isLoading = false
                    val jtCape = JSONObject(response)
                    val jObj = jtCape.getJSONObject("data")
                    val jsonSalesObject = jObj.getJSONArray("Purchase")
                    partyDetailPurchasedAdapter.removeLoadingFooter()
                    run {
                        var d = 0
                        val n = jsonSalesObject.length()
                        while (d < n) {
                            val jsonObject1 = jsonSalesObject.get(d) as JSONObject
                            partyDetailsPurchasedModels.add(
                                PartyDetailsPurchasedModel(
                                    "0",
                                    JsonHelper.getString(jsonObject1, "name"),
                                    JsonHelper.getString(jsonObject1, "lastSalesDate"),
                                    JsonHelper.getString(jsonObject1, "lastDiscount"),
                                    JsonHelper.getString(jsonObject1, "lastPrice"),
                                    JsonHelper.getInt(jsonObject1, "noOfQty")
                                )
                            )
                            d++
                        }
                    }
                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES = jObj.getInt("totalCounts")
                    }
                    if (TOTAL_PAGES > partyDetailsPurchasedModels.size) {
                        if (currentPage <= TOTAL_PAGES) partyDetailPurchasedAdapter.addLoadingFooter() else {
                            isLastPage = true
                            partyDetailPurchasedAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        partyDetailPurchasedAdapter.removeLoadingFooter()
                    }
                    partyDetailPurchasedAdapter.notifyDataSetChanged()

                    if (partyDetailsPurchasedModels.size == 0) {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.recyclerViewPurchased).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerViewPurchased).visibility = View.VISIBLE
                    }

                }

                override fun onFailure(errorMessage: String) {
                    isLastPage = true
                    partyDetailPurchasedAdapter.removeLoadingFooter()
                    findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerViewPurchased).visibility = View.GONE

                }

            },
            isLoader
        )
    }

    /**
     * Reloads the open tab with the current searchTerm. The summary goes through showSummary,
     * whose request carries no search term, so searching there only reloads the same rows.
     */
    private fun refreshCurrentForSearch() {
        when (screenStatus) {
            0 -> showSummary()
            1 -> showSoldForSearch()
            2 -> showPurchasedForSearch()
        }
    }

    /**
     * Searches from the third character. Empty text clears the term, reloads and returns false.
     * One or two characters change nothing and return true. Three or more store the text and
     * reload, so typing a, ab, abc sends one search, for abc. In the empty case isLoader turns
     * false only after the reload has started, so that reload still uses the earlier value.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        if (newText.isEmpty()) {
            searchTerm = ""
            refreshCurrentForSearch()
            isLoader = false
            return false
        } else if (newText.length > 2) {
            isLoader = false
            searchTerm = newText
            refreshCurrentForSearch()
        }
        return true
    }

    /**
     * Opens the add-voucher list from the cached types, or fetches them first when none are
     * cached.
     */
    private fun onClickAddVoucher() {
        if (selectModels.isNotEmpty()) {
            openDialogAddVoucher()
        } else {
            callGetLedgerVoucherType()
        }
    }

    /**
     * Lists the allowed voucher types. A choice records the parent group in
     * ApplicationLoader.parent, which openVoucherTypesDialog later uses to pick the create screen,
     * and then fetches the voucher types of that kind.
     */
    private fun openDialogAddVoucher() {
        val builder = AlertDialog.Builder(this@MasterPartyDetailsActivity)
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_title, null)
        dialogLayout.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_voucher_type)
        builder.setCustomTitle(dialogLayout)

        builder.setItems(
            selectModels
        ) { _, which ->

            // Sales and Purchase use their accounts group as parent; the other types use their own name
            val text = selectModels[which]?.lowercase(Locale.getDefault())

            // The chosen name is lower-cased and so is each literal, so any casing from the server
            // matches; a name matching none of the ten branches does nothing.
            if (text == "Sales".lowercase()) {
                ApplicationLoader.getInstance().parent = "Sales Accounts"
                onCallGetVoucherTypes("Sales")

            } else if (text == "Purchase".lowercase()) {
                ApplicationLoader.getInstance().parent = "Purchase Accounts"
                onCallGetVoucherTypes("Purchase")

            } else if (text == "Sales Order".lowercase()) {
                ApplicationLoader.getInstance().parent = "Sales Order"
                onCallGetVoucherTypes("Sales Order")

            } else if (text == "Purchase Order".lowercase()) {
                ApplicationLoader.getInstance().parent = "Purchase Order"
                onCallGetVoucherTypes("Purchase Order")

            } else if (text == "Receipt".lowercase()) {
                ApplicationLoader.getInstance().parent = "Receipt"
                onCallGetVoucherTypes("Receipt")

            } else if (text == "Payment".lowercase()) {
                ApplicationLoader.getInstance().parent = "Payment"
                onCallGetVoucherTypes("Payment")

            } else if (text == "Journal".lowercase()) {
                ApplicationLoader.getInstance().parent = "Journal"
                onCallGetVoucherTypes("Journal")

            } else if (text == "Contra".lowercase()) {
                ApplicationLoader.getInstance().parent = "Contra"
                onCallGetVoucherTypes("Contra")

            } else if (text == "Credit Note".lowercase()) {
                ApplicationLoader.getInstance().parent = "Credit Note"
                onCallGetVoucherTypes("Credit Note")

            } else if (text == "Debit Note".lowercase()) {
                ApplicationLoader.getInstance().parent = "Debit Note"
                onCallGetVoucherTypes("Debit Note")

            }

        }

        // Stored in dialogSelect, which nothing else in this class dismisses; the list dialog
        // closes by itself when an item is chosen.
        dialogSelect = builder.create()
        dialogSelect.show()

    }

    /**
     * Fetches the ledger's voucher types, keeps only the names the user may write and stores them
     * in selectModels. It then calls onClickAddVoucher, which opens the dialog when the list is
     * non-empty.
     */
    private fun callGetLedgerVoucherType(){
        // Set to one blank entry before the request, so selectModels is no longer empty and
        // another tap goes to openDialogAddVoucher instead of starting a second fetch.
        selectModels = arrayOf("")
        val body = JsonObject()
        body.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        body.addProperty("masterReservedName",masterReservedName)
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Vouchers/getLedgerVoucherType"), body, object : ApiCallingInterface {
            override fun onSuccess(responseObj: String, message: String) {
                try {
                    val resObj = JSONObject(responseObj).getJSONObject("data")
                    // Each entry of data.ledgerVoucherTypes gives one name from its voucherType
                    // field, in server order; that order and any repeats carry through to the
                    // dialog.
                    val ledgerVoucherJsonArray = resObj.getJSONArray("ledgerVoucherTypes")
                    val ledgerVoucherTypes : MutableList<String> = ArrayList()
                    for (i in 0 until ledgerVoucherJsonArray.length()) {
                        ledgerVoucherTypes.add(JsonHelper.getString(ledgerVoucherJsonArray.getJSONObject(i),"voucherType"))
                    }
                    // Admins get every known voucher type; other users only those they may write
                    val typesToInclude  = mutableListOf<String>()
                    for (i in 0 until ledgerVoucherTypes.size) {
                        // Both branches recognise the same ten names by lower-case match. A name
                        // outside them is left out for everyone, and for non-admins each name also
                        // needs its write flag.
                        if(ApplicationLoader.getInstance().admin) {
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Contra".lowercase(Locale.getDefault())) {
                                typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Credit Note".lowercase(Locale.getDefault())) {
                                typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Debit Note".lowercase(Locale.getDefault())) {
                                typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Journal".lowercase(Locale.getDefault())) {
                                typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Payment".lowercase(Locale.getDefault())) {
                                typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Purchase".lowercase(Locale.getDefault())) {
                                typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Purchase Order".lowercase(Locale.getDefault())) {
                                typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Receipt".lowercase(Locale.getDefault())) {
                                typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Sales".lowercase(Locale.getDefault())) {
                                typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Sales Order".lowercase(Locale.getDefault())) {
                                typesToInclude.add(ledgerVoucherTypes[i])
                            }
                        }else{
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Contra".lowercase(Locale.getDefault())) {
                                if (ApplicationLoader.getInstance().writeContra)
                                    typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Credit Note".lowercase(Locale.getDefault())) {
                                if (ApplicationLoader.getInstance().writeCreditNote)
                                    typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Debit Note".lowercase(Locale.getDefault())) {
                                if (ApplicationLoader.getInstance().writeDebitNote)
                                    typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Journal".lowercase(Locale.getDefault())) {
                                if (ApplicationLoader.getInstance().writeJournal)
                                    typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Payment".lowercase(Locale.getDefault())) {
                                if (ApplicationLoader.getInstance().writePayment)
                                    typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Purchase".lowercase(Locale.getDefault())) {
                                if (ApplicationLoader.getInstance().writePurchase)
                                    typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Purchase Order".lowercase(Locale.getDefault())) {
                                if (ApplicationLoader.getInstance().writePurchaseOrder)
                                    typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Receipt".lowercase(Locale.getDefault())) {
                                if (ApplicationLoader.getInstance().writeReceipt)
                                    typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Sales".lowercase(Locale.getDefault())) {
                                if (ApplicationLoader.getInstance().writeSales)
                                    typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Sales Order".lowercase(Locale.getDefault())) {
                                if (ApplicationLoader.getInstance().writeSalesOrder)
                                    typesToInclude.add(ledgerVoucherTypes[i])
                            }
                        }
                    }
                    // Copies the filtered names into a new array of the same size, replacing the
                    // blank placeholder.
                    selectModels = Array(typesToInclude.size) { "" }
                    for (j in typesToInclude.indices) {
                        selectModels[j] = typesToInclude[j]
                    }
                    onClickAddVoucher()
                } catch (e: Exception) {
                    LogHelper.e(e.message)
                }
            }

            override fun onFailure(error: String) {

            }

        })
    }

    /**
     * Fetches the voucher types of one kind for this user and company, with an empty search term,
     * and opens their list together with the next voucher number.
     */
    private fun onCallGetVoucherTypes(type: String) {
        voucherTypesModels.clear()
        val body = JsonObject()
        body.addProperty("userId", LoginHelper.getInstance().userData.userId)
        body.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        body.addProperty("searchTerm", "")
        body.addProperty("voucherType", type)

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Vouchers/getVoucherTypes"), body, object : ApiCallingInterface{
            override fun onSuccess(response: String, message: String) {
               try {
                   val jsonObject = JSONObject(response)
                   val obj = jsonObject.getJSONObject("data")
                   // data.voucherNumber and data.voucherTypes are both required; any parse failure
                   // is logged and no dialog opens.
                   val number = obj.getString("voucherNumber")
                   val jsonArrayBank = obj.getJSONArray("voucherTypes")
                   val countBank = jsonArrayBank.length()
                   for (k in 0 until countBank) {
                       val parent = jsonArrayBank.getJSONObject(k).getString("parent")
                       val name = jsonArrayBank.getJSONObject(k).getString("voucherTypeName")
                       // Each model is built from the row's parent and voucherTypeName.
                       val models = LedgerVoucherModel(parent, name)
                       voucherTypesModels.add(models)
                   }

                   openVoucherTypesDialog(type, number)
               } catch (e : java.lang.Exception) {
                   LogHelper.e(e.message)
               }

            }

            // Unlike the other requests in this class, a failure here shows the server's message.
            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }

        })

    }

    /**
     * Shows the fetched types. A tap stores the chosen model's ledgerName and id in
     * ApplicationLoader and opens the create screen that matches ApplicationLoader.parent, passing
     * this ledger, the type and the voucher number.
     */
    private fun openVoucherTypesDialog(type: String, number : String) {
        val alert = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val titleView = inflater.inflate(R.layout.dialog_title, null)
        titleView.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.str_select_voucher_type)
        alert.setCustomTitle(titleView)
        val view = inflater.inflate(R.layout.dialog_list_without_search, null)
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        voucherTypesDialogAdapter = LedgerVoucherDialogAdapter(this, voucherTypesModels, object : OnLedgerVoucherItemClickListener{
            override fun onItemClick(model: LedgerVoucherModel) {
                dialogSelectVoucher.dismiss()
                ApplicationLoader.getInstance().voucherTypeName = model.ledgerName
                ApplicationLoader.getInstance().voucherParent = model.id

                // Sales Accounts and Purchase Accounts open CreateVoucherActivity.
                if (ApplicationLoader.getInstance().parent == "Sales Accounts") {
                    Utility.callActivity(
                        this@MasterPartyDetailsActivity,
                        CreateVoucherActivity::class.java,
                        "ledgerName", partyLedgerName,
                        "ledgerId", ledgerId,
                        "type", type,
                        "voucherNumber", number
                    )
                } else if (ApplicationLoader.getInstance().parent == "Purchase Accounts") {
                    Utility.callActivity(
                        this@MasterPartyDetailsActivity,
                        CreateVoucherActivity::class.java,
                        "ledgerName", partyLedgerName,
                        "ledgerId", ledgerId,
                        "type", type,
                        "voucherNumber", number
                    )
                }

                // Order types map their parent to the accounts group before opening
                // CreateOrderActivity. This check comes after the accounts check above, so the
                // rewritten value does not also open CreateVoucherActivity; moving it earlier
                // would open both screens. The rewritten parent stays in ApplicationLoader for the
                // screen that opens.
                if (ApplicationLoader.getInstance().parent == "Sales Order" || ApplicationLoader.getInstance().parent == "Purchase Order") {
                    if (ApplicationLoader.getInstance().parent == "Sales Order") {
                        ApplicationLoader.getInstance().parent = "Sales Accounts"
                    }
                    if (ApplicationLoader.getInstance().parent == "Purchase Order") {
                        ApplicationLoader.getInstance().parent = "Purchase Accounts"
                    }
                    Utility.callActivity(this@MasterPartyDetailsActivity, CreateOrderActivity::class.java,
                    "ledgerName", partyLedgerName,
                    "ledgerId", ledgerId,
                    "type", type,
                    "voucherNumber", number)
                }

                // Receipt and Payment share CreateReceiptPaymentActivity and are told apart by
                // type.
                if (ApplicationLoader.getInstance().parent == "Receipt") {
                    Utility.callActivity(
                        this@MasterPartyDetailsActivity,
                        CreateReceiptPaymentActivity::class.java,
                        "ledgerName", partyLedgerName,
                        "ledgerId", ledgerId,
                        "type", type,
                        "voucherNumber", number
                    )
                } else if (ApplicationLoader.getInstance().parent == "Payment") {
                    Utility.callActivity(
                        this@MasterPartyDetailsActivity,
                        CreateReceiptPaymentActivity::class.java,
                        "ledgerName", partyLedgerName,
                        "ledgerId", ledgerId,
                        "type", type,
                        "voucherNumber", number
                    )
                }

                // Journal and Contra each have their own screen, while Credit Note and Debit Note
                // share one.
                if (ApplicationLoader.getInstance().parent == "Journal") {
                    Utility.callActivity(
                        this@MasterPartyDetailsActivity,
                        CreateJournalActivity::class.java,
                        "ledgerName", partyLedgerName,
                        "ledgerId", ledgerId,
                        "type", type,
                        "voucherNumber", number
                    )
                }
                if (ApplicationLoader.getInstance().parent == "Contra") {
                    Utility.callActivity(
                        this@MasterPartyDetailsActivity,
                        CreateContraActivity::class.java,
                        "ledgerName", partyLedgerName,
                        "ledgerId", ledgerId,
                        "type", type,
                        "voucherNumber", number
                    )
                }
                if (ApplicationLoader.getInstance().parent == "Credit Note" || ApplicationLoader.getInstance()
                        .parent == "Debit Note"
                ) {
                    Utility.callActivity(
                        this@MasterPartyDetailsActivity,
                        CreateCreditNoteDebitNoteActivity::class.java,
                        "ledgerName", partyLedgerName,
                        "ledgerId", ledgerId,
                        "type", type,
                        "voucherNumber", number
                    )
                }

            }

        })

        // The adapter is attached after it is built, and the dialog is created last, before the
        // first tap can reach dialogSelectVoucher.
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = voucherTypesDialogAdapter
        alert.setView(view)
        dialogSelectVoucher = alert.create()
        dialogSelectVoucher.show()
    }

    /**
     * Shows cached party information, or fetches it on the first tap.
     */
    private fun onClickPartyInfo() {
        if (partyDetailsModels.isNotEmpty()) {
            openDialogPartyDetails()
        } else {
            callGetPartyDetails()
        }
    }

    /**
     * Fetches the party's information by name and builds title and value rows, cached in
     * partyDetailsModels before the dialog opens.
     */
    private fun callGetPartyDetails() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("ledgerName", partyLedgerName)

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("LedgerDetails/getPartyInformation"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    partyDetailsPurchasedModels.clear()
                    partyDetailPurchasedAdapter.notifyDataSetChanged()
                    isLoading = false
                    val jsonObject1 = JSONObject(response)
                    val obj = jsonObject1.getJSONObject("data")
                    val jsonArray = obj.getJSONArray("ledgerDetails")
                    // Cleared before refilling, so a repeated response does not double the rows.
                    partyDetailsModels.clear()
                    for (i in 0 until jsonArray.length()) {
                        val mObj = jsonArray.getJSONObject(i)
                        val title = JsonHelper.getString(mObj, "title")
                        val value = JsonHelper.getString(mObj, "value")
                        val model = PartyDetailsModel(title, value)
                        // Known raw titles get display labels; for example, ledgerName becomes
                        // Ledger Name. GST maps to itself, and any other title is shown as sent.
                        when (model.title) {
                            "address" -> model.title = "Address"
                            "parent" -> model.title = "Parent"
                            "GST" -> model.title = "GST"
                            "ledgerName" -> model.title = "Ledger Name"
                        }
                        partyDetailsModels.add(model)
                    }
                    openDialogPartyDetails()
                }

                // A failed request shows nothing and leaves the cache empty, so the next tap asks
                // again.
                override fun onFailure(errorMessage: String) {

                }

            })
    }

    /**
     * DialogPlus sheet listing the cached rows, with a share control bound below.
     */
    private fun openDialogPartyDetails() {
        val dialog = DialogPlus.newDialog(this)
            .setContentHolder(ViewHolder(R.layout.dialog_party_details))
            .setExpanded(false)
            .create()

        // Shares all party details as plain text
        dialog.holderView.findViewById<LinearLayout>(R.id.llRightDialog).setOnClickListener {

            val sb = StringBuilder()

            // Each row becomes title: value followed by a blank line, for example Ledger Name:
            // value and then two newlines. The text is offered to any app that accepts plain text.
            for (i in partyDetailsModels.indices) {
                sb.append(partyDetailsModels[i].title + ": " + partyDetailsModels[i].value + "\n\n")
            }
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString())
            startActivity(shareIntent)

        }

        dialog.holderView.findViewById<RecyclerView>(R.id.recyclerViewDialog).layoutManager = LinearLayoutManager(this)
        partyDetailsDialogAdapter = PartyDetailsDialogAdapter(this, partyDetailsModels)
        dialog.holderView.findViewById<RecyclerView>(R.id.recyclerViewDialog).adapter = partyDetailsDialogAdapter
        dialog.show()
    }

    /**
     * Reverse-geocodes latitude and longitude into at most one address, in English. It returns
     * null when the lookup throws IOException; getFromLocation may also return an empty list.
     */
    fun getGeocoderAddress(context: Context): List<Address>? {
        if (currentLocation != null) {
            val geoCoder = Geocoder(context, Locale.ENGLISH)
            try {
                return geoCoder.getFromLocation(latitude, longitude, 1)
            } catch (e: IOException) {
            }

        }
        return null
    }

    /**
     * Returns the first address line of the first match, or null when there is none. Callers turn
     * the result into text with toString(), so a missing address is stored as the text null.
     */
    fun getAddressLine(context: Context): String? {
        val addresses = getGeocoderAddress(context)
        return if (addresses != null && addresses.size > 0) {
            val address = addresses[0]
            address.getAddressLine(0)
        } else null

    }

    /**
     * Back first closes an open search; only with search closed does it set RESULT_OK and close
     * the screen through Utility.killActivity.
     */
    override fun onBackPressed() {

            val searchingView = findViewById<SearchingViewTwo>(R.id.searchingView)
            if (!searchingView.isSearchOpen()) {
                setResult(Activity.RESULT_OK)
                Utility.killActivity(this)
            } else searchingView.closeSearch()

    }

    /**
     * Submitting has no action of its own; searching runs from onQueryTextChange as the text
     * changes.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }
}
