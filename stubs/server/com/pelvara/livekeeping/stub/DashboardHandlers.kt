// Stand-in for the backend's money-report endpoints (the app's area A2: dashboard, sales and
// purchase summaries as PDF, receipts and payments, cash and bank, receivables and payables with
// their bills, the version strip); each answer is computed from StubData and the request.
package com.pelvara.livekeeping.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Maps route names to handlers in register; every handler except versionMessages first resolves
 * the company (by companyId alone, or through DashboardController when userId is sent) and returns
 * that failure reply when there is none. Figures are computed from StubData vouchers and ledgers
 * and written through money; list replies share page, which skips startLimit rows and keeps
 * endLimit rows when that is above zero. A party's outstanding bills are rebuilt by replaying bill
 * allocations up to the period end, with unallocated amounts and the opening balance gathered on
 * account. PDF routes reuse the same data and reply with a file name and an HTML string.
 */
object DashboardHandlers {
    fun register(routes: HashMap<String, Handler>) {
        routes["AppVersion/getVersionMessages"] = ::versionMessages
        routes["Dashboard/getTrialBalanceDetails"] = ::trialBalanceDetails
        routes["Dashboard/getTrialBalanceVoucherDetails"] = ::trialBalanceVoucherDetails
        routes["Vouchers/getVouchersForCashOrBank"] = ::vouchersForCashOrBank
        routes["Vouchers/getVouchersForPaymentOrReceipts"] = ::vouchersForPaymentOrReceipts
        routes["Vouchers/voucherDetailsForPaymentAndReceipts"] = ::voucherDetailsForPaymentAndReceipts
        routes["LedgerSales"] = ::ledgerSales
        routes["Dashboard/getFiltersForOutstandings"] = ::filtersForOutstandings
        routes["Ledgers/ledgerGroupsByMasters"] = ::ledgerGroupsByMasters
        routes["Dashboard/getOutstandingDetails"] = ::outstandingDetails
        routes["Vouchers/getOutstandingVouchersDetails"] = ::outstandingVouchersDetails
        routes["Vouchers/getOutstandingBillWiseVouchersDetails"] = ::outstandingBillWiseVouchersDetails
        routes["PDFs/getPDFBySummary"] = ::pdfBySummary
        routes["PDFs/getPDFForOutstandingDetails"] = ::pdfForOutstandingDetails
        routes["PDFs/getPDFForOutstandingVouchersDetails"] = ::pdfForOutstandingVouchersDetails
        routes["PDFs/getPDFForVoucherDetailsForPaymentOrReceipts"] = ::pdfForVoucherDetails
        routes["PDFs/getPDFForVouchersCashAndBankWise"] = ::pdfForVouchersCashAndBankWise
    }

    private val SHORT = DateTimeFormatter.ofPattern("dd MMM yy", Locale.ENGLISH)
    private val LONG = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH)

    private fun stamp(date: LocalDate) = "$date 00:00:00"

    /** One page (startLimit offset, endLimit size; all rows when endLimit is absent or 0). */
    private fun <T> page(list: List<T>, r: Request): List<T> {
        val limit = r.int("endLimit", 0)
        return list.drop(r.int("startLimit", 0)).let { if (limit > 0) it.take(limit) else it }
    }

    /** The company of the request (checked against userId when the app sends one). */
    private fun company(d: StubData, r: Request): Pair<JsonObject?, Reply?> {
        if (r.str("userId").isEmpty()) {
            val c = d.company(r.str("companyId")) ?: return Pair(null, fail("Company details not found."))
            return Pair(c, null)
        }
        return DashboardController.companyOrFailure(d, r.str("userId"), r.str("companyId"))
    }

    private fun matches(term: String, vararg texts: String) = term.isEmpty() || texts.any { it.contains(term, true) }

    // region version strip

    /** The trial's end for an unpaid user, nothing for a paid one. */
    fun versionMessages(d: StubData, r: Request): Reply {
        val u = d.user(r.str("userId")) ?: return fail("User not found.")
        val end = d.parseDate(u.s("endDate"))
        val message = when {
            u.b("isPaid") || end == null -> ""
            end.isBefore(d.today) -> "Your trial ended on " + end.format(LONG) + ". Subscribe to keep using the app."
            else -> "Your trial ends on " + end.format(LONG) + ". Subscribe to keep using the app."
        }
        return ok(JsonObject().apply { addProperty("message", message) })
    }

    // endregion

    // region cash and bank

    /** Ledger groups whose name holds searchTerm ("Cash", "bank") with their balances at endDate. */
    fun trialBalanceDetails(d: StubData, r: Request): Reply {
        val (c, failure) = company(d, r)
        if (c == null) return failure!!
        val companyId = c.s("companyId")
        val (_, to) = DashboardController.range(d, r)
        val term = r.str("searchTerm").trim()
        val groups = d.table("ledgerGroups").filter { g ->
            matches(term, g.s("name")) && d.table("ledgers").any { it.s("companyId") == companyId && it.s("parent") == g.s("name") }
        }
        val rows = groups.map { Pair(it.s("name"), d.groupClosingBalance(companyId, it.s("name"), to)) }
        return ok(JsonObject().apply {
            add("trialBalance", jsonArrayOf(page(rows, r).map { (name, balance) ->
                JsonObject().apply {
                    addProperty("name", name)
                    addProperty("balance", money(balance))
                }
            }))
            addProperty("grandTotal", money(rows.sumOf { it.second }))
            addProperty("totalCounts", rows.size.toString())
        })
    }

    /** The ledgers under the group named in vouchersType with their balances at endDate. */
    fun trialBalanceVoucherDetails(d: StubData, r: Request): Reply {
        val (c, failure) = company(d, r)
        if (c == null) return failure!!
        val companyId = c.s("companyId")
        val (_, to) = DashboardController.range(d, r)
        val term = r.str("searchTerm").trim()
        val ledgers = d.ledgersUnder(companyId, r.str("vouchersType")).filter { matches(term, it.s("name")) }
        val rows = ledgers.map { Pair(it, d.closingBalance(companyId, it.s("name"), to)) }
        return ok(JsonObject().apply {
            add("trialBalance", jsonArrayOf(page(rows, r).map { (l, balance) ->
                JsonObject().apply {
                    addProperty("name", l.s("name"))
                    addProperty("balance", money(balance))
                    addProperty("ledgerGroup", l.s("parent"))
                }
            }))
            addProperty("grandTotal", money(rows.sumOf { it.second }))
            addProperty("totalCounts", rows.size.toString())
        })
    }

    /** The other side of a voucher seen from a ledger: its party, else the first other ledger. */
    private fun otherSide(v: JsonObject, ledger: String): String {
        val party = v.s("partyLedgerName")
        if (party.isNotEmpty() && party != ledger) return party
        return v.arr("ledgerEntries").objects().firstOrNull { it.s("ledgerName") != ledger }?.s("ledgerName") ?: party
    }

    private fun entryAmount(v: JsonObject, ledger: String) =
        round2(v.arr("ledgerEntries").objects().filter { it.s("ledgerName") == ledger }.sumOf { it.d("amount") })

    private class LedgerVouchers(val rows: List<Triple<JsonObject, Double, Double>>, val opening: Double, val closing: Double)

    /** Vouchers touching the ledger in the period with the ledger's amount and running balance. */
    private fun ledgerVouchers(d: StubData, companyId: String, ledger: String, from: LocalDate, to: LocalDate, term: String): LedgerVouchers {
        val opening = d.closingBalance(companyId, ledger, from.minusDays(1))
        var balance = opening
        val rows = ArrayList<Triple<JsonObject, Double, Double>>()
        for (v in d.vouchers(companyId, from, to)) {
            if (!d.isAccounting(v) || v.arr("ledgerEntries").objects().none { it.s("ledgerName") == ledger }) continue
            val amount = entryAmount(v, ledger)
            balance = round2(balance + amount)
            if (matches(term, v.s("voucherNumber"), otherSide(v, ledger), v.s("voucherType"))) rows.add(Triple(v, amount, balance))
        }
        return LedgerVouchers(rows, opening, balance)
    }

    fun vouchersForCashOrBank(d: StubData, r: Request): Reply {
        val (c, failure) = company(d, r)
        if (c == null) return failure!!
        val companyId = c.s("companyId")
        val ledger = r.str("partyLedgerName")
        d.ledger(companyId, ledger) ?: return fail("Ledger not found.")
        val (from, to) = DashboardController.range(d, r)
        val lv = ledgerVouchers(d, companyId, ledger, from, to, r.str("searchTerm").trim())
        return ok(JsonObject().apply {
            add("vouchers", jsonArrayOf(lv.rows.map { (v, amount, balance) ->
                JsonObject().apply {
                    addProperty("voucherNumber", v.s("voucherNumber"))
                    addProperty("guid", v.s("guid"))
                    addProperty("partyLedgerName", otherSide(v, ledger))
                    addProperty("amount", money(amount))
                    addProperty("voucherDate", stamp(d.voucherDate(v)))
                    addProperty("currentBalance", money(balance))
                    addProperty("parentType", v.s("baseType"))
                }
            }))
            add("balance", JsonObject().apply {
                addProperty("openingBalance", money(lv.opening))
                addProperty("closingBalance", money(lv.closing))
            })
            addProperty("creditTotal", money(lv.rows.filter { it.second > 0 }.sumOf { it.second }))
            addProperty("debitTotal", money(lv.rows.filter { it.second < 0 }.sumOf { it.second }))
        })
    }

    // endregion

    // region receipts and payments

    private fun types(r: Request): List<String> {
        val e = r.body.get("vouchersType")
        return if (e != null && e.isJsonArray) e.asJsonArray.map { it.asString }
        else r.str("vouchersType").split(",").map { it.trim() }.filter { it.isNotEmpty() }
    }

    /** One party's receipts (or payments) in the period, a page of them with their total. */
    fun vouchersForPaymentOrReceipts(d: StubData, r: Request): Reply {
        val (c, failure) = company(d, r)
        if (c == null) return failure!!
        val (from, to) = DashboardController.range(d, r)
        val party = r.str("partyLedgerName")
        val list = d.vouchers(c.s("companyId"), from, to, types(r)).filter { it.s("partyLedgerName") == party }
        return ok(JsonObject().apply {
            add("vouchers", jsonArrayOf(page(list, r).map { v ->
                JsonObject().apply {
                    addProperty("guid", v.s("guid"))
                    addProperty("voucherNumber", v.s("voucherNumber"))
                    addProperty("sold", stamp(d.voucherDate(v)))
                    addProperty("total", money(d.gross(v)))
                }
            }))
            addProperty("grandTotal", money(list.sumOf { d.gross(it) }))
            addProperty("totalCounts", list.size.toString())
        })
    }

    private fun voucherByGuid(d: StubData, companyId: String, guid: String) =
        d.table("vouchers").firstOrNull { it.s("companyId") == companyId && it.s("guid") == guid }

    private fun isBank(d: StubData, companyId: String, ledger: String) =
        d.ledger(companyId, ledger)?.let { d.isUnder(it.s("parent"), "Bank Accounts") } ?: false

    /** A receipt or payment with its ledger entries, their bills and (bank ledgers) bank details. */
    fun voucherDetailsForPaymentAndReceipts(d: StubData, r: Request): Reply {
        val (c, failure) = company(d, r)
        if (c == null) return failure!!
        val companyId = c.s("companyId")
        val v = voucherByGuid(d, companyId, r.str("guid")) ?: return fail("Voucher not found.")
        return ok(JsonObject().apply { add("voucherdetails", voucherDetails(d, companyId, v)) })
    }

    private fun voucherDetails(d: StubData, companyId: String, v: JsonObject) = JsonObject().apply {
        addProperty("partyLedgerName", v.s("partyLedgerName"))
        addProperty("parentType", v.s("baseType"))
        addProperty("voucherType", v.s("voucherType"))
        addProperty("voucherNumber", v.s("voucherNumber"))
        addProperty("voucherDate", stamp(d.voucherDate(v)))
        addProperty("reference", v.s("reference"))
        addProperty("narration", v.s("narration"))
        add("ledgerEntries", jsonArrayOf(v.arr("ledgerEntries").objects().map { e ->
            JsonObject().apply {
                addProperty("ledgerName", e.s("ledgerName"))
                addProperty("amount", money(e.d("amount")))
                add("forBills", jsonArrayOf(e.arr("billAllocations").objects().map { b ->
                    JsonObject().apply {
                        addProperty("billName", b.s("name"))
                        addProperty("billType", b.s("billType"))
                        addProperty("amount", money(b.d("amount")))
                    }
                }))
                val bank = if (isBank(d, companyId, e.s("ledgerName"))) v.arr("bankDetails") else JsonArray()
                add("forBankDetails", bank.deepCopy())
            }
        }))
    }

    // endregion

    // region ledger sales

    /** A party's sales and credit notes (gross, or net of taxes with filter "net"). */
    fun ledgerSales(d: StubData, r: Request): Reply {
        val (c, failure) = company(d, r)
        if (c == null) return failure!!
        val companyId = c.s("companyId")
        val id = r.str("ledgerId")
        val ledger = d.table("ledgers").firstOrNull { it.s("companyId") == companyId && (it.s("guid") == id || it.s("name") == id) }
            ?: return fail("Ledger not found.")
        val net = r.str("filter").equals("net", true)
        fun value(v: JsonObject) = if (net) d.net(v) else d.gross(v)
        val list = d.vouchers(companyId, null, null, listOf("Sales", "Credit Note")).filter { it.s("partyLedgerName") == ledger.s("name") }
        val sales = list.filter { it.s("baseType") == "Sales" }.sumOf { value(it) }
        val returns = list.filter { it.s("baseType") == "Credit Note" }.sumOf { value(it) }
        return ok(JsonObject().apply {
            addProperty("totalSales", money(sales - returns))
            addProperty("sales", money(sales))
            addProperty("return", money(returns))
            add("voucherDetails", jsonArrayOf(list.map { v ->
                JsonObject().apply {
                    addProperty("voucherId", v.s("guid"))
                    addProperty("voucherNumber", v.s("voucherNumber"))
                    addProperty("voucherDate", d.voucherDate(v).format(SHORT))
                    addProperty("salesAmount", money(if (v.s("baseType") == "Sales") value(v) else -value(v)))
                }
            }))
        })
    }

    // endregion

    // region outstandings

    /** A pending bill of a party: the voucher that raised it and every voucher that settled part of it. */
    class Bill(val name: String, val date: LocalDate, val guid: String, val type: String) {
        var amount = 0.0
        val parts = ArrayList<Pair<JsonObject, Double>>()
    }

    class Outstanding(val bills: List<Bill>, val onAccount: Bill)

    /**
     * The party's bills as on the date: New Ref allocations raise a bill, Agst Ref ones settle it,
     * On Account allocations, entries without bills and the opening balance go on account.
     */
    fun outstanding(d: StubData, companyId: String, party: String, upTo: LocalDate): Outstanding {
        val bills = LinkedHashMap<String, Bill>()
        val onAccount = Bill("On Account", d.fyStart, "", "On Account")
        onAccount.amount = d.ledger(companyId, party)?.d("openingBalance") ?: 0.0
        for (v in d.vouchers(companyId, null, upTo)) {
            if (!d.isAccounting(v)) continue
            for (e in v.arr("ledgerEntries").objects().filter { it.s("ledgerName") == party }) {
                val allocations = e.arr("billAllocations").objects()
                if (allocations.isEmpty()) {
                    onAccount.amount += e.d("amount")
                    onAccount.parts.add(Pair(v, e.d("amount")))
                }
                for (b in allocations) {
                    val bill = if (b.s("name").isEmpty() || b.s("billType") == "On Account") onAccount
                    else bills.getOrPut(b.s("name")) { Bill(b.s("name"), d.voucherDate(v), v.s("guid"), v.s("baseType")) }
                    bill.amount += b.d("amount")
                    bill.parts.add(Pair(v, b.d("amount")))
                }
            }
        }
        bills.values.forEach { it.amount = round2(it.amount) }
        onAccount.amount = round2(onAccount.amount)
        return Outstanding(bills.values.filter { it.amount != 0.0 }, onAccount)
    }

    private fun creditDays(d: StubData, companyId: String, party: String) =
        d.ledger(companyId, party)?.s("creditPeriod")?.trim()?.toDoubleOrNull()?.toLong() ?: 0L

    /** Days from the bill's date to the date (endDate, at most today). */
    private fun age(d: StubData, bill: Bill, asOf: LocalDate) = ChronoUnit.DAYS.between(bill.date, asOf)

    private fun asOf(d: StubData, r: Request): LocalDate = DashboardController.range(d, r).second.let { if (it.isAfter(d.today)) d.today else it }

    /** filterBy "All", "Overdue" (past the party's credit period) or "Range" with rangeValue "from-to" days. */
    private fun passes(d: StubData, r: Request, bill: Bill, credit: Long, asOf: LocalDate): Boolean {
        val days = age(d, bill, asOf)
        return when (r.str("filterBy")) {
            "Overdue" -> days > credit
            "Range" -> {
                val parts = r.str("rangeValue").split("-").map { it.trim().toLongOrNull() }
                val low = parts.getOrNull(0) ?: 0L
                val high = parts.getOrNull(1) ?: Long.MAX_VALUE
                days in low..high
            }
            else -> true
        }
    }

    private fun isAll(r: Request) = r.str("filterBy").let { it.isEmpty() || it == "All" }

    fun filtersForOutstandings(d: StubData, r: Request): Reply {
        val (c, failure) = company(d, r)
        if (c == null) return failure!!
        val filters = listOf(
            Triple("All", "All", "0"), Triple("Overdue", "Overdue", "0"),
            Triple("0 - 30 Days", "0-30", "1"), Triple("31 - 60 Days", "31-60", "1"),
            Triple("61 - 90 Days", "61-90", "1"), Triple("Above 90 Days", "91-", "1")
        )
        return ok(JsonObject().apply {
            add("filters", jsonArrayOf(filters.map { (name, value, range) ->
                JsonObject().apply {
                    addProperty("name", name)
                    addProperty("value", value)
                    addProperty("isRange", range)
                }
            }))
        })
    }

    /** The groups of parties: Sundry Debtors, Sundry Creditors and the groups below them. */
    fun ledgerGroupsByMasters(d: StubData, r: Request): Reply {
        val (c, failure) = company(d, r)
        if (c == null) return failure!!
        val term = r.str("searchTerm").trim()
        val groups = d.table("ledgerGroups").filter {
            (d.isUnder(it.s("name"), "Sundry Debtors") || d.isUnder(it.s("name"), "Sundry Creditors")) && matches(term, it.s("name"))
        }
        return ok(JsonObject().apply {
            add("ledgerGroups", jsonArrayOf(groups.map { g ->
                JsonObject().apply {
                    addProperty("ledgerName", g.s("name"))
                    addProperty("parent", g.s("parent"))
                }
            }))
        })
    }

    private class PartyRow(val ledger: JsonObject, val balance: Double)

    private fun groupNames(r: Request): List<String> {
        val e = r.body.get("groupBy")
        return if (e != null && e.isJsonArray) e.asJsonArray.filter { !it.isJsonNull }.map { it.asString } else listOf(r.str("groupBy"))
    }

    /** Parties under Sundry Debtors (receivable) or Sundry Creditors (payable) with what they owe. */
    private fun partyRows(d: StubData, companyId: String, r: Request): List<PartyRow> {
        val root = if (r.str("outstandingType") == "outstandingPayable") "Sundry Creditors" else "Sundry Debtors"
        val groups = groupNames(r).filter { d.group(it) != null }
        val asOf = asOf(d, r)
        val upTo = DashboardController.range(d, r).second
        val term = r.str("searchTerm").trim()
        return d.ledgersUnder(companyId, root).filter { l ->
            (groups.isEmpty() || groups.any { d.isUnder(l.s("parent"), it) }) && matches(term, l.s("name"))
        }.mapNotNull { l ->
            val o = outstanding(d, companyId, l.s("name"), upTo)
            val credit = creditDays(d, companyId, l.s("name"))
            var balance = o.bills.filter { passes(d, r, it, credit, asOf) }.sumOf { it.amount }
            if (isAll(r)) balance += o.onAccount.amount
            balance = round2(balance)
            if (balance == 0.0) null else PartyRow(l, balance)
        }.sortedBy { it.ledger.s("name").lowercase() }
    }

    fun outstandingDetails(d: StubData, r: Request): Reply {
        val (c, failure) = company(d, r)
        if (c == null) return failure!!
        val rows = partyRows(d, c.s("companyId"), r)
        return ok(JsonObject().apply {
            add("outstanding", jsonArrayOf(page(rows, r).map { row ->
                JsonObject().apply {
                    addProperty("name", row.ledger.s("name"))
                    addProperty("credit", row.ledger.s("creditPeriod").ifEmpty { "0" })
                    addProperty("creditRs", row.ledger.s("creditLimit").ifEmpty { "0" })
                    addProperty("balance", money(row.balance))
                }
            }))
            addProperty("grandTotal", money(rows.sumOf { it.balance }))
            addProperty("totalCounts", rows.size.toString())
        })
    }

    private class BillRows(val rows: List<Bill>, val onAccount: Double, val total: Double)

    private fun billRows(d: StubData, companyId: String, r: Request): BillRows {
        val party = r.str("partyLedgerName")
        val o = outstanding(d, companyId, party, DashboardController.range(d, r).second)
        val credit = creditDays(d, companyId, party)
        val asOf = asOf(d, r)
        val term = r.str("searchTerm").trim()
        val rows = o.bills.filter { passes(d, r, it, credit, asOf) && matches(term, it.name) }
        val onAccount = if (isAll(r)) o.onAccount.amount else 0.0
        return BillRows(rows, onAccount, round2(rows.sumOf { it.amount } + onAccount))
    }

    /** A party's pending bills (filtered, searched, one page), its on-account amount and total. */
    fun outstandingVouchersDetails(d: StubData, r: Request): Reply {
        val (c, failure) = company(d, r)
        if (c == null) return failure!!
        val companyId = c.s("companyId")
        val b = billRows(d, companyId, r)
        val credit = creditDays(d, companyId, r.str("partyLedgerName"))
        val asOf = asOf(d, r)
        return ok(JsonObject().apply {
            add("outstanding", jsonArrayOf(page(b.rows, r).map { bill ->
                JsonObject().apply {
                    addProperty("voucherNumber", bill.name)
                    addProperty("guid", bill.guid)
                    addProperty("parentType", bill.type)
                    addProperty("voucherDate", bill.date.format(SHORT))
                    addProperty("DueDate", bill.date.plusDays(credit).format(SHORT))
                    addProperty("noOfDays", age(d, bill, asOf).toString() + " days")
                    addProperty("billClAmount", money(bill.amount))
                }
            }))
            add("onAccountDetails", JsonObject().apply { addProperty("amount", money(b.onAccount)) })
            addProperty("grandTotal", money(b.total))
            addProperty("totalCounts", b.rows.size.toString())
        })
    }

    /** The vouchers that raised and settled one bill (voucherNumber), or the party's on-account ones. */
    fun outstandingBillWiseVouchersDetails(d: StubData, r: Request): Reply {
        val (c, failure) = company(d, r)
        if (c == null) return failure!!
        val companyId = c.s("companyId")
        val o = outstanding(d, companyId, r.str("partyLedgerName"), DashboardController.range(d, r).second)
        val parts = if (r.str("billType") == "On Account") o.onAccount.parts
        else {
            // Settled bills are not in o.bills: look the bill up among all vouchers of the party.
            val all = outstandingAll(d, companyId, r.str("partyLedgerName"), DashboardController.range(d, r).second)
            all[r.str("voucherNumber")]?.parts ?: emptyList<Pair<JsonObject, Double>>()
        }
        return ok(JsonObject().apply {
            add("vouchers", jsonArrayOf(page(parts, r).map { (v, amount) ->
                JsonObject().apply {
                    addProperty("voucherNumber", v.s("voucherNumber"))
                    addProperty("voucherType", v.s("baseType"))
                    addProperty("guid", v.s("guid"))
                    addProperty("amount", money(amount))
                    addProperty("voucherDate", d.voucherDate(v).format(SHORT))
                }
            }))
            addProperty("totalCounts", parts.size.toString())
        })
    }

    /** Every bill of the party by name, settled ones too. */
    private fun outstandingAll(d: StubData, companyId: String, party: String, upTo: LocalDate): Map<String, Bill> {
        val bills = LinkedHashMap<String, Bill>()
        for (v in d.vouchers(companyId, null, upTo)) {
            if (!d.isAccounting(v)) continue
            for (e in v.arr("ledgerEntries").objects().filter { it.s("ledgerName") == party }) {
                for (b in e.arr("billAllocations").objects()) {
                    if (b.s("name").isEmpty() || b.s("billType") == "On Account") continue
                    val bill = bills.getOrPut(b.s("name")) { Bill(b.s("name"), d.voucherDate(v), v.s("guid"), v.s("baseType")) }
                    bill.amount += b.d("amount")
                    bill.parts.add(Pair(v, b.d("amount")))
                }
            }
        }
        return bills
    }

    // endregion

    // region PDFs: the app gets {fileName, htmlString} and prints the HTML to a PDF itself

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /** Amount with the currency symbol the app sent (an HTML entity such as &#8377;, kept as it is). */
    private fun amount(r: Request, v: Double) = r.str("currencySymbol") + " " + money(Math.abs(v)) + (if (v > 0) " Cr" else if (v < 0) " Dr" else "")

    private fun html(title: String, company: JsonObject, r: Request, head: List<String>, rows: List<List<String>>, totals: List<Pair<String, String>>): String {
        val sb = StringBuilder()
        sb.append("<html><head><meta charset=\"utf-8\"><style>body{font-family:sans-serif;font-size:12px}")
        sb.append("table{border-collapse:collapse;width:100%}td,th{border:1px solid #999;padding:4px;text-align:left}")
        sb.append(".r{text-align:right}</style></head><body>")
        sb.append("<h2>").append(esc(company.s("companyName"))).append("</h2>")
        sb.append("<h3>").append(esc(title)).append("</h3>")
        val (from, to) = Pair(r.str("startDate"), r.str("endDate"))
        if (from.isNotEmpty() || to.isNotEmpty()) sb.append("<p>Period: ").append(esc(from)).append(" to ").append(esc(to)).append("</p>")
        sb.append("<table><tr>")
        head.forEach { sb.append("<th>").append(esc(it)).append("</th>") }
        sb.append("</tr>")
        for (row in rows) {
            sb.append("<tr>")
            row.forEachIndexed { i, cell -> sb.append(if (i == row.size - 1) "<td class=\"r\">" else "<td>").append(cell).append("</td>") }
            sb.append("</tr>")
        }
        sb.append("</table>")
        for ((label, value) in totals) sb.append("<p><b>").append(esc(label)).append(":</b> ").append(value).append("</p>")
        sb.append("</body></html>")
        return sb.toString()
    }

    private fun pdf(fileName: String, html: String) = ok(JsonObject().apply {
        addProperty("fileName", fileName)
        addProperty("htmlString", html)
    })

    /** The sales/purchase/receipt/payment summary as the list shows it, all rows. */
    fun pdfBySummary(d: StubData, r: Request): Reply {
        val (c, failure) = company(d, r)
        if (c == null) return failure!!
        r.body.remove("startLimit")
        r.body.remove("endLimit")
        val reply = DashboardController.purchaseOrSalesWiseSummary(d, r)
        if (!reply.body.b("status")) return reply
        val data = reply.body.getAsJsonObject("data")
        val main = types(r)[0]
        val groupBy = r.str("groupBy").ifEmpty { "Ledger" }
        val items = data.arr(main).objects()
        val rows = items.map { o ->
            listOf(esc(o.s("name")) + (if (o.has("invoiceId")) " (" + esc(o.s("invoiceId")) + ", " + esc(o.s("date")) + ")" else "") +
                (if (o.has("totalQty")) " - " + esc(o.s("totalQty")) else ""), amount(r, o.d("totalAmount")))
        }
        val totals = mutableListOf(Pair(main, amount(r, data.d("voucherTotalAmount"))))
        if (types(r).size > 1) totals.add(Pair(types(r)[1], amount(r, data.d("returnNote"))))
        totals.add(Pair("Total", amount(r, data.d("grandTotal"))))
        return pdf(main + "_Report", html("$main by $groupBy (" + r.str("groupByAmount").ifEmpty { "Gross" } + ")", c, r, listOf(groupBy, "Amount"), rows, totals))
    }

    fun pdfForOutstandingDetails(d: StubData, r: Request): Reply {
        val (c, failure) = company(d, r)
        if (c == null) return failure!!
        val payable = r.str("outstandingType") == "outstandingPayable"
        val all = partyRows(d, c.s("companyId"), r)
        val rows = page(all, r).map { listOf(esc(it.ledger.s("name")), esc(it.ledger.s("creditPeriod").ifEmpty { "0" }), amount(r, it.balance)) }
        val title = (if (payable) "Payable" else "Receivable") + " (" + r.str("filterBy").ifEmpty { "All" } + ")"
        return pdf(if (payable) "Payable_Report" else "Receivable_Report",
            html(title, c, r, listOf("Party", "Credit days", "Balance"), rows, listOf(Pair("Total", amount(r, all.sumOf { it.balance })))))
    }

    fun pdfForOutstandingVouchersDetails(d: StubData, r: Request): Reply {
        val (c, failure) = company(d, r)
        if (c == null) return failure!!
        val companyId = c.s("companyId")
        val b = billRows(d, companyId, r)
        val credit = creditDays(d, companyId, r.str("partyLedgerName"))
        val rows = b.rows.map { listOf(esc(it.name), it.date.format(SHORT), it.date.plusDays(credit).format(SHORT), amount(r, it.amount)) }
        return pdf("Outstanding_Report", html(r.str("partyLedgerName") + " - Outstanding bills", c, r, listOf("Bill", "Date", "Due date", "Amount"), rows,
            listOf(Pair("On Account", amount(r, b.onAccount)), Pair("Total", amount(r, b.total)))))
    }

    fun pdfForVoucherDetails(d: StubData, r: Request): Reply {
        val (c, failure) = company(d, r)
        if (c == null) return failure!!
        val v = voucherByGuid(d, c.s("companyId"), r.str("guid")) ?: return fail("Voucher not found.")
        val rows = v.arr("ledgerEntries").objects().map { e ->
            val bills = e.arr("billAllocations").objects().joinToString(", ") { esc(it.s("name").ifEmpty { "On Account" }) + " " + money(Math.abs(it.d("amount"))) }
            listOf(esc(e.s("ledgerName")), bills, amount(r, e.d("amount")))
        }
        return pdf(v.s("baseType") + "_" + v.s("voucherNumber"), html(v.s("voucherType") + " No. " + v.s("voucherNumber") + ", " + d.voucherDate(v).format(LONG), c, r,
            listOf("Ledger", "Bills", "Amount"), rows, listOf(Pair("Total", amount(r, d.gross(v))), Pair("Narration", esc(v.s("narration"))))))
    }

    fun pdfForVouchersCashAndBankWise(d: StubData, r: Request): Reply {
        val (c, failure) = company(d, r)
        if (c == null) return failure!!
        val companyId = c.s("companyId")
        val ledger = r.str("partyLedgerName")
        d.ledger(companyId, ledger) ?: return fail("Ledger not found.")
        val (from, to) = DashboardController.range(d, r)
        val lv = ledgerVouchers(d, companyId, ledger, from, to, r.str("searchTerm").trim())
        val rows = lv.rows.map { (v, amt, bal) ->
            listOf(d.voucherDate(v).format(SHORT), esc(v.s("voucherNumber")), esc(v.s("baseType")), esc(otherSide(v, ledger)), amount(r, amt), amount(r, bal))
        }
        return pdf(ledger.replace(Regex("[^A-Za-z0-9]+"), "_") + "_Report", html(ledger, c, r,
            listOf("Date", "Voucher", "Type", "Particulars", "Amount", "Balance"), rows,
            listOf(Pair("Opening balance", amount(r, lv.opening)), Pair("Closing balance", amount(r, lv.closing)))))
    }

    // endregion
}
