/*
 * Shows the company's most recently synced vouchers as a list and reloads them from the server
 * each time the screen resumes or the user swipes down. onCreate wires the title bar, the
 * RecyclerView and the refresh gesture. callLastSync posts the company id, rebuilds lastSyncModels
 * from the response, and then switches between the list and the no-data label. The adapter holds
 * the same list instance that callLastSync changes in place, so every change is followed by
 * notifyDataSetChanged.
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
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.LastSyncAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.LastSyncModel
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonObject
import org.json.JSONObject

class LastSyncActivity : AppCompatActivity(), OnItemClickListener {

    /**
     * Shared with salesItemAdapter. It is cleared and refilled but never replaced, so the adapter
     * always sees the current contents.
     */
    private var lastSyncModels = ArrayList<LastSyncModel>()
    /**
     * Created in onCreate. callLastSync uses it, so the first load must come after onCreate, and
     * onResume runs after onCreate.
     */
    private lateinit var salesItemAdapter: LastSyncAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_last_sync)

        //title bar
        findViewById<LinearLayout>(R.id.llRight).visibility = View.INVISIBLE
        // The left title-bar area acts as the back button. The right area is INVISIBLE rather than
        // GONE, so it still takes its space in the layout.
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener {
            onBackPressed()
        }
        val tvPageTitle = findViewById<AutoResizeTextView>(R.id.tvTitle)
        tvPageTitle.text = resources.getString(R.string.str_last_sync)

        salesItemAdapter = LastSyncAdapter(this, lastSyncModels, this)
        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        val decorator = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        decorator.setDrawable(resources.getDrawable(R.drawable.list_bar))
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(decorator)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = salesItemAdapter

        // The spinner is hidden as soon as the request is sent, not when the response arrives.
        findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).setOnRefreshListener {
            callLastSync()
            findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).isRefreshing = false
        }
    }

    /**
     * Loads on every resume, which includes the first display after onCreate and each return from
     * another screen.
     */
    override fun onResume() {
        super.onResume()
        callLastSync()
    }


    //api calling | Api use :- Vouchers/getLastSyncVoucher
    private fun callLastSync() {
        // Emptying the list before the request means nothing is shown while waiting, and nothing
        // stale remains if the call fails.
        lastSyncModels.clear()
        salesItemAdapter.notifyDataSetChanged()
        val jsonObject = JsonObject()
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        ApiCallingHelper().callPostApi(
            this@LastSyncActivity,
            WebLinks.getUrl("Vouchers/getLastSyncVoucher"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // getJSONObject and getJSONArray throw if their key is missing, so the
                    // response must carry data.vouchers, e.g. {"data":{"vouchers":[...]}}.
                    val jsonData = JSONObject(response).getJSONObject("data")
                    val vouchersArray = jsonData.getJSONArray("vouchers")
                    // Cleared again because another request may have filled the list since the
                    // first clear, so each response replaces the rows instead of adding to them.
                    lastSyncModels.clear()

                    for (i in 0 until vouchersArray.length()) {
                        val itemObject = vouchersArray.get(i) as JSONObject
                        // The first model value is always the literal "0". Only voucherType and
                        // voucherDate come from the response, read through JsonHelper.getString.
                        val singleModel = LastSyncModel(
                            "0",
                            JsonHelper.getString(itemObject, "voucherType"),
                            JsonHelper.getString(itemObject, "voucherDate")
                        )
                        lastSyncModels.add(singleModel)
                    }

                    //bind data
                    salesItemAdapter.notifyDataSetChanged()

                    //no data
                    if (lastSyncModels.size == 0) {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                    }
                }

                // The list was already emptied when the call started, so a failure shows the same
                // empty state as a response with no vouchers.
                override fun onFailure(errorMessage: String) {
                    salesItemAdapter.notifyDataSetChanged()
                    findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                }
            }
        )
    }

    override fun onItemClick(position: Int) {

    }
}
