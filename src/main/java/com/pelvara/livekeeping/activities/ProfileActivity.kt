/*
 * Shows and edits the signed-in user's profile: it loads the stored profile from the server into
 * the form, lets the user pick a city through the Places autocomplete screen, and posts the edited
 * fields back. onCreate wires the views, initializes Places and starts the profile fetch. The city
 * picker returns through onActivityResult, which fills the city, state and country fields. Those
 * fields are read again when saving. Save runs checkValidation first, and only a passing form is
 * sent. A successful update is copied into LoginHelper's shared userData before the screen is
 * closed with RESULT_OK.
 */
package com.pelvara.livekeeping.activities

import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.helpers.ValidationHelper
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.TypeFilter
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonObject
import org.json.JSONObject

class ProfileActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        // The right-hand header area is hidden but keeps its space in the layout. The left-hand
        // area acts as the back control.
        val llRight = findViewById<LinearLayout>(R.id.llRight)
        llRight.visibility = View.INVISIBLE

        val llLeft = findViewById<LinearLayout>(R.id.llLeft)
        llLeft.setOnClickListener {
            onBackPressed()
        }

        // Places must be initialized before onClickCity builds an Autocomplete intent. Building
        // that intent without it would fail, and the failure would only be logged by onClickCity's
        // catch.
        Places.initialize(applicationContext, "YOUR_PLACES_API_KEY")
        Places.createClient(this)


        val tvTitle = findViewById<AutoResizeTextView>(R.id.tvTitle)
        tvTitle.text = resources.getString(R.string.str_profile)
        // The fetch is started before the click listeners are attached. Its success callback
        // writes into the same EditText views that the save and city handlers read.
        sendFetchProfile()

        val etCity=findViewById<EditText>(R.id.etCity)
        // The city is chosen by tapping the field, which opens the autocomplete screen. The picked
        // place then fills city, state and country together in onActivityResult.
        etCity.setOnClickListener {
            onClickCity()
        }


        val btnSave = findViewById<Button>(R.id.btnSave)
        btnSave.setOnClickListener {
            onClickSave()
        }

    }


    /**
     * Checks the fields in a fixed order and stops at the first failure. That failure is shown as
     * a dialog and the method returns false, so the user sees only one problem at a time. For
     * example, an empty first name reports only the first-name message, even if the last name and
     * pin code are empty too.
     */
    private fun checkValidation(): Boolean {

        val etFirstName = findViewById<TextInputEditText>(R.id.etFirstName)
        if (etFirstName.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_first_name)
            return false
        }

        val etLastName = findViewById<TextInputEditText>(R.id.etLastName)
        if (etLastName.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_last_name)
            return false
        }

        val etMobileNumber = findViewById<EditText>(R.id.etMobileNumber)
        if (etMobileNumber.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_mobile)
            return false
        }

        // The invalid-number dialog appears whenever ValidationHelper.isValidMobileNumber returns
        // true for the entered text.
        if (ValidationHelper.isValidMobileNumber(etMobileNumber.text.toString())) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_valid_mobile_number)
            return false
        }

        val etGst = findViewById<TextInputEditText>(R.id.etGst)
        // GST is optional. The format check runs only when something was typed, so an empty GST
        // field passes.
        if (etGst.text.toString().isNotEmpty()) {
            if (ValidationHelper.isGstNumber(etGst.text.toString())) {
                ToastHelper.displayDialog(this, R.string.str_please_enter_valid_gst_number)
                return false
            }
        }
        // A pin code is required, while city, state and country are not checked here.
        val etPinCode=findViewById<EditText>(R.id.etPinCode)
        if (etPinCode.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_pin_code)
            return false
        }


        return true
    }


    /**
     * Requests the profile for LoginHelper's mainUserId and copies each field of the response's
     * "data" object into its view.
     */
    private fun sendFetchProfile() {
        val j = JsonObject()
        j.addProperty("userId", LoginHelper.getInstance().userData.mainUserId)
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("User"), j,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        // JSONObject.getString throws if a key is missing, and the catch below
                        // only logs. Fields set before the missing key keep their new values, and
                        // the later ones keep what they had. For example, a response without
                        // "state" fills first name, last name, mobile and country, but not the
                        // fields after it. The enable/disable steps at the end are also skipped in
                        // that case.
                        val jo = JSONObject(response)
                        val jsondata = jo.getJSONObject("data")
                        val etFirstName = findViewById<TextInputEditText>(R.id.etFirstName)
                        etFirstName.setText(jsondata.getString("firstName"))
                        val etLastName = findViewById<TextInputEditText>(R.id.etLastName)
                        etLastName.setText(jsondata.getString("lastName"))
                        val etMobileNumber = findViewById<EditText>(R.id.etMobileNumber)
                        etMobileNumber.setText(jsondata.getString("mobileNo"))
                        val etCountry = findViewById<EditText>(R.id.etCountry)
                        etCountry.setText(jsondata.getString("country"))
                        val etState = findViewById<EditText>(R.id.etState)
                        etState.setText(jsondata.getString("state"))
                        val etCity = findViewById<EditText>(R.id.etCity)
                        etCity.setText(jsondata.getString("city"))
                        val etCompanyName = findViewById<TextInputEditText>(R.id.etCompanyName)
                        etCompanyName.setText(jsondata.getString("companyName"))
                        val etPartnerCode = findViewById<EditText>(R.id.etPartnerCode)
                        etPartnerCode.setText(jsondata.getString("resellerCode"))
                        val etGst = findViewById<TextInputEditText>(R.id.etGst)
                        etGst.setText(jsondata.getString("gstNumber"))
                        val etEmailAddress = findViewById<EditText>(R.id.etEmailAddress)
                        etEmailAddress.setText(jsondata.getString("email"))
                        val etPinCode = findViewById<EditText>(R.id.etPinCode)
                        etPinCode.setText(jsondata.getString("pinCode"))
                        LogHelper.e(LoginHelper.getInstance().userData.resellerCode)
                        // City and pin code become editable only when the server has no value for
                        // them. This relies on the layout's initial enabled state for the other
                        // case.
                        if (jsondata.getString("city") == "") {
                            val etCity=findViewById<EditText>(R.id.etCity)
                            etCity.isEnabled = true
                        }
                        if (jsondata.getString("pinCode") == "") {
                            val etPinCode=findViewById<EditText>(R.id.etPinCode)
                            etPinCode.isEnabled = true
                        }
                        // State and country are always locked after a successful load. They can
                        // then change only through the city picker filling them in
                        // onActivityResult.
                        findViewById<EditText>(R.id.etState).isEnabled = false
                        findViewById<EditText>(R.id.etCountry).isEnabled = false
                    } catch (ignore: Exception) {
                        LogHelper.e(ignore.message)
                    }
                }

                override fun onFailure(errorMessage: String) {
                    LogHelper.e(errorMessage)
                }
            })
    }

    /**
     * Builds the update body from the form and posts it. Only a form that passes checkValidation
     * is sent; otherwise nothing is posted and the validation dialog is all the user sees.
     */
    private fun onClickSave() {
        if (checkValidation()) {
            val jsonObject = JsonObject()
            // The body carries userId, names, company, resellerCode, country, state, city, GST and
            // pin code, taken as the current text of each field, including empty strings.
            jsonObject.addProperty("userId", LoginHelper.getInstance().userData.mainUserId)
            val etFirstName = findViewById<TextInputEditText>(R.id.etFirstName)
            jsonObject.addProperty("firstName", etFirstName.text.toString())
            val etLastName = findViewById<TextInputEditText>(R.id.etLastName)
            jsonObject.addProperty("lastName", etLastName.text.toString())
            val etCompanyName = findViewById<TextInputEditText>(R.id.etCompanyName)
            jsonObject.addProperty("companyName", etCompanyName.text.toString())
            val etPartnerCode = findViewById<EditText>(R.id.etPartnerCode)
            jsonObject.addProperty("resellerCode", etPartnerCode.text.toString())
            val etCountry = findViewById<EditText>(R.id.etCountry)
            jsonObject.addProperty("country", etCountry.text.toString())
            val etState = findViewById<EditText>(R.id.etState)
            jsonObject.addProperty("state", etState.text.toString())
            val etCity = findViewById<EditText>(R.id.etCity)
            jsonObject.addProperty("city", etCity.text.toString())
            val etGst = findViewById<TextInputEditText>(R.id.etGst)
            jsonObject.addProperty("gstNumber", etGst.text.toString())
            val etPinCode = findViewById<EditText>(R.id.etPinCode)
            jsonObject.addProperty("pinCode", etPinCode.text.toString())

            ApiCallingHelper().callPostApi(this,WebLinks.getUrl("User/updateProfileDetails"), jsonObject,object : ApiCallingInterface{
                override fun onSuccess(response: String, message: String) {
                    // The server's response "data", not the local form, is what gets written into
                    // the shared userData. Values the server changed or normalized are therefore
                    // the ones the rest of the app sees.
                    ToastHelper.displayInfo(message)
                    val jo = JSONObject(response)
                    val jsondata = jo.getJSONObject("data")
                    val lhelper = LoginHelper.getInstance()
                    val userdata = lhelper.userData
                    userdata.firstName = JsonHelper.getString(jsondata, "firstName")
                    userdata.lastName = JsonHelper.getString(jsondata, "lastName")
                    userdata.resellerCode = JsonHelper.getString(jsondata, "resellerCode")
                    userdata.gstNumber = JsonHelper.getString(jsondata, "gstNumber")
                    userdata.pinCode = JsonHelper.getString(jsondata, "pinCode")
                    userdata.country = JsonHelper.getString(jsondata, "country")
                    userdata.state = JsonHelper.getString(jsondata, "state")
                    userdata.city = JsonHelper.getString(jsondata, "city")
                    // Assigning userData back to LoginHelper after changing its fields hands the
                    // updated object through the helper's setter.
                    LoginHelper.getInstance().userData = userdata
                    // RESULT_OK is set before the activity is closed, so the caller that started
                    // this screen for a result can tell the profile was saved.
                    setResult(RESULT_OK)
                    Utility.killActivity(this@ProfileActivity)
                }

                override fun onFailure(errorMessage: String) {
                    // On failure the screen stays open with the user's edits intact, and the
                    // server's error text is shown in a dialog.
                    ToastHelper.displayDialog(this@ProfileActivity,errorMessage,null)

                }

            })
        }
    }

    private fun onClickCity() {
        try {
            // Only ID, name, address and coordinates are requested. These are the Place fields
            // that onActivityResult reads, and the search is limited to cities.
            val fields = listOf(Place.Field.ID,Place.Field.NAME,Place.Field.ADDRESS,Place.Field.LAT_LNG)
            val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                .setTypeFilter(TypeFilter.CITIES)
                .build(this)
            // Request code 48 is the value onActivityResult matches to recognize this picker's
            // result.
            startActivityForResult(intent, 48)
        }
        catch(ex:Exception){
            LogHelper.e(ex.message)
        }
    }

    /**
     * Fills city, state and country from the chosen place in three passes, each able to overwrite
     * the last: the place name, then the address split on ", ", then a reverse geocode of the
     * coordinates.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
            if (requestCode == 48) {
                if (resultCode == RESULT_OK) {
                    // These start empty. A cancelled pick writes nothing, but an exception
                    // part-way through still writes whatever was gathered so far, possibly empty
                    // strings.
                    var city = ""
                    var state = ""
                    var country = ""
                    try {
                        // Get info about the selected place.
                        val place = Autocomplete.getPlaceFromIntent(data!!)

                        LogHelper.e("a "+place.name+","+place.latLng+","+place.address)
                        if(place.name!=null){
                            city=place.name!!
                        }

                        if(place.address!=null){
                            val address=place.address
                            val array=address!!.split(", ")
                            LogHelper.e("size "+array.size)
                            // Only addresses with exactly two or three parts are used. For
                            // example, "Pune, Maharashtra, India" gives city Pune, state
                            // Maharashtra and country India. Any other part count leaves the city
                            // from the place name and state and country empty.
                            if(array.size==2){
                                city=array[0]
                                state=array[0]
                                country=array[1]
                            }
                            if(array.size==3){
                                city=array[0]
                                state=array[1]
                                country=array[2]
                            }
                            LogHelper.e("size "+city+","+state+","+country)
                        }

                        LogHelper.e("fetch latlng ")
                        if(place.latLng!=null){
                            LogHelper.e("fetch latlng ")
                            // The geocoder looks up at most one address for the coordinates. Each
                            // of locality, adminArea and countryName replaces the earlier value
                            // only when it is non-null, so a partial geocode keeps the values
                            // taken from the address text.
                            val geocoder = Geocoder(this)
                            val addresses: List<Address> =
                                geocoder.getFromLocation(
                                    place.latLng!!.latitude,
                                    place.latLng!!.longitude, 1
                                )
                            LogHelper.e("fetch latlng "+addresses.size)
                            if (addresses.isNotEmpty()) {
                                if (addresses[0].locality != null) {
                                    city = addresses[0].locality
                                }
                                if (addresses[0].adminArea != null) {
                                    state = addresses[0].adminArea
                                }
                                if (addresses[0].countryName != null) {
                                    country = addresses[0].countryName
                                }
                            }
                        }
                        LogHelper.e("aaa "+city+","+state+","+country)

                    } catch (ex: Exception) {
                        LogHelper.e(ex.message)
                    }
                    // These writes sit outside the try, so they run even after a lookup exception.
                    findViewById<EditText>(R.id.etCity).setText(city)
                    findViewById<EditText>(R.id.etState).setText(state)
                    findViewById<EditText>(R.id.etCountry).setText(country)

                } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                    val status = Autocomplete.getStatusFromIntent(data!!)
                    LogHelper.e(status.statusMessage)
                }
            }

        }
    }
