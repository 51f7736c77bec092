// Stand-in for the backend's voucher entry endpoints (the app's area A5): BackEntries/add*VoucherDetails
// keep the posted voucher through StubData.addVoucher, and the master lists the entry screens
// load (ledgers, ledger groups, godowns, stock items, transaction types, return reasons) are
// computed from StubData.
package com.pelvara.livekeeping.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object VoucherEntryHandlers {
    fun register(routes: MutableMap<String, Handler>) {
        val adds = mapOf(
            "addSalesVoucherDetails" to "Sales", "addPurchaseVoucherDetails" to "Purchase",
            "addSalesOrderVoucherDetails" to "Sales Order", "addPurchaseOrderVoucherDetails" to "Purchase Order",
            "addCreditNoteVoucherDetails" to "Credit Note", "addDebitNoteVoucherDetails" to "Debit Note",
            "addReceiptVoucherDetails" to "Receipt", "addPaymentVoucherDetails" to "Payment",
            "addJournalVoucherDetails" to "Journal", "addContraVoucherDetails" to "Contra"
        )
        for ((action, base) in adds) routes["BackEntries/$action"] = { d, r -> addVoucher(d, r, base) }
        routes["Ledgers/getLedgersWithoutPagination"] = { d, r -> ledgerList(d, r) { true } }
        routes["Ledgers/ledgersListByParent"] = { d, r -> ledgerList(d, r) { d.isUnder(it.s("parent"), r.str("parent")) } }
        routes["Ledgers/ledgersListForCashAndBank"] = { d, r ->
            val type = r.str("transactionType")
            ledgerList(d, r) {
                val cash = d.isUnder(it.s("parent"), "Cash-in-Hand")
                val bank = d.isUnder(it.s("parent"), "Bank Accounts")
                if (type.isEmpty()) cash || bank else if (type.equals("Cash", true)) cash else bank
            }
        }
        routes["Ledgers/getLedgerDetails"] = ::ledgerDetails
        routes["Ledgers/allLedgerGroups"] = ::ledgerGroups
        routes["Godowns/getGodownsWithoutPagination"] = ::godowns
        routes["Items/getDetailedStokItemList"] = ::stockItems
        routes["Vouchers/getTransactionTypes"] = { d, r ->
            val names = d.root.arr("transactionTypes").map { it.asString }.filter { matches(r, it) }
            ok(JsonObject().apply { add("transactionTypes", jsonArrayOf(names.map { n -> JsonObject().apply { addProperty("name", n) } })) })
        }
        routes["Vouchers/getVoucherReturnReasons"] = { d, r ->
            ok(JsonObject().apply { add("reasons", jsonArrayOf(d.root.arr("voucherReturnReasons").objects().filter { matches(r, it.s("reason")) })) })
        }
    }

    private fun matches(r: Request, text: String) = text.contains(r.str("searchTerm").trim(), true)

    /** Parent of a group ("Primary" at the top), as the app's "parentgroup" of a ledger's group. */
    private fun parentGroup(d: StubData, group: String) = d.group(group)?.s("parent") ?: "Primary"

    fun ledgerId(l: JsonObject) = l.s("guid").ifEmpty { l.s("name") }

    fun ledgerJson(d: StubData, l: JsonObject) = JsonObject().apply {
        addProperty("ledgerId", ledgerId(l))
        addProperty("guid", ledgerId(l))
        addProperty("ledgerName", l.s("name"))
        addProperty("name", l.s("name"))
        addProperty("parent", l.s("parent"))
        addProperty("parentgroup", parentGroup(d, l.s("parent")))
        addProperty("masterReservedName", l.s("parent"))
        addProperty("address", l.s("address"))
        addProperty("partyGSTIn", l.s("gstNumber"))
        addProperty("state", l.s("state"))
        addProperty("mobile", l.s("mobile"))
        addProperty("email", l.s("email"))
    }

    private fun ledgerList(d: StubData, r: Request, keep: (JsonObject) -> Boolean): Reply {
        val companyId = r.str("companyId")
        d.company(companyId) ?: return fail("Company not found")
        val list = d.table("ledgers").filter { it.s("companyId") == companyId && keep(it) && matches(r, it.s("name")) }
            .sortedBy { it.s("name").lowercase() }
        return ok(JsonObject().apply { add("ledgerDetails", jsonArrayOf(list.map { ledgerJson(d, it) })) })
    }

    private fun ledgerDetails(d: StubData, r: Request): Reply {
        val companyId = r.str("companyId")
        val id = r.str("ledgerId")
        val l = d.table("ledgers").firstOrNull { it.s("companyId") == companyId && (ledgerId(it) == id || it.s("name") == id) }
            ?: return fail("Ledger not found")
        return ok(JsonObject().apply {
            add("ledgerDetails", ledgerJson(d, l).apply {
                addProperty("closingBalance", money(d.closingBalance(companyId, l.s("name"), d.today)))
            })
        })
    }

    private fun ledgerGroups(d: StubData, r: Request): Reply {
        d.company(r.str("companyId")) ?: return fail("Company not found")
        val groups = d.table("ledgerGroups").withIndex().filter { matches(r, it.value.s("name")) }.map { (i, g) ->
            JsonObject().apply {
                addProperty("ledgerId", "G" + (i + 1))
                addProperty("ledgerName", g.s("name"))
                addProperty("parentgroup", g.s("parent"))
            }
        }
        return ok(JsonObject().apply { add("ledgerGroups", jsonArrayOf(groups)) })
    }

    private fun godowns(d: StubData, r: Request): Reply {
        val companyId = r.str("companyId")
        d.company(companyId) ?: return fail("Company not found")
        val list = d.table("godowns").withIndex().filter { it.value.s("companyId") == companyId && matches(r, it.value.s("name")) }.map { (i, g) ->
            JsonObject().apply {
                addProperty("godownId", g.s("guid").ifEmpty { "$companyId-G" + (i + 1) })
                addProperty("name", g.s("name"))
                addProperty("parent", g.s("parent"))
            }
        }
        return ok(JsonObject().apply { add("godownsDetails", jsonArrayOf(list)) })
    }

    private fun stockItems(d: StubData, r: Request): Reply {
        val companyId = r.str("companyId")
        d.company(companyId) ?: return fail("Company not found")
        val lines = d.vouchers(companyId).flatMap { it.arr("inventoryEntries").objects() }
        val list = d.table("stockItems").filter { it.s("companyId") == companyId && matches(r, it.s("name")) }.map { item ->
            val own = lines.filter { it.s("stockItemName") == item.s("name") }
            val qty = own.sumOf { it.d("qty") }
            val avg = if (qty > 0) own.sumOf { it.d("amount") } / qty else item.d("openingRate")
            val gst = item.d("gstRate")
            JsonObject().apply {
                addProperty("guid", item.s("guid"))
                addProperty("stockItemName", item.s("name"))
                addProperty("avgRate", money(avg))
                addProperty("parent", item.s("parent"))
                addProperty("category", item.s("category"))
                addProperty("baseUnits", item.s("baseUnits"))
                addProperty("rateOfVAT", money(gst))
                addProperty("hsnCode", item.s("hsnCode"))
                addProperty("description", item.s("description"))
                val rates = JsonArray()
                rates.add(JsonObject().apply { addProperty("name", "CGST"); addProperty("value", money(gst / 2)) })
                rates.add(JsonObject().apply { addProperty("name", "SGST"); addProperty("value", money(gst / 2)) })
                rates.add(JsonObject().apply { addProperty("name", "IGST"); addProperty("value", money(gst)) })
                add("rateLists", JsonArray().apply { add(rates) })
            }
        }
        return ok(JsonObject().apply { add("itemDetails", jsonArrayOf(list)) })
    }

    /** Fields of the request that become the stored voucher's own fields, or are left out. */
    private val transformed = setOf("userId", "company_id", "voucherDate", "ledgerEntries", "StockItemEntries", "partyName", "partyGuid")

    /** Leading number of texts like "12 Kg" or "62/Kg". */
    private fun number(text: String) = Regex("^-?[0-9.]+").find(text.trim())?.value?.toDoubleOrNull() ?: 0.0

    /**
     * Keeps a posted voucher in the data file's form (ledgerEntries with bill allocations,
     * inventoryEntries), after the checks a book-keeping backend makes.
     */
    private fun addVoucher(d: StubData, r: Request, base: String): Reply {
        val companyId = r.str("companyId")
        d.company(companyId) ?: return fail("Company not found")
        d.fillEmptyDates(r.body)
        val number = r.str("voucherNumber").trim()
        if (number.isEmpty()) return fail("Please enter the voucher number")
        val type = r.str("voucherType").ifEmpty { base }
        if (d.baseType(type) != base) return fail("Voucher type $type is not a $base voucher type")
        if (d.table("vouchers").any { it.s("companyId") == companyId && it.s("baseType") == base && it.s("voucherNumber") == number && !it.b("isCancelled") }) {
            return fail("$base voucher number $number already exists")
        }
        val posted = r.body.arr("ledgerEntries").objects()
        val stock = r.body.arr("StockItemEntries").objects()
        if (posted.isEmpty() && stock.isEmpty()) return fail("The voucher has no entries")
        for (name in posted.map { it.s("ledgerName") } + stock.map { it.s("ledgerName") }) {
            if (d.ledger(companyId, name) == null) return fail("Ledger '$name' does not exist")
        }
        for (s in stock) if (d.stockItem(companyId, s.s("stockItemName")) == null) return fail("Stock item '${s.s("stockItemName")}' does not exist")
        val date = d.parseDate(r.str("voucherDate")) ?: d.today
        val party = r.str("partyLedgerName").ifEmpty { r.str("partyName") }

        val v = JsonObject()
        for ((k, e) in r.body.entrySet()) if (k !in transformed) v.add(k, e.deepCopy())
        v.addProperty("companyId", companyId)
        v.addProperty("voucherType", type)
        v.addProperty("voucherNumber", number)
        v.addProperty("date", date.toString())
        v.addProperty("party", party)
        v.addProperty("partyLedgerName", party)
        v.addProperty("createdBy", r.str("userId"))
        v.addProperty("createdDate", d.now())

        val entries = JsonArray()
        for (e in posted) {
            val amount = e.d("amount")
            entries.add(JsonObject().apply {
                addProperty("ledgerName", e.s("ledgerName"))
                addProperty("amount", round2(amount))
                bills(d, companyId, e, amount, base, number)?.let { add("billAllocations", it) }
            })
        }
        // The items' sales or purchase ledger: one entry per ledger with the items' amounts.
        for ((ledger, lines) in stock.groupBy { it.s("ledgerName") }) {
            entries.add(JsonObject().apply {
                addProperty("ledgerName", ledger)
                addProperty("amount", round2(lines.sumOf { it.d("amount") }))
            })
        }
        val inventory = JsonArray()
        for (s in stock) {
            val item = d.stockItem(companyId, s.s("stockItemName"))!!
            inventory.add(JsonObject().apply {
                addProperty("stockItemName", s.s("stockItemName"))
                addProperty("godownName", s.s("godownName").ifEmpty { "Main Location" })
                addProperty("qty", number(s.s("qty").ifEmpty { s.s("billedQty") }))
                addProperty("unit", item.s("baseUnits"))
                addProperty("rate", number(s.s("rate")))
                addProperty("amount", round2(Math.abs(s.d("amount"))))
                addProperty("discount", number(s.s("discount")))
                addProperty("gstRate", if (s.has("taxes")) s.arr("taxes").objects().sumOf { number(it.s("ratePer")) } else item.d("gstRate"))
                addProperty("hsnCode", item.s("hsnCode"))
            })
        }
        if (stock.isNotEmpty()) v.addProperty("ledger", stock.first().s("ledgerName"))
        v.add("ledgerEntries", entries)
        v.add("inventoryEntries", inventory)
        // The request as posted, which the update screens read back (see CreatedVoucherHandlers).
        v.add("appDetails", r.body.deepCopy())
        d.addVoucher(v)
        return ok(JsonObject().apply { addProperty("guid", v.s("guid")) }, "$type voucher $number created successfully")
    }

    /**
     * Bill allocations of a party entry (parties under Sundry Debtors or Creditors only), with the
     * entry's sign: the posted ones, else a new bill named after an invoice or note, else on account.
     */
    private fun bills(d: StubData, companyId: String, e: JsonObject, amount: Double, base: String, number: String): JsonArray? {
        val parent = d.ledger(companyId, e.s("ledgerName"))?.s("parent") ?: return null
        if (!d.isUnder(parent, "Sundry Debtors") && !d.isUnder(parent, "Sundry Creditors")) return null
        val sign = if (amount < 0) -1.0 else 1.0
        val bill = { name: String, type: String, value: Double ->
            JsonObject().apply {
                addProperty("name", name)
                addProperty("billType", type)
                addProperty("amount", round2(sign * Math.abs(value)))
            }
        }
        val posted = e.arr("billAllocationdetails").objects()
        return when {
            posted.isNotEmpty() -> jsonArrayOf(posted.map { bill(it.s("billName").ifEmpty { it.s("name") }, it.s("billType").ifEmpty { "On Account" }, it.d("amount")) })
            base in listOf("Sales", "Purchase", "Credit Note", "Debit Note") -> jsonArrayOf(listOf(bill(number, "New Ref", amount)))
            else -> jsonArrayOf(listOf(bill("", "On Account", amount)))
        }
    }
}
