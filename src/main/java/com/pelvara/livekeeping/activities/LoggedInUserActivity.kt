/*
 * Lists the sessions (device tokens) registered for an email address and lets the user end one of
 * them or all of them. The email comes from the launching intent and is sent with every request.
 * callUserAllToken rebuilds loggedInUserModels from the server on each resume and swipe, and each
 * logout call reloads it on success. Tapping a row reaches onItemClick with the adapter position,
 * which indexes the same shared list. When the server returns no sessions, or the load fails, the
 * screen hands off to LoginActivity.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.LoggedInUserAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.LoggedInUserModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonObject
import org.json.JSONObject

class LoggedInUserActivity : AppCompatActivity(), OnItemClickListener {

    /**
     * Shared with loggedInUserAdapter and changed in place. Row positions from the adapter index
     * directly into it.
     */
    private var loggedInUserModels = ArrayList<LoggedInUserModel>()
    /**
     * Stays empty if the intent has no email extra, and is then sent as an empty string in every
     * request.
     */
    private var email = ""
    private lateinit var loggedInUserAdapter: LoggedInUserAdapter


    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logged_in_users)

        //get email
        if (intent.hasExtra("email")){
            // The !! throws if the extra exists but getStringExtra returns null for it.
            email = intent.getStringExtra("email")!!
        }

        //title bar
        findViewById<LinearLayout>(R.id.llRight).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener {
            onBackPressed()
        }

        val tvPageTitle = findViewById<AutoResizeTextView>(R.id.tvTitle)
        tvPageTitle.text = resources.getString(R.string.str_active_sessions)

        //logout from all
        findViewById<TextView>(R.id.tvLogoutFromAll).setOnClickListener {
            // Clears every session for this email at once, with no confirmation step.
            onClickLogoutFromAll()
        }

        loggedInUserAdapter = LoggedInUserAdapter(this, loggedInUserModels, this)
        val llmRecyclerViewHorizontal = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = llmRecyclerViewHorizontal

        val decorator = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        decorator.setDrawable(resources.getDrawable(R.drawable.list_bar))
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(decorator)

        findViewById<RecyclerView>(R.id.recyclerView).adapter = loggedInUserAdapter

        // As with the initial load, the spinner is dismissed right after the request is sent
        // rather than when it completes.
        findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).setOnRefreshListener {
            callUserAllToken()
            findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).isRefreshing = false
        }
    }

    /**
     * Reloading on resume keeps the list current after the first open and after returning from any
     * other screen.
     */
    override fun onResume() {
        super.onResume()
        callUserAllToken()
    }

    /**
     * A tap on any row ends that row's session immediately. There is no other click action.
     */
    override fun onItemClick(position: Int) {
        onClickLogoutUser(position)
    }

    private fun callUserAllToken() {
        // Clearing before the request leaves the list empty until the response arrives.
        loggedInUserModels.clear()
        loggedInUserAdapter.notifyDataSetChanged()

        val jsonObject = JsonObject()
        jsonObject.addProperty("email", email)
        jsonObject.addProperty("deviceId", ApplicationLoader.getInstance().android_id)
        ApiCallingHelper().callPostApi(
            this@LoggedInUserActivity,
            WebLinks.getUrl("User/userAllToken"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val jsonData = JSONObject(response).getJSONObject("data")
                    val deviceArray = jsonData.getJSONArray("deviceToken")
                    // Cleared again so that overlapping loads, such as a resume followed by a
                    // swipe, replace the rows instead of appending to them.
                    loggedInUserModels.clear()

                    for (i in 0 until deviceArray.length()) {
                        val jsonObj = deviceArray.getJSONObject(i)
                        // Values are passed in the order deviceName, deviceType, token, deviceId.
                        // onClickLogoutUser later reads token and deviceID back from the same
                        // model.
                        loggedInUserModels.add(
                            LoggedInUserModel(
                                JsonHelper.getString(jsonObj, "deviceName"),
                                JsonHelper.getString(jsonObj, "deviceType"),
                                JsonHelper.getString(jsonObj, "token"),
                                JsonHelper.getString(jsonObj, "deviceId")
                            )
                        )
                    }

                    // A response with zero sessions sends the user to LoginActivity. The adapter
                    // is only notified when there are rows to show.
                    if (loggedInUserModels.size==0){
                        Utility.callNewActivity(this@LoggedInUserActivity, LoginActivity::class.java)
                    }else{
                        loggedInUserAdapter.notifyDataSetChanged()
                    }
                }

                // A failed load is treated like an empty session list and also leads to
                // LoginActivity.
                override fun onFailure(errorMessage: String) {
                    Utility.callNewActivity(this@LoggedInUserActivity, LoginActivity::class.java)
                }
            }
        )
    }


    /**
     * Sends only the email, so the request covers every token for that address. If the reload
     * afterwards returns no sessions, callUserAllToken opens LoginActivity.
     */
    private fun onClickLogoutFromAll(){
        val jsonObject = JsonObject()
        jsonObject.addProperty("email", email)
        ApiCallingHelper().callPostApi(
            this@LoggedInUserActivity,
            WebLinks.getUrl("User/deleteUserAllToken"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // Shows the server's message and reloads. On failure only the error is shown,
                    // and the list is left as it was.
                    ToastHelper.displayInfo(message)
                    callUserAllToken()
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }
            }
        )
    }

    /**
     * position must be a valid index into loggedInUserModels as it stands at tap time. The
     * deviceId and token taken from that entry together identify the single session to end.
     */
    private fun onClickLogoutUser(position : Int){
        val jsonObject = JsonObject()
        jsonObject.addProperty("email", email)
        jsonObject.addProperty("deviceId", loggedInUserModels[position].deviceID)
        jsonObject.addProperty("token", loggedInUserModels[position].token)
        ApiCallingHelper().callPostApi(
            this@LoggedInUserActivity,
            WebLinks.getUrl("User/deleteUserToken"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // Reloading after success removes the ended session from the list, or opens
                    // LoginActivity if none remain.
                    ToastHelper.displayInfo(message)
                    callUserAllToken()
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }
            }
        )
    }
}
