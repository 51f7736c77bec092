package com.pelvara.livekeeping.activities

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.PartyDetailPurchasedAdapter
import com.pelvara.livekeeping.adapters.PartyDetailSoldAdapter
import com.pelvara.livekeeping.adapters.PartyDetailSummaryAdapter
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.PartyDetailsPurchasedModel
import com.pelvara.livekeeping.models.PartyDetailsSoldModel
import com.pelvara.livekeeping.models.PartyDetailsSummaryModel
import com.pelvara.livekeeping.views.EqualSpacingItemDecoration
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import kotlinx.android.synthetic.main.activity_master_party_details.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Screen for one party's ledger, split into summary, sold and purchased lists, with punch-in and
 * punch-out controls that depend on location.
 */
class MasterPartyDetailsActivity : AppCompatActivity(), SearchingViewTwo.OnQueryTextListener {
    var currentLocation: Location? = null
    lateinit var mFusedLocationClient: FusedLocationProviderClient
    lateinit var locationManager: LocationManager
    private var isGPSEnabled = false
    lateinit var locationCallback: LocationCallback

    private lateinit var partyDetailSummaryAdapter: PartyDetailSummaryAdapter
    private lateinit var partyDetailSoldAdapter: PartyDetailSoldAdapter
    private lateinit var partyDetailPurchasedAdapter: PartyDetailPurchasedAdapter

    private var partyDetailsSummaryModels = ArrayList<PartyDetailsSummaryModel>()
    private var partyDetailsSoldModels = ArrayList<PartyDetailsSoldModel>()
    private var partyDetailsPurchasedModels = ArrayList<PartyDetailsPurchasedModel>()

    private var ledgerId = ""
    private var partyLedgerName = ""
    private var masterReservedName = ""

    private var ispunchIn = false
    private lateinit var ledger__id: String
    private lateinit var currentTime: String
    private lateinit var inserted_id: String

    private lateinit var currentCalendar: Calendar
    private lateinit var startDate: String
    private lateinit var endDate: String

    private lateinit var onItemClickListenerSummary: OnItemClickListener
    private lateinit var onItemClickListenerSold: OnItemClickListener
    private lateinit var onItemClickListenerPurchase: OnItemClickListener


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_master_party_details)

        setSupportActionBar(toolbar)

        // Punch state is read from the application once at creation, so exactly one of check_In
        // and check_Out is visible. INVISIBLE keeps the hidden button's space in the layout.
        ispunchIn = ApplicationLoader.getInstance().isPunching
        if (ispunchIn) {
            check_In.visibility = View.VISIBLE
            check_Out.visibility = View.INVISIBLE
        } else {
            check_In.visibility = View.INVISIBLE
            check_Out.visibility = View.VISIBLE
        }

        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Each fix in a batch copies lastLocation, so afterwards latitude, longitude and myAdress
        // hold the newest fix of the batch. Null entries are skipped.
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

        // The !! calls throw at startup if the launching intent lacks ledgerId, partyLedgerName,
        // masterReservedName, ledger_id or punch_id.
        ledgerId = intent.getStringExtra("ledgerId")!!
        partyLedgerName = intent.getStringExtra("partyLedgerName")!!
        masterReservedName = intent.getStringExtra("masterReservedName")!!
        // Only the time is copied, so later changes to this calendar leave the application's
        // calendar untouched.
        currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time
        startDate = ApplicationLoader.getInstance().startDate
        endDate = ApplicationLoader.getInstance().endDate
        ledger__id = intent.getStringExtra("ledger_id")!!
        inserted_id = intent.getStringExtra("punch_id")!!

        tvTitle.text = partyLedgerName


        // Formatted once with 24-hour time to the second. Nothing in this method refreshes it.
        val usedRate = Calendar.getInstance().time
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(
            usedRate
        )
        currentTime = dateFormat

        // Only maker or admin users see the add-voucher button.
        if (ApplicationLoader.getInstance().maker || ApplicationLoader.getInstance().admin) {
            ivAdd.visibility = View.VISIBLE
        } else {
            ivAdd.visibility = View.INVISIBLE
        }

        llLeftOne.setOnClickListener { onBackPressed() }
        ivRightOne.setImageResource(R.drawable.ic_action_search)
        llRightOne.visibility = View.GONE
        ivRightTwo.setImageResource(R.drawable.ic_action_info)
        ivRightThree.setImageResource(R.drawable.ic_action_share)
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

        // Only the summary tab closes an open search. Switching to sold or purchased leaves it
        // open.
        tvSummary.setOnClickListener {
            if (searchingView.isSearchOpen) {
                searchingView.closeSearch()
            }
            showSummary()
        }

        tvSold.setOnClickListener { showSold() }

        tvPurchased.setOnClickListener { showPurchased() }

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
        recyclerViewSold.addOnScrollListener(
            SoldScrollListener(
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
        recyclerViewPurchased.addOnScrollListener(
            PurchasedScrollListener(
                this,
                linearLayoutManagerPurchase,
                linearLayoutManagerPurchase
            )
        )

        // The spinner is cleared as soon as refreshCurrent returns.
        swipeToRefresh.setOnRefreshListener {
            refreshCurrent()
            swipeToRefresh.isRefreshing = false
        }

        showSummary()

        // The GPS provider is checked again on every tap rather than read from isGPSEnabled,
        // because GPS may be switched after onCreate.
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

        initGPS()

    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Location updates stop while the screen is paused. onResume does not start them again.
     */
    override fun onPause() {
        super.onPause()
        if (!mFusedLocationClient.equals(null)) {
            mFusedLocationClient.removeLocationUpdates(locationCallback)
        }
    }

    /**
     * Checks run in this order: GPS already on, then no GPS hardware, then prompt the user to
     * enable it. Both click handlers call this only when the provider is off, so the first branch
     * is not reached from them.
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

}
