// Stand-in for the backend's report endpoints (the app's area A4, Reports tab): balance sheet,
// profit and loss, trial balance and its group/stock summaries, day book, ledger reports,
// expenses, inactive customers/items, top reports, punch-in reports, last sync, journal voucher
// details, and the PDFs of these reports (answered as data.fileName + data.htmlString, which the
// app renders to a PDF on the device). Every answer is computed from StubData and the request.
package com.pelvara.livekeeping.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * register fills the given route map with lambdas that wrap each report builder's JsonObject in
 * ok, while punchDetails, journalDetails and the pdf helper build their own Reply. The PDF routes
 * call the same builders as the JSON routes and flatten their rows into strings for one HTML
 * table, so renaming a builder's fields changes both answers. Ledger amounts follow one sign rule
 * throughout, debit negative and credit positive. Most lists are filtered by searchTerm before
 * page cuts them by startLimit and endLimit, and totalCounts is taken from the full list before
 * paging.
 */
object ReportHandlers {
    fun register(routes: MutableMap<String, Handler>) {
        routes["Reports/getBalancesheetReports"] = { d, r -> ok(balanceSheet(d, r)) }
        routes["Reports/getProfitAndLossReports"] = { d, r -> ok(profitAndLoss(d, r)) }
        routes["Reports/getTrialBalanceReports"] = { d, r -> ok(trialBalance(d, r)) }
        routes["Reports/getGroupSummary"] = { d, r -> ok(groupSummary(d, r)) }
        routes["Reports/getStockSummary"] = { d, r -> ok(stockSummary(d, r)) }
        routes["Reports/getDayBookReports"] = { d, r -> ok(dayBook(d, r)) }
        routes["Reports/getLedgerReports"] = { d, r -> ok(ledgerReports(d, r)) }
        routes["Reports/getExpansesReports"] = { d, r -> ok(expenses(d, r)) }
        routes["Reports/getInactiveCustomers"] = { d, r -> ok(inactiveCustomers(d, r)) }
        routes["Reports/getInactiveItems"] = { d, r -> ok(inactiveItems(d, r)) }
        routes["Reports/getTopReports"] = { d, r -> ok(topReports(d, r)) }
        routes["Reports/getPunchInReports"] = { d, r -> ok(punchReports(d, r)) }
        routes["Ledgers/getPunchDetails"] = ::punchDetails
        routes["UserPermissions/getCompanyAllUsers"] = { d, r -> ok(companyUsers(d, r)) }
        routes["Vouchers/getVouchersForExpances"] = { d, r -> ok(expenseLedgers(d, r)) }
        routes["Vouchers/getVouchersByPartyLedgerName"] = { d, r -> ok(ledgerVouchers(d, r)) }
        routes["Vouchers/getVouchersByLedgerNameAndGroup"] = { d, r -> ok(ledgerVouchers(d, r)) }
        routes["Vouchers/getLastSyncVoucher"] = { d, r -> ok(lastSync(d, r)) }
        routes["Vouchers/getJournalOrContraVoucherDetails"] = ::journalDetails

        routes["PDFs/getPDFForBalancesheetReports"] = { d, r -> pdf(d, r, "Balance Sheet", listOf("Particulars", "Amount"), balanceSheet(d, r).let { b ->
            val o = b.getAsJsonObject("BalancesheetDetails")
            (o.arr("balanceLiabilities").objects() + o.arr("balanceAssets").objects()).map { listOf(it.s("name"), drCr(it.d("amount"))) }
        }) }
        routes["PDFs/getPDFForProfitAndLossReports"] = { d, r -> pdf(d, r, "Profit & Loss", listOf("Particulars", "Amount"),
            profitAndLoss(d, r).getAsJsonObject("profitAndLossDetails").arr("profitandloss").objects().map { listOf(it.s("groupName"), drCr(it.d("amount"))) }) }
        routes["PDFs/getPDFForTrialBalanceReports"] = { d, r -> pdf(d, r, "Trial Balance", listOf("Particulars", "Debit", "Credit"),
            trialBalance(d, r).arr("trialBalance").objects().map { listOf(it.s("partyName"), money(it.d("debit")), money(it.d("credit"))) }) }
        routes["PDFs/getPDFForDayBookReports"] = { d, r -> pdf(d, r, "Day Book", listOf("Date", "Voucher", "Type", "Particulars", "Amount"),
            dayBook(d, r).arr("vouchers").objects().map { listOf(it.s("voucherDate").take(10), it.s("voucherNumber"), it.s("voucherType"), it.s("partyLedgerName"), money(it.d("amount"))) }) }
        routes["PDFs/getPDFForInactiveCustomers"] = { d, r -> pdf(d, r, "Inactive Customers", listOf("Customer", "Last Sale"),
            inactiveCustomers(d, r).arr("ledgersListing").objects().map { listOf(it.s("ledgerName"), it.s("voucherDate").take(10)) }) }
        routes["PDFs/getPDFForInactiveItems"] = { d, r -> pdf(d, r, "Inactive Items", listOf("Item", "Quantity", "Value", "Last Sale"),
            inactiveItems(d, r).arr("stockItemsListing").objects().map { listOf(it.s("stockItemName"), it.s("qty") + " " + it.s("unit"), money(it.d("amount")), it.s("voucherDate").take(10)) }) }
        routes["PDFs/getPDFForTopReports"] = { d, r ->
            val length = r.str("reportLength").toIntOrNull()
            if (length != null) { r.body.addProperty("startLimit", "0"); r.body.addProperty("endLimit", length.toString()) }
            pdf(d, r, "Top " + r.str("reportBy"), listOf("Name", "Quantity", "Amount"),
                topReports(d, r).arr("listing").objects().map { listOf(it.s("name"), (it.s("qty") + " " + it.s("unit")).trim(), money(it.d("amount"))) })
        }
        routes["PDFs/getPDFForPunchInsReports"] = { d, r -> pdf(d, r, "Punch In/Out Report", listOf("Party", "Punch In", "Punch Out"),
            punchReports(d, r).arr("punchs").objects().map {
                listOf(it.s("ledgerName"), it.getAsJsonObject("punchInDetails").s("punchInTime"), it.getAsJsonObject("punchOutDetails").s("punchOutTime"))
            }) }
        routes["PDFs/getPDFVouchersForExpances"] = { d, r -> pdf(d, r, "Expenses: " + r.str("ledgerGroup"), listOf("Ledger", "Amount"),
            expenseLedgers(d, r).arr("expanses").objects().map { listOf(it.s("name"), drCr(it.d("amount"))) }) }
        routes["PDFs/getPDFForVoucherDetailsForJournalsOrContra"] = { d, r ->
            val v = voucher(d, r)
            if (v == null) fail("Voucher not found.")
            else pdf(d, r, v.s("voucherType") + " " + v.s("voucherNumber"), listOf("Ledger", "Dr/Cr", "Amount"),
                v.arr("ledgerEntries").objects().map { listOf(it.s("ledgerName"), if (it.d("amount") < 0) "Dr" else "Cr", money(Math.abs(it.d("amount")))) })
        }
    }

    // region common

    private fun from(d: StubData, r: Request): LocalDate? = d.parseDate(r.str("startDate"))
    private fun to(d: StubData, r: Request): LocalDate? = d.parseDate(r.str("endDate"))

    /** The rows of one page: startLimit is the offset, endLimit the page size (all when absent). */
    private fun <T> page(r: Request, rows: List<T>): List<T> {
        val start = r.int("startLimit", 0).coerceAtLeast(0)
        val size = r.int("endLimit", rows.size).coerceAtLeast(0)
        return rows.drop(start).take(size)
    }

    private fun matches(r: Request, vararg texts: String): Boolean {
        val term = r.str("searchTerm").trim()
        return term.isEmpty() || texts.any { it.contains(term, true) }
    }

    /** "yyyy-MM-dd" dates of the data as "yyyy-MM-dd HH:mm:ss", as the app parses them. */
    private fun dateTime(date: String) = if (date.length <= 10) "$date 00:00:00" else date

    private fun drCr(v: Double) = money(Math.abs(v)) + if (v < 0) " Dr" else if (v > 0) " Cr" else ""

    private fun jarr(rows: List<JsonElement>) = jsonArrayOf(rows)

    private fun strings(r: Request, key: String): List<String> {
        val e = r.body.get(key) ?: return emptyList()
        return if (e.isJsonArray) e.asJsonArray.filter { it.isJsonPrimitive }.map { it.asString }
        else listOf(r.str(key)).filter { it.isNotEmpty() }
    }

    private fun topGroup(d: StubData, group: String): String {
        var g = group
        var guard = 0
        while (guard++ < 50) {
            val parent = d.group(g)?.s("parent") ?: return g
            if (parent.isEmpty() || parent == "Primary") return g
            g = parent
        }
        return g
    }

    private fun nature(d: StubData, group: String) = d.group(topGroup(d, group))?.s("nature") ?: ""

    /** Sum of a ledger's accounting entries within dates (debit negative, credit positive). */
    private fun movement(d: StubData, companyId: String, ledger: String, from: LocalDate?, to: LocalDate?): Double {
        var sum = 0.0
        for (v in d.vouchers(companyId, from, to)) {
            if (!d.isAccounting(v)) continue
            for (e in v.arr("ledgerEntries").objects()) if (e.s("ledgerName") == ledger) sum += e.d("amount")
        }
        return round2(sum)
    }

    private fun balanceBefore(d: StubData, companyId: String, ledger: String, date: LocalDate?) =
        if (date == null) d.ledger(companyId, ledger)?.d("openingBalance") ?: 0.0 else d.closingBalance(companyId, ledger, date.minusDays(1))

    private fun closing(d: StubData, companyId: String, ledger: String, to: LocalDate?) =
        d.closingBalance(companyId, ledger, to ?: d.fyEnd)

    // endregion

    // region stock

    /** Quantity of an item moved in by purchases and credit notes, out by sales and debit notes. */
    private fun stockQty(d: StubData, companyId: String, item: JsonObject, to: LocalDate?): Double {
        var qty = item.d("openingQty")
        for (v in d.vouchers(companyId, null, to, listOf("Purchase", "Credit Note", "Sales", "Debit Note"))) {
            val sign = if (v.s("baseType") == "Purchase" || v.s("baseType") == "Credit Note") 1.0 else -1.0
            for (e in v.arr("inventoryEntries").objects()) if (e.s("stockItemName") == item.s("name")) qty += sign * e.d("qty")
        }
        return round2(qty)
    }

    private fun items(d: StubData, companyId: String) = d.table("stockItems").filter { it.s("companyId") == companyId }

    /** Stock value at cost (opening rate); debit, so negative. */
    private fun openingStock(d: StubData, companyId: String) = round2(-items(d, companyId).sumOf { it.d("openingQty") * it.d("openingRate") })
    private fun closingStock(d: StubData, companyId: String, to: LocalDate?) =
        round2(-items(d, companyId).sumOf { stockQty(d, companyId, it, to) * it.d("openingRate") })

    fun stockSummary(d: StubData, r: Request): JsonObject {
        val companyId = r.str("companyId")
        val rows = items(d, companyId).filter { matches(r, it.s("name")) }.map {
            val qty = stockQty(d, companyId, it, to(d, r))
            JsonObject().apply {
                addProperty("stockItemName", it.s("name"))
                addProperty("openingBalance", it.s("openingQty") + " " + it.s("baseUnits"))
                addProperty("openingRate", money(it.d("openingRate")))
                addProperty("openingValue", money(it.d("openingQty") * it.d("openingRate")))
                addProperty("closingBalance", money(qty).removeSuffix(".00") + " " + it.s("baseUnits"))
                addProperty("closingRate", money(it.d("openingRate")))
                addProperty("closingValue", money(qty * it.d("openingRate")))
            }
        }
        return JsonObject().apply {
            addProperty("openingValueTotal", money(openingStock(d, companyId)))
            addProperty("closingValueTotal", money(closingStock(d, companyId, to(d, r))))
            add("stockSummary", jarr(page(r, rows)))
            addProperty("totalCounts", rows.size.toString())
        }
    }

    // endregion

    // region final accounts

    private fun primaryGroups(d: StubData, nature: String) = d.table("ledgerGroups").filter { it.s("parent") == "Primary" && it.s("nature") == nature }

    /** Net profit of the period (credit positive): incomes and expenses, plus closing less opening stock. */
    private fun profit(d: StubData, companyId: String, from: LocalDate?, to: LocalDate?): Double {
        val ledgers = d.table("ledgers").filter { it.s("companyId") == companyId && nature(d, it.s("parent")).let { n -> n == "Income" || n == "Expenses" } }
        val sum = ledgers.sumOf { movement(d, companyId, it.s("name"), from, to) }
        return round2(sum - closingStock(d, companyId, to) + openingStock(d, companyId))
    }

    /** Children of a group: its sub-groups and ledgers with their balances up to the date. */
    private fun children(d: StubData, companyId: String, group: String, to: LocalDate?): List<Triple<String, Double, Boolean>> {
        val upTo = to ?: d.fyEnd
        val groups = d.table("ledgerGroups").filter { it.s("parent") == group }.map { Triple(it.s("name"), d.groupClosingBalance(companyId, it.s("name"), upTo), true) }
        val ledgers = d.table("ledgers").filter { it.s("companyId") == companyId && it.s("parent") == group }
            .map { Triple(it.s("name"), d.closingBalance(companyId, it.s("name"), upTo), false) }
        return (groups + ledgers).filter { it.second != 0.0 || !it.third }
    }

    fun balanceSheet(d: StubData, r: Request): JsonObject {
        val companyId = r.str("companyId")
        val to = to(d, r) ?: d.fyEnd
        fun rows(nature: String, childKey: String) = primaryGroups(d, nature).map { g ->
            JsonObject().apply {
                addProperty("name", g.s("name"))
                addProperty("amount", money(d.groupClosingBalance(companyId, g.s("name"), to)))
                addProperty("masterReservedName", g.s("name"))
                add(childKey, jarr(children(d, companyId, g.s("name"), to).map { c ->
                    JsonObject().apply { addProperty("name", c.first); addProperty("amount", money(c.second)) }
                }))
            }
        }.filter { it.d("amount") != 0.0 }.toMutableList()
        val assets = rows("Assets", "assets")
        val stock = closingStock(d, companyId, to)
        assets.add(JsonObject().apply { addProperty("name", "Closing Stock"); addProperty("amount", money(stock)); addProperty("masterReservedName", "Closing Stock") })
        val liabilities = rows("Liabilities", "liabilities")
        val pl = profit(d, companyId, null, to)
        liabilities.add(JsonObject().apply { addProperty("name", "Profit & Loss A/c"); addProperty("amount", money(pl)); addProperty("masterReservedName", "Profit & Loss A/c") })
        // Opening balances that don't agree with the opening stock: the books carry the difference.
        val difference = round2(-openingStock(d, companyId) - d.table("ledgers").filter { it.s("companyId") == companyId }.sumOf { it.d("openingBalance") })
        if (difference != 0.0) liabilities.add(JsonObject().apply { addProperty("name", "Diff. in Opening Balances"); addProperty("amount", money(difference)); addProperty("masterReservedName", "Diff. in Opening Balances") })
        return JsonObject().apply {
            addProperty("debitTotal", money(assets.sumOf { it.d("amount") }))
            addProperty("creditTotal", money(liabilities.sumOf { it.d("amount") }))
            add("BalancesheetDetails", JsonObject().apply {
                add("balanceAssets", jarr(assets))
                add("balanceLiabilities", jarr(liabilities))
            })
        }
    }

    fun profitAndLoss(d: StubData, r: Request): JsonObject {
        val companyId = r.str("companyId")
        val from = from(d, r)
        val to = to(d, r)
        fun group(name: String): JsonObject {
            val ledgers = d.ledgersUnder(companyId, name).map { it.s("name") to movement(d, companyId, it.s("name"), from, to) }.filter { it.second != 0.0 }
            return JsonObject().apply {
                addProperty("groupName", name)
                addProperty("amount", money(ledgers.sumOf { it.second }))
                addProperty("isFormatted", "0")
                add("ProfitLoss", jarr(ledgers.map { (n, a) -> JsonObject().apply { addProperty("ledgerName", n); addProperty("amount", money(a)) } }))
            }
        }
        fun line(name: String, amount: Double, formatted: Boolean) = JsonObject().apply {
            addProperty("groupName", name)
            addProperty("amount", money(amount))
            addProperty("isFormatted", if (formatted) "1" else "0")
        }
        val opening = -openingStock(d, companyId)
        val closing = -closingStock(d, companyId, to)
        val rows = ArrayList<JsonObject>()
        rows.add(line("Opening Stock", -opening, false))
        listOf("Purchase Accounts", "Direct Expenses", "Sales Accounts", "Direct Incomes").forEach { rows.add(group(it)) }
        rows.add(line("Closing Stock", closing, false))
        val gross = round2(rows.sumOf { it.d("amount") })
        rows.add(line(if (gross >= 0) "Gross Profit" else "Gross Loss", gross, true))
        listOf("Indirect Expenses", "Indirect Incomes").forEach { rows.add(group(it)) }
        val net = round2(gross + rows.takeLast(2).sumOf { it.d("amount") })
        rows.add(line(if (net >= 0) "Net Profit" else "Net Loss", net, true))
        val amounts = rows.filter { it.s("isFormatted") == "0" }.map { it.d("amount") }
        return JsonObject().apply {
            addProperty("debitTotal", money(amounts.filter { it < 0 }.sum()))
            addProperty("creditTotal", money(amounts.filter { it > 0 }.sum()))
            add("profitAndLossDetails", JsonObject().apply { add("profitandloss", jarr(rows)) })
        }
    }

    fun trialBalance(d: StubData, r: Request): JsonObject {
        val companyId = r.str("companyId")
        val to = to(d, r) ?: d.fyEnd
        val rows = ArrayList<JsonObject>()
        fun row(name: String, amount: Double, reserved: String) = JsonObject().apply {
            addProperty("partyName", name)
            addProperty("debit", money(if (amount < 0) -amount else 0.0))
            addProperty("credit", money(if (amount > 0) amount else 0.0))
            addProperty("masterReservedName", reserved)
        }
        for (g in d.table("ledgerGroups").filter { it.s("parent") == "Primary" }) {
            val amount = d.groupClosingBalance(companyId, g.s("name"), to)
            if (amount != 0.0) rows.add(row(g.s("name"), amount, g.s("name")))
        }
        return JsonObject().apply {
            addProperty("totalDebitAmount", money(rows.sumOf { it.d("debit") }))
            addProperty("totalCreditAmount", money(rows.sumOf { it.d("credit") }))
            add("trialBalance", jarr(rows))
        }
    }

    fun groupSummary(d: StubData, r: Request): JsonObject {
        val companyId = r.str("companyId")
        val group = strings(r, "parentName").firstOrNull() ?: ""
        val rows = children(d, companyId, group, to(d, r)).map { (name, amount, isGroup) ->
            JsonObject().apply {
                addProperty("partyName", name)
                addProperty("hasChild", if (isGroup) "1" else "0")
                add("closingBalance", JsonObject().apply {
                    addProperty("debit", money(if (amount < 0) -amount else 0.0))
                    addProperty("credit", money(if (amount > 0) amount else 0.0))
                })
            }
        }
        return JsonObject().apply {
            addProperty("closingBalanceDebitTotal", money(rows.sumOf { it.getAsJsonObject("closingBalance").d("debit") }))
            addProperty("closingBalanceCreditTotal", money(rows.sumOf { it.getAsJsonObject("closingBalance").d("credit") }))
            add("groupSummary", jarr(page(r, rows)))
            addProperty("totalCounts", rows.size.toString())
        }
    }

    // endregion

    // region day book, ledgers, expenses

    private fun voucherRow(v: JsonObject) = JsonObject().apply {
        addProperty("voucherNumber", v.s("voucherNumber"))
        addProperty("guid", v.s("guid"))
        addProperty("partyLedgerName", v.s("partyLedgerName"))
        addProperty("amount", money(v.d("amount")))
        addProperty("voucherDate", dateTime(v.s("date")))
        addProperty("voucherType", v.s("voucherType"))
        addProperty("parentType", v.s("baseType"))
    }

    private val dayBookDate = DateTimeFormatter.ofPattern("dd MMM yy", Locale.ENGLISH)

    fun dayBook(d: StubData, r: Request): JsonObject {
        val rows = d.vouchers(r.str("companyId"), from(d, r), to(d, r))
            .filter { matches(r, it.s("voucherNumber"), it.s("partyLedgerName"), it.s("voucherType")) }
        return JsonObject().apply {
            // DayBookAdapter reads the date as "dd MMM yy".
            add("vouchers", jarr(page(r, rows).map { voucherRow(it).apply { addProperty("voucherDate", d.voucherDate(it).format(dayBookDate)) } }))
            addProperty("totalCounts", rows.size.toString())
        }
    }

    fun ledgerReports(d: StubData, r: Request): JsonObject {
        val companyId = r.str("companyId")
        val group = r.str("ledgerGroup")
        val rows = d.table("ledgers").filter {
            it.s("companyId") == companyId && (group.isEmpty() || group == "All Groups" || d.isUnder(it.s("parent"), group)) && matches(r, it.s("name"))
        }
        return JsonObject().apply {
            add("ledgers", jarr(page(r, rows).map {
                JsonObject().apply {
                    addProperty("ledgerId", it.s("guid"))
                    addProperty("ledgerName", it.s("name"))
                    addProperty("openingBalance", money(balanceBefore(d, companyId, it.s("name"), from(d, r))))
                    addProperty("closingBalance", money(closing(d, companyId, it.s("name"), to(d, r))))
                }
            }))
            addProperty("totalCounts", rows.size.toString())
        }
    }

    /** Vouchers touching a ledger in the dates, with the ledger's amount and running balance. */
    fun ledgerVouchers(d: StubData, r: Request): JsonObject {
        val companyId = r.str("companyId")
        val ledger = r.str("ledgerName")
        val opening = round2(balanceBefore(d, companyId, ledger, from(d, r)))
        var running = opening
        val rows = ArrayList<JsonObject>()
        for (v in d.vouchers(companyId, from(d, r), to(d, r))) {
            if (!d.isAccounting(v)) continue
            val amount = round2(v.arr("ledgerEntries").objects().filter { it.s("ledgerName") == ledger }.sumOf { it.d("amount") })
            if (v.arr("ledgerEntries").objects().none { it.s("ledgerName") == ledger }) continue
            running = round2(running + amount)
            if (!matches(r, v.s("voucherNumber"), v.s("partyLedgerName"), v.s("voucherType"))) continue
            rows.add(voucherRow(v).apply {
                addProperty("amount", money(amount))
                addProperty("currentBalance", money(running))
            })
        }
        return JsonObject().apply {
            add("vouchers", jarr(page(r, rows)))
            addProperty("grandTotal", money(rows.sumOf { it.d("amount") }))
            addProperty("totalCounts", rows.size.toString())
            add("balance", JsonObject().apply {
                addProperty("openingBalance", money(opening))
                addProperty("closingBalance", money(running))
            })
        }
    }

    /** Expense groups: the Expenses groups other than purchases, with the period's amounts. */
    fun expenses(d: StubData, r: Request): JsonObject {
        val companyId = r.str("companyId")
        val rows = primaryGroups(d, "Expenses").filter { it.s("name") != "Purchase Accounts" }.map { g ->
            g.s("name") to round2(d.ledgersUnder(companyId, g.s("name")).sumOf { movement(d, companyId, it.s("name"), from(d, r), to(d, r)) })
        }.filter { it.second != 0.0 && matches(r, it.first) }
        return JsonObject().apply {
            addProperty("grandTotal", money(rows.sumOf { it.second }))
            add("expanses", jarr(rows.map { (n, a) -> JsonObject().apply { addProperty("name", n); addProperty("amount", money(a)) } }))
        }
    }

    /** The ledgers of one expense group with the period's amounts. */
    fun expenseLedgers(d: StubData, r: Request): JsonObject {
        val companyId = r.str("companyId")
        val rows = d.ledgersUnder(companyId, r.str("ledgerGroup")).filter { matches(r, it.s("name")) }
            .map { it.s("name") to movement(d, companyId, it.s("name"), from(d, r), to(d, r)) }.filter { it.second != 0.0 }
        return JsonObject().apply {
            add("expanses", jarr(page(r, rows).map { (n, a) -> JsonObject().apply { addProperty("name", n); addProperty("amount", money(a)) } }))
            addProperty("grandTotal", money(rows.sumOf { it.second }))
            addProperty("totalCounts", rows.size.toString())
        }
    }

    // endregion

    // region inactive, top

    private fun percent(part: Int, whole: Int) = if (whole == 0) "0" else (part * 100 / whole).toString()

    /** Date of the last voucher of the given types naming the party, or null. */
    private fun lastVoucherDate(d: StubData, companyId: String, types: List<String>, test: (JsonObject) -> Boolean) =
        d.vouchers(companyId, null, null, types.ifEmpty { null }).filter(test).maxOfOrNull { d.voucherDate(it) }

    fun inactiveCustomers(d: StubData, r: Request): JsonObject {
        val companyId = r.str("companyId")
        val since = d.parseDate(r.str("filterBy")) ?: d.today.minusDays(30)
        val types = strings(r, "vouchersType")
        val groups = strings(r, "groupBy").filter { it != "All Groups" }.ifEmpty { listOf("Sundry Debtors") }
        val all = d.table("ledgers").filter { l -> l.s("companyId") == companyId && groups.any { d.isUnder(l.s("parent"), it) } }
        val rows = all.map { l -> l to lastVoucherDate(d, companyId, types) { it.s("partyLedgerName") == l.s("name") } }
            .filter { it.second == null || it.second!!.isBefore(since) }
            .filter { matches(r, it.first.s("name")) }
        return JsonObject().apply {
            add("ledgersListing", jarr(page(r, rows).map { (l, last) ->
                JsonObject().apply {
                    addProperty("ledgerId", l.s("guid"))
                    addProperty("ledgerName", l.s("name"))
                    addProperty("voucherDate", last?.let { dateTime(it.toString()) } ?: "")
                    addProperty("masterReservedName", l.s("parent"))
                    addProperty("ledger_id", l.s("guid"))
                }
            }))
            addProperty("totalCustomers", rows.size.toString())
            addProperty("totalCountsPer", percent(rows.size, all.size))
            addProperty("totalCounts", rows.size.toString())
        }
    }

    fun inactiveItems(d: StubData, r: Request): JsonObject {
        val companyId = r.str("companyId")
        val since = d.parseDate(r.str("filterBy")) ?: d.today.minusDays(30)
        val types = strings(r, "vouchersType")
        val all = items(d, companyId)
        val rows = all.map { item ->
            val last = lastVoucherDate(d, companyId, types) { v -> v.arr("inventoryEntries").objects().any { it.s("stockItemName") == item.s("name") } }
            val qty = stockQty(d, companyId, item, null)
            JsonObject().apply {
                addProperty("stockItemName", item.s("name"))
                addProperty("qty", money(qty).removeSuffix(".00"))
                addProperty("unit", item.s("baseUnits"))
                addProperty("amount", money(qty * item.d("openingRate")))
                addProperty("voucherDate", last?.let { dateTime(it.toString()) } ?: "")
            } to last
        }.filter { it.second == null || it.second!!.isBefore(since) }.map { it.first }.filter { matches(r, it.s("stockItemName")) }
        val sorted = when (r.str("sortBy")) {
            "amount" -> rows.sortedByDescending { it.d("amount") }
            "qty" -> rows.sortedByDescending { it.d("qty") }
            "voucherDate" -> rows.sortedBy { it.s("voucherDate") }
            else -> rows.sortedBy { it.s("stockItemName") }
        }
        return JsonObject().apply {
            add("stockItemsListing", jarr(page(r, sorted)))
            addProperty("totalItems", rows.size.toString())
            addProperty("totalCountsPer", percent(rows.size, all.size))
            addProperty("totalCounts", rows.size.toString())
        }
    }

    /** Customers/Suppliers: parties by invoice total; the item kinds: items by value or quantity. */
    fun topReports(d: StubData, r: Request): JsonObject {
        val companyId = r.str("companyId")
        val by = r.str("reportBy")
        val types = strings(r, "vouchersType").filter { it.isNotEmpty() }.ifEmpty { listOf(if (by.contains("Purchase") || by == "Suppliers") "Purchase" else "Sales") }
        val vouchers = d.vouchers(companyId, from(d, r), to(d, r), types)
        data class Row(val name: String, var qty: Double, val unit: String, var amount: Double)
        val rows = LinkedHashMap<String, Row>()
        if (by == "Customers" || by == "Suppliers") {
            for (v in vouchers) rows.getOrPut(v.s("partyLedgerName")) { Row(v.s("partyLedgerName"), 0.0, "", 0.0) }.apply { qty += 1; amount += v.d("amount") }
        } else {
            for (v in vouchers) for (e in v.arr("inventoryEntries").objects()) {
                rows.getOrPut(e.s("stockItemName")) { Row(e.s("stockItemName"), 0.0, e.s("unit"), 0.0) }.apply { qty += e.d("qty"); amount += e.d("amount") }
            }
        }
        val all = rows.values.filter { matches(r, it.name) }
            .sortedByDescending { if (by.contains("Quantity")) it.qty else it.amount }
        val shown = page(r, all)
        val grand = all.sumOf { it.amount }
        return JsonObject().apply {
            add("listing", jarr(shown.map {
                JsonObject().apply {
                    addProperty("name", it.name)
                    addProperty("qty", money(it.qty).removeSuffix(".00"))
                    addProperty("unit", it.unit)
                    addProperty("amount", money(it.amount))
                }
            }))
            addProperty("grandTotal", money(grand))
            addProperty("totalAmountsPer", if (grand == 0.0) "0" else (shown.sumOf { it.amount } * 100 / grand).toInt().toString())
            addProperty("totalCountsPer", percent(shown.size, all.size))
            addProperty("totalCounts", all.size.toString())
        }
    }

    // endregion

    // region punches, users, sync, voucher details

    /** Punches: the "punchDetails" list (from the data file and Ledgers/addPunchDetails). */
    private fun punches(d: StubData, companyId: String) = d.table("punchDetails").filter { it.s("companyId") == companyId }

    private fun obj(o: JsonObject, key: String): JsonObject = o.get(key)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

    private val stored = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val shown = DateTimeFormatter.ofPattern("dd MMM yyyy hh:mm a", Locale.ENGLISH)

    private fun punchTime(text: String) = try { LocalDateTime.parse(text, stored).format(shown) } catch (e: Exception) { text }

    fun punchDetails(d: StubData, r: Request): Reply {
        val last = punches(d, r.str("companyId")).lastOrNull { it.s("ledgerGuId") == r.str("ledgerGuId") && it.s("userId") == r.str("userId") }
        val details = JsonObject()
        if (last != null) {
            details.addProperty("_id", last.s("_id"))
            details.add("punchInDetails", obj(last, "punchInDetails").deepCopy())
            details.add("punchOutDetails", obj(last, "punchOutDetails").deepCopy())
        }
        return ok(JsonObject().apply { add("punchDetails", details) })
    }

    fun punchReports(d: StubData, r: Request): JsonObject {
        val companyId = r.str("companyId")
        val from = from(d, r)
        val to = to(d, r)
        val rows = punches(d, companyId).filter { p ->
            val date = d.parseDate(obj(p, "punchInDetails").s("punchInTime"))
            // The app sends the day after the last one as endDate (today: today to tomorrow).
            p.s("userId") == r.str("userId") && date != null && (from == null || !date.isBefore(from)) &&
                (to == null || date.isBefore(to) || (to == from && date == to))
        }.map { p ->
            val ledger = d.table("ledgers").firstOrNull { it.s("guid") == p.s("ledgerGuId") }?.s("name") ?: p.s("ledgerName")
            JsonObject().apply {
                addProperty("_id", p.s("_id"))
                addProperty("ledgerName", ledger)
                add("punchInDetails", obj(p, "punchInDetails").deepCopy().apply { if (has("punchInTime")) addProperty("punchInTime", punchTime(s("punchInTime"))) })
                add("punchOutDetails", obj(p, "punchOutDetails").deepCopy().apply { if (has("punchOutTime")) addProperty("punchOutTime", punchTime(s("punchOutTime"))) })
            }
        }.filter { matches(r, it.s("ledgerName")) }
        return JsonObject().apply {
            add("punchs", jarr(page(r, rows)))
            addProperty("totalCounts", rows.size.toString())
        }
    }

    /** The company's owner and the users it was given to. */
    fun companyUsers(d: StubData, r: Request): JsonObject {
        val companyId = r.str("companyId")
        val ids = listOfNotNull(d.company(companyId)?.s("ownerId")) + d.table("companyUsers").filter { it.s("companyId") == companyId }.map { it.s("userId") }
        val rows = ids.distinct().mapNotNull { d.user(it) }.filter { matches(r, it.s("firstName"), it.s("lastName"), it.s("email")) }
        return JsonObject().apply {
            add("users", jarr(page(r, rows).map { u ->
                JsonObject().apply { listOf("userId", "firstName", "lastName", "email").forEach { addProperty(it, u.s(it)) } }
            }))
            addProperty("totalCounts", rows.size.toString())
        }
    }

    /** The last voucher date of each voucher type. */
    fun lastSync(d: StubData, r: Request): JsonObject {
        val last = LinkedHashMap<String, LocalDate>()
        for (v in d.vouchers(r.str("companyId"))) last[v.s("voucherType")] = d.voucherDate(v)
        return JsonObject().apply {
            add("vouchers", jarr(last.entries.sortedBy { it.key }.map { (type, date) ->
                JsonObject().apply { addProperty("voucherType", type); addProperty("voucherDate", dateTime(date.toString())) }
            }))
        }
    }

    private fun voucher(d: StubData, r: Request) =
        d.table("vouchers").firstOrNull { it.s("companyId") == r.str("companyId") && it.s("guid") == r.str("guid") }

    fun journalDetails(d: StubData, r: Request): Reply {
        val v = voucher(d, r) ?: return fail("Voucher not found.")
        return ok(JsonObject().apply {
            add("voucherdetails", voucherRow(v).apply {
                addProperty("reference", v.s("reference"))
                addProperty("narration", v.s("narration"))
                add("ledgerEntries", jarr(v.arr("ledgerEntries").objects().map { e ->
                    JsonObject().apply {
                        addProperty("ledgerName", e.s("ledgerName"))
                        addProperty("transactionType", if (e.d("amount") < 0) "Dr" else "Cr")
                        addProperty("amount", money(Math.abs(e.d("amount"))))
                    }
                }))
            })
        })
    }

    // endregion

    // region PDFs

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /** A report as {fileName, htmlString}: company, title, period and one table. */
    private fun pdf(d: StubData, r: Request, title: String, header: List<String>, rows: List<List<String>>): Reply {
        val company = d.company(r.str("companyId")) ?: return fail("Company not found.")
        val period = listOf(r.str("startDate"), r.str("endDate")).filter { it.isNotEmpty() }.joinToString(" to ")
        val html = StringBuilder("<html><head><meta charset=\"utf-8\"><style>table{border-collapse:collapse;width:100%}td,th{border:1px solid #444;padding:4px}</style></head><body>")
        html.append("<h2>").append(esc(company.s("companyName"))).append("</h2><p>").append(esc(company.s("address"))).append("</p>")
        html.append("<h3>").append(esc(title)).append("</h3>")
        if (period.isNotEmpty()) html.append("<p>").append(esc(period)).append("</p>")
        html.append("<table><tr>").append(header.joinToString("") { "<th>" + esc(it) + "</th>" }).append("</tr>")
        rows.forEach { row -> html.append("<tr>").append(row.joinToString("") { "<td>" + esc(it) + "</td>" }).append("</tr>") }
        html.append("</table></body></html>")
        val fileName = title.replace(Regex("[^A-Za-z0-9]+"), "_").trim('_') + "_" + System.currentTimeMillis() + ".pdf"
        return ok(JsonObject().apply {
            addProperty("fileName", fileName)
            addProperty("htmlString", html.toString())
        })
    }

    // endregion
}
