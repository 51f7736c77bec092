/*
 * Shows the company's vouchers as a paged list and lets the user open one for editing, cancel it,
 * or approve and reject the checked rows; each of these actions reloads the list from the first
 * page. onResume and pull-to-refresh call callCreatedVoucher, which advances loadGeneration,
 * empties the list, resets the paging fields and calls refresh. refresh posts an offset and a page
 * size, appends the parsed rows to the list the adapter also holds, and then sets TOTAL_PAGES,
 * isLastPage and the loading footer. CreatedVoucherScrollListener reads and writes those same
 * public paging fields, then calls refresh after a delay to append the next page. A response, or a
 * delayed page load, whose generation no longer matches loadGeneration is dropped, so rows from a
 * load that was replaced never mix into the new list.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.CreatedVoucherAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnCreatedVoucherItemClickListener
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.CreatedVoucherModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.json.JSONObject
import java.util.Locale

/**
 * Receives the adapter's row callbacks (open, delete, check), each of which comes with a position
 * that indexes createdVoucherModels directly.
 */
class CreatedVoucherActivity : AppCompatActivity(), OnCreatedVoucherItemClickListener {
    /**
     * Built in onCreate around the same createdVoucherModels instance, so every change to that
     * list must be followed by a notify call on this adapter.
     */
    private lateinit var createdVoucherAdapter: CreatedVoucherAdapter

    /**
     * Holds the server's "totalCounts" from the first page of a load and is compared with the
     * number of rows loaded so far, not with a page number; the scroll listener also reads it
     * through getTotalPageCount.
     */
    var TOTAL_PAGES = 0
    /**
     * Set once the loaded rows reach TOTAL_PAGES or a request fails, which makes the scroll
     * listener stop asking for more; callCreatedVoucher and loadMoreItems set it back to false.
     */
    var isLastPage = false
    /**
     * The scroll listener sets this to true before it schedules a page load, and a success for the
     * current generation sets it back to false; onFailure leaves it as it is and sets isLastPage
     * instead.
     */
    var isLoading = false
    /**
     * Equals PAGE_START only for a load started by callCreatedVoucher; loadMoreItems sets it to 1
     * and then adds 1, so every later page sees 2, and TOTAL_PAGES is read only from the first
     * response.
     */
    var currentPage = PAGE_START
    /**
     * Page size, sent as "endLimit" and also the step the scroll listener adds to startLimit, so
     * successive requests start at rows 0, 15, 30 and so on.
     */
    val endLimit = 15
    /**
     * Zero-based offset of the first row to fetch; reset to 0 on each reload and increased by
     * endLimit for each further page.
     */
    var startLimit = 0

    /**
     * The single backing list shared with the adapter; pages are appended in arrival order, and
     * the whole list is cleared on reload, so an adapter position is always an index into it.
     */
    private var createdVoucherModels = ArrayList<CreatedVoucherModel>()

    // Advanced by each reload, so responses to requests sent before it are ignored.
    var loadGeneration = 0

    /**
     * Passed as the last argument of callPostApi for list loads. loadMoreItems sets it to false
     * and nothing in this class sets it back, so once a page has been appended, every later list
     * load from this activity instance passes false, including full reloads.
     */
    var isLoader = true
    /**
     * Sets up the toolbar, the list and the listeners only; the first data request is made by
     * onResume, which always follows onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_created_voucher)

        findViewById<AutoResizeTextView>(R.id.tvTitle)?.text = resources.getString(R.string.str_vouchers)
        // The toolbar's left area goes through the onBackPressed override below, so both back
        // paths close the screen the same way.
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener { onBackPressed() }
        findViewById<LinearLayout>(R.id.llRight).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivRight).setImageResource(R.drawable.ic_action_add)

        // The activity is passed twice, once as the context and once as the
        // OnCreatedVoucherItemClickListener that receives row taps, deletes and checkbox changes.
        createdVoucherAdapter = CreatedVoucherAdapter(this, createdVoucherModels, this)
        val linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager

        val dividerItemDecoration =
            DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(dividerItemDecoration)

        findViewById<RecyclerView>(R.id.recyclerView).adapter = createdVoucherAdapter
        // The scroll listener receives the same LinearLayoutManager for both of its parameters,
        // and it drives paging by changing this activity's public fields and calling refresh.
        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(
            CreatedVoucherScrollListener(
                this, linearLayoutManager, linearLayoutManager
            )
        )

        // A pull restarts loading from the first page; the spinner is cleared right away rather
        // than when the response arrives.
        findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).setOnRefreshListener {
            callCreatedVoucher()
            findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).isRefreshing = false
        }

        // The two buttons differ only in the approvalStatus they send, "1" for approve and "2" for
        // reject, applied to every checked row.
        findViewById<Button>(R.id.btnApprove).setOnClickListener { callCheckApproveReject("1") }
        findViewById<Button>(R.id.btnReject).setOnClickListener { callCheckApproveReject("2") }
    }

    /**
     * Because the list reloads on every resume, coming back from an edit screen refetches from
     * page one, and all checkboxes are cleared as the rows are rebuilt.
     */
    override fun onResume() {
        super.onResume()

        callCreatedVoucher()
    }

    /**
     * Chooses an edit screen from the row's parent type and passes "voucherId" and "voucherNumber"
     * as extras. Rows with isTransfer 1 also get "status" = "COMPLETED". Which rows can be opened
     * depends on the user's role, the transfer state and the approval state. A tap that matches no
     * branch does nothing.
     */
    override fun onItemClick(position: Int) {
        // A cancelled row (isCancelled == 1) ignores taps for every role.
        if (createdVoucherModels[position].isCancelled != 1) {
            // Admins and checkers can open a row whatever its approvalStatus; users who are only
            // makers are handled in the maker branch further down.
            if (ApplicationLoader.getInstance().admin || ApplicationLoader.getInstance().checker) {
                // isTransfer values -1, 0 and 3 open the screen with the two id extras only;
                // isTransfer 1 takes the next branch; any other value, for example 2, opens
                // nothing.
                if (createdVoucherModels[position].isTransfer == -1 || createdVoucherModels[position].isTransfer == 0 || createdVoucherModels[position].isTransfer == 3) {
                    // Both sides are lowercased with the default locale, so the match ignores
                    // case: a parent of "SALES ORDER" becomes "sales order" and takes the order
                    // branch. A parent not listed here opens nothing.
                    when (createdVoucherModels[position].parent.lowercase(Locale.getDefault())) {
                        "Receipt".lowercase(Locale.getDefault()), "Payment".lowercase(Locale.getDefault()) -> {
                            Utility.callActivity(
                                this,
                                UpdateCreatedReceiptPaymentActivity::class.java,
                                "voucherId",
                                createdVoucherModels[position].id,
                                "voucherNumber",
                                createdVoucherModels[position].voucherNumber
                            )
                        }

                        "Sales Order".lowercase(Locale.getDefault()), "Purchase Order".lowercase(Locale.getDefault()) -> {
                            // isAccountingInvoice selects the "Account" variant of the order
                            // screen. The same choice is made for sales/purchase and for
                            // credit/debit notes.
                            if (createdVoucherModels[position].isAccountingInvoice) {
                                Utility.callActivity(
                                    this,
                                    UpdateCreatedOrderAccountActivity::class.java,
                                    "voucherId",
                                    createdVoucherModels[position].id,
                                    "voucherNumber",
                                    createdVoucherModels[position].voucherNumber
                                )
                            } else {
                                Utility.callActivity(
                                    this,
                                    UpdateCreatedOrderActivity::class.java,
                                    "voucherId",
                                    createdVoucherModels[position].id,
                                    "voucherNumber",
                                    createdVoucherModels[position].voucherNumber
                                )
                            }
                        }

                        "Sales".lowercase(Locale.getDefault()), "Purchase".lowercase(Locale.getDefault()) -> {
                            if (createdVoucherModels[position].isAccountingInvoice) {
                                Utility.callActivity(
                                    this,
                                    UpdateCreatedVoucherAccountActivity::class.java,
                                    "voucherId",
                                    createdVoucherModels[position].id,
                                    "voucherNumber",
                                    createdVoucherModels[position].voucherNumber
                                )
                            } else {
                                Utility.callActivity(
                                    this,
                                    UpdateCreatedVoucherActivity::class.java,
                                    "voucherId",
                                    createdVoucherModels[position].id,
                                    "voucherNumber",
                                    createdVoucherModels[position].voucherNumber
                                )
                            }
                        }

                        "Journal".lowercase(Locale.getDefault()) -> {
                            Utility.callActivity(
                                this,
                                UpdateCreatedJournalActivity::class.java,
                                "voucherId",
                                createdVoucherModels[position].id,
                                "voucherNumber",
                                createdVoucherModels[position].voucherNumber
                            )
                        }

                        "Contra".lowercase(Locale.getDefault()) -> {
                            Utility.callActivity(
                                this,
                                UpdateCreatedContraActivity::class.java,
                                "voucherId",
                                createdVoucherModels[position].id,
                                "voucherNumber",
                                createdVoucherModels[position].voucherNumber
                            )
                        }

                        "Credit Note".lowercase(Locale.getDefault()), "Debit Note".lowercase(Locale.getDefault()) -> {
                            if (createdVoucherModels[position].isAccountingInvoice) {
                                Utility.callActivity(
                                    this,
                                    UpdateCreatedCreditNoteDebitNoteAccountActivity::class.java,
                                    "voucherId",
                                    createdVoucherModels[position].id,
                                    "voucherNumber",
                                    createdVoucherModels[position].voucherNumber
                                )
                            } else {
                                Utility.callActivity(
                                    this,
                                    UpdateCreatedCreditNoteDebitNoteActivity::class.java,
                                    "voucherId",
                                    createdVoucherModels[position].id,
                                    "voucherNumber",
                                    createdVoucherModels[position].voucherNumber
                                )
                            }
                        }
                    }
                } else if (createdVoucherModels[position].isTransfer == 1) {
                    // Same parent-to-screen mapping as above; the only difference is the extra
                    // "status" = "COMPLETED" pair passed to each screen.
                    when (createdVoucherModels[position].parent.lowercase(Locale.getDefault())) {
                        "Receipt".lowercase(Locale.getDefault()), "Payment".lowercase(Locale.getDefault()) -> {
                            Utility.callActivity(
                                this,
                                UpdateCreatedReceiptPaymentActivity::class.java,
                                "voucherId",
                                createdVoucherModels[position].id,
                                "voucherNumber",
                                createdVoucherModels[position].voucherNumber,
                                "status",
                                "COMPLETED"
                            )
                        }

                        "Sales Order".lowercase(Locale.getDefault()), "Purchase Order".lowercase(Locale.getDefault()) -> {
                            if (createdVoucherModels[position].isAccountingInvoice) {
                                Utility.callActivity(
                                    this,
                                    UpdateCreatedOrderAccountActivity::class.java,
                                    "voucherId",
                                    createdVoucherModels[position].id,
                                    "voucherNumber",
                                    createdVoucherModels[position].voucherNumber,
                                    "status",
                                    "COMPLETED"
                                )
                            } else {
                                Utility.callActivity(
                                    this,
                                    UpdateCreatedOrderActivity::class.java,
                                    "voucherId",
                                    createdVoucherModels[position].id,
                                    "voucherNumber",
                                    createdVoucherModels[position].voucherNumber,
                                    "status",
                                    "COMPLETED"
                                )
                            }
                        }

                        "Sales".lowercase(Locale.getDefault()), "Purchase".lowercase(Locale.getDefault()) -> {
                            if (createdVoucherModels[position].isAccountingInvoice) {
                                Utility.callActivity(
                                    this,
                                    UpdateCreatedVoucherAccountActivity::class.java,
                                    "voucherId",
                                    createdVoucherModels[position].id,
                                    "voucherNumber",
                                    createdVoucherModels[position].voucherNumber,
                                    "status",
                                    "COMPLETED"
                                )
                            } else {
                                Utility.callActivity(
                                    this,
                                    UpdateCreatedVoucherActivity::class.java,
                                    "voucherId",
                                    createdVoucherModels[position].id,
                                    "voucherNumber",
                                    createdVoucherModels[position].voucherNumber,
                                    "status",
                                    "COMPLETED"
                                )
                            }
                        }

                        "Journal".lowercase(Locale.getDefault()) -> {
                            Utility.callActivity(
                                this,
                                UpdateCreatedJournalActivity::class.java,
                                "voucherId",
                                createdVoucherModels[position].id,
                                "voucherNumber",
                                createdVoucherModels[position].voucherNumber,
                                "status",
                                "COMPLETED"
                            )
                        }

                        "Contra".lowercase(Locale.getDefault()) -> {
                            Utility.callActivity(
                                this,
                                UpdateCreatedContraActivity::class.java,
                                "voucherId",
                                createdVoucherModels[position].id,
                                "voucherNumber",
                                createdVoucherModels[position].voucherNumber,
                                "status",
                                "COMPLETED"
                            )
                        }

                        "Credit Note".lowercase(Locale.getDefault()), "Debit Note".lowercase(Locale.getDefault()) -> {
                            if (createdVoucherModels[position].isAccountingInvoice) {
                                Utility.callActivity(
                                    this,
                                    UpdateCreatedCreditNoteDebitNoteAccountActivity::class.java,
                                    "voucherId",
                                    createdVoucherModels[position].id,
                                    "voucherNumber",
                                    createdVoucherModels[position].voucherNumber,
                                    "status",
                                    "COMPLETED"
                                )
                            } else {
                                Utility.callActivity(
                                    this,
                                    UpdateCreatedCreditNoteDebitNoteActivity::class.java,
                                    "voucherId",
                                    createdVoucherModels[position].id,
                                    "voucherNumber",
                                    createdVoucherModels[position].voucherNumber,
                                    "status",
                                    "COMPLETED"
                                )
                            }
                        }
                    }
                }
            } else if (ApplicationLoader.getInstance().maker) {
                // Reached only by users who are neither admin nor checker but are makers. Their
                // rows with approvalStatus 1 cannot be opened, and users with none of the three
                // roles cannot open any row.
                if (createdVoucherModels[position].approvalStatus != 1) {
                    // Inside this guard, the routing by isTransfer and parent repeats the
                    // admin/checker routing exactly, including the "COMPLETED" extra for
                    // isTransfer 1.
                    if (createdVoucherModels[position].isTransfer == -1 || createdVoucherModels[position].isTransfer == 0 || createdVoucherModels[position].isTransfer == 3) {
                        when (createdVoucherModels[position].parent.lowercase(Locale.getDefault())) {
                            "Receipt".lowercase(Locale.getDefault()), "Payment".lowercase(Locale.getDefault()) -> {
                                Utility.callActivity(
                                    this,
                                    UpdateCreatedReceiptPaymentActivity::class.java,
                                    "voucherId",
                                    createdVoucherModels[position].id,
                                    "voucherNumber",
                                    createdVoucherModels[position].voucherNumber
                                )
                            }

                            "Sales Order".lowercase(Locale.getDefault()), "Purchase Order".lowercase(Locale.getDefault()) -> {
                                if (createdVoucherModels[position].isAccountingInvoice) {
                                    Utility.callActivity(
                                        this,
                                        UpdateCreatedOrderAccountActivity::class.java,
                                        "voucherId",
                                        createdVoucherModels[position].id,
                                        "voucherNumber",
                                        createdVoucherModels[position].voucherNumber
                                    )
                                } else {
                                    Utility.callActivity(
                                        this,
                                        UpdateCreatedOrderActivity::class.java,
                                        "voucherId",
                                        createdVoucherModels[position].id,
                                        "voucherNumber",
                                        createdVoucherModels[position].voucherNumber
                                    )
                                }
                            }

                            "Sales".lowercase(Locale.getDefault()), "Purchase".lowercase(Locale.getDefault()) -> {
                                if (createdVoucherModels[position].isAccountingInvoice) {
                                    Utility.callActivity(
                                        this,
                                        UpdateCreatedVoucherAccountActivity::class.java,
                                        "voucherId",
                                        createdVoucherModels[position].id,
                                        "voucherNumber",
                                        createdVoucherModels[position].voucherNumber
                                    )
                                } else {
                                    Utility.callActivity(
                                        this,
                                        UpdateCreatedVoucherActivity::class.java,
                                        "voucherId",
                                        createdVoucherModels[position].id,
                                        "voucherNumber",
                                        createdVoucherModels[position].voucherNumber
                                    )
                                }
                            }

                            "Journal".lowercase(Locale.getDefault()) -> {
                                Utility.callActivity(
                                    this,
                                    UpdateCreatedJournalActivity::class.java,
                                    "voucherId",
                                    createdVoucherModels[position].id,
                                    "voucherNumber",
                                    createdVoucherModels[position].voucherNumber
                                )
                            }

                            "Contra".lowercase(Locale.getDefault()) -> {
                                Utility.callActivity(
                                    this,
                                    UpdateCreatedContraActivity::class.java,
                                    "voucherId",
                                    createdVoucherModels[position].id,
                                    "voucherNumber",
                                    createdVoucherModels[position].voucherNumber
                                )
                            }

                            "Credit Note".lowercase(Locale.getDefault()), "Debit Note".lowercase(Locale.getDefault()) -> {
                                if (createdVoucherModels[position].isAccountingInvoice) {
                                    Utility.callActivity(
                                        this,
                                        UpdateCreatedCreditNoteDebitNoteAccountActivity::class.java,
                                        "voucherId",
                                        createdVoucherModels[position].id,
                                        "voucherNumber",
                                        createdVoucherModels[position].voucherNumber
                                    )
                                } else {
                                    Utility.callActivity(
                                        this,
                                        UpdateCreatedCreditNoteDebitNoteActivity::class.java,
                                        "voucherId",
                                        createdVoucherModels[position].id,
                                        "voucherNumber",
                                        createdVoucherModels[position].voucherNumber
                                    )
                                }
                            }
                        }
                    } else if (createdVoucherModels[position].isTransfer == 1) {
                        when (createdVoucherModels[position].parent.lowercase(Locale.getDefault())) {
                            "Receipt".lowercase(Locale.getDefault()), "Payment".lowercase(Locale.getDefault()) -> {
                                Utility.callActivity(
                                    this,
                                    UpdateCreatedReceiptPaymentActivity::class.java,
                                    "voucherId",
                                    createdVoucherModels[position].id,
                                    "voucherNumber",
                                    createdVoucherModels[position].voucherNumber,
                                    "status",
                                    "COMPLETED"
                                )
                            }

                            "Sales Order".lowercase(Locale.getDefault()), "Purchase Order".lowercase(Locale.getDefault()) -> {
                                if (createdVoucherModels[position].isAccountingInvoice) {
                                    Utility.callActivity(
                                        this,
                                        UpdateCreatedOrderAccountActivity::class.java,
                                        "voucherId",
                                        createdVoucherModels[position].id,
                                        "voucherNumber",
                                        createdVoucherModels[position].voucherNumber,
                                        "status",
                                        "COMPLETED"
                                    )
                                } else {
                                    Utility.callActivity(
                                        this,
                                        UpdateCreatedOrderActivity::class.java,
                                        "voucherId",
                                        createdVoucherModels[position].id,
                                        "voucherNumber",
                                        createdVoucherModels[position].voucherNumber,
                                        "status",
                                        "COMPLETED"
                                    )
                                }
                            }

                            "Sales".lowercase(Locale.getDefault()), "Purchase".lowercase(Locale.getDefault()) -> {
                                if (createdVoucherModels[position].isAccountingInvoice) {
                                    Utility.callActivity(
                                        this,
                                        UpdateCreatedVoucherAccountActivity::class.java,
                                        "voucherId",
                                        createdVoucherModels[position].id,
                                        "voucherNumber",
                                        createdVoucherModels[position].voucherNumber,
                                        "status",
                                        "COMPLETED"
                                    )
                                } else {
                                    Utility.callActivity(
                                        this,
                                        UpdateCreatedVoucherActivity::class.java,
                                        "voucherId",
                                        createdVoucherModels[position].id,
                                        "voucherNumber",
                                        createdVoucherModels[position].voucherNumber,
                                        "status",
                                        "COMPLETED"
                                    )
                                }
                            }

                            "Journal".lowercase(Locale.getDefault()) -> {
                                Utility.callActivity(
                                    this,
                                    UpdateCreatedJournalActivity::class.java,
                                    "voucherId",
                                    createdVoucherModels[position].id,
                                    "voucherNumber",
                                    createdVoucherModels[position].voucherNumber,
                                    "status",
                                    "COMPLETED"
                                )
                            }

                            "Contra".lowercase(Locale.getDefault()) -> {
                                Utility.callActivity(
                                    this,
                                    UpdateCreatedContraActivity::class.java,
                                    "voucherId",
                                    createdVoucherModels[position].id,
                                    "voucherNumber",
                                    createdVoucherModels[position].voucherNumber,
                                    "status",
                                    "COMPLETED"
                                )
                            }

                            "Credit Note".lowercase(Locale.getDefault()), "Debit Note".lowercase(Locale.getDefault()) -> {
                                if (createdVoucherModels[position].isAccountingInvoice) {
                                    Utility.callActivity(
                                        this,
                                        UpdateCreatedCreditNoteDebitNoteAccountActivity::class.java,
                                        "voucherId",
                                        createdVoucherModels[position].id,
                                        "voucherNumber",
                                        createdVoucherModels[position].voucherNumber,
                                        "status",
                                        "COMPLETED"
                                    )
                                } else {
                                    Utility.callActivity(
                                        this,
                                        UpdateCreatedCreditNoteDebitNoteActivity::class.java,
                                        "voucherId",
                                        createdVoucherModels[position].id,
                                        "voucherNumber",
                                        createdVoucherModels[position].voucherNumber,
                                        "status",
                                        "COMPLETED"
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rows with isTransfer 1 or 2 cannot be cancelled from the list; every other row first asks
     * for confirmation.
     */
    override fun onDeleteItemClick(position: Int) {
        if (!(createdVoucherModels[position].isTransfer == 1 || createdVoucherModels[position].isTransfer == 2)) {
            openDeleteDialog(position)
        }
    }

    /**
     * The position is not used; the approve/reject bar is recomputed from every row's isChecked
     * state.
     */
    override fun onCheckItemClick(position: Int) {
        refreshApproveReject()
    }

    /**
     * Shows the approve/reject bar while at least one row is checked. It is also called after
     * every list load and failure, so the bar hides when a reload has rebuilt the rows unchecked.
     */
    private fun refreshApproveReject() {
        var count = 0
        for (i in createdVoucherModels.indices) {
            if (createdVoucherModels[i].isChecked) {
                count += 1
            }
        }

        // Example: three rows checked gives count 3, and the bar is visible; after a reload clears
        // the list, count is 0 and the bar is gone.
        if (count == 0) {
            findViewById<LinearLayout>(R.id.llApproveReject).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.llApproveReject).visibility = View.VISIBLE
        }
    }

    /**
     * Sends the ids of the checked rows, in list order, as "voucher_ids" together with the chosen
     * approvalStatus. userData is dereferenced with !!, so it must be set, which means a user must
     * be logged in.
     */
    private fun callCheckApproveReject(approveReject: String) {
        val jsonObject = JsonObject()
        val jsonArray = JsonArray()

        for (i in createdVoucherModels.indices) {
            if (createdVoucherModels[i].isChecked) {
                jsonArray.add(createdVoucherModels[i].id)
            }
        }

        jsonObject.add("voucher_ids", jsonArray)
        jsonObject.addProperty("userId", LoginHelper.instance.userData!!.userId)
        jsonObject.addProperty("companyId", LoginHelper.instance.userData!!.companyId)
        jsonObject.addProperty("company_id", LoginHelper.instance.userData!!.company_id)
        jsonObject.addProperty("approvalStatus", approveReject)

        ApiCallingHelper().callPostApi(
            this@CreatedVoucherActivity,
            WebLinks.getUrl("Vouchers/checkVoucherDetailsFromSync"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        // The response is parsed only so that invalid JSON gets logged; the parsed
                        // object is thrown away, and the reload below runs either way.
                        JSONObject(response)
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }

                    // The reload rebuilds every row unchecked, which also hides the approve/reject
                    // bar once the new page arrives.
                    callCreatedVoucher()
                }

                override fun onFailure(errorMessage: String) {
                    // On failure only a message is shown; the list and the current selection stay
                    // as they were.
                    ToastHelper.displayInfo(errorMessage)
                }
            })
    }

    /**
     * pos is captured when the dialog opens, and the listener's own position argument is ignored;
     * the voucher id is read from the list at the moment the user confirms.
     */
    private fun openDeleteDialog(pos: Int) {
        ToastHelper.displayDialogOkCancel(
            this,
            resources.getString(R.string.str_are_you_sure_you_want_to_delete),
            object : OnItemClickListener {
                override fun onItemClick(position: Int) {
                    callDeleteCreatedVoucher(createdVoucherModels[pos].id)
                }

            })
    }

    /**
     * Starts a fresh load from the first page; used by onResume, pull-to-refresh and after
     * approve, reject or cancel succeeds.
     */
    private fun callCreatedVoucher() {
        // Advancing the generation makes any list response still in flight, and any delayed
        // load-more already posted by the scroll listener, see a mismatch and do nothing.
        loadGeneration += 1
        createdVoucherModels.clear()
        // Notifying right after the clear keeps the adapter from showing rows that no longer exist
        // while the new request is in flight.
        createdVoucherAdapter.notifyDataSetChanged()

        // All paging state goes back to its start values, so the next response is treated as page
        // one and sets TOTAL_PAGES again.
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false

        refresh()
    }

    /**
     * Fetches the page that starts at startLimit and appends it. It is public because
     * LoadMoreRunnable calls it for later pages; callCreatedVoucher calls it for the first page.
     */
    fun refresh() {
        // The generation is captured when the request is sent, so the callbacks can tell whether a
        // reload has started since then.
        val requestGeneration = loadGeneration
        val jsonObject = JsonObject()
        jsonObject.addProperty("companyId", LoginHelper.instance.userData!!.companyId)
        // Example: the third page is requested with startLimit 30 and endLimit 15.
        jsonObject.addProperty("startLimit", startLimit)
        jsonObject.addProperty("endLimit", endLimit)

        ApiCallingHelper().callPostApi(
            this@CreatedVoucherActivity,
            WebLinks.getUrl("Vouchers/getVouchersFromSync"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // A response to an older generation is dropped before it touches any shared
                    // state, so it cannot add rows to the new list.
                    if (requestGeneration != loadGeneration) return
                    isLoading = false

                    val jsonObject = JSONObject(response)
                    val dataObject = jsonObject.getJSONObject("data")
                    val jsonArray = dataObject.getJSONArray("vouchers")

                    // The footer is removed before the new rows are appended and added again below
                    // only if more rows remain, so it stays at the end of the list.
                    createdVoucherAdapter.removeLoadingFooter()

                    for (i in 0 until jsonArray.length()) {
                        // Each array element is cast to JSONObject, so the "vouchers" array is
                        // expected to hold objects only.
                        val voucherObject = jsonArray.get(i) as JSONObject
                        var createdFirstName = ""
                        var createdLastName = ""
                        var checkedFirstName = ""
                        var checkedLastName = ""

                        // The creator and checker names stay empty strings when their detail
                        // objects are absent from the voucher.
                        if (voucherObject.has("createdByUserDetails")) {
                            val createdByObject =
                                voucherObject.getJSONObject("createdByUserDetails")
                            createdFirstName =
                                JsonHelper.getString(createdByObject, "firstName")
                            createdLastName =
                                JsonHelper.getString(createdByObject, "lastName")
                        }

                        if (voucherObject.has("checkedByUserDetails")) {
                            val checkedByObject =
                                voucherObject.getJSONObject("checkedByUserDetails")
                            checkedFirstName =
                                JsonHelper.getString(checkedByObject, "firstName")
                            checkedLastName = JsonHelper.getString(checkedByObject, "lastName")
                        }

                        // The arguments are positional and must follow CreatedVoucherModel's
                        // constructor order; reading every field through JsonHelper lets each row
                        // be built field by field.
                        val createdVoucherModel = CreatedVoucherModel(
                            JsonHelper.getString(voucherObject, "voucher_id"),
                            JsonHelper.getString(voucherObject, "sold"),
                            JsonHelper.getString(voucherObject, "amount"),
                            JsonHelper.getInt(voucherObject, "isTransfer"),
                            JsonHelper.getString(voucherObject, "voucherNumber"),
                            JsonHelper.getString(voucherObject, "parentType"),
                            JsonHelper.getString(voucherObject, "parent"),
                            JsonHelper.getString(voucherObject, "transferComment"),
                            JsonHelper.getInt(voucherObject, "isCancelled"),
                            JsonHelper.getBoolean(voucherObject, "isAccountingInvoice"),
                            false,
                            JsonHelper.getInt(voucherObject, "approvalStatus"),
                            createdFirstName,
                            createdLastName,
                            checkedFirstName,
                            checkedLastName,
                            JsonHelper.getString(voucherObject, "createdBy")
                        )

                        createdVoucherModels.add(createdVoucherModel)
                    }

                    // totalCounts is read only from the first response of a load; later pages keep
                    // the total from that first response.
                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES = dataObject.getInt("totalCounts")
                    }

                    // Example: totalCounts 40 and a first page of 15 rows gives 40 > 15, so the
                    // footer is shown. Pages two and three bring the list to 30 and then 40 rows.
                    // At 40 the test fails, isLastPage becomes true and the footer is removed.
                    if (TOTAL_PAGES > createdVoucherModels.size) {
                        if (currentPage <= TOTAL_PAGES) {
                            createdVoucherAdapter.addLoadingFooter()
                        } else {
                            // Also ends paging when currentPage is greater than TOTAL_PAGES, even
                            // though fewer rows than the total have been loaded.
                            isLastPage = true
                            createdVoucherAdapter.removeLoadingFooter()

                        }
                    } else {
                        isLastPage = true
                        createdVoucherAdapter.removeLoadingFooter()
                    }

                    // One full notify covers the footer change and the appended rows together.
                    createdVoucherAdapter.notifyDataSetChanged()
                    // An empty result shows the no-data text in place of the list.
                    if (createdVoucherModels.size == 0) {
                        findViewById<RecyclerView>(R.id.recyclerView).visibility =
                            View.GONE
                        findViewById<TextView>(R.id.tvNoData).visibility =
                            View.VISIBLE
                    } else {
                        findViewById<RecyclerView>(R.id.recyclerView).visibility =
                            View.VISIBLE
                        findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                    }

                    // The bar is recomputed after every load, so it matches the checked state of
                    // the current rows.
                    refreshApproveReject()
                }

                override fun onFailure(errorMessage: String) {
                    if (requestGeneration != loadGeneration) return
                    // Any failure ends paging and shows the no-data text in place of the list,
                    // even when earlier pages had already loaded rows.
                    isLastPage = true

                    createdVoucherAdapter.removeLoadingFooter()
                    findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE

                    refreshApproveReject()
                }
            },
            isLoader
        )
    }

    /**
     * Cancels a single voucher and reloads from the first page on success; on failure only a
     * message is shown.
     */
    private fun callDeleteCreatedVoucher(voucherId: String) {
        val loginData = LoginHelper.instance.userData
        val jsonObject = JsonObject()
        jsonObject.addProperty("voucher_id", voucherId)
        jsonObject.addProperty("companyId", loginData!!.companyId)
        // Falls back to companyId when company_id is empty
        jsonObject.addProperty(
            "company_id",
            if (loginData.company_id.isEmpty()) loginData.companyId else loginData.company_id
        )
        // This request sends mainUserId as "userId", while the approve/reject request sends the
        // user's userId.
        jsonObject.addProperty("userId", loginData.mainUserId)

        ApiCallingHelper().callPostApi(
            this@CreatedVoucherActivity,
            WebLinks.getUrl("Vouchers/cancelVoucherDetailsFromSync"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // A successful cancel goes through the same full reload as approve and reject.
                    callCreatedVoucher()
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }
            })
    }

    companion object {
        /**
         * First page number; refresh reads TOTAL_PAGES only while currentPage equals this value.
         */
        private const val PAGE_START = 1
    }

    /**
     * Overrides the default back handling without calling super, and closes the screen through
     * Utility.killActivity.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
