// Stand-in for the app's backend data store: the sample company's data, loaded from
// stubs/data/company.json, kept in memory while the stand-in server runs, with the figures that
// the answers are computed from (balances, voucher totals, financial year).
package com.pelvara.livekeeping.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/** String value of a key, "" when absent or null; numbers and booleans as their text. */
fun JsonObject.s(key: String): String {
    val e = get(key)
    return if (e == null || e.isJsonNull) "" else if (e.isJsonPrimitive) e.asString else e.toString()
}

/** Number value of a key (a number or a numeric string), 0.0 otherwise. */
fun JsonObject.d(key: String): Double = s(key).trim().toDoubleOrNull() ?: 0.0

/** Boolean value of a key (true, "true" or "1"). */
fun JsonObject.b(key: String): Boolean = s(key).let { it.equals("true", true) || it == "1" }

/** Array value of a key, empty when absent. */
fun JsonObject.arr(key: String): JsonArray {
    val e = get(key)
    return if (e != null && e.isJsonArray) e.asJsonArray else JsonArray()
}

fun JsonArray.objects(): List<JsonObject> = filter { it.isJsonObject }.map { it.asJsonObject }

fun jsonArrayOf(items: List<JsonElement>): JsonArray = JsonArray().also { a -> items.forEach { a.add(it) } }

/** Amount as text with two decimals, as the app reads amounts with getString(..).toDouble(). */
fun money(v: Double): String = String.format(Locale.US, "%.2f", v)

fun round2(v: Double): Double = Math.round(v * 100.0) / 100.0

class StubData(text: String, val today: LocalDate = LocalDate.now()) {

    val root: JsonObject = JsonParser.parseString(text).asJsonObject
    private val tables = HashMap<String, MutableList<JsonObject>>()

    /** Start of the current financial year (April 1 unless the data file says otherwise). */
    val fyStart: LocalDate
    val fyEnd: LocalDate

    /** Sent OTPs by e-mail, and the e-mails whose OTP was verified (for resetting a password). */
    val otps = HashMap<String, String>()
    val verifiedOtps = HashSet<String>()

    /** Files the server hands out by GET (uploaded images), by path ("images/101/companyLogo-1.jpg"), and its base URL. */
    val files = HashMap<String, ByteArray>()
    var baseUrl = ""

    init {
        val month = root.d("financialYearStartMonth").toInt().let { if (it in 1..12) it else 4 }
        val start = LocalDate.of(today.year, month, 1)
        fyStart = if (today.isBefore(start)) start.minusYears(1) else start
        fyEnd = fyStart.plusYears(1).minusDays(1)
        resolveDates(root)
        val compact = table("vouchers").toList()
        table("vouchers").clear()
        compact.forEach { addVoucher(it) }
        listOf("ledgers", "stockItems").forEach { name ->
            table(name).forEachIndexed { i, o ->
                if (o.s("guid").isEmpty()) o.addProperty("guid", o.s("companyId") + "-" + name.take(1).uppercase() + (i + 1))
            }
        }
    }

    /** A list of the data file ("users", "ledgers", ...); created empty when the file has none. */
    fun table(name: String): MutableList<JsonObject> = tables.getOrPut(name) { root.arr(name).objects().toMutableList() }

    // region relative dates

    private fun resolveDates(e: JsonElement) {
        if (e.isJsonObject) {
            for ((k, v) in e.asJsonObject.entrySet().toList()) {
                if (v.isJsonPrimitive && v.asJsonPrimitive.isString && v.asString.startsWith("@")) {
                    e.asJsonObject.addProperty(k, resolveDate(v.asString))
                } else resolveDates(v)
            }
        } else if (e.isJsonArray) {
            val a = e.asJsonArray
            for (i in 0 until a.size()) {
                val v = a[i]
                if (v.isJsonPrimitive && v.asJsonPrimitive.isString && v.asString.startsWith("@")) {
                    a.set(i, JsonPrimitive(resolveDate(v.asString)))
                } else resolveDates(v)
            }
        }
    }

    /** "@ytd+N", "@fy+N", "@fy-Ny", "@fyend", "@today-N", each optionally followed by " time". */
    fun resolveDate(token: String): String {
        val m = Regex("^@(ytd|fyend|fy|today)([+-]\\d+)?(y)?( .*)?$").find(token) ?: return token
        val (base, offset, years, rest) = m.destructured
        val n = offset.toLongOrNull() ?: 0L
        val date = when (base) {
            "ytd" -> {
                val elapsed = ChronoUnit.DAYS.between(fyStart, today)
                fyStart.plusDays(n.coerceIn(0, 364) * elapsed / 364)
            }
            "fyend" -> fyEnd
            "fy" -> if (years.isNotEmpty()) fyStart.plusYears(n) else fyStart.plusDays(n)
            else -> if (years.isNotEmpty()) today.plusYears(n) else today.plusDays(n)
        }
        return date.toString() + rest
    }

    // endregion

    // region lookups

    fun user(userId: String) = table("users").firstOrNull { it.s("userId") == userId }
    fun userByEmail(email: String) = table("users").firstOrNull { it.s("email").equals(email.trim(), true) }
    fun company(companyId: String) = table("companies").firstOrNull { it.s("companyId") == companyId }
    fun companiesOwnedBy(userId: String) = table("companies").filter { it.s("ownerId") == userId }

    /** Companies of other owners that were given to the user (companyUsers rows). */
    fun companiesSharedWith(userId: String): List<JsonObject> {
        val ids = table("companyUsers").filter { it.s("userId") == userId }.map { it.s("companyId") }
        return table("companies").filter { it.s("companyId") in ids && it.s("ownerId") != userId }
    }

    /** The company if the user owns it or it was shared with him, else null. */
    fun companyFor(userId: String, companyId: String): JsonObject? {
        val c = company(companyId) ?: return null
        if (c.s("ownerId") == userId) return c
        return if (table("companyUsers").any { it.s("userId") == userId && it.s("companyId") == companyId }) c else null
    }

    fun group(name: String) = table("ledgerGroups").firstOrNull { it.s("name") == name }

    /** True when the group is the ancestor itself or lies below it. */
    fun isUnder(groupName: String, ancestor: String): Boolean {
        var g: String? = groupName
        var guard = 0
        while (g != null && g != "Primary" && guard++ < 50) {
            if (g == ancestor) return true
            g = group(g)?.s("parent")
        }
        return false
    }

    fun ledger(companyId: String, name: String) =
        table("ledgers").firstOrNull { it.s("companyId") == companyId && it.s("name") == name }

    fun ledgersUnder(companyId: String, groupName: String) =
        table("ledgers").filter { it.s("companyId") == companyId && isUnder(it.s("parent"), groupName) }

    fun stockItem(companyId: String, name: String) =
        table("stockItems").firstOrNull { it.s("companyId") == companyId && it.s("name") == name }

    /** The base type (Sales, Purchase, Receipt, ...) of a voucher type name. */
    fun baseType(voucherType: String): String {
        var t = voucherType
        var guard = 0
        while (guard++ < 10) {
            val parent = table("voucherTypes").firstOrNull { it.s("name") == t }?.s("parent") ?: return t
            if (parent.isEmpty() || parent == t) return t
            t = parent
        }
        return t
    }

    // endregion

    // region vouchers and balances

    /**
     * Adds a voucher in the data file's form (items, or party/account/amount, or entries) and
     * returns it with guid, baseType, isCancelled, partyLedgerName, amount (the total) and
     * ledgerEntries [{ledgerName, amount, billAllocations [{name, billType, amount}]}] and
     * inventoryEntries [{stockItemName, godownName, qty, unit, rate, amount, gstRate, hsnCode}]
     * filled in. A voucher that already has ledgerEntries is kept as it is.
     */
    fun addVoucher(v: JsonObject): JsonObject {
        val companyId = v.s("companyId")
        val base = baseType(v.s("voucherType"))
        v.addProperty("baseType", base)
        if (!v.has("isCancelled")) v.addProperty("isCancelled", false)
        if (v.s("guid").isEmpty()) v.addProperty("guid", "$companyId-V" + (table("vouchers").size + 1))
        if (!v.has("ledgerEntries")) {
            val entries = JsonArray()
            val inventory = JsonArray()
            val party = v.s("party")
            when {
                v.has("items") -> {
                    // Party debited for sales, sales orders and debit notes; credited otherwise.
                    val partySign = if (base == "Sales" || base == "Sales Order" || base == "Debit Note") -1.0 else 1.0
                    val company = company(companyId)
                    val partyState = ledger(companyId, party)?.s("state") ?: ""
                    val interState = partyState.isNotEmpty() && company != null && partyState != company.s("stateName")
                    var net = 0.0
                    var cgst = 0.0
                    var igst = 0.0
                    for (it in v.arr("items").objects()) {
                        val item = stockItem(companyId, it.s("item"))
                        val amount = round2(it.d("qty") * it.d("rate"))
                        val rate = if (it.has("gstRate")) it.d("gstRate") else item?.d("gstRate") ?: 0.0
                        val tax = round2(amount * rate / 100.0)
                        if (interState) igst += tax else cgst += round2(tax / 2)
                        net += amount
                        inventory.add(JsonObject().apply {
                            addProperty("stockItemName", it.s("item"))
                            addProperty("godownName", it.s("godown").ifEmpty { "Main Location" })
                            addProperty("qty", it.d("qty"))
                            addProperty("unit", item?.s("baseUnits") ?: "")
                            addProperty("rate", it.d("rate"))
                            addProperty("amount", amount)
                            addProperty("gstRate", rate)
                            addProperty("hsnCode", item?.s("hsnCode") ?: "")
                        })
                    }
                    net = round2(net)
                    val total = round2(net + cgst * 2 + igst)
                    entries.add(entry(party, partySign * total, billsFor(companyId, party, v, partySign * total, "New Ref")))
                    entries.add(entry(v.s("ledger"), -partySign * net))
                    if (cgst != 0.0) {
                        entries.add(entry("CGST", -partySign * round2(cgst)))
                        entries.add(entry("SGST", -partySign * round2(cgst)))
                    }
                    if (igst != 0.0) entries.add(entry("IGST", -partySign * round2(igst)))
                }
                v.has("account") -> {
                    // Receipt: account debited, party credited. Payment: the other way round.
                    val sign = if (base == "Receipt") 1.0 else -1.0
                    val amount = v.d("amount")
                    entries.add(entry(party, sign * amount, billsFor(companyId, party, v, sign * amount, "Agst Ref")))
                    entries.add(entry(v.s("account"), -sign * amount))
                }
                else -> for (e in v.arr("entries").objects()) entries.add(entry(e.s("ledger"), e.d("amount")))
            }
            v.add("ledgerEntries", entries)
            v.add("inventoryEntries", inventory)
        }
        if (v.s("partyLedgerName").isEmpty()) {
            v.addProperty("partyLedgerName", v.s("party").ifEmpty {
                v.arr("ledgerEntries").objects().firstOrNull()?.s("ledgerName") ?: ""
            })
        }
        v.addProperty("amount", round2(v.arr("ledgerEntries").objects().map { it.d("amount") }.filter { it > 0 }.sum()))
        table("vouchers").add(v)
        return v
    }

    /** Sets the empty voucher, reference and bill dates of a posted voucher (at any depth) to the day it is posted. */
    fun fillEmptyDates(e: JsonElement) {
        if (e.isJsonArray) e.asJsonArray.forEach { fillEmptyDates(it) }
        if (!e.isJsonObject) return
        for ((k, v) in e.asJsonObject.entrySet().toList()) {
            if (k in listOf("voucherDate", "referenceDate", "billDate") && v.isJsonPrimitive && v.asString.isBlank()) {
                e.asJsonObject.addProperty(k, today.toString())
            } else fillEmptyDates(v)
        }
    }

    private fun entry(ledger: String, amount: Double, bills: JsonArray? = null) = JsonObject().apply {
        addProperty("ledgerName", ledger)
        addProperty("amount", round2(amount))
        if (bills != null) add("billAllocations", bills)
    }

    /** Bill allocations of a party entry, only for parties under Sundry Debtors or Creditors. */
    private fun billsFor(companyId: String, party: String, v: JsonObject, amount: Double, refType: String): JsonArray? {
        val parent = ledger(companyId, party)?.s("parent") ?: return null
        if (!isUnder(parent, "Sundry Debtors") && !isUnder(parent, "Sundry Creditors")) return null
        val bills = JsonArray()
        val sign = if (amount < 0) -1.0 else 1.0
        if (v.has("bills")) {
            var left = Math.abs(amount)
            for (b in v.arr("bills").objects()) {
                bills.add(bill(b.s("name"), refType, sign * b.d("amount")))
                left -= b.d("amount")
            }
            if (round2(left) > 0) bills.add(bill("", "On Account", sign * round2(left)))
        } else if (refType == "New Ref") {
            bills.add(bill(v.s("voucherNumber"), refType, amount))
        } else {
            bills.add(bill("", "On Account", amount))
        }
        return bills
    }

    private fun bill(name: String, type: String, amount: Double) = JsonObject().apply {
        addProperty("name", name)
        addProperty("billType", type)
        addProperty("amount", round2(amount))
    }

    fun voucherDate(v: JsonObject): LocalDate = parseDate(v.s("date")) ?: fyStart

    /** Orders and cancelled vouchers do not touch the books. */
    fun isAccounting(v: JsonObject) = !v.b("isCancelled") && v.s("baseType") != "Sales Order" && v.s("baseType") != "Purchase Order"

    /** Vouchers of a company, optionally within dates (inclusive) and of some base types. */
    fun vouchers(companyId: String, from: LocalDate? = null, to: LocalDate? = null, baseTypes: Collection<String>? = null) =
        table("vouchers").filter { v ->
            val date = voucherDate(v)
            v.s("companyId") == companyId && !v.b("isCancelled") &&
                (from == null || !date.isBefore(from)) && (to == null || !date.isAfter(to)) &&
                (baseTypes == null || v.s("baseType") in baseTypes)
        }.sortedWith(compareBy({ voucherDate(it) }, { it.s("voucherNumber") }))

    /** Invoice total (taxes included) of a voucher. */
    fun gross(v: JsonObject): Double = v.d("amount")

    /** Value of the items without taxes; the total for vouchers without items. */
    fun net(v: JsonObject): Double {
        val items = v.arr("inventoryEntries").objects()
        return if (items.isEmpty()) gross(v) else round2(items.sumOf { it.d("amount") })
    }

    /** Opening balance plus all accounting entries up to the date (debit negative, credit positive). */
    fun closingBalance(companyId: String, ledgerName: String, upTo: LocalDate): Double {
        var sum = ledger(companyId, ledgerName)?.d("openingBalance") ?: 0.0
        for (v in vouchers(companyId, null, upTo)) {
            if (!isAccounting(v)) continue
            for (e in v.arr("ledgerEntries").objects()) if (e.s("ledgerName") == ledgerName) sum += e.d("amount")
        }
        return round2(sum)
    }

    fun groupClosingBalance(companyId: String, groupName: String, upTo: LocalDate) =
        round2(ledgersUnder(companyId, groupName).sumOf { closingBalance(companyId, it.s("name"), upTo) })

    // endregion

    fun parseDate(text: String): LocalDate? = try {
        LocalDate.parse(text.trim().take(10))
    } catch (e: Exception) {
        null
    }

    fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    companion object {
        /** The data file: system property livekeeping.stubData, else stubs/data/company.json above the working directory. */
        fun defaultFile(): File {
            System.getProperty("livekeeping.stubData")?.let { return File(it) }
            var dir: File? = File("").absoluteFile
            while (dir != null) {
                val f = File(dir, "stubs/data/company.json")
                if (f.isFile) return f
                dir = dir.parentFile
            }
            return File("stubs/data/company.json")
        }

        fun load(file: File = defaultFile()) = StubData(file.readText())
    }
}
