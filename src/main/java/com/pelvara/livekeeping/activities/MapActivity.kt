/*
 * Shows a map with one marker per stored location that has usable coordinates, then moves the
 * camera to the first location. onCreate checks Play services, sets up the title bar, takes the
 * location list from ApplicationLoader and asks for the map. onMapReady stores the map and
 * registers this activity for the load callback, and onMapLoaded then places the markers. The map
 * field stays null until onMapReady runs, so each map call checks it first.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.models.LocationModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

class MapActivity : AppCompatActivity(), GoogleMap.OnMapLoadedCallback, OnMapReadyCallback {
    var googleMap: GoogleMap? = null
    /**
     * Replaced in onCreate by the list held on ApplicationLoader; latitude and longitude are
     * strings, parsed only in onMapLoaded.
     */
    var locationlist = ArrayList<LocationModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When this is false, the getter has already shown the library's error dialog before
        // finish is called.
        if (!isGooglePlayServicesAvailable) {
            finish()
        }
        setContentView(R.layout.activity_map)
        val tvTitle: AutoResizeTextView? = findViewById(R.id.tvTitle)
        tvTitle?.text = resources.getString(R.string.str_punch_in_out_report)
        val llLeft: LinearLayout = findViewById(R.id.llLeft)
        llLeft.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onBackPressed()
            }
        })
        val ivRight: ImageView = findViewById(R.id.ivRight)
        ivRight.visibility = View.INVISIBLE
        locationlist = ApplicationLoader.getInstance()!!.listoflocation

//      Getting a reference to the map
        val supportMapFragment = supportFragmentManager.findFragmentById(R.id.googleMap) as SupportMapFragment
//      Getting the Google Map and setting an OnMapLoadedCallback to get notified of the map being loaded.
        supportMapFragment.getMapAsync(this)
    }

    override fun onMapLoaded() {
        if (locationlist.size != 0) {
            for (i in locationlist.indices) {
                if (locationlist[i].latitude != "" && locationlist[i].longitude != "" && locationlist[i].latitude != "0.0" && locationlist[i].longitude != "0.0") {
                    val location = LatLng(locationlist[i].latitude.toDouble(), locationlist[i].longitude.toDouble())
                    val markerOptions = MarkerOptions()
                            .position(location)
                            .title(locationlist[i].ledgername)
                    if (googleMap != null) googleMap!!.addMarker(markerOptions)
                }
            }
            // The camera target is always entry 0, checked by the same rule; if it lacks
            // coordinates the camera stays put even when later entries got markers.
            if (locationlist[0].latitude != "" && locationlist[0].longitude != ""
                    && locationlist[0].latitude != "0.0" && locationlist[0].longitude != "0.0") {
                val brisbane = LatLng(locationlist[0].latitude.toDouble(), locationlist[0].longitude.toDouble())
//          Animate the camera to the first location with a zoom of 7.
                if (googleMap != null) googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(brisbane, 7f))
            }
        }
    }


    /** Check if Google play services is available  */
    private val isGooglePlayServicesAvailable: Boolean
        get() {
            // Returns true only for ConnectionResult.SUCCESS; any other status goes to
            // getErrorDialog with request code 0, and that dialog is shown before returning false.
            val googlePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)
            if (googlePlayServicesAvailable == ConnectionResult.SUCCESS) {
                return true
            } else {
                GooglePlayServicesUtil.getErrorDialog(googlePlayServicesAvailable, this, 0).show()
            }
            return false
        }

    override fun onMapReady(p0: GoogleMap?) {
        googleMap = p0
        if (googleMap != null) googleMap!!.setOnMapLoadedCallback(this)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after the default back handling; the llLeft click listener also comes through here.
        Utility.killActivity(this)
    }
}
