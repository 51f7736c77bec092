/*
 * Shows figures for one item, named by the "itemName" extra, on three tabs: a summary list, a
 * paged list of sales counterparties and a paged list of purchase counterparties. Every request
 * carries a date range held in startDate and endDate as "yyyy-MM-dd". The range starts from
 * ApplicationLoader's values and changes through the year arrows, the filter dialog or the range
 * picker. Each change calls refreshCurrent, which re-runs the show method of the tab that
 * screenStatus names. A show method clears its list, resets the paging fields and fires a request
 * whose callback fills the list, decides isLastPage and toggles tvNoData. The customer and
 * supplier tabs share one set of paging fields, and search text reaches the same requests through
 * searchTerm.
 */
package com.pelvara.livekeeping.activities

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.ItemDetailCustomersAdapter
import com.pelvara.livekeeping.adapters.ItemDetailSummaryAdapter
import com.pelvara.livekeeping.adapters.ItemDetailSuppliersAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.ItemDetailsCustomersModel
import com.pelvara.livekeeping.models.ItemDetailsSummaryModel
import com.pelvara.livekeeping.models.ItemDetailsSuppliersModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.EqualSpacingItemDecoration
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.pelvara.livekeeping.views.datePicker.OnRangeDateSelectedListener
import com.pelvara.livekeeping.views.datePicker.RangeSpinnerDatePickerDialogBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.util.Calendar
import java.util.Collections
import java.util.Locale

import kotlinx.android.synthetic.main.activity_master_item_details.*
import kotlinx.android.synthetic.main.dialog_title.view.*

import org.json.JSONObject

/**
 * Implements SearchingViewTwo.OnQueryTextListener so that searchingView reports typed text to
 * onQueryTextChange and onQueryTextSubmit at the end of the class.
 */
class MasterItemDetailsActivity : AppCompatActivity(), SearchingViewTwo.OnQueryTextListener
{
    // onCreate builds each adapter once over the matching model list below. The lists are then
    // cleared, filled and re-sorted in place, with notifyDataSetChanged after each change, so
    // assigning a new list to those fields would leave the adapter drawing the old one.
    private lateinit var itemDetailsSummaryAdapter: ItemDetailSummaryAdapter
    private lateinit var itemDetailsCustomersAdapter: ItemDetailCustomersAdapter
    private lateinit var itemDetailsSuppliersAdapter: ItemDetailSuppliersAdapter

    companion object
    {
        // This lives in the companion, so every instance of this activity shares one value. 0
        // means summary, 1 customers and 2 suppliers; refreshCurrent and refreshCurrentForSearch dispatch
        // on it and ignore any other value.
        var screenStatus = 0
        // currentPage is reset to this value before each first-page request. The list callbacks
        // read "totalCounts" only while currentPage still equals it.
        private val PAGE_START = 1
    }
    // Runs for each new instance before onCreate and resets the companion-level screenStatus, so a
    // value left by an earlier instance does not carry over. showSummary, called at the end of
    // onCreate, sets the same value again.
    init
    {
        screenStatus=0
    }

    // Taken from "totalCounts" in the first-page response and kept for later pages. The callbacks
    // compare it with the number of rows loaded so far and also with currentPage.
    var TOTAL_PAGES = 0
    // Read by both scroll listeners through their isLastPage overrides. A show method clears it,
    // and it is set true when the loaded rows reach TOTAL_PAGES or a list request fails.
    var isLastPage = false

    // Set true in loadMoreItems just before a page request and cleared at the start of the
    // matching onSuccess. The scroll listeners read it through their isLoading overrides.
    var isLoading = false
    // Row offset sent as "startLimit". Show methods reset it to 0 and each loadMoreItems adds 15,
    // so the third page request sends "30" with an endLimit of "15".
    var startLimit = 0

    // The 2 is only an initial capacity, not a limit. showSummary empties the list and callSummary
    // refills and sorts it.
    private var itemDetailsSummaryModels = ArrayList<ItemDetailsSummaryModel>(2)
    private var itemDetailsCustomersModels = ArrayList<ItemDetailsCustomersModel>()
    private var itemDetailsSuppliersModels = ArrayList<ItemDetailsSuppliersModel>()
    // Passed as the last argument to callPostApi, but only by the two search variants. Its effect
    // is decided inside ApiCallingHelper. onQueryTextChange sets it false while a term is typed
    // and true when the text is cleared.
    var isLoader = true

    // One-based page counter that loadMoreItems raises by one per extra page.
    var currentPage = PAGE_START

    // Page size sent as "endLimit" on every list request. loadMoreItems adds a literal 15 to
    // startLimit, so a change here has to be made there too, or pages will overlap or skip rows.
    val endLimit = 15
    // Base for the financial-year header and for the year arrows. onCreate copies only its time
    // value from ApplicationLoader, and chooseFilter replaces it with a new instance set to now.
    private var currentCalendar: Calendar = Calendar.getInstance()
    // Range start in "yyyy-MM-dd", sent in every request and passed to the screens opened from a
    // row click. endDate follows the same format and use.
    private var startDate = ""
    private var endDate = ""
    // Stays empty until onQueryTextChange receives three or more characters. Once set, it goes
    // into summary, first-page and later-page requests alike.
    private var searchTerm = ""
    private var itemName = ""

    // The order matters here. Extras and dates are read before the header is drawn, and every
    // adapter and scroll listener is attached before showSummary at the end issues the first
    // request.
    public override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_master_item_details)
        setSupportActionBar(toolbar)

        // The !! throws if the extra is absent, so every caller has to put "itemName" in the
        // intent.
        itemName = intent.getStringExtra("itemName")!!

        // Copying the time value, rather than holding ApplicationLoader's Calendar, means the year
        // arrows move only this screen's calendar.
        currentCalendar.timeInMillis = ApplicationLoader.getInstance().currentCalendar.timeInMillis
        // The dates are taken as given rather than derived from currentCalendar, so the header and
        // the range agree only as far as ApplicationLoader keeps them in step.
        startDate = ApplicationLoader.getInstance().startDate
        endDate = ApplicationLoader.getInstance().endDate

        tvTitle.setText(itemName)

        // The toolbar's left button runs the same path as the system back key, including closing
        // an open search first.
        llLeft.setOnClickListener { onBackPressed() }

        ivRight.setImageResource(R.drawable.ic_action_search)
        searchingView.setCursorDrawable(R.drawable.color_cursor_white)
        searchingView.setOnQueryTextListener(this@MasterItemDetailsActivity)
        // The search bar starts closed. The llRight click opens it, and llRight is visible only on
        // the two list tabs.
        searchingView.setOpenSearchStartup(false)


        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))


        llRight.setOnClickListener {
            searchingView.showSearch(true)
        }

        // The summary tab is shown first and has no search button. showCustomers and showSuppliers
        // make it visible.
        llRight.visibility = View.INVISIBLE



        // Tapping the tab that is already active still runs its show method, which clears and
        // reloads that list.
        tvSummary.setOnClickListener { showSummary() }
        tvCustomers.setOnClickListener { showCustomers() }
        tvSuppliers.setOnClickListener { showSuppliers() }

        itemDetailsSummaryAdapter = ItemDetailSummaryAdapter(
            this@MasterItemDetailsActivity,
            itemDetailsSummaryModels,
            onItemClickListenerSummary
        )
        val layoutManager = LinearLayoutManager(this@MasterItemDetailsActivity)
        recyclerViewSummary.layoutManager = layoutManager
        // The summary list gets spacing between cards, while the two counterparty lists below use
        // dividers instead.
        recyclerViewSummary.addItemDecoration(EqualSpacingItemDecoration(30))
        recyclerViewSummary.adapter = itemDetailsSummaryAdapter

        itemDetailsCustomersAdapter = ItemDetailCustomersAdapter(
            this@MasterItemDetailsActivity,
            itemDetailsCustomersModels,
            onItemClickListenerCustomers
        )
        val linearLayoutManager = LinearLayoutManager(this@MasterItemDetailsActivity)
        recyclerViewCustomers.layoutManager = linearLayoutManager
        recyclerViewCustomers.addItemDecoration(
            DividerItemDecoration(
                this@MasterItemDetailsActivity,
                DividerItemDecoration.VERTICAL
            )
        )
        recyclerViewCustomers.adapter = itemDetailsCustomersAdapter
        // The overrides let the listener read the activity's shared isLastPage and isLoading
        // flags. loadMoreItems advances the shared page fields and then fetches the next customer
        // page.
        recyclerViewCustomers.addOnScrollListener(
            object : PaginationListener(linearLayoutManager, linearLayoutManager) {
                override fun isLastPage(): Boolean {
                    return this@MasterItemDetailsActivity.isLastPage
                }

                override fun isLoading(): Boolean {
                    return this@MasterItemDetailsActivity.isLoading
                }

                // isLoading goes up before the request and callCustomers' onSuccess brings it
                // down. After the first page, one call makes currentPage 2 and startLimit 15, so
                // the request asks for 15 rows from offset 15.
                override fun loadMoreItems()
                {
                    this@MasterItemDetailsActivity.isLoading = true
                    currentPage += 1
                    startLimit += 15
                    callCustomers()
                }
            }
        )

        itemDetailsSuppliersAdapter = ItemDetailSuppliersAdapter(
            this@MasterItemDetailsActivity,
            itemDetailsSuppliersModels,
            onItemClickListenerSuppliers
        )
        val linearLayoutManagerTwo = LinearLayoutManager(this@MasterItemDetailsActivity)
        recyclerViewSuppliers.layoutManager = linearLayoutManagerTwo
        recyclerViewSuppliers.addItemDecoration(
            DividerItemDecoration(
                this@MasterItemDetailsActivity,
                DividerItemDecoration.VERTICAL
            )
        )
        recyclerViewSuppliers.adapter = itemDetailsSuppliersAdapter
        // Same arrangement as the customer list. It writes the same currentPage, startLimit,
        // isLoading and isLastPage fields, which only works because one list tab is visible at a
        // time.
        recyclerViewSuppliers.addOnScrollListener(
            object : PaginationListener(linearLayoutManagerTwo, linearLayoutManagerTwo) {
                override fun isLastPage(): Boolean {
                    return this@MasterItemDetailsActivity.isLastPage
                }

                override fun isLoading(): Boolean {
                    return this@MasterItemDetailsActivity.isLoading
                }

                override fun loadMoreItems() {
                    this@MasterItemDetailsActivity.isLoading = true
                    currentPage += 1
                    startLimit += 15
                    callSuppliers()
                }
            }
        )

        // isRefreshing is cleared as soon as the reload starts, so the swipe spinner does not wait
        // for the response.
        swipeToRefresh.setOnRefreshListener {
            refreshCurrent()
            swipeToRefresh.isRefreshing = false
        }

        showSummary()
    }

    // Going through the show methods, not straight to the call methods, is what clears the old
    // rows and resets paging before a new range is fetched.
    private fun refreshCurrent()
    {
        when (screenStatus) {
            0 -> showSummary()
            1 -> showCustomers()
            2 -> showSuppliers()
        }
    }

    // The label is wrapped in <u> and parsed by Html.fromHtml so it shows underlined. The three
    // click listeners are set again on every call, and each call replaces the previous ones.
    private fun updateFinancialYear(yearText: String)
    {
        if (tvDate != null) {
            tvDate.text = Html.fromHtml("<u>$yearText</u>")
        }
        tvDate.setOnClickListener { chooseFilter() }
        ivArrowLeft.setOnClickListener { decreaseYear() }
        ivArrowRight.setOnClickListener { increaseYear() }
    }

    // Moves the local calendar forward one year, then asks FinancialYearHelper for that year's
    // start and end. After chooseFilter has reset currentCalendar, the step starts from the moment
    // the filter was picked.
    private fun increaseYear()
    {
        currentCalendar[Calendar.YEAR] = currentCalendar[Calendar.YEAR] + 1
        startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        refreshCurrent()
    }

    // Mirror of increaseYear, stepping back one year before recomputing the range, the header and
    // the active tab.
    private fun decreaseYear()
    {
        currentCalendar[Calendar.YEAR] = currentCalendar[Calendar.YEAR] - 1
        startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        refreshCurrent()
    }

    // Unlike the list tabs, this tab has no paging fields to reset. Its rows are cleared before
    // the request, so the old figures disappear even if the request then fails.
    private fun showSummary()
    {
        screenStatus = 0
        llRight.visibility = View.INVISIBLE
        recyclerViewSummary.visibility = View.VISIBLE
        recyclerViewCustomers.visibility = View.GONE
        recyclerViewSuppliers.visibility = View.GONE
        tvSummary.setBackgroundColor(resources.getColor(R.color.colorPrimary))
        tvCustomers.setBackgroundColor(resources.getColor(R.color.colorWhite))
        tvSuppliers.setBackgroundColor(resources.getColor(R.color.colorWhite))
        tvSummary.setTextColor(resources.getColor(R.color.colorWhite))
        tvCustomers.setTextColor(resources.getColor(R.color.colorPrimary))
        tvSuppliers.setTextColor(resources.getColor(R.color.colorPrimary))
        itemDetailsSummaryModels.clear()
        itemDetailsSummaryAdapter.notifyDataSetChanged()
        callSummary()
    }

    // Sends searchTerm and the date range with no offset or limit, so the whole summary comes back
    // in one response.
    private fun callSummary()
    {
        val jsonObject = JsonObject()
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("searchTerm", searchTerm)
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)
        jsonObject.addProperty("itemName", itemName)

        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callPostApi(this@MasterItemDetailsActivity,
            WebLinks.getUrl("Items/getItemWiseSummary"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String)
                {
                    // org.json's getJSONObject, getJSONArray and getString throw JSONException
                    // when a key is missing. Only "summary" is checked first, and its absence just
                    // leaves the list empty.
                    val jsonObject = JSONObject(response)
                    val dataObject = jsonObject.getJSONObject("data")
                    if (dataObject.has("summary"))
                    {
                        val summaryArray = dataObject.getJSONArray("summary")
                        for (i in 0 until summaryArray.length()) {
                            val name = summaryArray.getJSONObject(i).getString("name")
                            val total = summaryArray.getJSONObject(i).getString("total")
                            val last = summaryArray.getJSONObject(i).getString("last")
                            // Each row starts with id "0" and the sales icon. The chain below
                            // swaps the icon only for Purchase, Receipt and Payment, so every
                            // other name keeps ic_sales.
                            val itemDetailsSummaryModel =
                                ItemDetailsSummaryModel("0", name, total, last, R.drawable.ic_sales)
                            // Names are matched case-insensitively by lowercasing both sides with
                            // the default locale, so "SALES" from the server matches as well.
                            if (itemDetailsSummaryModel.name.lowercase(Locale.getDefault()) == "Sales".lowercase(
                                    Locale.getDefault()
                                )
                            ) {
                                itemDetailsSummaryModel.image = R.drawable.ic_sales
                            }
                            else if (itemDetailsSummaryModel.name.lowercase(Locale.getDefault()) == "Purchase".lowercase(
                                    Locale.getDefault()
                                )
                            ) {
                                itemDetailsSummaryModel.image = R.drawable.ic_purchase
                            }
                            else if (itemDetailsSummaryModel.name.lowercase(Locale.getDefault()) == "Receipt".lowercase(
                                    Locale.getDefault()
                                )
                            ) {
                                itemDetailsSummaryModel.image = R.drawable.ic_receipt
                            }
                            else if (itemDetailsSummaryModel.name.lowercase(Locale.getDefault()) == "Payment".lowercase(
                                    Locale.getDefault()
                                )
                            ) {
                                itemDetailsSummaryModel.image = R.drawable.ic_payment
                            }
                            // Admins keep every row. Any other user keeps a row only if its name
                            // matches one of the checks below and the matching read flag is set,
                            // so names outside this set are dropped. A row matches at most one
                            // name, so it is never added twice. For example, with only readSales
                            // and readPayment set, a response of Sales, Purchase and Payment keeps
                            // Sales and Payment.
                            if (ApplicationLoader.getInstance().admin) {
                                itemDetailsSummaryModels.add(itemDetailsSummaryModel)
                            } else {
                                if (ApplicationLoader.getInstance().readSales) {
                                    if (itemDetailsSummaryModel.name.lowercase(Locale.getDefault()) == "Sales".lowercase(Locale.getDefault())) {
                                        itemDetailsSummaryModels.add(itemDetailsSummaryModel)
                                    }
                                }
                                if (ApplicationLoader.getInstance().readPurchase) {
                                    if (itemDetailsSummaryModel.name.lowercase(Locale.getDefault()) == "Purchase".lowercase(Locale.getDefault())) {
                                        itemDetailsSummaryModels.add(itemDetailsSummaryModel)
                                    }
                                }
                                if (ApplicationLoader.getInstance().readReceipt) {
                                    if (itemDetailsSummaryModel.name.lowercase(Locale.getDefault()) == "Receipt".lowercase(Locale.getDefault())) {
                                        itemDetailsSummaryModels.add(itemDetailsSummaryModel)
                                    }
                                }
                                if (ApplicationLoader.getInstance().readPayment) {
                                    if (itemDetailsSummaryModel.name.lowercase(Locale.getDefault()) == "Payment".lowercase(Locale.getDefault())) {
                                        itemDetailsSummaryModels.add(itemDetailsSummaryModel)
                                    }
                                }
                                if (ApplicationLoader.getInstance().readCash) {
                                    if (itemDetailsSummaryModel.name.lowercase(Locale.getDefault()) == "Cash".lowercase(Locale.getDefault())) {
                                        itemDetailsSummaryModels.add(itemDetailsSummaryModel)
                                    }
                                }
                                if (ApplicationLoader.getInstance().readBank) {
                                    if (itemDetailsSummaryModel.name.lowercase(Locale.getDefault()) == "bank".lowercase(Locale.getDefault())) {
                                        itemDetailsSummaryModels.add(itemDetailsSummaryModel)
                                    }
                                }
                                if (ApplicationLoader.getInstance().readContra) {
                                    if (itemDetailsSummaryModel.name.lowercase(Locale.getDefault()) == "Contra".lowercase(Locale.getDefault())) {
                                        itemDetailsSummaryModels.add(itemDetailsSummaryModel)
                                    }
                                }
                                if (ApplicationLoader.getInstance().readJournal) {
                                    if (itemDetailsSummaryModel.name.lowercase(Locale.getDefault()) == "Journal".lowercase(Locale.getDefault())) {
                                        itemDetailsSummaryModels.add(itemDetailsSummaryModel)
                                    }
                                }
                                if (ApplicationLoader.getInstance().readCreditNote) {
                                    if (itemDetailsSummaryModel.name.lowercase(Locale.getDefault()) == "Credit Note".lowercase(Locale.getDefault())) {
                                        itemDetailsSummaryModels.add(itemDetailsSummaryModel)
                                    }
                                }
                                if (ApplicationLoader.getInstance().readDebitNote) {
                                    if (itemDetailsSummaryModel.name.lowercase(Locale.getDefault()) == "Debit Note".lowercase(Locale.getDefault())) {
                                        itemDetailsSummaryModels.add(itemDetailsSummaryModel)
                                    }
                                }
                                if (ApplicationLoader.getInstance().readSalesOrder) {
                                    if (itemDetailsSummaryModel.name.lowercase(Locale.getDefault()) == "Sales Order".lowercase(Locale.getDefault())) {
                                        itemDetailsSummaryModels.add(itemDetailsSummaryModel)
                                    }
                                }
                                if (ApplicationLoader.getInstance().readPurchaseOrder) {
                                    if (itemDetailsSummaryModel.name.lowercase(Locale.getDefault()) == "Purchase Order".lowercase(Locale.getDefault())) {
                                        itemDetailsSummaryModels.add(itemDetailsSummaryModel)
                                    }
                                }
                            }
                        }
                        // String.compareTo orders by character code, so uppercase sorts before
                        // lowercase and "Payment" comes before "Sales". The sort runs only when
                        // "summary" was present.
                        Collections.sort(itemDetailsSummaryModels, object : Comparator<ItemDetailsSummaryModel> {
                            override fun compare(o1: ItemDetailsSummaryModel, o2: ItemDetailsSummaryModel): Int {
                                return o1.name.compareTo(o2.name)
                            }
                        })
                    }
                    // tvNoData appears both when "summary" was missing and when every row was
                    // filtered out by the permission checks.
                    itemDetailsSummaryAdapter.notifyDataSetChanged()
                    if (itemDetailsSummaryModels.size == 0) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerViewSummary.visibility = View.GONE
                    } else {
                        tvNoData.visibility = View.GONE
                        recyclerViewSummary.visibility = View.VISIBLE
                    }
                }

                // showSummary has already cleared the list, so this notify shows it empty behind
                // the no-data message.
                override fun onFailure(errorMessage: String)
                {
                    itemDetailsSummaryAdapter.notifyDataSetChanged()
                    tvNoData.visibility = View.VISIBLE
                    recyclerViewSummary.visibility = View.GONE
                }
            })
    }

    // The paging fields are reset before callCustomers because that request reads startLimit
    // straight from the field.
    private fun showCustomers()
    {
        screenStatus = 1
        llRight.visibility = View.VISIBLE
        recyclerViewSummary.visibility = View.GONE
        recyclerViewCustomers.visibility = View.VISIBLE
        recyclerViewSuppliers.visibility = View.GONE
        tvSummary.setBackgroundColor(resources.getColor(R.color.colorWhite))
        tvCustomers.setBackgroundColor(resources.getColor(R.color.colorPrimary))
        tvSuppliers.setBackgroundColor(resources.getColor(R.color.colorWhite))
        tvSummary.setTextColor(resources.getColor(R.color.colorPrimary))
        tvCustomers.setTextColor(resources.getColor(R.color.colorWhite))
        tvSuppliers.setTextColor(resources.getColor(R.color.colorPrimary))
        itemDetailsCustomersModels.clear()
        itemDetailsCustomersAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false
        callCustomers()
    }

    // Called for the first page from showCustomers and for later pages from loadMoreItems. The
    // single "Sales" entry in vouchersType is what separates it from callSuppliers on the same
    // endpoint.
    fun callCustomers()
    {
        val jsonObject = JsonObject()
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        val vouchersTypeArray = JsonArray()
        vouchersTypeArray.add("Sales")
        jsonObject.add("vouchersType", vouchersTypeArray)
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)
        jsonObject.addProperty("startLimit", startLimit.toString())
        jsonObject.addProperty("endLimit", endLimit.toString())
        jsonObject.addProperty("searchTerm", searchTerm)
        jsonObject.addProperty("itemName", itemName)
        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callPostApi(this@MasterItemDetailsActivity,
            WebLinks.getUrl("Items/getItemWiseSuppliersOrCustomers"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String)
                {
                    // isLoading is cleared before the body is parsed, so the scroll listener's
                    // isLoading override reports false again from here on.
                    isLoading = false
                    val jsonObject = JSONObject(response)
                    val dataObj = jsonObject.getJSONObject("data")
                    val itemDetailsArray = dataObj.getJSONArray("itemDetails")
                    // removeLoadingFooter is called before the new rows are appended, and
                    // addLoadingFooter is called after them only when more rows remain.
                    itemDetailsCustomersAdapter.removeLoadingFooter()
                    for (i in 0 until itemDetailsArray.length()) {
                        // The cast throws ClassCastException if an element of "itemDetails" is not
                        // a JSON object.
                        val itemDetailsObj = itemDetailsArray[i] as JSONObject
                        // The empty string fills the first constructor slot. The response's
                        // "itemName" here is the counterparty's name, which
                        // onItemClickListenerCustomers later sends as the "name" extra.
                        itemDetailsCustomersModels.add(
                            ItemDetailsCustomersModel(
                                "",
                                itemDetailsObj.getString("itemName"),
                                itemDetailsObj.getString("totalAmount"),
                                itemDetailsObj.getString("lastSold"),
                                itemDetailsObj.getString("totalQuantity"),
                                itemDetailsObj.getString("lastRate")
                            )
                        )
                    }
                    // Later pages keep the first page's total, so a change in the server's count
                    // mid-scroll is not picked up.
                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES = dataObj.getInt("totalCounts")
                    }
                    // With totalCounts 40, page 1 leaves 15 rows, and since 40 > 15 and
                    // currentPage 1 <= 40 a footer is added. Page 3 brings the rows to 40, 40 > 40
                    // is false, and isLastPage becomes true. A totalCounts of 0 also lands in the
                    // outer else.
                    if (TOTAL_PAGES > itemDetailsCustomersModels.size) {
                        if (currentPage <= TOTAL_PAGES) {
                            itemDetailsCustomersAdapter.addLoadingFooter()
                        } else {
                            isLastPage = true
                            itemDetailsCustomersAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        itemDetailsCustomersAdapter.removeLoadingFooter()
                    }
                    itemDetailsCustomersAdapter.notifyDataSetChanged()
                    if (itemDetailsCustomersModels.size == 0) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerViewCustomers.visibility = View.GONE
                    } else {
                        tvNoData.visibility = View.GONE
                        recyclerViewCustomers.visibility = View.VISIBLE
                    }
                }

                // Setting isLastPage stops any further scroll loading until a show method resets
                // it. Hiding the RecyclerView also hides rows loaded by earlier pages.
                override fun onFailure(errorMessage: String)
                {
                    isLastPage = true
                    itemDetailsCustomersAdapter.removeLoadingFooter()
                    tvNoData.visibility = View.VISIBLE
                    recyclerViewCustomers.visibility = View.GONE
                }
            })
    }

    // Same steps as showCustomers for tab 2, resetting the shared paging fields before
    // callSuppliers reads them.
    private fun showSuppliers()
    {
        screenStatus = 2
        llRight.visibility = View.VISIBLE
        recyclerViewSummary.visibility = View.GONE
        recyclerViewCustomers.visibility = View.GONE
        recyclerViewSuppliers.visibility = View.VISIBLE
        tvSummary.setBackgroundColor(resources.getColor(R.color.colorWhite))
        tvCustomers.setBackgroundColor(resources.getColor(R.color.colorWhite))
        tvSuppliers.setBackgroundColor(resources.getColor(R.color.colorPrimary))
        tvSummary.setTextColor(resources.getColor(R.color.colorPrimary))
        tvCustomers.setTextColor(resources.getColor(R.color.colorPrimary))
        tvSuppliers.setTextColor(resources.getColor(R.color.colorWhite))
        itemDetailsSuppliersModels.clear()
        itemDetailsSuppliersAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false
        callSuppliers()
    }

    // Same request as callCustomers except vouchersType holds "Purchase" and rows go to the
    // supplier list. The same response keys are read, including "lastSold".
    fun callSuppliers()
    {
        val jsonObject = JsonObject()
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        val vouchersTypeArray = JsonArray()
        vouchersTypeArray.add("Purchase")
        jsonObject.add("vouchersType", vouchersTypeArray)
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)
        jsonObject.addProperty("startLimit", startLimit.toString())
        jsonObject.addProperty("endLimit", endLimit.toString())
        jsonObject.addProperty("searchTerm", searchTerm)
        jsonObject.addProperty("itemName", itemName)
        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callPostApi(this@MasterItemDetailsActivity,
            WebLinks.getUrl("Items/getItemWiseSuppliersOrCustomers"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String)
                {
                    isLoading = false
                    val jsonObject = JSONObject(response)
                    val dataObj = jsonObject.getJSONObject("data")
                    val itemDetailsArray = dataObj.getJSONArray("itemDetails")
                    itemDetailsSuppliersAdapter.removeLoadingFooter()
                    for (i in 0 until itemDetailsArray.length()) {
                        val itemDetailsObj = itemDetailsArray[i] as JSONObject
                        itemDetailsSuppliersModels.add(
                            ItemDetailsSuppliersModel(
                                "",
                                itemDetailsObj.getString("itemName"),
                                itemDetailsObj.getString("totalAmount"),
                                itemDetailsObj.getString("lastSold"),
                                itemDetailsObj.getString("totalQuantity"),
                                itemDetailsObj.getString("lastRate")
                            )
                        )
                    }
                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES = dataObj.getInt("totalCounts")
                    }
                    // Same paging decision as the customer callback, measured against the supplier
                    // row count.
                    if (TOTAL_PAGES > itemDetailsSuppliersModels.size) {
                        if (currentPage <= TOTAL_PAGES) {
                            itemDetailsSuppliersAdapter.addLoadingFooter()
                        } else {
                            isLastPage = true
                            itemDetailsSuppliersAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        itemDetailsSuppliersAdapter.removeLoadingFooter()
                    }
                    itemDetailsSuppliersAdapter.notifyDataSetChanged()
                    if (itemDetailsSuppliersModels.size == 0) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerViewSuppliers.visibility = View.GONE
                    } else {
                        tvNoData.visibility = View.GONE
                        recyclerViewSuppliers.visibility = View.VISIBLE
                    }
                }

                // As with customers, a failure ends paging until the tab is shown again and hides
                // rows already loaded.
                override fun onFailure(errorMessage: String)
                {
                    isLastPage = true
                    itemDetailsSuppliersAdapter.removeLoadingFooter()
                    tvNoData.visibility = View.VISIBLE
                    recyclerViewSuppliers.visibility = View.GONE
                }
            })
    }

    // position indexes the sorted, permission-filtered list the adapter was given, so the row's
    // name, for example "Purchase", is passed on as "vouchersType" together with the current
    // range.
    private val onItemClickListenerSummary = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            val intent =
                Intent(this@MasterItemDetailsActivity, MasterSummaryDetailsVoucherActivity::class.java)
            intent.putExtra("itemName", itemName)
            intent.putExtra("vouchersType", itemDetailsSummaryModels[position].name)
            intent.putExtra("startDate", startDate)
            intent.putExtra("endDate", endDate)
            Utility.callActivity(this@MasterItemDetailsActivity, intent)
        }
    }

    // A customer row opens the voucher screen with the fixed type "Sales", the item name and the
    // counterparty name from the row at that position.
    private val onItemClickListenerCustomers = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            val intent =
                Intent(this@MasterItemDetailsActivity, MasterItemDetailsVoucherActivity::class.java)
            intent.putExtra("vouchersType", "Sales")
            intent.putExtra("itemName", itemName)
            intent.putExtra("name", itemDetailsCustomersModels[position].itemName)
            intent.putExtra("startDate", startDate)
            intent.putExtra("endDate", endDate)
            Utility.callActivity(this@MasterItemDetailsActivity, intent)
        }
    }

    // Supplier counterpart of the customer click, with the fixed type "Purchase".
    private val onItemClickListenerSuppliers = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            val intent =
                Intent(this@MasterItemDetailsActivity, MasterItemDetailsVoucherActivity::class.java)
            intent.putExtra("vouchersType", "Purchase")
            intent.putExtra("itemName", itemName)
            intent.putExtra("name", itemDetailsSuppliersModels[position].itemName)
            intent.putExtra("startDate", startDate)
            intent.putExtra("endDate", endDate)
            Utility.callActivity(this@MasterItemDetailsActivity, intent)
        }
    }

    // The dialog lists R.array.filter_array, and the tapped index picks a branch below, so the
    // array's order has to match the when branches. Indexes 0 to 7 set the request dates and the
    // labels and then refresh. Index 8 hands over to the range picker, whose callback does its own
    // refresh.
    private fun chooseFilter()
    {
        val values = resources.getStringArray(R.array.filter_array)
        val dialogBuilder = AlertDialog.Builder(this@MasterItemDetailsActivity)
        // display labels; the request dates go to the activity's startDate/endDate
        var startLabel=""
        var endLabel=""
        dialogBuilder.setItems(values) { _, i ->
            currentCalendar = Calendar.getInstance()
            when (i) {
                // Today as both the start and the end of the range.
                0 -> {
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                // Calendar is lenient here, so day 1 minus 1 rolls back to the last day of the
                // previous month.
                1 -> {
                    currentCalendar[Calendar.DATE] = currentCalendar[Calendar.DATE] - 1
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                2 -> {
                    // The week is set to start on Sunday whatever the locale, so the range runs
                    // from Sunday to Saturday of the current week.
                    currentCalendar.firstDayOfWeek = Calendar.SUNDAY
                    currentCalendar[Calendar.DAY_OF_WEEK] = Calendar.SUNDAY
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    currentCalendar[Calendar.DAY_OF_WEEK] = Calendar.SATURDAY
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                // getActualMaximum(Calendar.DATE) gives the real length of the month, 28 to 31, so
                // the range ends on that month's last day.
                3 -> {
                    currentCalendar[Calendar.DAY_OF_MONTH] = 1
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    currentCalendar[Calendar.DAY_OF_MONTH] =
                        currentCalendar.getActualMaximum(Calendar.DATE)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                // Lenient rolling means January minus one month becomes December of the previous
                // year.
                4 -> {
                    currentCalendar[Calendar.MONTH] = currentCalendar[Calendar.MONTH] - 1
                    currentCalendar[Calendar.DAY_OF_MONTH] = 1
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    currentCalendar[Calendar.DAY_OF_MONTH] =
                        currentCalendar.getActualMaximum(Calendar.DATE)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                5 -> {
                    // Calendar.MONTH is zero-based, so August, value 7, gives 7 / 3 + 1 = 3, the
                    // July to September quarter. These are calendar quarters, unlike the
                    // financial-year options 6 and 7.
                    val quarter = currentCalendar[Calendar.MONTH] / 3 + 1
                    when (quarter) {
                        1 -> {
                            // The day is set to 1 before the month changes, so a late day such as
                            // the 31st cannot spill into the month after the quarter's first
                            // month.
                            currentCalendar[Calendar.DAY_OF_MONTH] = 1
                            currentCalendar[Calendar.MONTH] = Calendar.JANUARY
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            startLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                            currentCalendar[Calendar.MONTH] = Calendar.MARCH
                            currentCalendar[Calendar.DAY_OF_MONTH] =
                                currentCalendar.getActualMaximum(Calendar.DATE)
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            endLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }
                        2 -> {
                            currentCalendar[Calendar.DAY_OF_MONTH] = 1
                            currentCalendar[Calendar.MONTH] = Calendar.APRIL
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            startLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                            currentCalendar[Calendar.MONTH] = Calendar.JUNE
                            currentCalendar[Calendar.DAY_OF_MONTH] =
                                currentCalendar.getActualMaximum(Calendar.DATE)
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            endLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }
                        3 -> {
                            currentCalendar[Calendar.DAY_OF_MONTH] = 1
                            currentCalendar[Calendar.MONTH] = Calendar.JULY
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            startLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                            currentCalendar[Calendar.MONTH] = Calendar.SEPTEMBER
                            currentCalendar[Calendar.DAY_OF_MONTH] =
                                currentCalendar.getActualMaximum(Calendar.DATE)
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            endLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }
                        4 -> {
                            currentCalendar[Calendar.DAY_OF_MONTH] = 1
                            currentCalendar[Calendar.MONTH] = Calendar.OCTOBER
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            startLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                            currentCalendar[Calendar.MONTH] = Calendar.DECEMBER
                            currentCalendar[Calendar.DAY_OF_MONTH] =
                                currentCalendar.getActualMaximum(Calendar.DATE)
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            endLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }
                    }
                }
                // Uses FinancialYearHelper for the financial year that contains today, giving both
                // the request dates and the labels.
                6 -> {
                    startDate = FinancialYearHelper.displayFinancialStartDate(
                        currentCalendar,
                        "yyyy-MM-dd"
                    )
                    startLabel =
                        FinancialYearHelper.displayFinancialStartDate(currentCalendar, "dd MMM yy")
                    endDate = FinancialYearHelper.displayFinancialEndDate(
                        currentCalendar,
                        "yyyy-MM-dd"
                    )
                    endLabel = FinancialYearHelper.displayFinancialEndDate(
                        currentCalendar,
                        "dd MMM yy"
                    )
                }
                // Steps the fresh calendar back one year first, so the helper returns the previous
                // financial year.
                7 -> {
                    currentCalendar[Calendar.YEAR] = currentCalendar[Calendar.YEAR] - 1
                    startDate = FinancialYearHelper.displayFinancialStartDate(
                        currentCalendar,
                        "yyyy-MM-dd"
                    )
                    startLabel =
                        FinancialYearHelper.displayFinancialStartDate(currentCalendar, "dd MMM yy")
                    endDate = FinancialYearHelper.displayFinancialEndDate(
                        currentCalendar,
                        "yyyy-MM-dd"
                    )
                    endLabel = FinancialYearHelper.displayFinancialEndDate(
                        currentCalendar,
                        "dd MMM yy"
                    )
                }
                // The picker shows immediately while the dialog's click handling goes on, so the
                // refresh is left to onRangeDateSelectedListener.
                8 -> {
                    this@MasterItemDetailsActivity.openStartDatePicker()
                }
            }
            // The labels use "dd MMM yy" and are uppercased, so the header reads as "DD MON YY To
            // DD MON YY" in place of the financial-year text.
            if (i != 8) {
                updateFinancialYear("${startLabel.uppercase(Locale.getDefault())} To ${endLabel.uppercase(Locale.getDefault())}")
                refreshCurrent()
            }
        }
        val inflater = layoutInflater
        // This tvTitle belongs to the inflated dialog_title view, not to the activity's toolbar
        // title of the same id.
        val title = inflater.inflate(R.layout.dialog_title, null)
        title.tvTitle.setText(R.string.str_select_time)
        dialogBuilder.setCustomTitle(title)
        dialogBuilder.create().show()
    }

    // The current range is parsed back into Calendars to preset the picker, passing the zero-based
    // MONTH values unchanged.
    private fun openStartDatePicker()
    {
        val startCalendar = DateHelper.getFormattedCalendar("yyyy-MM-dd", startDate)
        val endCalendar = DateHelper.getFormattedCalendar("yyyy-MM-dd", endDate)
        val spinnerDatePickerDialogBuilder =
            RangeSpinnerDatePickerDialogBuilder()
                .context(this@MasterItemDetailsActivity)
                .callback(onRangeDateSelectedListener)
                .spinnerTheme(R.style.DatePickerSpinner)
                .startDate(
                    startCalendar[Calendar.YEAR],
                    startCalendar[Calendar.MONTH],
                    startCalendar[Calendar.DATE]
                )
                .endDate(
                    endCalendar[Calendar.YEAR],
                    endCalendar[Calendar.MONTH],
                    endCalendar[Calendar.DATE]
                )

        spinnerDatePickerDialogBuilder.build().show()
    }

    // The local startDate and endDate hold only the display labels. The activity's request dates
    // are written through this@MasterItemDetailsActivity.
    private val onRangeDateSelectedListener = object : OnRangeDateSelectedListener {
        override fun onRangeSelectedClick(
            sDay: Int,
            sMonth: Int,
            sYear: Int,
            eDay: Int,
            eMonth: Int,
            eYear: Int
        )
        {
            LogHelper.e("$sYear $sMonth $sDay $eYear $eMonth $eDay")
            var startDate = ""
            var endDate = ""

            // getInstance keeps today's time of day, and only the year, month and day are
            // replaced. sMonth goes straight into Calendar.MONTH, so it is read as zero-based, the
            // same form openStartDatePicker passed in.
            val sCalender = Calendar.getInstance()
            sCalender[Calendar.YEAR] = sYear
            sCalender[Calendar.MONTH] = sMonth
            sCalender[Calendar.DATE] = sDay

            val eCalender = Calendar.getInstance()
            eCalender[Calendar.YEAR] = eYear
            eCalender[Calendar.MONTH] = eMonth
            eCalender[Calendar.DATE] = eDay

            // When DateHelper.compareDate returns true the two picks are kept in order. Otherwise
            // they are swapped, so the second pick becomes the start.
            if (DateHelper.compareDate(sCalender.time, eCalender.time)) {
                this@MasterItemDetailsActivity.startDate =
                    DateHelper.getFormattedDate("yyyy-MM-dd", sCalender)
                startDate = DateHelper.getFormattedDate("dd MMM yy", sCalender)
                this@MasterItemDetailsActivity.endDate =
                    DateHelper.getFormattedDate("yyyy-MM-dd", eCalender)
                endDate = DateHelper.getFormattedDate("dd MMM yy", eCalender)
            } else {
                this@MasterItemDetailsActivity.startDate =
                    DateHelper.getFormattedDate("yyyy-MM-dd", eCalender)
                startDate = DateHelper.getFormattedDate("dd MMM yy", eCalender)
                this@MasterItemDetailsActivity.endDate = DateHelper.getFormattedDate("yyyy-MM-dd", sCalender)
                endDate = DateHelper.getFormattedDate("dd MMM yy", sCalender)
            }
            updateFinancialYear("${startDate.uppercase(Locale.getDefault())} To ${endDate.uppercase(Locale.getDefault())}")
            refreshCurrent()
        }
    }

    // Differs from refreshCurrent only for the list tabs, which go through the search variants.
    // The summary has no such variant and reloads through showSummary, which also sends
    // searchTerm.
    private fun refreshCurrentForSearch()
    {
        when (screenStatus) {
            0 -> showSummary()
            1 -> showCustomersForSearch()
            2 -> showSuppliersForSearch()
        }
    }

    // Resets the tab and paging exactly as showCustomers does, but sends its own first-page
    // request that passes isLoader. Later pages still come from loadMoreItems through
    // callCustomers, carrying the same searchTerm.
    private fun showCustomersForSearch()
    {
        screenStatus = 1
        llRight.visibility = View.VISIBLE
        recyclerViewSummary.visibility = View.GONE
        recyclerViewCustomers.visibility = View.VISIBLE
        recyclerViewSuppliers.visibility = View.GONE
        tvSummary.setBackgroundColor(resources.getColor(R.color.colorWhite))
        tvCustomers.setBackgroundColor(resources.getColor(R.color.colorPrimary))
        tvSuppliers.setBackgroundColor(resources.getColor(R.color.colorWhite))
        tvSummary.setTextColor(resources.getColor(R.color.colorPrimary))
        tvCustomers.setTextColor(resources.getColor(R.color.colorWhite))
        tvSuppliers.setTextColor(resources.getColor(R.color.colorPrimary))
        itemDetailsCustomersModels.clear()
        itemDetailsCustomersAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false

        val jsonObject = JsonObject()
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        val vouchersTypeArray = JsonArray()
        vouchersTypeArray.add("Sales")
        jsonObject.add("vouchersType", vouchersTypeArray)
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)
        jsonObject.addProperty("startLimit", startLimit.toString())
        jsonObject.addProperty("endLimit", endLimit.toString())
        jsonObject.addProperty("searchTerm", searchTerm)
        jsonObject.addProperty("itemName", itemName)

        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callPostApi(
            this@MasterItemDetailsActivity,
            WebLinks.getUrl("Items/getItemWiseSuppliersOrCustomers"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // Keystrokes can leave several requests in flight. Clearing again here makes
                    // each response replace the rows instead of adding to them, so the list holds
                    // only the rows of the last response processed.
                    itemDetailsCustomersModels.clear()
                    itemDetailsCustomersAdapter.notifyDataSetChanged()
                    isLoading = false
                    val jsonObject = JSONObject(response)
                    val dataObj = jsonObject.getJSONObject("data")
                    val itemDetailsArray = dataObj.getJSONArray("itemDetails")
                    itemDetailsCustomersAdapter.removeLoadingFooter()
                    for (i in 0 until itemDetailsArray.length()) {
                        val itemDetailsObj = itemDetailsArray[i] as JSONObject
                        itemDetailsCustomersModels.add(
                            ItemDetailsCustomersModel(
                                "",
                                itemDetailsObj.getString("itemName"),
                                itemDetailsObj.getString("totalAmount"),
                                itemDetailsObj.getString("lastSold"),
                                itemDetailsObj.getString("totalQuantity"),
                                itemDetailsObj.getString("lastRate")
                            )
                        )
                    }
                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES = dataObj.getInt("totalCounts")
                    }
                    if (TOTAL_PAGES > itemDetailsCustomersModels.size) {
                        if (currentPage <= TOTAL_PAGES) {
                            itemDetailsCustomersAdapter.addLoadingFooter()
                        } else {
                            isLastPage = true
                            itemDetailsCustomersAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        itemDetailsCustomersAdapter.removeLoadingFooter()
                    }
                    itemDetailsCustomersAdapter.notifyDataSetChanged()
                    if (itemDetailsCustomersModels.size == 0) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerViewCustomers.visibility = View.GONE
                    } else {
                        tvNoData.visibility = View.GONE
                        recyclerViewCustomers.visibility = View.VISIBLE
                    }
                }

                // Same failure handling as callCustomers: paging stops and the list is hidden
                // behind tvNoData.
                override fun onFailure(errorMessage: String) {
                    isLastPage = true
                    itemDetailsCustomersAdapter.removeLoadingFooter()
                    tvNoData.visibility = View.VISIBLE
                    recyclerViewCustomers.visibility = View.GONE
                }
            },
            isLoader
        )
    }

    // Supplier counterpart of showCustomersForSearch, with vouchersType "Purchase" and the same
    // shared paging reset.
    private fun showSuppliersForSearch()
    {
        screenStatus = 2
        llRight.visibility = View.VISIBLE
        recyclerViewSummary.visibility = View.GONE
        recyclerViewCustomers.visibility = View.GONE
        recyclerViewSuppliers.visibility = View.VISIBLE
        tvSummary.setBackgroundColor(resources.getColor(R.color.colorWhite))
        tvCustomers.setBackgroundColor(resources.getColor(R.color.colorWhite))
        tvSuppliers.setBackgroundColor(resources.getColor(R.color.colorPrimary))
        tvSummary.setTextColor(resources.getColor(R.color.colorPrimary))
        tvCustomers.setTextColor(resources.getColor(R.color.colorPrimary))
        tvSuppliers.setTextColor(resources.getColor(R.color.colorWhite))
        itemDetailsSuppliersModels.clear()
        itemDetailsSuppliersAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false

        val jsonObject = JsonObject()
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        val vouchersTypeArray = JsonArray()
        vouchersTypeArray.add("Purchase")
        jsonObject.add("vouchersType", vouchersTypeArray)
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)
        jsonObject.addProperty("startLimit", startLimit.toString())
        jsonObject.addProperty("endLimit", endLimit.toString())
        jsonObject.addProperty("searchTerm", searchTerm)
        jsonObject.addProperty("itemName", itemName)

        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callPostApi(
            this@MasterItemDetailsActivity,
            WebLinks.getUrl("Items/getItemWiseSuppliersOrCustomers"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // Same replace-not-append step as the customer search, so overlapping
                    // responses do not mix their rows.
                    itemDetailsSuppliersModels.clear()
                    itemDetailsSuppliersAdapter.notifyDataSetChanged()
                    isLoading = false
                    val jsonObject = JSONObject(response)
                    val dataObj = jsonObject.getJSONObject("data")
                    val itemDetailsArray = dataObj.getJSONArray("itemDetails")
                    itemDetailsSuppliersAdapter.removeLoadingFooter()
                    for (i in 0 until itemDetailsArray.length()) {
                        val itemDetailsObj = itemDetailsArray[i] as JSONObject
                        itemDetailsSuppliersModels.add(
                            ItemDetailsSuppliersModel(
                                "",
                                itemDetailsObj.getString("itemName"),
                                itemDetailsObj.getString("totalAmount"),
                                itemDetailsObj.getString("lastSold"),
                                itemDetailsObj.getString("totalQuantity"),
                                itemDetailsObj.getString("lastRate")
                            )
                        )
                    }
                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES = dataObj.getInt("totalCounts")
                    }
                    if (TOTAL_PAGES > itemDetailsSuppliersModels.size) {
                        if (currentPage <= TOTAL_PAGES) {
                            itemDetailsSuppliersAdapter.addLoadingFooter()
                        } else {
                            isLastPage = true
                            itemDetailsSuppliersAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        itemDetailsSuppliersAdapter.removeLoadingFooter()
                    }
                    itemDetailsSuppliersAdapter.notifyDataSetChanged()
                    if (itemDetailsSuppliersModels.size == 0) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerViewSuppliers.visibility = View.GONE
                    } else {
                        tvNoData.visibility = View.GONE
                        recyclerViewSuppliers.visibility = View.VISIBLE
                    }
                }

                override fun onFailure(errorMessage: String) {
                    isLastPage = true
                    itemDetailsSuppliersAdapter.removeLoadingFooter()
                    tvNoData.visibility = View.VISIBLE
                    recyclerViewSuppliers.visibility = View.GONE
                }
            },
            isLoader
        )

    }


    // Empty text clears the term and reloads unfiltered, and three or more characters trigger a
    // search. One or two characters do nothing, so deleting from "abc" to "ab" leaves the list
    // filtered by "abc" until the text is cleared or grows again.
    override fun onQueryTextChange(newText: String): Boolean
    {
        if (newText.isEmpty()) {
            searchTerm = ""
            isLoader = true
            refreshCurrentForSearch()
            return false
        } else if (newText.length > 2) {
            isLoader = false
            searchTerm = newText
            refreshCurrentForSearch()
            return true
        }
        return true
    }

    // Returning false leaves submit handling to the search view. Searching happens only as the
    // text changes.
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    // The first back press only closes an open search. The next one ends the screen through
    // Utility.killActivity.
    override fun onBackPressed() {
        if (searchingView.isSearchOpen)
            searchingView.closeSearch()
        else
            Utility.killActivity(this@MasterItemDetailsActivity)
    }
}
