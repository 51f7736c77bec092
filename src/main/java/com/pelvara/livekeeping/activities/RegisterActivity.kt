/*
 * Collects a new user's registration details, fills the location fields from a place picker, and
 * posts the form to the "Registration" endpoint. onCreate wires the buttons, locks the state and
 * country fields, and prepares the Places SDK. Tapping the city field opens the Autocomplete
 * screen, whose result onActivityResult turns into city, state, country and the district field
 * through address-text splitting and a reverse geocode. Tapping Register runs checkValidation,
 * then onClickRegister builds a JsonObject and sends it through ApiCallingHelper. On success a
 * dialog leads to LoginActivity, and on failure the server message is shown.
 */
package com.pelvara.livekeeping.activities

import android.app.Activity
import android.content.Intent
import android.location.Geocoder
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.helpers.ValidationHelper
import com.pelvara.livekeeping.utils.Utility
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.TypeFilter
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.gson.JsonObject
import com.kosalgeek.android.md5simply.MD5
import kotlinx.android.synthetic.main.activity_register.*

class RegisterActivity : AppCompatActivity() {

    // Stays empty unless the launching intent carries a "referenceCode" extra.
    private var referralCode: String = ""
    // Filled only from the geocoder's subAdminArea and sent as "district". No view shows it, and a
    // later pick without a subAdminArea keeps the earlier value.
    var district=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        setSupportActionBar(toolbar as Toolbar)
        tvTitle.text = getString(R.string.str_register)

        Utility.notAllowedWhiteSpace(etPassword)
        // INVISIBLE hides the right toolbar area but keeps its space in the layout, unlike GONE.
        llRight.visibility = View.INVISIBLE

        llLeft.setOnClickListener {
            onBackPressed()
        }

        btnRegister.setOnClickListener {
            onClickRegister()
        }

        etCity.setOnClickListener {
            onClickCity()
        }
        // State and country can't be typed, so only a place pick fills them, while etCity opens
        // the picker when tapped.
        etState.isEnabled = false
        etCountry.isEnabled = false
        // A referral code from the launching screen is shown and locked. The !! throws if the
        // extra key exists but holds null.
        if (intent.hasExtra("referenceCode")) {
            referralCode = intent.getStringExtra("referenceCode")!!
            etResellerCode.setText(referralCode)
            etResellerCode.isEnabled = false
        }
        // Places must be initialized before onClickCity builds an Autocomplete intent. The client
        // created on the next line is not kept.
        Places.initialize(getApplicationContext(), "YOUR_PLACES_API_KEY");
        Places.createClient(this);
    }
    // Opens the full-screen Places picker, limited to cities, asking for ID, name, address and
    // coordinates. Any exception is only logged, so the user sees nothing happen.
    private fun onClickCity(){
        try {
            val fields = listOf(
                Place.Field.ID,
                Place.Field.NAME,
                Place.Field.ADDRESS,
                Place.Field.LAT_LNG
            )

            // Start the autocomplete intent.
            val intent = Autocomplete.IntentBuilder(
                AutocompleteActivityMode.FULLSCREEN, fields
            ).setTypeFilter(TypeFilter.CITIES).build(this)
            // onActivityResult matches on 48 to know the result came from this picker.
            startActivityForResult(intent, 48)
        }catch (e:java.lang.Exception) {
            LogHelper.e(e.message)
        }
    }
    // Handles only the picker's request code. On RESULT_OK it makes a guess from the place, lets
    // the geocoder refine it, and then writes the three location fields. Other result codes, such
    // as a cancel, change nothing.
    override fun onActivityResult(requestCode:Int, resultCode:Int, data:Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 48) {
            if (resultCode == Activity.RESULT_OK) {
                var city = ""
                var state =  ""
                var country = ""
                // Values found before a failure are kept
                try {
                    // The !! and later lookups sit inside the try, so a missing intent or place
                    // falls through to the catch with the values found so far.
                    val place = Autocomplete.getPlaceFromIntent(data!!)
                    LogHelper.e("a " + place.name + "," + place.latLng + "," + place.address)
                    city = if (place.name != null) {
                       place.name!!
                    } else {
                       ""
                    }
                    // First guess from the "city, state, country" address text
                    if (place.address != null) {
                        // For the text "A, B, C", city is A, state is B and country is C. For "A,
                        // B", city and state are both A and country is B. Any other count leaves
                        // the place name as city and state and country empty.
                        val  addressArray =
                            place.address!!.split(", ")
                        LogHelper.e("size " + addressArray.size)
                        if (addressArray.size == 2) {
                            city  =
                                addressArray[0]
                            state = addressArray[0]
                            country =
                                addressArray[1]
                        }
                        else if (addressArray.size == 3) {
                            city =
                                addressArray[0]
                            state = addressArray[1]
                            country =
                                addressArray[2]
                        }
                        LogHelper.e("size " + city + "," + state + "," + country)
                    }
                    // The geocoder's result overrides the guess where it has a value
                    val geocoder = Geocoder(this)
                    // Asks for at most one address at the picked coordinates. A null latLng throws
                    // here and the text-based guess is kept.
                    val addresses =
                        geocoder.getFromLocation(
                            place.latLng!!.latitude,
                            place.latLng!!.longitude,
                            1
                        )
                    LogHelper.e("" + addresses)
                    // Each field is replaced only when the geocoder returns a non-null value for
                    // it, so a partial address mixes with the earlier guess.
                    if (addresses!!.size > 0) {
                        if (addresses[0].locality !=null){
                            city = addresses[0].locality!!
                        }

                        if (addresses[0].adminArea !=null){
                            state = addresses[0].adminArea!!
                        }
                        if (addresses[0].countryName !=null){
                            country = addresses[0].countryName!!
                        }
                        if (addresses[0].subAdminArea !=null){
                            district = addresses[0].subAdminArea!!
                        }

                    }
                    LogHelper.e("aaa " + city + "," + state + "," + country)
                } catch (e: java.lang.Exception) {
                    LogHelper.e(e.message)
                }
                // Runs after the try/catch as well, so the fields are overwritten even when a step
                // failed, possibly with empty strings.
                etCity.setText(city)
                etState.setText(state)
                etCountry.setText(country)
                LogHelper.e("Distict---$district")
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                // The !! throws if the error result arrives without data, and this branch has no
                // catch.
                val status = Autocomplete.getStatusFromIntent(data!!)
                LogHelper.e(status.statusMessage)
            }
        }


    }

    override fun onBackPressed() {
        // Back navigation goes through Utility.killActivity instead of the default finish path.
        Utility.killActivity(this@RegisterActivity)
    }

    // Checks fields in a fixed order: names, email, mobile, password, optional GST, then location
    // and pin code. The first failing check shows its dialog and returns false. Company name and
    // reseller code are never checked.
    private fun checkValidation(): Boolean {
        if (etFirstName.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_first_name)
            return false
        } else if (etLastName.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_last_name)
            return false
        } else if (etEmailAddress.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_email_address)
            return false
        } else if (ValidationHelper.isValidEmail(etEmailAddress.text.toString())) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_valid_email_address)
            return false
        } else if (etMobileNumber.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_mobile)
            return false
        } else if (etPassword.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_password)
            return false
        } else if (ValidationHelper.isPasswordAtLeastSixChar(etPassword.text.toString())) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_valid_password)
            return false
        }
        // GST is optional and is validated only when something was entered.
        if (etGst.text.toString().isNotEmpty()) {

            if (ValidationHelper.isGstNumber(etGst.text.toString())) {
                ToastHelper.displayDialog(this, R.string.str_please_enter_valid_gst_number)
                return false
            }
        }
        // Empty city, state or country means no place was picked, since state and country can't be
        // typed.
        if (etCity.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_select_city)
            return false
        } else if (etState.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_select_state_province)
            return false
        } else if (etCountry.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_select_country)
            return false
        } else if (etPinCode.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_pin_code)
            return false
        } else {
            return true
        }
    }

    // Sends the form only after checkValidation passes. The password goes through MD5.encrypt
    // instead of being sent as typed.
    private fun onClickRegister() {
        if (checkValidation()) {
            val params = JsonObject()
            params.addProperty("email", etEmailAddress.text.toString())
            params.addProperty("password", MD5.encrypt(etPassword.text.toString()))
            params.addProperty("mobileNo", etMobileNumber.text.toString())
            params.addProperty("firstName", etFirstName.text.toString())
            params.addProperty("lastName", etLastName.text.toString())
            params.addProperty("companyName", etCompanyName.text.toString())
            // Can be an empty string when no referral code was passed and the user typed none.
            params.addProperty("resellerCode", etResellerCode.text.toString())
            params.addProperty("gstNumber", etGst.text.toString())
            params.addProperty("country", etCountry.text.toString())
            params.addProperty("state", etState.text.toString())
            params.addProperty("city", etCity.text.toString())
            // Comes from the field instead of a view and is an empty string if no geocode ever
            // gave a subAdminArea.
            params.addProperty("district", district)
            params.addProperty("pinCode", etPinCode.text.toString())
            params.addProperty("registerFrom", "Android")
            params.addProperty("appVersion", "4.6")
            // The request goes to the URL that WebLinks gives for "Registration", and the result
            // arrives in one of the two callbacks below.
            ApiCallingHelper().callPostApi(
                this, WebLinks.getUrl("Registration"),
                params, object :
                    ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {

                        // The dialog can't be cancelled, so its OK button, which opens
                        // LoginActivity, is the only way to dismiss it.
                        val builder = AlertDialog.Builder(this@RegisterActivity)
                        builder.setMessage(message)
                        builder.setCancelable(false)
                        builder.setPositiveButton(
                            R.string.str_ok
                        ) { dialog, which ->
                            Utility.callActivity(
                                this@RegisterActivity,
                                LoginActivity::class.java
                            )
                        }
                        val alertDialog = builder.create()
                        alertDialog.show()
                    }

                    override fun onFailure(errorMessage: String) {
                        // Passes null as the third argument, unlike the resource-id calls in
                        // checkValidation.
                        ToastHelper.displayDialog(this@RegisterActivity, errorMessage, null)

                    }
                })

        }
    }
}
