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

class MasterPartyDetailsActivity : AppCompatActivity(), SearchingViewTwo.OnQueryTextListener {
    private var partyDetailsSummaryModels: ArrayList<PartyDetailsSummaryModel> = ArrayList()
    private lateinit var partyDetailSummaryAdapter: PartyDetailSummaryAdapter

    private var partyDetailsSoldModels: ArrayList<PartyDetailsSoldModel> = ArrayList()

    private lateinit var partyDetailSoldAdapter: PartyDetailSoldAdapter

    private var partyDetailsPurchasedModels: ArrayList<PartyDetailsPurchasedModel> = ArrayList()
    private lateinit var partyDetailPurchasedAdapter: PartyDetailPurchasedAdapter

    private var ledgerId: String = ""
    private var partyLedgerName: String = ""
    private var masterReservedName: String = ""

    private var voucherTypesDialogAdapter: LedgerVoucherDialogAdapter? = null

    private var dialogSelect: AlertDialog? = null
    private var dialog: AlertDialog? = null


    private lateinit var dialogSelectVoucher: AlertDialog

    private var partyDetailsDialogAdapter: PartyDetailsDialogAdapter? = null


    private var isLoader: Boolean = true
    var isLoading = false
    var isLastPage = false
    var TOTAL_PAGES = 0
    /**
     * Starts at 1, the same value as PAGE_START.
     */
    var currentPage = 1


    private var currentCalendar: Calendar = Calendar.getInstance()
    private var startDate: String = ""
    private var endDate: String = ""
    private var searchTerm: String = ""
    var myAdress = ""
    var currentTime = ""
    var startLimit = 0
    /**
     * endLimit is a val and stays 15; only startLimit can move.
     */
    val endLimit = 15
    var inserted_id: String = ""
    var ispunchIn = false

    // Every new screen instance starts again from the first status
    init {
        // screenStatus lives in the companion object and is shared by every instance, so creating
        // any new instance also resets the value that other live instances read.
        screenStatus = 0
    }


    private val onItemClickListenerSummary = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            // Both sides go through the same default-locale lowercase, so the match ignores case;
            // any name other than Receipt or Payment opens the voucher screen with that name as
            // vouchersType.
            if (partyDetailsSummaryModels[position].name.lowercase(Locale.getDefault()) == "Receipt".lowercase(Locale.getDefault())) {
                val intent = Intent(
                    this@MasterPartyDetailsActivity,
                    ReceiptCompanyWiseActivity::class.java
                )
                intent.putExtra("name", (partyLedgerName))
                // position must index the same list the adapter shows, or the wrong row's total is
                // sent.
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
                val intent = Intent(
                    this@MasterPartyDetailsActivity,
                    MasterPartyDetailsVoucherActivity::class.java
                )
                intent.putExtra("partyLedgerName", (partyLedgerName))
                intent.putExtra("vouchersType", partyDetailsSummaryModels[position].name)
                // The summary route sends empty name and voucherType, while the sold and purchased
                // routes send the row name with a fixed vouchersType.
                intent.putExtra("name", "")
                intent.putExtra("voucherType", "")
                intent.putExtra("startDate", startDate)
                intent.putExtra("endDate", endDate)
                Utility.callActivity(this@MasterPartyDetailsActivity, intent)
            }

        }
    }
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
            val calendar1 = Calendar.getInstance()
            calendar1.set(Calendar.YEAR, sYear)
            // Calendar.MONTH is zero-based, so sMonth is stored as given and must already be 0 for
            // January; only the date fields are set, and the current time of day stays in both
            // calendars.
            calendar1.set(Calendar.MONTH, sMonth)
            calendar1.set(Calendar.DAY_OF_MONTH, sDay)
            val calendar2 = Calendar.getInstance()
            calendar2.set(Calendar.YEAR, eYear)
            calendar2.set(Calendar.MONTH, eMonth)
            calendar2.set(Calendar.DAY_OF_MONTH, eDay)
            // When compareDate returns false the two picked days are swapped, so calendar2 becomes
            // startDate and calendar1 becomes endDate; both the stored dates and the label follow
            // that same order.
            if (DateHelper.compareDate(calendar1.time, calendar2.time)) {
                // Each date is kept twice: yyyy-MM-dd in startDate and endDate for the screens and
                // requests, and dd MMM yy uppercased only for the range label.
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

            // Called only after both startDate and endDate are reassigned, so the refresh sees the
            // whole new range.
            refreshCurrent()
        }


    }

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var currentLocation: Location
    private val PERMISSION_REQUEST_CODE = 101
    /**
     * 0.0 is also a valid coordinate, so these values cannot tell a missing fix apart from a real
     * one.
     */
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var isGPSEnabled = false
    lateinit var mFusedLocationClient: FusedLocationProviderClient
    lateinit var locationCallback: LocationCallback
    lateinit var locationManager: LocationManager
    var ledger__id = ""
    private var selectModels = arrayOf<String>()

    private var voucherTypesModels: ArrayList<LedgerVoucherModel> = ArrayList()
    private var partyDetailsModels: ArrayList<PartyDetailsModel> = ArrayList()
    companion object{
        private const val PAGE_START = 1
        // One value for the whole process, not per screen; it is reset to 0 by every instance's
        // init block.
        var screenStatus=0

    }




}
