// Stand-in for the backend's configuration and currency endpoints (the app's area A7): invoice,
// outstanding and PDF template settings kept per company (in the company's
// "mobileAppConfigurations"), the user's currency and Google Assistant pass code, the company's
// bank ledgers and uploaded logo/signature images, which the server then hands out by URL.
package com.pelvara.livekeeping.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Base64

object ConfigurationHandlers {
    fun register(routes: MutableMap<String, Handler>) {
        routes["Configuration/getInvoiceConfigurations"] = ::getConfigurations
        routes["Configuration/getOutstandingsConfigurations"] = ::getConfigurations
        routes["Configuration/getPdfTemplateConfigurations"] = ::getConfigurations
        routes["Configuration/updateInvoiceConfigurations"] = ::updateInvoice
        routes["Configuration/updateImagesForInvoiceConfigurations"] = ::updateImages
        routes["Configuration/updateOutstandingsConfigurations"] = ::updateOutstandings
        routes["Configuration/updatePdfTemplateConfigurations"] = ::updatePdfTemplate
        routes["Configuration/getAllPdfTemplates"] = ::allPdfTemplates
        routes["Configuration/getBankLedgers"] = ::bankLedgers
        routes["Configuration/updateGoogleAssistantDetails"] = ::updateGoogleAssistant
        routes["Currencies/getCurrencies"] = ::currencies
        routes["Currencies/updateCurrencyDetails"] = ::updateCurrency
    }

    private val VOUCHER_KEYS = listOf("sales", "salesOrder", "purchase", "purchaseOrder", "creditNote", "debitNote", "payment", "receipt", "journal", "contra")
    private val DEFAULT_HEADERS = listOf("Tax Invoice", "Sales Order", "Purchase Invoice", "Purchase Order", "Credit Note", "Debit Note",
        "Payment Voucher", "Receipt Voucher", "Journal Voucher", "Contra Voucher")
    private const val DEFAULT_DECLARATION =
        "We declare that this invoice shows the actual price of the goods described and that all particulars are true and correct."
    private val INVOICE_SWITCHES = listOf("showConsigneeDetails", "showEwayBillDetails", "showBatchNumber", "showGodownNumber",
        "showItemDescription", "showLedgerDescription", "showNarration", "showItemWiseGSTRate")
    private val PDF_COLUMNS = listOf("date", "refNo", "pendingAmount", "dueOn", "overDueByDays")
    private val VIEW_BY = listOf("Due Date", "Bill Date")

    private fun agings(vararg bounds: Int) = jsonArrayOf((0 until bounds.size - 1).map { i ->
        JsonObject().apply {
            addProperty("fromDays", bounds[i].toString())
            addProperty("toDays", bounds[i + 1].toString())
        }
    })

    /** The company's settings, created with the defaults on first use. */
    fun configurations(company: JsonObject): JsonObject {
        if (!company.has("mobileAppConfigurations") || !company.get("mobileAppConfigurations").isJsonObject) {
            company.add("mobileAppConfigurations", JsonObject().apply {
                add("vouchers", JsonObject().apply {
                    INVOICE_SWITCHES.forEach { addProperty(it, it == "showConsigneeDetails" || it == "showNarration" || it == "showItemWiseGSTRate") }
                    addProperty("showDeclaration", false)
                    addProperty("customisedDeclaration", "")
                    addProperty("showCustomisedHeaders", false)
                    add("customisedHeaders", JsonObject().apply { VOUCHER_KEYS.forEach { addProperty(it, "") } })
                    addProperty("showBankDetails", false)
                    addProperty("setBankLedger", "")
                    addProperty("showCompanyLogoImage", false)
                    addProperty("setCompanyLogoImage", "")
                    addProperty("showSignatureImage", false)
                    addProperty("setSignatureImage", "")
                })
                add("outstandings", JsonObject().apply {
                    addProperty("isCustomisedAging", false)
                    addProperty("viewOutstandingBy", VIEW_BY[0])
                    addProperty("billByBillOutstanding", true)
                    addProperty("outstandingByAdjustment", false)
                    add("customisedAgings", agings(0, 30, 60, 90, 120, 150))
                    add("columnToShare", JsonObject().apply {
                        add("pdfs", JsonObject().apply { PDF_COLUMNS.forEach { addProperty(it, true) } })
                    })
                })
                addProperty("pdfTemplate", "")
            })
        }
        return company.getAsJsonObject("mobileAppConfigurations")
    }

    private fun settings(d: StubData, companyId: String, key: String): JsonObject? = d.company(companyId)?.let {
        details(d, it).getAsJsonObject("configurationDetails").getAsJsonObject("mobileAppConfigurations").getAsJsonObject(key)
    }

    /**
     * A copy of a company's outstanding settings, for other reports: isCustomisedAging (then
     * customisedAgings, else defaultAgings are the ranges in use), viewOutstandingBy and
     * columnToShare.pdfs.
     */
    fun outstandings(d: StubData, companyId: String): JsonObject? = settings(d, companyId, "outstandings")

    /** A copy of a company's invoice settings (switches, declaration, headers, bank ledger, images), for other reports. */
    fun invoiceSettings(d: StubData, companyId: String): JsonObject? = settings(d, companyId, "vouchers")

    private fun companyFor(d: StubData, r: Request): Pair<JsonObject?, Reply?> =
        DashboardController.companyOrFailure(d, r.str("userId"), r.str("companyId"))

    /** The stored settings with the server's defaults (declaration, headers, default agings, template). */
    private fun details(d: StubData, company: JsonObject): JsonObject {
        val config = configurations(company).deepCopy()
        config.getAsJsonObject("vouchers").apply {
            addProperty("defaultDeclaration", DEFAULT_DECLARATION)
            add("defaultHeaders", JsonObject().apply { VOUCHER_KEYS.forEachIndexed { i, k -> addProperty(k, DEFAULT_HEADERS[i]) } })
        }
        config.getAsJsonObject("outstandings").add("defaultAgings", agings(0, 30, 60, 90, 120, 150))
        if (config.s("pdfTemplate").isEmpty()) config.addProperty("pdfTemplate", d.table("pdfTemplates").firstOrNull()?.s("_id") ?: "")
        return JsonObject().apply {
            add("configurationDetails", JsonObject().apply {
                addProperty("companyId", company.s("companyId"))
                add("mobileAppConfigurations", config)
            })
        }
    }

    fun getConfigurations(d: StubData, r: Request): Reply {
        val (company, failure) = companyFor(d, r)
        if (company == null) return failure!!
        return ok(details(d, company))
    }

    fun updateInvoice(d: StubData, r: Request): Reply {
        val (company, failure) = companyFor(d, r)
        if (company == null) return failure!!
        val b = r.body
        val headers = b.get("customisedHeaders")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        if (b.b("showDeclaration") && r.str("customisedDeclaration").isBlank()) return fail("Please enter the declaration.")
        if (b.b("showCustomisedHeaders") && VOUCHER_KEYS.any { headers.s(it).isBlank() }) return fail("Please enter a header for every voucher type.")
        val bank = r.str("setBankLedger")
        if (b.b("showBankDetails") && d.ledgersUnder(company.s("companyId"), "Bank Accounts").none { it.s("guid") == bank }) {
            return fail("Please select a bank account.")
        }
        val v = configurations(company).getAsJsonObject("vouchers")
        for (k in INVOICE_SWITCHES + listOf("showDeclaration", "showCustomisedHeaders", "showBankDetails")) if (b.has(k)) v.addProperty(k, b.b(k))
        if (b.has("customisedDeclaration")) v.addProperty("customisedDeclaration", r.str("customisedDeclaration"))
        if (b.has("customisedHeaders")) v.add("customisedHeaders", JsonObject().apply { VOUCHER_KEYS.forEach { addProperty(it, headers.s(it)) } })
        if (b.has("setBankLedger")) v.addProperty("setBankLedger", bank)
        return ok(details(d, company), "Invoice configuration updated successfully.")
    }

    /** The image as bytes: a data URI or plain base64 in the field, or a file part of a multipart upload. */
    private fun image(r: Request, field: String): ByteArray? {
        r.files[field]?.let { if (it.isNotEmpty()) return it }
        val text = r.str(field).substringAfter("base64,").filter { !it.isWhitespace() }
        if (text.isEmpty()) return null
        return try {
            Base64.getDecoder().decode(text).takeIf { it.isNotEmpty() }
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /** uploadingImagesAs companyLogo or companySignature; showing it off clears the stored image. */
    fun updateImages(d: StubData, r: Request): Reply {
        val (company, failure) = companyFor(d, r)
        if (company == null) return failure!!
        val (showKey, imageKey) = when (r.str("uploadingImagesAs")) {
            "companyLogo" -> Pair("showCompanyLogoImage", "setCompanyLogoImage")
            "companySignature" -> Pair("showSignatureImage", "setSignatureImage")
            else -> return fail("uploadingImagesAs must be companyLogo or companySignature.")
        }
        val v = configurations(company).getAsJsonObject("vouchers")
        val old = v.s(imageKey)
        if (r.body.b(showKey)) {
            val bytes = image(r, imageKey) ?: return fail("Please select an image.")
            var n = d.files.size + 1
            while (d.files.containsKey("images/" + company.s("companyId") + "/" + r.str("uploadingImagesAs") + "-$n.jpg")) n++
            val path = "images/" + company.s("companyId") + "/" + r.str("uploadingImagesAs") + "-$n.jpg"
            d.files[path] = bytes
            v.addProperty(showKey, true)
            v.addProperty(imageKey, d.baseUrl + path)
        } else {
            v.addProperty(showKey, false)
            v.addProperty(imageKey, "")
        }
        if (old.startsWith(d.baseUrl) && old != v.s(imageKey)) d.files.remove(old.removePrefix(d.baseUrl))
        return ok(details(d, company), if (r.body.b(showKey)) "Image uploaded successfully." else "Image removed successfully.")
    }

    /** Whole days, each range ending after it starts and after the previous range's end. */
    private fun validAgings(list: List<JsonObject>): Boolean {
        var last = -1
        for (a in list) {
            val from = a.s("fromDays").trim().toIntOrNull() ?: return false
            val to = a.s("toDays").trim().toIntOrNull() ?: return false
            if (from < 0 || to <= from || to <= last) return false
            last = to
        }
        return true
    }

    fun updateOutstandings(d: StubData, r: Request): Reply {
        val (company, failure) = companyFor(d, r)
        if (company == null) return failure!!
        val b = r.body
        val agings = b.arr("customisedAgings").objects()
        if (!validAgings(agings)) return fail("Aging ranges must be whole days, each ending after the one before.")
        val o = configurations(company).getAsJsonObject("outstandings")
        if (b.b("isCustomisedAging") && agings.isEmpty() && o.arr("customisedAgings").size() == 0) return fail("Please enter the aging ranges.")
        val viewBy = r.str("viewOutstandingBy")
        if (viewBy.isNotEmpty() && viewBy !in VIEW_BY) return fail("View outstanding by must be Due Date or Bill Date.")
        for (k in listOf("isCustomisedAging", "billByBillOutstanding", "outstandingByAdjustment")) if (b.has(k)) o.addProperty(k, b.b(k))
        if (viewBy.isNotEmpty()) o.addProperty("viewOutstandingBy", viewBy)
        if (agings.isNotEmpty()) o.add("customisedAgings", jsonArrayOf(agings.map { a ->
            JsonObject().apply {
                addProperty("fromDays", a.s("fromDays").trim())
                addProperty("toDays", a.s("toDays").trim())
            }
        }))
        val pdfs = b.get("columnToShare")?.takeIf { it.isJsonObject }?.asJsonObject?.get("pdfs")?.takeIf { it.isJsonObject }?.asJsonObject
        if (pdfs != null) {
            val stored = o.getAsJsonObject("columnToShare").getAsJsonObject("pdfs")
            PDF_COLUMNS.forEach { if (pdfs.has(it)) stored.addProperty(it, pdfs.b(it)) }
        }
        return ok(details(d, company), "Outstanding configuration updated successfully.")
    }

    private fun matches(text: String, term: String) = term.isBlank() || text.contains(term.trim(), true)

    fun allPdfTemplates(d: StubData, r: Request): Reply {
        val (company, failure) = companyFor(d, r)
        if (company == null) return failure!!
        val list = d.table("pdfTemplates").filter { matches(it.s("name"), r.str("searchTerm")) }
        return ok(JsonObject().apply { add("templates", jsonArrayOf(list.map { it.deepCopy() })) })
    }

    fun updatePdfTemplate(d: StubData, r: Request): Reply {
        val (company, failure) = companyFor(d, r)
        if (company == null) return failure!!
        val id = r.str("pdfTemplate")
        val template = d.table("pdfTemplates").firstOrNull { it.s("_id") == id } ?: return fail("Please select any invoice template.")
        configurations(company).addProperty("pdfTemplate", id)
        return ok(details(d, company), template.s("name") + " is now your invoice template.")
    }

    fun bankLedgers(d: StubData, r: Request): Reply {
        val (company, failure) = companyFor(d, r)
        if (company == null) return failure!!
        val list = d.ledgersUnder(company.s("companyId"), "Bank Accounts").filter { matches(it.s("name"), r.str("searchTerm")) }
        return ok(JsonObject().apply {
            add("ledgerDetails", jsonArrayOf(list.sortedBy { it.s("name").lowercase() }.map {
                JsonObject().apply {
                    addProperty("guid", it.s("guid"))
                    addProperty("ledgerName", it.s("name"))
                }
            }))
        })
    }

    fun updateGoogleAssistant(d: StubData, r: Request): Reply {
        val u = d.user(r.str("userId")) ?: return fail("User not found.")
        val on = r.body.b("isGoogleAssistant")
        if (on && r.str("googlePassCode").isBlank()) return fail("Please enter a pass code.")
        u.addProperty("isGoogleAssistant", on)
        u.addProperty("googlePassCode", if (on) r.str("googlePassCode").trim() else "")
        return ok(AccountHandlers.profile(d, u), "Google Assistant details updated successfully.")
    }

    private fun currencyJson(c: JsonObject): JsonElement = JsonObject().apply {
        addProperty("_id", c.s("currencyId"))
        addProperty("currencyType", c.s("currencyName"))
        addProperty("currencyCode", c.s("currencyCode"))
        addProperty("currencySymbol", c.s("currencySymbol"))
    }

    fun currencies(d: StubData, r: Request): Reply =
        ok(JsonObject().apply { add("currencyDetails", JsonArray().also { a -> d.table("currencies").forEach { a.add(currencyJson(it)) } }) })

    fun updateCurrency(d: StubData, r: Request): Reply {
        val u = d.user(r.str("userId")) ?: return fail("User not found.")
        val c = d.table("currencies").firstOrNull { it.s("currencyId") == r.str("userCurrencyId") } ?: return fail("Please select a currency.")
        u.addProperty("userCurrencyId", c.s("currencyId"))
        return ok(AccountHandlers.profile(d, u), "Currency changed to " + c.s("currencyName") + ".")
    }
}
