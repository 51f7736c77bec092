// Stand-in for the backend's created-voucher endpoints (the app's area A8): the vouchers list,
// a voucher's full details for the update screens, cancel, check (approve/reject), the
// BackEntries/update*VoucherDetails saves and the voucher PDFs (HTML the app turns into a PDF).
// Vouchers of the data file count as transferred to the books (isTransfer 1); vouchers posted by
// the app keep the isTransfer they were sent with (0: waiting for transfer), or 3 while a maker's
// voucher waits for a checker.
package com.pelvara.livekeeping.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.format.DateTimeFormatter
import java.util.Locale

object CreatedVoucherHandlers {
    fun register(routes: MutableMap<String, Handler>) {
        routes["Vouchers/getVouchersFromSync"] = ::list
        routes["Vouchers/getVoucherFullDetailsFromSync"] = ::details
        routes["Vouchers/cancelVoucherDetailsFromSync"] = ::cancel
        routes["Vouchers/checkVoucherDetailsFromSync"] = ::check
        for (t in listOf("Sales", "Purchase", "SalesOrder", "PurchaseOrder", "CreditNote", "DebitNote", "Receipt", "Payment", "Journal", "Contra")) {
            routes["BackEntries/update${t}VoucherDetails"] = ::update
        }
        routes["PDFs/getPDFForVoucherDetailsFromSync"] = ::pdf
        routes["PDFs/getPDFForVoucherDetailsForPaymentOrReceiptsFromSync"] = ::pdf
        routes["PDFs/getPDFForVoucherDetailsForJournalsOrContraFromSync"] = ::pdf
    }

    private val shortDate = DateTimeFormatter.ofPattern("dd MMM yy", Locale.ENGLISH)

    fun voucher(d: StubData, r: Request) =
        d.table("vouchers").firstOrNull { it.s("guid") == r.str("voucher_id") && it.s("companyId") == r.str("companyId") }

    /**
     * 1 for data-file vouchers (in the books), else the isTransfer posted with the voucher; 3 while
     * a voucher made by a maker (not a checker) waits for a checker's approval.
     */
    fun transferState(d: StubData, v: JsonObject): Int {
        if (!v.has("isTransfer")) return 1
        val state = v.s("isTransfer").toDoubleOrNull()?.toInt() ?: 0
        val maker = companyUser(d, v.s("updatedBy").ifEmpty { v.s("createdBy") }, v.s("companyId"))
        val waits = maker != null && maker.b("isMaker") && !maker.b("isChecker") && !isOwner(d, maker.s("userId"), v.s("companyId"))
        return if (state == 0 && waits && v.s("approvalStatus") != "1") 3 else state
    }

    /** The company user's row (companyUsers) for checker/maker flags; the owner is admin. */
    private fun isOwner(d: StubData, userId: String, companyId: String) = d.company(companyId)?.s("ownerId") == userId
    private fun companyUser(d: StubData, userId: String, companyId: String) =
        d.table("companyUsers").firstOrNull { it.s("userId") == userId && it.s("companyId") == companyId }

    private fun names(d: StubData, userId: String) = JsonObject().apply {
        val u = d.user(userId)
        addProperty("firstName", u?.s("firstName") ?: "")
        addProperty("lastName", u?.s("lastName") ?: "")
    }

    /** Newest first; data-file vouchers after the ones posted by the app. */
    fun list(d: StubData, r: Request): Reply {
        val all = d.table("vouchers").filter { it.s("companyId") == r.str("companyId") }.reversed()
        val start = r.int("startLimit", 0).coerceAtLeast(0)
        val size = r.int("endLimit", 15).coerceAtLeast(0)
        val rows = all.drop(start).take(size).map { v ->
            JsonObject().apply {
                addProperty("voucher_id", v.s("guid"))
                addProperty("sold", v.s("partyLedgerName"))
                addProperty("amount", money(d.gross(v)))
                addProperty("isTransfer", transferState(d, v).toString())
                addProperty("voucherNumber", v.s("voucherNumber"))
                addProperty("parentType", v.s("voucherType"))
                addProperty("parent", v.s("baseType"))
                addProperty("transferComment", v.s("transferComment"))
                addProperty("isCancelled", if (v.b("isCancelled")) "1" else "0")
                addProperty("isAccountingInvoice", v.b("isAccountingInvoice"))
                addProperty("approvalStatus", v.s("approvalStatus").ifEmpty { "0" })
                addProperty("createdBy", v.s("createdBy"))
                if (v.s("createdBy").isNotEmpty()) add("createdByUserDetails", names(d, v.s("createdBy")))
                if (v.s("checkedBy").isNotEmpty()) add("checkedByUserDetails", names(d, v.s("checkedBy")))
            }
        }
        return ok(JsonObject().apply {
            add("vouchers", jsonArrayOf(rows))
            addProperty("totalCounts", all.size.toString())
        })
    }

    fun details(d: StubData, r: Request): Reply {
        val v = voucher(d, r) ?: return fail("Voucher not found.")
        return ok(JsonObject().apply { add("voucherdetails", voucherDetails(d, v)) })
    }

    private fun ledgerInfo(d: StubData, companyId: String, name: String, o: JsonObject) {
        val l = d.ledger(companyId, name)
        val parent = l?.s("parent") ?: ""
        o.addProperty("ledgerGuid", l?.s("guid") ?: "")
        o.addProperty("ledgerName", name)
        o.addProperty("ledgerGroup", parent)
        o.addProperty("ledgerGroupParent", d.group(parent)?.s("parent") ?: "")
        o.addProperty("masterReservedName", parent)
    }

    /** Keys of a kept voucher that are the stand-in's own, not fields the app posted. */
    private val own = setOf("companyId", "guid", "date", "baseType", "party", "ledger", "items", "entries", "account", "bills",
        "amount", "ledgerEntries", "inventoryEntries", "appDetails", "isCancelled", "isTransfer", "approvalStatus",
        "createdBy", "checkedBy", "cancelledBy", "updatedBy", "createdDate", "StockItemEntries")

    /**
     * The voucher in the form the app posts it: the fields posted with it, the entries as last
     * posted by an update screen, else entries made from the kept ledger and inventory entries.
     */
    fun voucherDetails(d: StubData, v: JsonObject): JsonObject {
        val companyId = v.s("companyId")
        val base = v.s("baseType")
        val date = d.voucherDate(v)
        val o = JsonObject()
        val party = d.ledger(companyId, v.s("partyLedgerName"))
        if (party != null) {
            o.addProperty("partyLedgerGuid", party.s("guid"))
            o.addProperty("ledgerGroup", party.s("parent"))
            o.addProperty("ledgerGroupParent", d.group(party.s("parent"))?.s("parent") ?: "")
            o.addProperty("conSigneegstin", party.s("gstNumber"))
            o.addProperty("partygstIn", party.s("gstNumber"))
            o.addProperty("basicSenderAddress", party.s("address"))
            o.addProperty("basicBuyerAddress", party.s("address"))
            o.addProperty("clientGSTNo", party.s("gstNumber"))
            o.addProperty("clientState", party.s("state"))
        }
        o.addProperty("isAccountingInvoice", false)
        o.addProperty("narration", if (v.s("narration").isEmpty()) "" else "Id : " + v.s("voucherNumber") + "     -----     " + v.s("narration"))
        // Fields the app posted with the voucher (created or updated in the app) win.
        if (v.has("isTransfer")) for ((k, e) in v.entrySet()) if (k !in own) o.add(k, e.deepCopy())
        val posted = v.getAsJsonObject("appDetails")
        if (posted != null) {
            for ((k, e) in posted.entrySet()) if (k != "userId") o.add(if (k == "StockItemEntries") "stockItemEntries" else k, e.deepCopy())
            for (item in o.arr("stockItemEntries").objects()) item.addProperty("amount", money(Math.abs(item.d("amount"))))
        } else {
            val isAccount = v.b("isAccountingInvoice")
            val items = JsonArray()
            for (it in v.arr("inventoryEntries").objects()) {
                val stock = d.stockItem(companyId, it.s("stockItemName"))
                val rate = it.d("gstRate")
                val taxes = JsonArray()
                val taxNames = if (v.arr("ledgerEntries").objects().any { e -> e.s("ledgerName") == "IGST" }) listOf("IGST") else listOf("CGST", "SGST")
                if (rate > 0) for (t in taxNames) taxes.add(JsonObject().apply {
                    val part = rate / taxNames.size
                    addProperty("name", t)
                    addProperty("ratePer", part.toString())
                    addProperty("ledgerName", t)
                    addProperty("ledgerGuid", d.ledger(companyId, t)?.s("guid") ?: "")
                    addProperty("isStockItemMoreLedger", "0")
                    addProperty("amount", money(round2(it.d("amount") * part / 100.0)))
                })
                items.add(JsonObject().apply {
                    addProperty("stockItemName", it.s("stockItemName"))
                    addProperty("stockItemGuid", stock?.s("guid") ?: "")
                    addProperty("qty", it.s("qty").removeSuffix(".0"))
                    addProperty("rate", it.s("rate").removeSuffix(".0") + "/" + it.s("unit"))
                    addProperty("discount", it.s("discount").removeSuffix(".0").ifEmpty { "0" })
                    addProperty("amount", money(it.d("amount")))
                    addProperty("stockGroup", stock?.s("parent") ?: "")
                    addProperty("stockCategory", stock?.s("category") ?: "")
                    addProperty("vatTaxRate", it.s("gstRate"))
                    addProperty("hsnCode", it.s("hsnCode"))
                    addProperty("godownName", it.s("godownName"))
                    addProperty("descriptions", "")
                    val ledgerName = v.s("ledger")
                    addProperty("ledgerName", ledgerName)
                    addProperty("ledgerGuid", d.ledger(companyId, ledgerName)?.s("guid") ?: "")
                    add("taxes", taxes)
                })
            }
            o.add("stockItemEntries", items)
            val entries = JsonArray()
            for (e in v.arr("ledgerEntries").objects()) {
                val name = e.s("ledgerName")
                // The sales/purchase ledger of an item voucher travels with its items.
                if (items.size() > 0 && name == v.s("ledger")) continue
                val group = d.ledger(companyId, name)?.s("parent") ?: ""
                // Account invoices list every ledger but the party as an extra ledger row; item
                // vouchers those that are neither the party nor a tax.
                val more = name != v.s("partyLedgerName") && (isAccount || (items.size() > 0 && !d.isUnder(group, "Duties & Taxes")))
                entries.add(JsonObject().apply {
                    ledgerInfo(d, companyId, name, this)
                    addProperty("amount", money(e.d("amount")))
                    addProperty("isMoreLedgerField", if (more) "1" else "0")
                    addProperty("transactionType", "")
                    add("bankAllocationDetails", JsonArray())
                    add("billAllocationdetails", jsonArrayOf(e.arr("billAllocations").objects().map { b ->
                        JsonObject().apply {
                            addProperty("billName", b.s("name"))
                            addProperty("billType", b.s("billType"))
                            addProperty("billDate", date.toString())
                            addProperty("amount", money(b.d("amount")))
                        }
                    }))
                })
            }
            o.add("ledgerEntries", entries)
        }
        o.addProperty("partyLedgerName", v.s("partyLedgerName"))
        o.addProperty("voucher_id", v.s("guid"))
        o.addProperty("voucherNumber", v.s("voucherNumber"))
        o.addProperty("voucherDate", date.format(shortDate))
        o.addProperty("voucherType", v.s("voucherType"))
        o.addProperty("parentType", base)
        o.addProperty("voucherReservedName", base)
        o.addProperty("isCancelled", v.b("isCancelled"))
        o.addProperty("isTransfer", transferState(d, v).toString())
        return o
    }

    fun cancel(d: StubData, r: Request): Reply {
        val v = voucher(d, r) ?: return fail("Voucher not found.")
        if (v.b("isCancelled")) return fail("This voucher is already cancelled.")
        if (transferState(d, v) == 1 || transferState(d, v) == 2) return fail("This voucher is already in the books and can't be cancelled here.")
        v.addProperty("isCancelled", true)
        v.addProperty("cancelledBy", r.str("userId"))
        return ok(message = "Voucher " + v.s("voucherNumber") + " cancelled.")
    }

    /** approvalStatus "1" approves (the voucher may go to the books), "2" rejects. */
    fun check(d: StubData, r: Request): Reply {
        val companyId = r.str("companyId")
        val userId = r.str("userId")
        if (!isOwner(d, userId, companyId) && companyUser(d, userId, companyId)?.b("isChecker") != true) {
            return fail("You are not allowed to check vouchers of this company.")
        }
        val status = r.str("approvalStatus")
        if (status != "1" && status != "2") return fail("Unknown approval status.")
        val ids = r.body.arr("voucher_ids").map { it.asString }
        val found = d.table("vouchers").filter { it.s("companyId") == companyId && it.s("guid") in ids && !it.b("isCancelled") }
        if (found.isEmpty()) return fail("Voucher not found.")
        for (v in found) {
            v.addProperty("approvalStatus", status)
            v.addProperty("checkedBy", userId)
        }
        return ok(message = if (status == "1") "Vouchers approved." else "Vouchers rejected.")
    }

    /** Keeps what the app posts and rebuilds the voucher's entries from it, so reports follow. */
    fun update(d: StubData, r: Request): Reply {
        val v = voucher(d, r) ?: return fail("Voucher not found.")
        if (v.b("isCancelled")) return fail("A cancelled voucher can't be updated.")
        if (transferState(d, v) == 1) return fail("This voucher is already in the books and can't be updated.")
        if (r.str("voucherNumber").isEmpty()) return fail("Please enter the voucher number.")
        val companyId = v.s("companyId")
        d.fillEmptyDates(r.body)
        val posted = r.body.deepCopy()
        d.parseDate(r.str("voucherDate"))?.let { v.addProperty("date", it.toString()) }
        v.addProperty("voucherNumber", r.str("voucherNumber"))
        v.addProperty("narration", r.str("narration"))
        if (r.str("voucherType").isNotEmpty()) v.addProperty("voucherType", r.str("voucherType"))
        v.addProperty("baseType", d.baseType(v.s("voucherType")))
        if (posted.has("isAccountingInvoice")) v.addProperty("isAccountingInvoice", posted.b("isAccountingInvoice"))
        val items = (posted.arr("StockItemEntries").objects() + posted.arr("stockItemEntries").objects())
        val entries = LinkedHashMap<String, JsonObject>()
        fun add(name: String, amount: Double, bills: JsonArray = JsonArray()) {
            if (name.isEmpty()) return
            val e = entries.getOrPut(name) { JsonObject().apply { addProperty("ledgerName", name); addProperty("amount", 0.0) } }
            e.addProperty("amount", round2(e.d("amount") + amount))
            if (bills.size() > 0) e.add("billAllocations", bills)
        }
        for (e in posted.arr("ledgerEntries").objects()) {
            add(e.s("ledgerName"), e.d("amount"), jsonArrayOf(e.arr("billAllocationdetails").objects().map { b ->
                JsonObject().apply {
                    addProperty("name", b.s("billName").ifEmpty { b.s("name") })
                    addProperty("billType", b.s("billType"))
                    addProperty("amount", b.d("amount"))
                }
            }))
        }
        val inventory = JsonArray()
        for (it in items) {
            add(it.s("ledgerName"), it.d("amount"))
            val stock = d.stockItem(companyId, it.s("stockItemName"))
            inventory.add(JsonObject().apply {
                addProperty("stockItemName", it.s("stockItemName"))
                addProperty("godownName", it.s("godownName").ifEmpty { "Main Location" })
                addProperty("qty", it.d("qty"))
                addProperty("unit", it.s("rate").substringAfter("/", stock?.s("baseUnits") ?: ""))
                addProperty("rate", it.s("rate").substringBefore("/").trim().toDoubleOrNull() ?: 0.0)
                addProperty("amount", Math.abs(it.d("amount")))
                addProperty("gstRate", it.arr("taxes").objects().sumOf { t -> t.d("ratePer") })
                addProperty("hsnCode", stock?.s("hsnCode") ?: "")
            })
        }
        v.add("ledgerEntries", jsonArrayOf(entries.values.toList()))
        v.add("inventoryEntries", inventory)
        for (k in listOf("items", "entries", "account", "bills")) v.remove(k)
        items.firstOrNull()?.let { v.addProperty("ledger", it.s("ledgerName")) }
        val party = r.str("partyLedgerName").ifEmpty { entries.keys.firstOrNull() ?: "" }
        v.addProperty("party", party)
        v.addProperty("partyLedgerName", party)
        v.addProperty("amount", round2(entries.values.map { it.d("amount") }.filter { it > 0 }.sum()))
        v.add("appDetails", posted)
        for ((k, e) in posted.entrySet()) if (k !in own && k !in setOf("userId", "company_id", "voucherDate", "partyName", "partyGuid", "voucher_id")) v.add(k, e.deepCopy())
        // A maker's change waits for a checker again (see transferState).
        v.addProperty("updatedBy", r.str("userId"))
        v.addProperty("approvalStatus", "0")
        return ok(message = v.s("voucherType") + " " + v.s("voucherNumber") + " updated successfully.")
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /** The voucher as a printable HTML page: company, voucher heading, items and ledger lines. */
    fun pdf(d: StubData, r: Request): Reply {
        val v = voucher(d, r) ?: return fail("Voucher not found.")
        val company = d.company(v.s("companyId"))
        val symbol = r.str("currencySymbol")
        val html = StringBuilder()
        html.append("<html><head><meta charset=\"utf-8\"></head><body>")
        html.append("<h2>").append(esc(company?.s("companyName") ?: "")).append("</h2>")
        html.append("<p>").append(esc(company?.s("address") ?: "")).append("<br>GSTIN: ").append(esc(company?.s("gstNumber") ?: "")).append("</p>")
        html.append("<h3>").append(esc(v.s("voucherType"))).append(" ").append(esc(v.s("voucherNumber")))
        if (v.b("isCancelled")) html.append(" (Cancelled)")
        html.append("</h3>")
        html.append("<p>Date: ").append(d.voucherDate(v).format(shortDate)).append("<br>Party: ").append(esc(v.s("partyLedgerName"))).append("</p>")
        val items = v.arr("inventoryEntries").objects()
        if (items.isNotEmpty()) {
            html.append("<table border=\"1\"><tr><th>Item</th><th>Qty</th><th>Rate</th><th>Amount</th></tr>")
            for (it in items) {
                html.append("<tr><td>").append(esc(it.s("stockItemName"))).append("</td><td>")
                    .append(it.s("qty")).append(" ").append(esc(it.s("unit"))).append("</td><td>")
                    .append(money(it.d("rate"))).append("</td><td>").append(money(it.d("amount"))).append("</td></tr>")
            }
            html.append("</table>")
        }
        html.append("<table border=\"1\"><tr><th>Ledger</th><th>Debit</th><th>Credit</th></tr>")
        for (e in v.arr("ledgerEntries").objects()) {
            val a = e.d("amount")
            html.append("<tr><td>").append(esc(e.s("ledgerName"))).append("</td><td>")
                .append(if (a < 0) money(-a) else "").append("</td><td>").append(if (a >= 0) money(a) else "").append("</td></tr>")
        }
        html.append("</table>")
        html.append("<p>Total: ").append(esc(symbol)).append(" ").append(money(d.gross(v))).append("</p>")
        if (v.s("narration").isNotEmpty()) html.append("<p>Narration: ").append(esc(v.s("narration"))).append("</p>")
        html.append("</body></html>")
        val name = (v.s("voucherType") + "_" + v.s("voucherNumber")).replace(Regex("[^A-Za-z0-9_-]"), "_") + ".pdf"
        return ok(JsonObject().apply {
            addProperty("fileName", name)
            addProperty("htmlString", html.toString())
        })
    }
}
