/*
 * Collects a new user's email, mobile, name and address, then hands them on to company selection.
 * When the email or mobile field loses focus, or a contact is picked, a server lookup can fill the
 * whole form from an existing account and store that account's id in userId. The city field opens
 * a Places autocomplete screen, and its result is split into city, state and country and then
 * refined by a reverse Geocoder lookup. Pressing Add runs checkValidation, copies the form and
 * userId into the ApplicationLoader singleton, and starts SelectCompanyActivity.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.ConnectivityHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.PermissionHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.helpers.ValidationHelper
import com.pelvara.livekeeping.utils.Utility
import com.google.android.gms.common.api.Status
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.TypeFilter
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_add_user.*
import org.json.JSONException
import org.json.JSONObject

class AddUserActivity : AppCompatActivity() {

    /**
     * Request code for the contact picker; onActivityResult matches it, separately from the
     * literal 48 used for the city autocomplete.
     */
    private val PICK_CONTACT = 1000
    var companyId = ""
    /**
     * Id of the existing account found by the last email or mobile lookup; btnAdd passes it on
     * through ApplicationLoader.
     */
    var userId = ""

    companion object {
        /**
         * Holds the most recently created instance, assigned in onCreate; reading it before any
         * onCreate has run throws UninitializedPropertyAccessException.
         */
        lateinit var addUserActivity: AddUserActivity
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_user)
        addUserActivity = this
        if (tvTitle != null) tvTitle!!.setText(resources.getString(R.string.str_add_user))
        llLeft!!.setOnClickListener {
            onBackPressed()
        }
        ivRight.visibility = View.GONE

        ivContact.setOnClickListener {
            checkContactPermissions()
        }


        // Places must be initialized here before onClickCity builds an Autocomplete intent, or the
        // intent builder fails.
        Places.initialize(applicationContext, "YOUR_KEY")
        val placesClient = Places.createClient(this)

        etCity.setOnClickListener {
            onClickCity()
        }
        // Country and state start from the logged-in user's own data; a lookup or a picked city
        // can overwrite them later.
        etCountry.setText(LoginHelper.getInstance().userData.country)
        etState.setText(LoginHelper.getInstance().userData.state)

        // Runs only when focus leaves the field, and only when ValidationHelper.isValidEmail
        // returns false for the text. It hides the keyboard and then asks the server for an
        // account with that email.
        etEmailAddress.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (!hasFocus) {
                    if (!ValidationHelper.isValidEmail(etEmailAddress.text.toString())) {
                        val inputMethodManager =
                            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        inputMethodManager.hideSoftInputFromWindow(
                            etEmailAddress.getWindowToken(),
                            InputMethodManager.HIDE_IMPLICIT_ONLY
                        )
                        callGetUserByEmail()
                    }
                }
            }
        }

        // Same pattern as the email listener, but it uses isValidMobileNumber and the lookup by
        // contact number.
        etMobileNumber.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (!hasFocus) {
                    if (!ValidationHelper.isValidMobileNumber(etMobileNumber.text.toString())) {
                        val inputMethodManager =
                            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        inputMethodManager.hideSoftInputFromWindow(
                            etMobileNumber.getWindowToken(),
                            InputMethodManager.HIDE_IMPLICIT_ONLY
                        )
                        callGetUserByMobileNumber()
                    }
                }
            }
        }

        // Nothing is sent to the server here; the form values and userId travel through the
        // ApplicationLoader singleton, which the next screen can read.
        btnAdd.setOnClickListener {
            if (checkValidation()) {
                ApplicationLoader.getInstance().userId = userId
                ApplicationLoader.getInstance().email = etEmailAddress.text.toString()
                ApplicationLoader.getInstance().mobile = etMobileNumber.text.toString()
                ApplicationLoader.getInstance().firstName = etFirstName.text.toString()
                ApplicationLoader.getInstance().lastName = etLastName.text.toString()
                ApplicationLoader.getInstance().country = etCountry.text.toString()
                ApplicationLoader.getInstance().state = etState.text.toString()
                ApplicationLoader.getInstance().city = etCity.text.toString()
                ApplicationLoader.getInstance().pinCode = etPinCode.text.toString()
                Utility.callActivity(
                    this@AddUserActivity,
                    SelectCompanyActivity::class.java,
                    "companies",
                    "",
                    "userId",
                    "",
                    "mainUserId",
                    ""
                )
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first one that fails, which shows a dialog and
     * returns false. Country and state are never checked, because they come from the user data, a
     * lookup or a picked city.
     */
    private fun checkValidation(): Boolean {
        if (etEmailAddress.text.toString().length == 0) {
            ToastHelper.displayDialog(this@AddUserActivity, R.string.str_please_enter_email_address)
            return false
        } else if (ValidationHelper.isValidEmail(etEmailAddress.text.toString())) {
            ToastHelper.displayDialog(this@AddUserActivity, R.string.str_please_enter_valid_email_address)
            return false
        } else if (etMobileNumber.text.toString().length == 0) {
            ToastHelper.displayDialog(this@AddUserActivity, R.string.str_please_enter_mobile)
            return false
        } else if (etFirstName.text.toString().length == 0) {
            ToastHelper.displayDialog(this@AddUserActivity, R.string.str_please_enter_first_name)
            return false
        } else if (etLastName.text.toString().length == 0) {
            ToastHelper.displayDialog(this@AddUserActivity, R.string.str_please_enter_last_name)
            return false
        } else if (etCity.text.toString().length == 0) {
            ToastHelper.displayDialog(this@AddUserActivity, R.string.str_please_select_city)
            return false
        } else if (etPinCode.text.toString().length == 0) {
            ToastHelper.displayDialog(this@AddUserActivity, R.string.str_please_enter_pin_code)
            return false
        }
        return true
    }

    /**
     * Opens a full-screen autocomplete limited to cities. LAT_LNG is requested so that
     * onActivityResult can reverse-geocode the place. The result comes back with request code 48.
     */
    private fun onClickCity() {
        try {
            val fields: List<Place.Field> = listOf(
                Place.Field.ID,
                Place.Field.NAME,
                Place.Field.ADDRESS, Place.Field.LAT_LNG
            )
            val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                .setTypeFilter(TypeFilter.CITIES)
                .build(this@AddUserActivity)
            startActivityForResult(intent, 48)
        } catch (ex: Exception) {
            LogHelper.e(ex.message)
        }
    }

    /**
     * Posts {"email": text} to the lookup endpoint. The last argument, false, is passed through to
     * ApiCallingHelper as is.
     */
    private fun callGetUserByEmail() {
        val hashMap = JsonObject()
        hashMap.addProperty("email", etEmailAddress.text.toString())
        if (!ConnectivityHelper.isConnectingToInternet()) {
            Glide.with(this@AddUserActivity).load(R.drawable.loader).into(ivProgress)
            ivProgress.visibility = View.VISIBLE
        }
        ApiCallingHelper().callPostApi(
            this@AddUserActivity, WebLinks.getUrl(
                "UserPermissions/getUsersByEmail"
            ), hashMap, object : ApiCallingInterface {
                @Throws(JSONException::class)
                override fun onSuccess(response: String, message: String) {
                    ivProgress.visibility = View.GONE
                    // getJSONObject throws JSONException when the response has no "data" object,
                    // which is why onSuccess is marked @Throws.
                    val json = JSONObject(response).getJSONObject("data")

                    // userId stays "" until a lookup succeeds, and it is reset to "" when a
                    // later lookup fails. btnAdd copies it as is.
                    userId = JsonHelper.getString(json, "userId")
                    etEmailAddress.setText(JsonHelper.getString(json, "email"))
                    etFirstName.setText(JsonHelper.getString(json, "firstName"))
                    // Moves the cursor to the end of the text the server filled in.
                    etFirstName.setSelection(etFirstName.text.toString().length)
                    etLastName.setText(JsonHelper.getString(json, "lastName"))
                    etMobileNumber.setText(JsonHelper.getString(json, "mobileNo"))
                    etMobileNumber.setSelection(etMobileNumber.text.toString().length)
                    etCountry.setText(JsonHelper.getString(json, "country"))
                    etState.setText(JsonHelper.getString(json, "state"))
                    etCity.setText(JsonHelper.getString(json, "city"))
                    etPinCode.setText(JsonHelper.getString(json, "pinCode"))
                    // Pin code and city stay editable only when the server returned them empty, so
                    // the user can still fill them in. State and country are locked in every
                    // successful lookup.
                    etPinCode.isEnabled = etPinCode.text.toString().length == 0
                    etCity.isEnabled = etCity.text.toString().length == 0
                    etState.isEnabled = false
                    etCountry.isEnabled = false
                }

                // On failure the form keeps whatever it already holds; only the stored account id
                // is cleared.
                override fun onFailure(errorMessage: String) {
                    ivProgress.visibility = View.GONE
                    userId = ""
                }
            }, false
        )
    }


    /**
     * Mirrors callGetUserByEmail, but it posts {"mobile": text} to the contact-number endpoint.
     * Its success handler fills and locks the same fields in the same way.
     */
    private fun callGetUserByMobileNumber() {
        val hashMap = JsonObject()
        hashMap.addProperty("mobile", etMobileNumber.text.toString())
        if (!ConnectivityHelper.isConnectingToInternet()) {
            Glide.with(this@AddUserActivity).load(R.drawable.loader).into(ivProgress)
            ivProgress.visibility = View.VISIBLE
        }
        ApiCallingHelper().callPostApi(
            this@AddUserActivity, WebLinks.getUrl(
                "UserPermissions/getUsersByContact"
            ), hashMap, object : ApiCallingInterface {
                @Throws(JSONException::class)
                override fun onSuccess(response: String, message: String) {
                    ivProgress.visibility = View.GONE
                    val json = JSONObject(response).getJSONObject("data")
                    userId = JsonHelper.getString(json, "userId")
                    etEmailAddress.setText(JsonHelper.getString(json, "email"))
                    etFirstName.setText(JsonHelper.getString(json, "firstName"))
                    etFirstName.setSelection(etFirstName.text.toString().length)
                    etLastName.setText(JsonHelper.getString(json, "lastName"))
                    etMobileNumber.setText(JsonHelper.getString(json, "mobileNo"))
                    etMobileNumber.setSelection(etMobileNumber.text.toString().length)
                    etCountry.setText(JsonHelper.getString(json, "country"))
                    etState.setText(JsonHelper.getString(json, "state"))
                    etCity.setText(JsonHelper.getString(json, "city"))
                    etPinCode.setText(JsonHelper.getString(json, "pinCode"))
                    etPinCode.isEnabled = etPinCode.text.toString().length == 0
                    etCity.isEnabled = etCity.text.toString().length == 0
                    etState.isEnabled = false
                    etCountry.isEnabled = false
                }

                override fun onFailure(errorMessage: String) {
                    ivProgress.visibility = View.GONE
                    userId = ""
                }
            }, false
        )
    }

    /**
     * Opens the picker only when PermissionHelper reports READ_CONTACTS as granted. Picking from
     * the Phone content URI returns a single phone row, so the NUMBER column can be read directly.
     */
    private fun checkContactPermissions() {
        try {
            if (PermissionHelper.getInstance(this@AddUserActivity)
                    .checkPermissions(arrayOf(Manifest.permission.READ_CONTACTS))
            ) {
                startActivityForResult(
                    Intent(
                        Intent.ACTION_PICK,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                    ), PICK_CONTACT
                )
            }
        } catch (ex: Exception) {
            LogHelper.e(ex.message)
        }
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the permission result to PermissionHelper. When it reports approval, the
        // permission check runs again, which now opens the picker.
        PermissionHelper.getInstance(this@AddUserActivity).onRequestPermissionsResult(requestCode,
            permissions, grantResults, object : PermissionHelper.OnPermissionHelper {
                override fun permissionApprove() {
                    checkContactPermissions()
                }
            })
    }

    /**
     * The city branch (48) and the contact branch (PICK_CONTACT) are independent checks on the
     * request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 48) {
            if (resultCode == AppCompatActivity.RESULT_OK) {
                // Each name starts empty. Later steps overwrite it only when they have a value, so
                // the most specific source wins: Geocoder, then the address split, then the place
                // name.
                var cityName = ""
                var stateName = ""
                var countryName = ""
                try {
                    val place: Place = Autocomplete.getPlaceFromIntent(data!!)

                    LogHelper.e("a " + place.name + "," + place.latLng + "," + place.address)
                    if (place.name != null) cityName = place.name!!
                    if (place.address != null) {
                        // Example: "Pune, Maharashtra, India" splits into 3 parts, giving city
                        // Pune, state Maharashtra and country India. With 2 parts, such as "Dubai,
                        // United Arab Emirates", the first part is used as both city and state.
                        // Any other count keeps the place name as the city and leaves state and
                        // country empty.
                        val splits: List<String> = place.address!!.split(", ")
                        LogHelper.e("size " + splits.size)
                        if (splits.size == 2) {
                            cityName = splits[0]
                            stateName = splits[0]
                            countryName = splits[1]
                        }
                        if (splits.size == 3) {
                            cityName = splits[0]
                            stateName = splits[1]
                            countryName = splits[2]
                        }

                        LogHelper.e("size $cityName,$stateName,$countryName")
                    }

                    LogHelper.e("fetch latlng ")
                    // Reverse geocoding asks for at most one address. Each non-null part of that
                    // address replaces the matching value from the split. getFromLocation can
                    // throw IOException when no geocoding backend is reachable; the catch below
                    // then keeps the values gathered so far.
                    if (place.latLng != null) {

                        LogHelper.e("fetch latlng ")
                        val geocoder = Geocoder(this)
                        val addresses = geocoder.getFromLocation(
                            place.latLng!!.latitude, place.latLng!!.longitude, 1
                        )

                        LogHelper.e("fetch latlng " + addresses.size)
                        if (addresses.size > 0) {

                            if (addresses[0].locality != null) cityName = addresses[0].locality
                            if (addresses[0].adminArea != null) stateName = addresses[0].adminArea
                            if (addresses[0].countryName != null) countryName = addresses[0].countryName

                        }
                    }
                    LogHelper.e("aaa $cityName,$stateName,$countryName")

                } catch (ex: Exception) {
                    LogHelper.e(ex.message)
                }

                // The fields are set even after an exception, so a partial result, such as only
                // the place name, still reaches the form.
                if (etCity != null) etCity!!.setText(cityName)
                if (etState != null) etState!!.setText(stateName)
                if (etCountry != null) etCountry!!.setText(countryName)


            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                // The autocomplete screen reports errors through a Status packed into the result
                // intent; it is only logged.
                val status: Status = Autocomplete.getStatusFromIntent(data!!)
                LogHelper.e(status.statusMessage)
            }
        }

        if (resultCode == AppCompatActivity.RESULT_OK && requestCode == PICK_CONTACT) {
            try {
                val uri = data?.data
                // Queries the picked row itself. use closes the cursor even if reading it throws.
                val cursor = contentResolver.query(uri!!, null, null, null, null)
                cursor!!.use {
                if (cursor.moveToFirst()) {
                    // getColumnIndex returns -1 when the column is missing; getString then throws,
                    // and the catch below handles it.
                    etMobileNumber.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)))
                    // A picked number goes through the same isValidMobileNumber check as the focus
                    // listener before the lookup by contact number is made.
                    if (!ValidationHelper.isValidMobileNumber(etMobileNumber.text.toString())) {
                        callGetUserByMobileNumber()
                    }
                }
                }
            } catch (ex: Exception) {
                // an unreadable contact is ignored
            }
        }
    }

}
