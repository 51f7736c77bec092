/*
 * Shows the promo codes fetched from the server in a list, checks the one the user taps with the
 * server, and hands its values back to the calling activity as a result. Every onResume clears and
 * refills the shared promoItemModels list, which the adapter was given, and then calls
 * notifyDataSetChanged. A tap reaches onItemClick through the adapter's listener. It combines the
 * promo's values with the "Users", "Yearly" and "referenceCode" intent extras and passes them to
 * verifyPromoCode. On success, that sets RESULT_OK and closes the screen.
 */
package com.pelvara.livekeeping.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.PromoItemAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.PromoItemModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonObject

import org.json.JSONObject

class ChoosePromoCodeActivity : AppCompatActivity(), OnItemClickListener {
    private lateinit var promoItemAdapter: PromoItemAdapter
    /**
     * This list is only cleared and appended to, never reassigned, so the instance passed to the
     * adapter in onCreate is always the one being filled.
     */
    private var promoItemModels: ArrayList<PromoItemModel> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_promocode)
        findViewById<AutoResizeTextView>(R.id.tvTitle)?.apply { text = resources.getString(R.string.str_promocode) }
        findViewById<ImageView>(R.id.ivRight).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener { onBackPressed() }
        // The activity itself is passed as the OnItemClickListener, so row taps arrive in
        // onItemClick with the row's position.
        promoItemAdapter = PromoItemAdapter(this, promoItemModels, this)
        val linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        val dividerItemDecoration =
            DividerItemDecoration(this, LinearLayoutManager.VERTICAL).apply {
                setDrawable(
                    resources.getDrawable(R.drawable.list_bar)
                )
            }
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(dividerItemDecoration)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = promoItemAdapter
    }

    override fun onResume() {
        super.onResume()
        // The fetch runs in onResume rather than onCreate, so the list reloads each time the
        // screen comes back to the foreground.
        sendRequestPromoCode()
    }

    override fun onItemClick(position: Int) {
        // The promo type decides which values come from the promo and which from the caller's intent
        var Yearly = ""
        var Users = ""
        // Types are matched as exact strings. For example, type "Users" with userValue "5" and a
        // "Yearly" extra of "1" gives Users="5" and Yearly="1". Any other type leaves both values
        // empty, and a required extra that is absent makes !! throw a NullPointerException.
        if (promoItemModels[position].type.toString() == "Users") {
            Users = promoItemModels[position].userValue.toString()
            Yearly = intent.getStringExtra("Yearly")!!
        }
        if (promoItemModels[position].type.toString() == "Yearly") {
            Yearly = promoItemModels[position].yearValue.toString()
            Users = intent.getStringExtra("Users")!!
        }
        if (promoItemModels[position].type.toString() == "Both") {
            Yearly = promoItemModels[position].yearValue.toString()
            Users = promoItemModels[position].userValue.toString()
        }
        val promoCode: String = promoItemModels[position].promoCode.toString()
        val type: String = promoItemModels[position].type.toString()
        // The referenceCode extra is required for every promo type, not only for some of them.
        val referenceCode = intent.getStringExtra("referenceCode")!!
        // The discount is stored as a string and parsed here, so a value like "10.5" becomes
        // 10.5f; toFloat throws NumberFormatException on non-numeric text.
        val discount: Float = promoItemModels[position].discount.toFloat()
        verifyPromoCode(promoCode, type, Users, Yearly, referenceCode, discount)
    }

    private fun verifyPromoCode(
        promoCode: String,
        type: String,
        Users: String,
        Yearly: String,
        referenceCode: String,
        discount: Float
    ) {
        // The request body sends the user count and year count as strings under "noOfUsers" and
        // "noOfYears", together with the logged-in user's id.
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("promoCode", promoCode)
        jsonObject.addProperty("noOfUsers", Users)
        jsonObject.addProperty("noOfYears", Yearly)
        jsonObject.addProperty("referenceCode", referenceCode)


        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callPostApi(
            this,
            WebLinks.getUrl("PromoCode/verifyPromoCode"),
            jsonObject,
            object : ApiCallingInterface {
                // The result intent carries the values that were sent for verification, not
                // anything read from the response, and discount is sent as a Float extra.
                override fun onSuccess(response: String, message: String) {
                    val intent = Intent()
                    intent.putExtra("promoCode", promoCode)
                    intent.putExtra("type", type)
                    intent.putExtra("Yearly", Yearly)
                    intent.putExtra("Users", Users)
                    intent.putExtra("discount", discount)
                    // setResult must come before the activity is closed, or the caller would not
                    // receive these extras.
                    setResult(Activity.RESULT_OK, intent)
                    Utility.killActivity(this@ChoosePromoCodeActivity)
                }

                // When verification fails, the screen stays open, so the user can pick another
                // code.
                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }
            })
    }

    private fun sendRequestPromoCode() {
        // Clearing first stops repeated onResume calls from stacking duplicate rows. Notifying
        // right away empties the visible list while the request is pending.
        promoItemModels.clear()
        promoItemAdapter.notifyDataSetChanged()
        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callGetApi(
            this,
            WebLinks.getUrl("PromoCode"),
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        // The response is expected to hold data.promoDetails as an array. A
                        // missing key or a wrong type throws JSONException, which the catch below
                        // logs.
                        val data = JSONObject(response).getJSONObject("data")
                        val promoDetails = data.getJSONArray("promoDetails")
                        for (index in 0 until promoDetails.length()) {
                            promoItemModels.add(
                                PromoItemModel(
                                    promoDetails.getJSONObject(index).getString("promoCode"),
                                    promoDetails.getJSONObject(index).getString("description"),
                                    promoDetails.getJSONObject(index).getString("type"),
                                    promoDetails.getJSONObject(index).getString("userValue"),
                                    promoDetails.getJSONObject(index).getString("yearValue"),
                                    promoDetails.getJSONObject(index).getString("discount")
                                )
                            )
                        }
                        promoItemAdapter.notifyDataSetChanged()

                        // An empty array shows the tvNoData placeholder in place of the list.
                        if (promoItemModels.size == 0) {
                            findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                        } else {
                            findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                        }

                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {
                    // The list was cleared before the request, so a failure here usually leaves it
                    // empty and shows the placeholder.
                    if (promoItemModels.size == 0) {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                    }
                }
            })
    }
}
