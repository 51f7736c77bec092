/*
 * Adds vouchers for company 101 to the running stub server's data. Each voucher gets a set of
 * default fields and then whatever the caller's fill block sets. items, money and entries are
 * fixed shapes built on top of create. Every create holds the data's lock, so the counter bump and
 * the insert happen together.
 */
package com.pelvara.livekeeping.created

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.stub.StubData
import java.time.LocalDate

/** Vouchers as the voucher entry endpoints keep them when the app creates one (not yet in the books). */
object CreatedVouchers {
    /**
     * Read through on each access, so it follows the server that is currently running; it throws
     * when no server is running.
     */
    val data: StubData get() = TestBackend.server!!.data
    private var counter = 0

    fun create(type: String, createdBy: String = "1001", fill: JsonObject.() -> Unit): JsonObject = synchronized(data) {
        counter++
        data.addVoucher(JsonObject().apply {
            addProperty("companyId", "101")
            addProperty("voucherType", type)
            // Example: a "Credit Note" as the third voucher gives "TCN-3-" plus nanoTime mod
            // 100000. The time part keeps numbers apart across runs on the same data.
            addProperty("voucherNumber", "T" + type.filter { it.isUpperCase() } + "-" + counter + "-" + System.nanoTime() % 100000)
            addProperty("date", LocalDate.now().toString())
            addProperty("isTransfer", "0")
            addProperty("createdBy", createdBy)
            addProperty("narration", "Id : $counter     -----     made in test")
            // fill runs last, so the caller's block can overwrite any default set above.
            fill()
        })
    }

    fun items(type: String, party: String, ledger: String, vararg lines: Triple<String, Int, Int>, account: Boolean = false) = create(type) {
        addProperty("party", party)
        addProperty("ledger", ledger)
        addProperty("isAccountingInvoice", account)
        add("items", JsonArray().apply {
            for ((item, qty, rate) in lines) add(JsonObject().apply { addProperty("item", item); addProperty("qty", qty); addProperty("rate", rate) })
        })
    }

    fun money(type: String, party: String, account: String, amount: Int) = create(type) {
        addProperty("party", party)
        addProperty("account", account)
        addProperty("amount", amount)
    }

    fun entries(type: String, vararg lines: Pair<String, Int>) = create(type) {
        add("entries", JsonArray().apply {
            for ((ledger, amount) in lines) add(JsonObject().apply { addProperty("ledger", ledger); addProperty("amount", amount) })
        })
    }
}
