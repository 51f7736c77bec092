package com.pelvara.livekeeping.activities

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.Settings
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.PermissionHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.tasks.OnSuccessListener
import com.google.gson.JsonObject

import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

public class MasterPartyDetailsActivity : AppCompatActivity(), SearchingViewTwo.OnQueryTextListener {

    private val PERMISSION_REQUEST_CODE = 1


    lateinit var mFusedLocationClient: FusedLocationProviderClient

    private var ledgerId: String = ""
    private var partyLedgerName: String = ""

    var currentLocation: Location? = null
    var longitude = 0.0
    var latitude = 0.0

    var myAdress: String? = null
    var inserted_id: String? = null

    public companion object {
        /**
         * This is shared by all instances of the activity. It decides which view refreshCurrent
         * reloads.
         */
        var screenStatus: Int = 0
    }

    private var dialog: AlertDialog? = null
    private var ledger__id: String? = null

    private fun buildAlertMessageNoGps() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        // The dialog cannot be dismissed by back or an outside tap. "Yes" only opens system
        // settings, and GPS is not rechecked on return.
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
     * This reports whether a GPS provider exists at all, enabled or not. With no provider list it
     * returns false.
     */
    private fun hasGPSDevice(context: Context): Boolean {
        val mgr = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = mgr.allProviders ?: return false
        return providers.contains(LocationManager.GPS_PROVIDER)
    }


    fun checkLocationPermission(): Boolean {
        var rc: Boolean = false
        // This returns false whenever a request was started. The grant arrives later in
        // onRequestPermissionsResult, which starts initGPS itself. Both branches make the same
        // request.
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


    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults is empty when the request was interrupted, so it is checked before index 0
        // is read.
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
        // This runs for every request code, including the location one. An approval from
        // PermissionHelper re-enters shareReport, which retries the export once storage access is
        // granted.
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

    lateinit var locationCallback: LocationCallback

    /**
     * mFusedLocationClient must be assigned before this runs, or the lateinit access throws.
     */
    private fun initGPS() {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                currentLocation = locationResult.lastLocation
                latitude = currentLocation!!.latitude
                longitude = currentLocation!!.longitude
                // Calling toString() on the result keeps myAdress a non-null String.
                myAdress = getAddressLine(this@MasterPartyDetailsActivity).toString()
            }
        }

        val mLocationRequest = LocationRequest.create()
        // Updates arrive about every 10 s (10000 ms), and never faster than every 1 s (1000 ms).
        mLocationRequest.interval = 10000
        mLocationRequest.fastestInterval = 1000
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        val builder = LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest)
        builder.setAlwaysShow(true)

        mFusedLocationClient.requestLocationUpdates(
                mLocationRequest,
                locationCallback,
                Looper.myLooper()
        )

        // A cached fix fills the coordinates at once, so a check-in made before the first update
        // does not send 0.0. The fix may be null, and then the values wait for the callback.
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





    private var currentCalendar = Calendar.getInstance()
    private var startDate: String? = null
    private var endDate: String? = null
    private var searchTerm: String? = null


    /**
     * 0 reloads the summary, 1 sold, 2 purchased. Any other value reloads nothing.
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
     * setOnClickListener replaces the earlier listener, so calling this after each year change
     * does not stack handlers.
     */
    private fun updateFinancialYear(year: String) {
        val tvDate = findViewById<TextView>(R.id.tvDate)
        if (tvDate != null) {
            // The year is underlined so it reads as tappable. Tapping it opens chooseFilter.
            tvDate.text = Html.fromHtml("<u>$year</u>")
        }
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

    private fun increaseYear() {
        // The dates and label are recomputed before refreshCurrent, so whatever it triggers, and
        // any later shareReport, sees the new yyyy-MM-dd range.
        currentCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR) + 1)
        startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        refreshCurrent()
    }

    private fun decreaseYear() {
        currentCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR) - 1)
        startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        refreshCurrent()
    }

    fun callChekIn() {
        val currentTime = Calendar.getInstance().time
        // This is the device's local time zone and locale, in the form yyyy-MM-dd HH:mm:ss.
        val pst: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val ist_time: String = pst.format(currentTime)


        val jsonObject = JsonObject()
        val jsonObjectdebug = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("company_id", LoginHelper.getInstance().userData.company_id)
        jsonObject.addProperty("ledgerGuId", ledgerId)
        // Gson stores a null value here as JSON null rather than leaving the key out.
        jsonObject.addProperty("ledger_id", ledger__id)

        // The coordinates go as strings. They stay "0.0" until some fix has arrived.
        jsonObjectdebug.addProperty("latitude", latitude.toString())
        jsonObjectdebug.addProperty("longitude", longitude.toString())
        jsonObjectdebug.addProperty("address", myAdress)


        jsonObjectdebug.addProperty("punchInTime", ist_time)

        jsonObject.add("punchInDetails", jsonObjectdebug)


        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/addPunchDetails"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                var jsonObject: JSONObject? = JSONObject(response).getJSONObject("data")
                // The stored insertedId is sent as punch_id by callChekOut, so check-out only
                // links to this check-in if it runs on the same activity instance after a
                // successful check-in.
                inserted_id = jsonObject!!.getString("insertedId")
                ToastHelper.displayInfo(message)
                // INVISIBLE keeps each button's layout space, so swapping them does not shift the
                // screen.
                findViewById<Button>(R.id.check_In).visibility = View.INVISIBLE
                findViewById<Button>(R.id.check_Out).visibility = View.VISIBLE
                // punching is false after a check-in and true again after a check-out.
                ApplicationLoader.getInstance().punching=false
            }

            override fun onFailure(error: String) {

            }
        })
    }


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

        jsonObject.add("punchOutDetails", jsonObjectdebug)


        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/updatePunchDetails"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                var jsonObject: JSONObject? = JSONObject(response).getJSONObject("data")
                // The punch id is cleared to an empty string, not null. A repeated check-out would
                // send "".
                inserted_id = ""
                ToastHelper.displayInfo(message)
                findViewById<Button>(R.id.check_In).visibility = View.VISIBLE
                findViewById<Button>(R.id.check_Out).visibility = View.INVISIBLE
                ApplicationLoader.getInstance().punching=true
            }

            override fun onFailure(error: String) {

            }
        })
    }

    private fun shareReport() {
        // The export runs only while both storage permissions are held. Until a year is chosen,
        // startDate and endDate go out as JSON null.
        if (PermissionHelper.getInstance(this).checkPermissions(permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE))) {
            val jsonObject =JsonObject()

            jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            jsonObject.addProperty("currencySymbol", LoginHelper.getInstance().userData.currencyName)
            // isPaid is sent as the string "1" or "0", not as a boolean.
            jsonObject.addProperty("isPaid", if (LoginHelper.getInstance().userData.isPaid) "1" else "0")
            jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
            jsonObject.addProperty("startDate", startDate)
            jsonObject.addProperty("endDate", endDate)
            jsonObject.addProperty("searchTerm", searchTerm)
            jsonObject.addProperty("ledgerName", partyLedgerName)


            ApiCallingHelper().callPostApi(this, WebLinks.getUrl("PDFs/getPDFForVouchersByLedgerNameAndGroup"), jsonObject, ShareReportCallback(this))
        }
    }

    /**
     * The index i follows the order of R.array.group_of_sharepdf: 0 views, 1 shares, 2 prints, 3
     * closes. If that array is reordered, these actions change with it.
     */
    internal fun showPdfOptionDialog(link: String) {
        val builder = AlertDialog.Builder(this@MasterPartyDetailsActivity)
        builder.setTitle(resources.getString(R.string.str_choose_your_options))
        val groupOfSharePdf = resources.getStringArray(R.array.group_of_sharepdf)
        builder.setItems(groupOfSharePdf) { dialogInterface, i ->
            when (i) {
                0 -> {
                    val emailPdf = Intent(this@MasterPartyDetailsActivity, ShowPdfActivity::class.java)
                    emailPdf.putExtra("name", "Sales Report")
                    emailPdf.putExtra("ledgers", link)
                    Utility.callActivity(this@MasterPartyDetailsActivity, emailPdf)
                }
                1 -> {
                    val sharePdf = Intent()
                    sharePdf.action = Intent.ACTION_SEND
                    // getUriForFile throws IllegalArgumentException unless link is a local file
                    // path covered by the provider's configured paths.
                    sharePdf.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                            this@MasterPartyDetailsActivity,
                            resources.getString(R.string.file_provider_authority),
                            File(link)
                    ))
                    sharePdf.type = "plain/text"
                    // Assigning flags replaces any earlier ones. Only the two grant flags remain.
                    sharePdf.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    sharePdf.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    startActivity(sharePdf)
                }
                2 -> {
                    // For "/a/b/report.pdf", lastIndexOf gives 4, plus 1 gives 5, and the result
                    // is "report.pdf". With no slash, the index is -1 + 1 = 0 and the whole string
                    // is kept.
                    val filenameIndex = link.lastIndexOf("/") + 1
                    val fileName = link.substring(filenameIndex)
                    // Get a PrintManager instance
                    val printManager = this@MasterPartyDetailsActivity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                    try {
                        val pda = MyPdfAdpater(this@MasterPartyDetailsActivity, link)
                        // The full path is used as the print job name. Failures in building the
                        // adapter or printing are only logged.
                        printManager.print(link, pda, PrintAttributes.Builder().build())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                3 -> if (dialogInterface != null) {
                    dialogInterface.dismiss()
                }
            }
        }
        // The dialog is kept in a field so it stays reachable after it is shown.
        dialog = builder.create()
        dialog?.show()
    }

}
