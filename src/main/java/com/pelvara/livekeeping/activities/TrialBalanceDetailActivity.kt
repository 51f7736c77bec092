/*
 * Shows one financial year's group summary as a paged list that can be drilled into, with debit
 * and credit totals in the footer. onCreate wires the views, and every reload goes through
 * callTrialBalanceDetail: it resets the list and paging state, then calls callTrialBalance. On the
 * root "Current Assets" view it first calls getStockSummery, which adds a stock row and then calls
 * callTrialBalance. namesList works as a stack of group names: drilling into a child pushes a
 * name, and back pops one. Paging fields, the stock-row totals and loadGeneration are shared by
 * the reset, the scroll listener and both response handlers.
 */
package com.pelvara.livekeeping.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.TrialBalanceAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.TrialBalanceModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.util.Calendar

import org.json.JSONArray
import org.json.JSONObject

class TrialBalanceDetailActivity : AppCompatActivity(),
    OnItemClickListener {



    /**
     * Read from the "isBalanceSheet" extra; picks closing over opening stock value and is passed
     * on to the stock items screen.
     */
    var IsBalanceshit = false
    /**
     * Holds the server's totalCounts, an item count rather than a page count, and is compared
     * against the list size.
     */
    var TOTAL_PAGES = 0
    var isLastPage = false
    /**
     * Offset sent as startLimit; each scroll load adds endLimit, so requests go 0, 20, 40 until a
     * reset sets it back to 0.
     */
    var startLimit = 0
    private lateinit var trialBalanceAdapter: TrialBalanceAdapter
    var startDate = ""
    var endDate = ""
    var endLimit = 20
    var isLoader = true
    var isLoading = true
    /**
     * Only ever 1 or 2: resets set PAGE_START, and every scroll load sets PAGE_START and then
     * increments it.
     */
    var currentPage = PAGE_START
    /**
     * Incremented on each reset; a delayed scroll load captured before the reset sees a different
     * value and is dropped, so an old page is never appended to the new list.
     */
    private var loadGeneration = 0
    /**
     * When true, the next reset on a "Current Assets" screen fetches the stock row first; set back
     * to true whenever the stack returns to its root level.
     */
    var ISFIRST = true
    /**
     * Hold the stock row's value as strings and are folded into the footer totals; "0.0" whenever
     * no stock row was added since the last reset.
     */
    var debitTotal = "0.0"
    var creditTotal= "0.0"

    private var trialBalancelist: ArrayList<TrialBalanceModel> = ArrayList()
    var currentCalendar = Calendar.getInstance()
    var masterReservName = ""


    /**
     * The first entry is the party name; the last entry is the group being shown, used as the
     * title and sent as parentName.
     */
    var namesList = ArrayList<String>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trial_balance_detail)

        IsBalanceshit = intent.getBooleanExtra("isBalanceSheet",false)

        namesList.add(ApplicationLoader.getInstance().getPartyName())
        if (intent.hasExtra("masterReservedName")){
            masterReservName = intent.getStringExtra("masterReservedName")!!
        }
        // The stack has one entry here, so the title starts as the party name.
        findViewById<AutoResizeTextView>(R.id.tvTitle).text=namesList[namesList.size-1]
        findViewById<TextView>(R.id.tvDebit).text=resources.getString(R.string.str_debit)+" ("+Html.fromHtml(LoginHelper.getInstance().userData.currencyName).toString()+")"
        findViewById<TextView>(R.id.tvCredit).text=resources.getString(R.string.str_credit)+" ("+Html.fromHtml(LoginHelper.getInstance().userData.currencyName).toString()+")"
        // setTime copies the shared calendar's moment into this activity's own Calendar, so the
        // year arrows move only currentCalendar.
        currentCalendar.setTime(ApplicationLoader.getInstance().getCurrentCalendar().getTime())
        // These values are overwritten at once by updateFinancialYear, which derives both dates
        // from currentCalendar.
        startDate = ApplicationLoader.getInstance().getStartDate()
        endDate = ApplicationLoader.getInstance().getEndDate()
        updateFinancialYear()
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener { v: View? -> onBackPressed() }
        findViewById<ImageView>(R.id.ivRight).visibility = View.INVISIBLE

        trialBalanceAdapter = TrialBalanceAdapter(this, trialBalancelist, this)
        val linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager=linearLayoutManager
        findViewById<RecyclerView>(R.id.recyclerView).adapter = trialBalanceAdapter
        findViewById<ImageView>(R.id.ivArrowLeft).setOnClickListener {
            decreaseYear()
        }
        findViewById<ImageView>(R.id.ivArrowRight).setOnClickListener {
            increaseYear()
        }

        // Scroll-driven paging: the listener asks for more items until isLastPage is true, and not
        // while isLoading is set.
        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : PaginationScrollListener(linearLayoutManager) {
            override fun loadMoreItems() {
                // Resetting to PAGE_START and then incrementing makes every scroll-loaded page
                // count as 2, so callTrialBalance never overwrites TOTAL_PAGES from a later page.
                currentPage = PAGE_START
                startLimit = startLimit + endLimit
                isLoading = true
                isLoader = false
                isLastPage = false
                currentPage++
                val generation = loadGeneration
                // Runs the request after one second, only if no reset has bumped loadGeneration in
                // the meantime.
                Handler().postDelayed({ if (generation == loadGeneration) callTrialBalance() }, 1000)
            }

            override fun getTotalPageCount(): Int {
                return TOTAL_PAGES
            }

            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }
        })
        // Refreshing at root level sets ISFIRST again so the stock row comes back; the spinner is
        // cleared straight away, not when the response arrives.
        findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).setOnRefreshListener {
            if (namesList.size==1){
                ISFIRST = true
            }
            callTrialBalanceDetail()
            findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).isRefreshing = false
        }
        callTrialBalanceDetail()
    }

    /**
     * Clears the list, the totals and the paging state before requesting page one, so rows from
     * another group or year never mix with the new ones.
     */
    fun callTrialBalanceDetail(){
        debitTotal = "0.0"
        creditTotal = "0.0"
        findViewById<AutoResizeTextView>(R.id.tvTitle).text=namesList[namesList.size-1]
        trialBalancelist.clear()
        trialBalanceAdapter.notifyDataSetChanged()
        findViewById<TextView>(R.id.tvDebitTotal).text=Utility.getFormattedAmountWithoutRupee(resources.getString(R.string.str_zero))
        findViewById<TextView>(R.id.tvCreditTotal).text=Utility.getFormattedAmountWithoutRupee(resources.getString(R.string.str_zero))

        currentPage = PAGE_START
        startLimit = 0
        isLoader = true
        isLoading = false
        isLastPage = false
        loadGeneration++
        if (ISFIRST){
            // The stock row is fetched only on the first load of a "Current Assets" screen; any
            // other case goes straight to the group summary.
            if (masterReservName.equals("Current Assets")){
                getStockSummery()
            }
            else{
                callTrialBalance()
            }
        }
        else{
            callTrialBalance()
        }

    }

    /**
     * Requests the stock summary for the current dates and turns its total into one row that sits
     * before the group rows.
     */
    private fun getStockSummery() {
        val requestObject = JsonObject()
        requestObject.addProperty("userId", LoginHelper.getInstance().getUserData().userId)
        requestObject.addProperty("companyId", LoginHelper.getInstance().getUserData().companyId)
        requestObject.addProperty("startDate", startDate)
        requestObject.addProperty("endDate", endDate)
        requestObject.addProperty("startLimit", startLimit.toString())
        requestObject.addProperty("endLimit", endLimit.toString())
        requestObject.addProperty("searchTerm", "")
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Reports/getStockSummary"),
            requestObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // The sign decides the column: a total of -500 becomes 500 in debitTotal, and
                    // 300 becomes 300 in creditTotal, each passed through
                    // Utility.getAbsoluteValue.
                    val jsonObject = JSONObject(response).getJSONObject("data")
                    var trialBalanceModel = TrialBalanceModel()
                    if(IsBalanceshit){
                        if (JsonHelper.getString(jsonObject,"closingValueTotal").toDouble() < 0)
                            debitTotal= Utility.getAbsoluteValue(JsonHelper.getString(jsonObject,"closingValueTotal"))
                        else
                            creditTotal= Utility.getAbsoluteValue(JsonHelper.getString(jsonObject,"closingValueTotal"))
                        // Only one of the two totals was set above; the other keeps the "0.0" from
                        // the reset.
                        trialBalanceModel = TrialBalanceModel("0", "Closing Stock", debitTotal, creditTotal, "", "")
                    }
                    else{
                        if (JsonHelper.getString(jsonObject,"openingValueTotal").toDouble() < 0)
                            debitTotal= Utility.getAbsoluteValue(JsonHelper.getString(jsonObject,"openingValueTotal"))
                        else
                            creditTotal= Utility.getAbsoluteValue(JsonHelper.getString(jsonObject,"openingValueTotal"))
                        trialBalanceModel = TrialBalanceModel("0", "Opening Stock", debitTotal, creditTotal, "", "")
                    }

                    // The group summary is requested only after this row is added, so the stock
                    // row always lands at position 0, which onItemClick relies on.
                    trialBalancelist.add(trialBalanceModel)
                    callTrialBalance()
                    ISFIRST = false
                }

                override fun onFailure(errorMessage: String) {}
            }
        )
    }
    /**
     * Get List Data TrialBalanceDetail Activity
     */
    fun callTrialBalance() {
        // Fetches one page of child groups of the group on top of namesList, starting at
        // startLimit.
        val requestObject = JsonObject()
        val array = JsonArray()
        // parentName is sent as a one-element array holding the current group's name.
        array.add(namesList[namesList.size-1])
        requestObject.add("parentName", array)
        requestObject.addProperty("userId", LoginHelper.getInstance().getUserData().userId)
        requestObject.addProperty("companyId", LoginHelper.getInstance().getUserData().companyId)
        requestObject.addProperty("startDate", startDate)
        requestObject.addProperty("endDate", endDate)
        requestObject.addProperty("startLimit", startLimit.toString())
        requestObject.addProperty("endLimit", endLimit.toString())
        ApiCallingHelper().callPostApi(this,WebLinks.getUrl("Reports/getGroupSummary"),requestObject,
                object : ApiCallingInterface {
                    @SuppressLint("SetTextI18n")
                    override fun onSuccess(response: String,message: String) {
                        // Loading ends and the footer row is removed before new rows are appended,
                        // so the footer never sits among the data rows.
                        isLoading = false
                        trialBalanceAdapter.removeLoadingFooter()
                        val jsonObject = JSONObject(response).getJSONObject("data")
                        val jsonArray:JSONArray = jsonObject.getJSONArray("groupSummary")
                        for (i in 0 until jsonArray.length()){
                            val childObject:JSONObject = jsonArray.get(i) as JSONObject
                            val closingBalanceObject = childObject.getJSONObject("closingBalance")
                            // hasChild is kept as the server's string; onItemClick drills down
                            // only when it equals "1".
                            val data = TrialBalanceModel(
                                "0",
                                JsonHelper.getString(childObject,"partyName"),
                                Utility.getAbsoluteValue(JsonHelper.getString(closingBalanceObject,"debit")),
                                Utility.getAbsoluteValue(JsonHelper.getString(closingBalanceObject,"credit")),
                                JsonHelper.getString(childObject,"hasChild"),
                                ""
                            )
                            trialBalancelist.add(data)
                        }

                        LogHelper.e(creditTotal)
                        LogHelper.e(debitTotal)
                        // Footer totals combine the server totals with the stock row: a server
                        // debit of 1000 and a debitTotal of 200 show 1200, and a server credit of
                        // 1000 and a creditTotal of 200 show 800.
                        val debit =(JsonHelper.getString(jsonObject, "closingBalanceDebitTotal").toDouble()+debitTotal.toDouble()).toString()
                        val credit =(JsonHelper.getString(jsonObject, "closingBalanceCreditTotal").toDouble()-creditTotal.toDouble()).toString()

                        findViewById<TextView>(R.id.tvDebitTotal).text=Utility.getAbsoluteAmountInFormatDebitCreditWithoutRupee(debit)
                        findViewById<TextView>(R.id.tvCreditTotal).text=Utility.getAbsoluteAmountInFormatDebitCreditWithoutRupee(credit)

                        // Only the first page's response sets the total.
                        if (currentPage == PAGE_START) {
                            TOTAL_PAGES = jsonObject.getInt("totalCounts")
                        }
                        // The list size includes the stock row. With totalCounts 45, pages of 20
                        // leave sizes 20 and 40 with a footer, and at 45 the list is marked last.
                        if (TOTAL_PAGES > trialBalancelist.size) {
                            if (currentPage <= TOTAL_PAGES) trialBalanceAdapter.addLoadingFooter() else {
                                isLastPage = true
                                trialBalanceAdapter.removeLoadingFooter()
                            }
                        } else {
                            isLastPage = true
                            trialBalanceAdapter.removeLoadingFooter()
                        }
                        trialBalanceAdapter.notifyDataSetChanged()
                        // An empty list, for example a group with no children, shows the no-data
                        // text instead of the list.
                        if (trialBalancelist.size == 0) {
                            findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                        } else {
                            findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                        }
                    }
                    // On failure the list is hidden and the no-data text is shown.
                    override fun onFailure(errorMessage: String) {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                    }
                })
    }


    /**
     * At root, back closes the screen; deeper down it pops one group and reloads the parent,
     * re-enabling the stock row once the root is reached again.
     */
    override fun onBackPressed() {
        if (namesList.size==1) {
            Utility.killActivity(this)
        }
        else{
            namesList.removeAt(namesList.size-1)
            if (namesList.size==1){
                ISFIRST = true
            }
            callTrialBalanceDetail()
        }
    }

    override fun onItemClick(position: Int) {
        // At root on "Current Assets", position 0 is the stock row added by getStockSummery, so it
        // opens the stock items screen instead of drilling down.
        if (position == 0 && namesList.size == 1 && masterReservName.equals("Current Assets")) {
            LogHelper.e("name ----", "--")
            val finIntent = Intent(this, TrialBalanceDetailStockItemsActivity::class.java)
            finIntent.putExtra("isBalanceSheet", IsBalanceshit)
            finIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            Utility.callActivity(this, finIntent)
        } else {
            // A row with children is pushed onto the stack and reloaded in this screen; a row
            // without children opens that ledger's vouchers.
            if (trialBalancelist[position].hasChild == "1") {
                namesList.add(trialBalancelist[position].name)
                callTrialBalanceDetail()
            }
            else{
                val finIntent = Intent(this, LedgerReportsVouchersActivity::class.java)
                finIntent.putExtra("ledgerName", trialBalancelist[position].name)
                finIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                Utility.callActivity(this, finIntent)
            }
        }
    }


    /**
     * On Increase Date
     */
    private fun increaseYear() {
        // At root the stock row must be fetched again for the new year.
        if (namesList.size==1){
            ISFIRST = true
        }
        // Moves one year ahead, then recomputes the date range before reloading.
        currentCalendar[Calendar.YEAR] = currentCalendar[Calendar.YEAR] + 1
        updateFinancialYear()
        callTrialBalanceDetail()
    }

    /**
     * On Decrease Date
     */
    private fun decreaseYear() {
        if (namesList.size==1){
            ISFIRST = true
        }
        // Moves one year back, then recomputes the date range before reloading.
        currentCalendar[Calendar.YEAR] = currentCalendar[Calendar.YEAR] - 1
        updateFinancialYear()
        callTrialBalanceDetail()
    }

    /**
     * To update Financial Year
     */
    private fun updateFinancialYear() {
        // Both bounds come from FinancialYearHelper for the year around currentCalendar, in
        // yyyy-MM-dd form as sent to the API.
        startDate = FinancialYearHelper.displayFinancialStartDate(
            currentCalendar,
            "yyyy-MM-dd"
        )
        endDate = FinancialYearHelper.displayFinancialEndDate(
            currentCalendar,
            "yyyy-MM-dd"
        )
        // The label is updated only when the layout contains tvDate.
        if (findViewById<TextView>(R.id.tvDate) != null) {
            findViewById<TextView>(R.id.tvDate).text =
                FinancialYearHelper.displayFinancialYear(currentCalendar)
        }
    }

    companion object {
        /**
         * Page number that marks a first-page load, the only load that sets TOTAL_PAGES.
         */
        const val PAGE_START = 1
    }
}
