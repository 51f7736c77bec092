// Stand-in for the backend's party and item master endpoints, the ledgers and stock items created
// from the app (back entries), punch in/out at a party, places, and the voucher lists, details and
// PDFs reached from the masters (the app's area A3); each answer is computed from StubData and the
// request. Ledgers and items the app creates go into the data's ledgers and stockItems tables
// (createdByApp, isTransfer 0 = waiting for the desktop), punches into the punchDetails table.
package com.pelvara.livekeeping.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

object MasterHandlers {
    fun register(routes: MutableMap<String, Handler>) {
        routes["Ledgers"] = ::partyList
        routes["Ledgers/ledgerGroups"] = ::ledgerGroups
        routes["Ledgers/addPunchDetails"] = ::addPunch
        routes["Ledgers/updatePunchDetails"] = ::updatePunch
        routes["Ledgers/ledgersFromSync"] = ::createdLedgers
        routes["Ledgers/getLedgerDetailsFromSync"] = ::createdLedgerDetails
        routes["Ledgers/removeLedgerDetailsFromSync"] = ::removeCreatedLedger
        routes["BackEntries/addLedgerDetails"] = { d, r -> saveLedger(d, r, false) }
        routes["BackEntries/updateLedgerDetails"] = { d, r -> saveLedger(d, r, true) }
        routes["BackEntries/addStockItemdetails"] = { d, r -> saveItem(d, r, false) }
        routes["BackEntries/updateStockItemdetails"] = { d, r -> saveItem(d, r, true) }
        routes["Items/getItemListWithPaginationFromSync"] = ::createdItems
        routes["Items/getItemDetailsFromSync"] = ::createdItemDetails
        routes["Items/removeItemDetailsFromSync"] = ::removeCreatedItem
        routes["Items/getUnits"] = ::units
        routes["Items"] = { d, r -> itemList(d, r) { true } }
        routes["Items/itemListWithPagination"] = { d, r -> itemList(d, r) { true } }
        routes["Items/itemsByStockGroups"] = { d, r -> itemList(d, r) { it.s("parent") == r.str("parent") } }
        routes["Items/itemsByCategory"] = { d, r -> itemList(d, r) { it.s("category") == r.str("category") } }
        routes["Items/getItemGroup"] = { d, r -> stockGroups(d, r, "stockGroups", "stockDetails", "stockGroupName") }
        routes["Items/getItemGroupWithPagination"] = { d, r -> stockGroups(d, r, "stockGroups", "stockDetails", "stockGroupName") }
        routes["Items/getItemcategory"] = { d, r -> stockGroups(d, r, "stockCategories", "categories", "stockCategoryName") }
        routes["Items/getItemWiseSummary"] = ::itemSummary
        routes["Items/getItemWiseSuppliersOrCustomers"] = ::itemParties
        routes["Items/getItemwiseVouchers"] = ::itemVouchers
        routes["Items/getItemwiseAndLedgerWiseVouchers"] = ::itemVouchers
        routes["LedgerDetails/getLedgerSummary"] = ::ledgerSummary
        routes["LedgerDetails/getItemWiseLedgerDetails"] = ::ledgerItems
        routes["LedgerDetails/getPartyInformation"] = ::partyInformation
        routes["Vouchers"] = ::partyVouchers
        routes["Vouchers/getVoucherDetails"] = ::voucherDetails
        routes["Vouchers/getLedgerVoucherType"] = ::ledgerVoucherTypes
        routes["Vouchers/getVoucherTypes"] = ::voucherTypes
        routes["Places/getPlacesAPIForCountry"] = ::countries
        routes["Places/getPlacesAPIForStates"] = ::states
        routes["PDFs/getPDFForVoucherDetails"] = ::voucherPdf
        routes["PDFs/getPDFForVouchers"] = ::vouchersPdf
        routes["PDFs/getPDFForVouchersByLedgerNameAndGroup"] = ::ledgerPdf
    }

    private val SHORT = DateTimeFormatter.ofPattern("dd MMM yy", Locale.ENGLISH)
    private const val NO_COMPANY = "Company details not found."

    // region helpers

    private fun <T> page(list: List<T>, r: Request): List<T> {
        val limit = r.int("endLimit", 0)
        return list.drop(r.int("startLimit", 0).coerceAtLeast(0)).let { if (limit > 0) it.take(limit) else it }
    }

    private fun range(d: StubData, r: Request): Pair<LocalDate, LocalDate> =
        Pair(d.parseDate(r.str("startDate")) ?: d.fyStart, d.parseDate(r.str("endDate")) ?: d.fyEnd)

    /** The base voucher types asked for, sent as a JSON array or as one (comma separated) text. */
    private fun types(r: Request, key: String = "vouchersType"): List<String> {
        val e = r.body.get(key)
        if (e != null && e.isJsonArray) return e.asJsonArray.map { it.asString }.filter { it.isNotEmpty() }
        return r.str(key).split(",").map { it.trim() }.filter { it.isNotEmpty() }
    }

    private fun matches(text: String, term: String) = term.isBlank() || text.contains(term.trim(), true)

    private fun qtyText(q: Double, unit: String): String {
        val v = round2(q)
        return (if (v == Math.floor(v)) v.toLong().toString() else v.toString()) + if (unit.isEmpty()) "" else " $unit"
    }

    private fun isParty(d: StubData, l: JsonObject) =
        d.isUnder(l.s("parent"), "Sundry Debtors") || d.isUnder(l.s("parent"), "Sundry Creditors")

    private fun isCashOrBank(d: StubData, l: JsonObject) =
        d.isUnder(l.s("parent"), "Cash-in-Hand") || d.isUnder(l.s("parent"), "Bank Accounts")

    private fun ledgerByGuid(d: StubData, companyId: String, id: String) =
        d.table("ledgers").firstOrNull { it.s("companyId") == companyId && it.s("guid") == id }

    private fun itemByGuid(d: StubData, companyId: String, id: String) =
        d.table("stockItems").firstOrNull { it.s("companyId") == companyId && it.s("guid") == id }

    /** Entries of the ledger in a voucher. */
    private fun entriesOf(v: JsonObject, ledgerName: String) = v.arr("ledgerEntries").objects().filter { it.s("ledgerName") == ledgerName }

    /** (voucher, inventory line) pairs of an item in the period and base types. */
    private fun itemLines(d: StubData, companyId: String, item: String, from: LocalDate?, to: LocalDate?, types: Collection<String>?) =
        d.vouchers(companyId, from, to, types).flatMap { v -> v.arr("inventoryEntries").objects().filter { it.s("stockItemName") == item }.map { Pair(v, it) } }

    /** Closing quantity and average purchase rate of an item up to a date. */
    private fun stock(d: StubData, item: JsonObject, to: LocalDate): Pair<Double, Double> {
        var qty = item.d("openingQty")
        var inQty = item.d("openingQty")
        var inValue = item.d("openingQty") * item.d("openingRate")
        for ((v, e) in itemLines(d, item.s("companyId"), item.s("name"), null, to, null)) {
            if (!d.isAccounting(v)) continue
            when (v.s("baseType")) {
                "Purchase" -> { qty += e.d("qty"); inQty += e.d("qty"); inValue += e.d("amount") }
                "Credit Note" -> qty += e.d("qty")
                "Sales", "Debit Note" -> qty -= e.d("qty")
            }
        }
        return Pair(qty, if (inQty > 0) inValue / inQty else item.d("standardCost"))
    }

    // endregion

    // region party master

    /** Parties (ledgers under Sundry Debtors or Creditors) with the user's last punch at each. */
    fun partyList(d: StubData, r: Request): Reply {
        val companyId = r.str("companyId")
        d.company(companyId) ?: return fail(NO_COMPANY)
        val list = d.table("ledgers").filter { it.s("companyId") == companyId && (isParty(d, it) || isCashOrBank(d, it)) && matches(it.s("name"), r.str("searchTerm")) }
            .sortedBy { it.s("name").lowercase() }
        return ok(JsonObject().apply {
            add("ledgerDetails", jsonArrayOf(page(list, r).map { l ->
                JsonObject().apply {
                    addProperty("ledgerId", l.s("guid"))
                    addProperty("ledger_id", l.s("guid"))
                    addProperty("ledgerName", l.s("name"))
                    addProperty("masterReservedName", l.s("parent"))
                    val punch = d.table("punchDetails").lastOrNull {
                        it.s("companyId") == companyId && it.s("ledgerGuId") == l.s("guid") && it.s("userId") == r.str("userId")
                    }
                    add("punchDetails", JsonObject().apply {
                        if (punch != null) {
                            addProperty("_id", punch.s("_id"))
                            add("punchInDetails", punch.get("punchInDetails").deepCopy())
                            add("punchOutDetails", punch.get("punchOutDetails").deepCopy())
                        }
                    })
                }
            }))
            addProperty("totalCounts", list.size.toString())
        })
    }

    fun addPunch(d: StubData, r: Request): Reply {
        val companyId = r.str("companyId")
        d.company(companyId) ?: return fail(NO_COMPANY)
        val ledger = ledgerByGuid(d, companyId, r.str("ledgerGuId")) ?: return fail("Party not found.")
        val open = d.table("punchDetails").any {
            it.s("companyId") == companyId && it.s("ledgerGuId") == ledger.s("guid") && it.s("userId") == r.str("userId") && it.getAsJsonObject("punchOutDetails").size() == 0
        }
        if (open) return fail("You are already checked in at " + ledger.s("name") + ".")
        val id = UUID.randomUUID().toString().replace("-", "").take(24)
        d.table("punchDetails").add(JsonObject().apply {
            addProperty("_id", id)
            addProperty("userId", r.str("userId"))
            addProperty("companyId", companyId)
            addProperty("ledgerGuId", ledger.s("guid"))
            addProperty("ledger_id", r.str("ledger_id"))
            addProperty("ledgerName", ledger.s("name"))
            add("punchInDetails", r.body.get("punchInDetails")?.takeIf { it.isJsonObject }?.deepCopy() ?: JsonObject())
            add("punchOutDetails", JsonObject())
        })
        return ok(JsonObject().apply { addProperty("insertedId", id) }, "Checked in at " + ledger.s("name") + ".")
    }

    fun updatePunch(d: StubData, r: Request): Reply {
        val punch = d.table("punchDetails").firstOrNull { it.s("_id") == r.str("punch_id") && it.s("companyId") == r.str("companyId") }
            ?: return fail("No check-in found for this party.")
        if (punch.getAsJsonObject("punchOutDetails").size() > 0) return fail("You have already checked out.")
        punch.add("punchOutDetails", r.body.get("punchOutDetails")?.takeIf { it.isJsonObject }?.deepCopy() ?: JsonObject())
        return ok(JsonObject().apply { addProperty("updatedId", punch.s("_id")) }, "Checked out from " + (ledgerByGuid(d, punch.s("companyId"), punch.s("ledgerGuId"))?.s("name") ?: "the party") + ".")
    }

    fun ledgerGroups(d: StubData, r: Request): Reply {
        d.company(r.str("companyId")) ?: return fail(NO_COMPANY)
        val list = d.table("ledgerGroups").filter { it.s("name") != "Primary" && matches(it.s("name"), r.str("searchTerm")) }
            .sortedBy { it.s("name").lowercase() }
        return ok(JsonObject().apply {
            add("ledgerGroups", jsonArrayOf(page(list, r).map { g ->
                JsonObject().apply {
                    addProperty("ledgerId", "G" + (d.table("ledgerGroups").indexOf(g) + 1))
                    addProperty("ledgerName", g.s("name"))
                    addProperty("parentgroup", g.s("parent"))
                }
            }))
            addProperty("totalCounts", list.size.toString())
        })
    }

    /** Every voucher type of the party's ledgers in the period: total and the latest amount. */
    fun ledgerSummary(d: StubData, r: Request): Reply {
        val companyId = r.str("companyId")
        d.company(companyId) ?: return fail(NO_COMPANY)
        val party = r.str("partyLedgerName")
        d.ledger(companyId, party) ?: return fail("Ledger not found.")
        val (from, to) = range(d, r)
        val rows = LinkedHashMap<String, Pair<Double, Double>>()
        for (v in d.vouchers(companyId, from, to)) {
            val amount = Math.abs(entriesOf(v, party).sumOf { it.d("amount") })
            if (entriesOf(v, party).isEmpty()) continue
            val old = rows[v.s("baseType")] ?: Pair(0.0, 0.0)
            rows[v.s("baseType")] = Pair(old.first + amount, amount)
        }
        return ok(JsonObject().apply {
            add("summary", jsonArrayOf(rows.map { (name, t) ->
                JsonObject().apply {
                    addProperty("name", name)
                    addProperty("total", money(t.first))
                    addProperty("last", money(t.second))
                }
            }))
        })
    }

    /** Items the party bought (Sales) or supplied (Purchase), one row per item. */
    fun ledgerItems(d: StubData, r: Request): Reply {
        val companyId = r.str("companyId")
        d.company(companyId) ?: return fail(NO_COMPANY)
        val type = r.str("vouchersType").ifEmpty { "Sales" }
        val party = r.str("partyLedgerName")
        val (from, to) = range(d, r)
        val rows = LinkedHashMap<String, JsonObject>()
        for (v in d.vouchers(companyId, from, to, listOf(type)).filter { it.s("partyLedgerName") == party }) {
            for (e in v.arr("inventoryEntries").objects()) {
                val row = rows.getOrPut(e.s("stockItemName")) { JsonObject().apply { addProperty("qty", 0.0) } }
                row.addProperty("qty", row.d("qty") + e.d("qty"))
                row.addProperty("date", d.voucherDate(v).toString())
                row.addProperty("rate", e.d("rate"))
            }
        }
        val list = rows.entries.filter { matches(it.key, r.str("searchTerm")) }.sortedBy { it.key.lowercase() }
        return ok(JsonObject().apply {
            add(type, jsonArrayOf(page(list, r).map { (name, row) ->
                JsonObject().apply {
                    addProperty("name", name)
                    addProperty("lastSalesDate", row.s("date") + " 00:00:00")
                    addProperty("lastPrice", money(row.d("rate")))
                    addProperty("noOfQty", qtyText(row.d("qty"), ""))
                    addProperty("lastDiscount", "0")
                }
            }))
            addProperty("totalCounts", list.size.toString())
        })
    }

    fun partyInformation(d: StubData, r: Request): Reply {
        val companyId = r.str("companyId")
        d.company(companyId) ?: return fail(NO_COMPANY)
        val l = d.ledger(companyId, r.str("ledgerName")) ?: return fail("Ledger not found.")
        val fields = listOf("ledgerName" to l.s("name"), "parent" to l.s("parent"), "address" to l.s("address"),
            "State" to l.s("state"), "Country" to l.s("country"), "Pincode" to l.s("pincode"), "GST" to l.s("gstNumber"),
            "Contact Person" to l.s("contactPerson"), "Mobile" to l.s("mobile"), "Email" to l.s("email"),
            "Credit Period" to l.s("creditPeriod"))
        return ok(JsonObject().apply {
            add("ledgerDetails", jsonArrayOf(fields.filter { it.second.isNotEmpty() }.map { (t, v) ->
                JsonObject().apply { addProperty("title", t); addProperty("value", v) }
            }))
        })
    }

    /** Vouchers of the party (of the base types, a voucher type, an item) in the period. */
    private fun partyVoucherList(d: StubData, r: Request): List<JsonObject> {
        val (from, to) = range(d, r)
        val party = r.str("partyLedgerName")
        val item = r.str("itemName")
        val voucherType = r.str("voucherType")
        val list = types(r)
        return d.vouchers(r.str("companyId"), from, to, list.ifEmpty { null }).filter { v ->
            (party.isEmpty() || entriesOf(v, party).isNotEmpty() || v.s("partyLedgerName") == party) &&
                (item.isEmpty() || v.arr("inventoryEntries").objects().any { it.s("stockItemName") == item }) &&
                (voucherType.isEmpty() || v.s("voucherType") == voucherType) &&
                matches(v.s("voucherNumber"), r.str("searchTerm"))
        }
    }

    fun partyVouchers(d: StubData, r: Request): Reply {
        d.company(r.str("companyId")) ?: return fail(NO_COMPANY)
        val list = partyVoucherList(d, r)
        val party = r.str("partyLedgerName")
        return ok(JsonObject().apply {
            add("vouchers", jsonArrayOf(page(list, r).map { v ->
                JsonObject().apply {
                    addProperty("guid", v.s("guid"))
                    addProperty("voucherNumber", v.s("voucherNumber"))
                    addProperty("sold", d.voucherDate(v).format(SHORT))
                    val own = entriesOf(v, party)
                    addProperty("amount", money(if (own.isEmpty()) d.gross(v) else Math.abs(own.sumOf { it.d("amount") })))
                    addProperty("description", v.s("narration"))
                    addProperty("voucherType", v.s("voucherType"))
                }
            }))
            addProperty("totalCounts", list.size.toString())
        })
    }

    fun voucherDetails(d: StubData, r: Request): Reply {
        val v = d.table("vouchers").firstOrNull { it.s("guid") == r.str("guid") && it.s("companyId") == r.str("companyId") }
            ?: return fail("Voucher not found.")
        val items = v.arr("inventoryEntries").objects()
        val party = v.s("partyLedgerName")
        val others = v.arr("ledgerEntries").objects().filter { e ->
            e.s("ledgerName") != party && (items.isEmpty() || d.isUnder(d.ledger(v.s("companyId"), e.s("ledgerName"))?.s("parent") ?: "", "Duties & Taxes"))
        }
        return ok(JsonObject().apply {
            add("voucherdetails", JsonObject().apply {
                addProperty("guid", v.s("guid"))
                addProperty("voucherNumber", v.s("voucherNumber"))
                addProperty("partyLedgerName", party)
                addProperty("voucherDate", d.voucherDate(v).toString() + " 00:00:00")
                addProperty("reference", v.s("reference"))
                addProperty("voucherType", v.s("voucherType"))
                addProperty("narration", v.s("narration"))
                add("stockItemEntries", jsonArrayOf(items.map { e ->
                    JsonObject().apply {
                        addProperty("stockItemName", e.s("stockItemName"))
                        addProperty("amount", money(e.d("amount")))
                        addProperty("rate", money(e.d("rate")))
                        addProperty("actualQty", qtyText(e.d("qty"), e.s("unit")))
                    }
                }))
                add("summary", jsonArrayOf(others.map { e ->
                    JsonObject().apply {
                        addProperty("name", e.s("ledgerName"))
                        addProperty("hsnCode", "")
                        addProperty("value", money(Math.abs(e.d("amount"))))
                    }
                }))
            })
        })
    }

    /** The voucher types a ledger of the reserved group can be entered in. */
    fun ledgerVoucherTypes(d: StubData, r: Request): Reply {
        d.company(r.str("companyId")) ?: return fail(NO_COMPANY)
        val group = r.str("masterReservedName")
        val names = when {
            d.isUnder(group, "Sundry Debtors") || d.isUnder(group, "Sundry Creditors") ->
                listOf("Sales", "Purchase", "Sales Order", "Purchase Order", "Receipt", "Payment", "Journal", "Credit Note", "Debit Note")
            d.isUnder(group, "Cash-in-Hand") || d.isUnder(group, "Bank Accounts") -> listOf("Receipt", "Payment", "Contra", "Journal")
            else -> listOf("Payment", "Receipt", "Journal")
        }
        val known = d.table("voucherTypes").map { it.s("name") }
        return ok(JsonObject().apply {
            add("ledgerVoucherTypes", jsonArrayOf(names.filter { it in known }.map { n -> JsonObject().apply { addProperty("voucherType", n) } }))
        })
    }

    /** Voucher types of a base type and the next voucher number of that base type. */
    fun voucherTypes(d: StubData, r: Request): Reply {
        val companyId = r.str("companyId")
        d.company(companyId) ?: return fail(NO_COMPANY)
        val base = r.str("voucherType")
        val term = r.str("searchTerm").takeIf { it != base } ?: ""
        val list = d.table("voucherTypes").filter { (base.isEmpty() || d.baseType(it.s("name")) == base) && matches(it.s("name"), term) }
        val numbers = d.table("vouchers").filter { it.s("companyId") == companyId && it.s("baseType") == base }.map { it.s("voucherNumber") }
        val last = numbers.maxByOrNull { Regex("(\\d+)$").find(it)?.value?.toInt() ?: 0 } ?: ""
        val m = Regex("^(.*?)(\\d+)$").find(last)
        val next = if (m == null) (numbers.size + 1).toString()
        else m.groupValues[1] + (m.groupValues[2].toInt() + 1).toString().padStart(m.groupValues[2].length, '0')
        return ok(JsonObject().apply {
            addProperty("voucherNumber", next)
            add("voucherTypes", jsonArrayOf(list.map { t ->
                JsonObject().apply {
                    addProperty("voucherTypeName", t.s("name"))
                    addProperty("parent", d.baseType(t.s("name")))
                }
            }))
        })
    }

    // endregion

    // region item master

    private fun itemRow(d: StubData, item: JsonObject, to: LocalDate) = JsonObject().apply {
        val (qty, rate) = stock(d, item, to)
        addProperty("itemId", item.s("guid"))
        addProperty("itemName", item.s("name"))
        addProperty("qty", qtyText(qty, item.s("baseUnits")))
        addProperty("amount", money(qty * rate))
        addProperty("avgPerRate", money(rate))
        addProperty("hsnCode", item.s("hsnCode"))
    }

    /** Items of the company (that pass [keep]) with closing stock at endDate; filterBy on the quantity. */
    fun itemList(d: StubData, r: Request, keep: (JsonObject) -> Boolean): Reply {
        val companyId = r.str("companyId")
        d.company(companyId) ?: return fail(NO_COMPANY)
        val to = d.parseDate(r.str("endDate")) ?: d.fyEnd
        val filter = r.str("filterBy")
        val list = d.table("stockItems").filter { it.s("companyId") == companyId && keep(it) && matches(it.s("name"), r.str("searchTerm")) }
            .filter { item ->
                val q = round2(stock(d, item, to).first)
                when (filter) {
                    "Positive Stock" -> q > 0
                    "Negative Stock" -> q < 0
                    "Zero Stock" -> q == 0.0
                    else -> true
                }
            }.sortedBy { it.s("name").lowercase() }
        return ok(JsonObject().apply {
            add("itemDetails", jsonArrayOf(page(list, r).map { itemRow(d, it, to) }))
            addProperty("totalCounts", list.size.toString())
        })
    }

    fun stockGroups(d: StubData, r: Request, table: String, key: String, nameKey: String): Reply {
        val companyId = r.str("companyId")
        d.company(companyId) ?: return fail(NO_COMPANY)
        val list = d.table(table).filter { it.s("companyId") == companyId && matches(it.s("name"), r.str("searchTerm")) }.sortedBy { it.s("name").lowercase() }
        return ok(JsonObject().apply {
            add(key, jsonArrayOf(page(list, r).map { g ->
                JsonObject().apply {
                    addProperty(nameKey, g.s("name"))
                    addProperty("stockName", g.s("name"))
                }
            }))
            addProperty("totalCounts", list.size.toString())
        })
    }

    fun units(d: StubData, r: Request): Reply {
        val companyId = r.str("companyId")
        d.company(companyId) ?: return fail(NO_COMPANY)
        val list = d.table("units").filter { it.s("companyId") == companyId && matches(it.s("name"), r.str("searchTerm")) }
        return ok(JsonObject().apply {
            add("units", jsonArrayOf(page(list, r).map { u ->
                JsonObject().apply { addProperty("name", u.s("name")); addProperty("formalName", u.s("formalName")) }
            }))
            addProperty("totalCounts", list.size.toString())
        })
    }

    /** The item's vouchers in the period by base type: total value and the latest line's value. */
    fun itemSummary(d: StubData, r: Request): Reply {
        val companyId = r.str("companyId")
        d.company(companyId) ?: return fail(NO_COMPANY)
        d.stockItem(companyId, r.str("itemName")) ?: return fail("Item not found.")
        val (from, to) = range(d, r)
        val rows = LinkedHashMap<String, Pair<Double, Double>>()
        for ((v, e) in itemLines(d, companyId, r.str("itemName"), from, to, null)) {
            val old = rows[v.s("baseType")] ?: Pair(0.0, 0.0)
            rows[v.s("baseType")] = Pair(old.first + e.d("amount"), e.d("amount"))
        }
        return ok(JsonObject().apply {
            add("summary", jsonArrayOf(rows.map { (name, t) ->
                JsonObject().apply {
                    addProperty("name", name)
                    addProperty("total", money(t.first))
                    addProperty("last", money(t.second))
                }
            }))
        })
    }

    /** Customers (Sales) or suppliers (Purchase) of the item, one row per party. */
    fun itemParties(d: StubData, r: Request): Reply {
        val companyId = r.str("companyId")
        d.company(companyId) ?: return fail(NO_COMPANY)
        val (from, to) = range(d, r)
        val rows = LinkedHashMap<String, JsonObject>()
        for ((v, e) in itemLines(d, companyId, r.str("itemName"), from, to, types(r).ifEmpty { listOf("Sales") })) {
            val row = rows.getOrPut(v.s("partyLedgerName")) { JsonObject() }
            row.addProperty("amount", row.d("amount") + e.d("amount"))
            row.addProperty("qty", row.d("qty") + e.d("qty"))
            row.addProperty("unit", e.s("unit"))
            row.addProperty("date", d.voucherDate(v).format(SHORT))
            row.addProperty("rate", e.d("rate"))
        }
        val list = rows.entries.filter { matches(it.key, r.str("searchTerm")) }.sortedBy { it.key.lowercase() }
        return ok(JsonObject().apply {
            add("itemDetails", jsonArrayOf(page(list, r).map { (party, row) ->
                JsonObject().apply {
                    addProperty("itemName", party)
                    addProperty("totalAmount", money(row.d("amount")))
                    addProperty("lastSold", row.s("date"))
                    addProperty("totalQuantity", qtyText(row.d("qty"), row.s("unit")))
                    addProperty("lastRate", money(row.d("rate")))
                }
            }))
            addProperty("totalCounts", list.size.toString())
        })
    }

    /** The item's vouchers of the base types in the period, of one party when partyLedgerName is sent. */
    fun itemVouchers(d: StubData, r: Request): Reply {
        val companyId = r.str("companyId")
        d.company(companyId) ?: return fail(NO_COMPANY)
        val (from, to) = range(d, r)
        val party = r.str("partyLedgerName")
        val list = itemLines(d, companyId, r.str("itemName"), from, to, types(r).ifEmpty { null })
            .filter { (v, _) -> party.isEmpty() || v.s("partyLedgerName") == party }
        return ok(JsonObject().apply {
            add("itemDetails", jsonArrayOf(page(list, r).map { (v, e) ->
                JsonObject().apply {
                    addProperty("guid", v.s("guid"))
                    addProperty("voucherNumber", v.s("voucherNumber"))
                    addProperty("sold", d.voucherDate(v).format(SHORT))
                    addProperty("amount", money(e.d("amount")))
                    addProperty("rate", money(e.d("rate")))
                    addProperty("qty", qtyText(e.d("qty"), e.s("unit")))
                }
            }))
            addProperty("totalCounts", list.size.toString())
        })
    }

    // endregion

    // region back entries (ledgers and items created from the app)

    private fun createdList(d: StubData, r: Request, table: String, key: String, idKey: String, nameKey: String): Reply {
        val companyId = r.str("companyId")
        d.company(companyId) ?: return fail(NO_COMPANY)
        val list = d.table(table).filter { it.s("companyId") == companyId && it.b("createdByApp") && matches(it.s("name"), r.str("searchTerm")) }.reversed()
        return ok(JsonObject().apply {
            add(key, jsonArrayOf(page(list, r).map { o ->
                JsonObject().apply {
                    addProperty(idKey, o.s("guid"))
                    addProperty(nameKey, o.s("name"))
                    addProperty("isTransfer", o.s("isTransfer").ifEmpty { "0" })
                }
            }))
            addProperty("totalCounts", list.size.toString())
        })
    }

    fun createdLedgers(d: StubData, r: Request) = createdList(d, r, "ledgers", "ledgerDetails", "ledgerId", "ledgerName")

    fun createdItems(d: StubData, r: Request) = createdList(d, r, "stockItems", "itemDetails", "itemId", "itemName")

    fun createdLedgerDetails(d: StubData, r: Request): Reply {
        val l = ledgerByGuid(d, r.str("companyId"), r.str("ledgerId")) ?: return fail("Ledger not found.")
        return ok(JsonObject().apply {
            add("ledgerDetails", JsonObject().apply {
                addProperty("ledgerId", l.s("guid"))
                addProperty("ledgerName", l.s("name"))
                addProperty("parent", l.s("parent"))
                addProperty("parentgroup", l.s("parentgroup").ifEmpty { d.group(l.s("parent"))?.s("parent") ?: "" })
                addProperty("partyGSTIn", l.s("gstNumber"))
                addProperty("address", l.s("address"))
                addProperty("stateName", l.s("state"))
                addProperty("countryName", l.s("country"))
                addProperty("pincode", l.s("pincode"))
                addProperty("description", l.s("description"))
                addProperty("openingBalance", money(l.d("openingBalance")))
            })
        })
    }

    private fun removeCreated(d: StubData, r: Request, table: String, id: String, what: String): Reply {
        val o = d.table(table).firstOrNull { it.s("companyId") == r.str("companyId") && it.s("guid") == id && it.b("createdByApp") }
            ?: return fail("$what not found.")
        if (o.s("isTransfer") == "1") return fail("This " + what.lowercase() + " is already in the company's books and cannot be deleted.")
        d.table(table).remove(o)
        return ok(message = "$what deleted successfully.")
    }

    fun removeCreatedLedger(d: StubData, r: Request) = removeCreated(d, r, "ledgers", r.str("ledgerId"), "Ledger")

    fun removeCreatedItem(d: StubData, r: Request) = removeCreated(d, r, "stockItems", r.str("itemId"), "Item")

    fun saveLedger(d: StubData, r: Request, update: Boolean): Reply {
        val companyId = r.str("companyId")
        d.company(companyId) ?: return fail(NO_COMPANY)
        val name = r.str("ledgerName").trim()
        if (name.isEmpty()) return fail("Please enter the ledger name.")
        val parent = r.str("parent").trim()
        if (d.group(parent) == null) return fail("Please select a valid group for the ledger.")
        val existing = if (update) ledgerByGuid(d, companyId, r.str("ledgerId")) ?: return fail("Ledger not found.") else null
        if (existing != null && existing.s("isTransfer") == "1") return fail("This ledger is already in the company's books and cannot be changed.")
        if (d.table("ledgers").any { it.s("companyId") == companyId && it.s("name").equals(name, true) && it !== existing }) {
            return fail("A ledger named $name already exists.")
        }
        val l = existing ?: JsonObject().also { o ->
            o.addProperty("companyId", companyId)
            o.addProperty("guid", "$companyId-L" + UUID.randomUUID().toString().take(8))
            o.addProperty("createdByApp", true)
            o.addProperty("isTransfer", "0")
            o.addProperty("createdBy", r.str("userId"))
            d.table("ledgers").add(o)
        }
        l.addProperty("name", name)
        l.addProperty("parent", parent)
        l.addProperty("parentgroup", r.str("parentgroup"))
        l.addProperty("openingBalance", r.str("openingBalance").toDoubleOrNull() ?: 0.0)
        l.addProperty("address", r.str("address"))
        l.addProperty("state", r.str("stateName"))
        l.addProperty("country", r.str("countryName"))
        l.addProperty("pincode", r.str("pincode"))
        l.addProperty("gstNumber", r.str("partyGSTIn"))
        l.addProperty("description", r.str("description"))
        return ok(JsonObject().apply { addProperty("ledgerId", l.s("guid")) },
            if (update) "Ledger updated successfully." else "Ledger created successfully.")
    }

    fun createdItemDetails(d: StubData, r: Request): Reply {
        val i = itemByGuid(d, r.str("companyId"), r.str("itemId")) ?: return fail("Item not found.")
        return ok(JsonObject().apply {
            add("itemDetails", JsonObject().apply {
                addProperty("itemId", i.s("guid"))
                addProperty("stockItemName", i.s("name"))
                addProperty("hsnCode", i.s("hsnCode"))
                addProperty("description", i.s("description"))
                addProperty("parent", if (i.s("parent") == "Primary") "&#4; Primary" else i.s("parent"))
                addProperty("baseUnits", i.s("baseUnits"))
                val rates = i.arr("rateLists")
                val applicable = i.s("gstAppliacable").ifEmpty { if (i.d("gstRate") > 0) "&#4; Applicable" else "&#4; Not Applicable" }
                addProperty("gstAppliacable", applicable)
                add("rateLists", if (rates.size() > 0) rates.deepCopy() else JsonArray().apply {
                    add(JsonObject().apply {
                        val g = i.d("gstRate")
                        addProperty("IGST", money(g))
                        addProperty("CGST", money(g / 2))
                        addProperty("SGST", money(g / 2))
                        addProperty("CESS", "")
                        addProperty("cessOnQty", "")
                    })
                })
            })
        })
    }

    fun saveItem(d: StubData, r: Request, update: Boolean): Reply {
        val companyId = r.str("companyId")
        d.company(companyId) ?: return fail(NO_COMPANY)
        val name = r.str("stockItemName").trim()
        if (name.isEmpty()) return fail("Please enter the stock item name.")
        val unit = r.str("baseUnits").trim()
        if (d.table("units").none { it.s("companyId") == companyId && it.s("name") == unit }) return fail("Please select a valid unit.")
        val parent = r.str("parent").replace("&#4; ", "").trim().ifEmpty { "Primary" }
        if (parent != "Primary" && d.table("stockGroups").none { it.s("companyId") == companyId && it.s("name") == parent }) {
            return fail("Please select a valid stock group.")
        }
        val existing = if (update) itemByGuid(d, companyId, r.str("itemId")) ?: return fail("Item not found.") else null
        if (existing != null && existing.s("isTransfer") == "1") return fail("This item is already in the company's books and cannot be changed.")
        if (d.table("stockItems").any { it.s("companyId") == companyId && it.s("name").equals(name, true) && it !== existing }) {
            return fail("A stock item named $name already exists.")
        }
        val i = existing ?: JsonObject().also { o ->
            o.addProperty("companyId", companyId)
            o.addProperty("guid", "$companyId-S" + UUID.randomUUID().toString().take(8))
            o.addProperty("createdByApp", true)
            o.addProperty("isTransfer", "0")
            o.addProperty("createdBy", r.str("userId"))
            o.addProperty("category", "")
            o.addProperty("openingQty", 0)
            o.addProperty("openingRate", 0)
            d.table("stockItems").add(o)
        }
        val rates = r.body.get("rateLists")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
        val first = rates.firstOrNull()?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val applicable = r.str("gstAppliacable") == "&#4; Applicable"
        i.addProperty("name", name)
        i.addProperty("parent", parent)
        i.addProperty("baseUnits", unit)
        i.addProperty("hsnCode", r.str("hsnCode"))
        i.addProperty("description", r.str("description"))
        i.addProperty("gstAppliacable", r.str("gstAppliacable"))
        i.add("rateLists", rates.deepCopy())
        i.addProperty("gstRate", if (applicable) first.d("IGST").takeIf { it > 0 } ?: (first.d("CGST") + first.d("SGST")) else 0.0)
        return ok(JsonObject().apply { addProperty("itemId", i.s("guid")) },
            if (update) "Stock item updated successfully." else "Stock item created successfully.")
    }

    // endregion

    // region places

    fun countries(d: StubData, r: Request): Reply = ok(JsonObject().apply {
        add("placeDetails", jsonArrayOf(d.table("places").map { c ->
            JsonObject().apply { addProperty("_id", c.s("_id")); addProperty("countryName", c.s("countryName")) }
        }))
    })

    fun states(d: StubData, r: Request): Reply {
        val country = d.table("places").firstOrNull { it.s("_id") == r.str("countryId") } ?: return fail("Please select a country first.")
        return ok(JsonObject().apply {
            add("placeDetails", jsonArrayOf(country.arr("states").objects().map { it.deepCopy() }))
        })
    }

    // endregion

    // region PDFs (HTML the app turns into a PDF)

    private fun esc(t: String) = t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun table(head: List<String>, rows: List<List<String>>) = buildString {
        append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"4\" width=\"100%\"><tr>")
        head.forEach { append("<th>").append(esc(it)).append("</th>") }
        append("</tr>")
        rows.forEach { row -> append("<tr>"); row.forEach { append("<td>").append(esc(it)).append("</td>") }; append("</tr>") }
        append("</table>")
    }

    private fun document(d: StubData, companyId: String, title: String, subtitle: String, body: String, r: Request) = buildString {
        val company = d.company(companyId)
        val currency = r.str("currencySymbol")
        append("<html><head><meta charset=\"utf-8\"><title>").append(esc(title)).append("</title></head><body>")
        append("<h2>").append(esc(company?.s("companyName") ?: "")).append("</h2>")
        append("<p>").append(esc(company?.s("address") ?: "")).append("</p>")
        append("<h3>").append(esc(title)).append("</h3>")
        if (subtitle.isNotEmpty()) append("<p>").append(esc(subtitle)).append("</p>")
        if (currency.isNotEmpty()) append("<p>Amounts in ").append(esc(currency)).append("</p>")
        append(body)
        append("</body></html>")
    }

    private fun pdf(fileName: String, html: String) = ok(JsonObject().apply {
        addProperty("fileName", fileName.replace(Regex("[^A-Za-z0-9_-]"), "_") + ".pdf")
        addProperty("htmlString", html)
    })

    fun voucherPdf(d: StubData, r: Request): Reply {
        val v = d.table("vouchers").firstOrNull { it.s("guid") == r.str("guid") && it.s("companyId") == r.str("companyId") }
            ?: return fail("Voucher not found.")
        val items = v.arr("inventoryEntries").objects().map { listOf(it.s("stockItemName"), qtyText(it.d("qty"), it.s("unit")), money(it.d("rate")), money(it.d("amount"))) }
        val entries = v.arr("ledgerEntries").objects().map { listOf(it.s("ledgerName"), if (it.d("amount") < 0) money(-it.d("amount")) else "", if (it.d("amount") > 0) money(it.d("amount")) else "") }
        val body = (if (items.isEmpty()) "" else table(listOf("Item", "Quantity", "Rate", "Amount"), items)) +
            "<br>" + table(listOf("Ledger", "Debit", "Credit"), entries) +
            "<p>Total: " + money(d.gross(v)) + "</p>" + (if (v.s("narration").isEmpty()) "" else "<p>Narration: " + esc(v.s("narration")) + "</p>")
        val subtitle = "No. " + v.s("voucherNumber") + ", " + d.voucherDate(v).format(SHORT) + ", " + v.s("partyLedgerName")
        return pdf(v.s("voucherType") + "_" + v.s("voucherNumber"), document(d, v.s("companyId"), v.s("voucherType"), subtitle, body, r))
    }

    fun vouchersPdf(d: StubData, r: Request): Reply {
        val companyId = r.str("companyId")
        d.company(companyId) ?: return fail(NO_COMPANY)
        val (from, to) = range(d, r)
        val party = r.str("partyLedgerName")
        val list = partyVoucherList(d, r)
        val rows = list.map { v ->
            val own = entriesOf(v, party)
            listOf(d.voucherDate(v).format(SHORT), v.s("voucherNumber"), v.s("voucherType"), v.s("narration"),
                money(if (own.isEmpty()) d.gross(v) else Math.abs(own.sumOf { it.d("amount") })))
        }
        val body = table(listOf("Date", "Voucher No.", "Type", "Description", "Amount"), rows)
        return pdf(party + "_vouchers", document(d, companyId, party + " " + types(r).joinToString(", "), from.format(SHORT) + " to " + to.format(SHORT), body, r))
    }

    /** The ledger's statement for the period: opening balance, each voucher, closing balance. */
    fun ledgerPdf(d: StubData, r: Request): Reply {
        val companyId = r.str("companyId")
        d.company(companyId) ?: return fail(NO_COMPANY)
        val name = r.str("ledgerName")
        d.ledger(companyId, name) ?: return fail("Ledger not found.")
        val (from, to) = range(d, r)
        fun dc(a: Double) = money(Math.abs(a)) + if (a < 0) " Dr" else if (a > 0) " Cr" else ""
        val rows = ArrayList<List<String>>()
        rows.add(listOf(from.format(SHORT), "Opening Balance", "", "", "", dc(d.closingBalance(companyId, name, from.minusDays(1)))))
        for (v in d.vouchers(companyId, from, to).filter { d.isAccounting(it) && matches(it.s("voucherNumber"), r.str("searchTerm")) }) {
            val a = entriesOf(v, name).sumOf { it.d("amount") }
            if (entriesOf(v, name).isEmpty()) continue
            rows.add(listOf(d.voucherDate(v).format(SHORT), v.s("voucherType"), v.s("voucherNumber"),
                if (a < 0) money(-a) else "", if (a > 0) money(a) else "", ""))
        }
        rows.add(listOf(to.format(SHORT), "Closing Balance", "", "", "", dc(d.closingBalance(companyId, name, to))))
        val body = table(listOf("Date", "Particulars", "Voucher No.", "Debit", "Credit", "Balance"), rows)
        return pdf(name + "_ledger", document(d, companyId, "Ledger: $name", from.format(SHORT) + " to " + to.format(SHORT), body, r))
    }

    // endregion
}
