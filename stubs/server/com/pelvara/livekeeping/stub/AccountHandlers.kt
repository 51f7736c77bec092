// Stand-in for the backend's start, sign-in, account, company and dashboard endpoints (the app's
// area A1), one object per controller; each answer is computed from StubData and the request.
package com.pelvara.livekeeping.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlin.random.Random

/**
 * Each controller's register puts its handlers into one shared route map keyed by route name, such
 * as "User/logout"; a later put under a key already present replaces the earlier handler.
 */
object AccountHandlers {
    fun register(routes: MutableMap<String, Handler>) {
        ApiVersionController.register(routes)
        UserController.register(routes)
        LoginController.register(routes)
        RegistrationController.register(routes)
        CompanyController.register(routes)
        DashboardController.register(routes)
        SubscriptionController.register(routes)
    }

    /** The user as the profile and sign-in answers carry him, without password. */
    fun profile(d: StubData, u: JsonObject): JsonObject {
        val p = JsonObject()
        // The other fields are deep-copied, so later edits to the answer, such as login replacing
        // deviceToken, do not reach the stored user; verificationToken stays out because
        // emailVerification checks the link against it.
        for ((k, v) in u.entrySet()) if (k != "password" && k != "verificationToken") p.add(k, v.deepCopy())
        // These four flags are added again after the copy, and addProperty on an existing key
        // replaces it, so the value read through b is the one the answer carries.
        for (k in listOf("isPaid", "isVerified", "status", "isGoogleAssistant")) p.addProperty(k, u.b(k))
        p.addProperty("androidApiVersion", d.root.s("apiVersion"))
        p.addProperty("androidVersion", d.root.d("androidVersion"))
        p.addProperty("serverDate", d.now())
        // The currency row whose currencyId equals the user's userCurrencyId is attached; with no
        // match the key is left out of the answer.
        d.table("currencies").firstOrNull { it.s("currencyId") == u.s("userCurrencyId") }?.let { p.add("userCurrencyDetails", it.deepCopy()) }
        // Going through sessions means a user without a deviceToken array gets an empty one stored
        // on him, and the answer always carries an array.
        p.add("deviceToken", sessions(u).deepCopy())
        return p
    }

    /** The user's signed-in devices: {deviceName, deviceType, token, deviceId}. */
    fun sessions(u: JsonObject): JsonArray {
        // A missing or non-array deviceToken is replaced by a new empty array, so callers that
        // count or change the returned array act on the array stored on the user.
        if (!u.has("deviceToken") || !u.get("deviceToken").isJsonArray) u.add("deviceToken", JsonArray())
        return u.getAsJsonArray("deviceToken")
    }

    fun removeSessions(u: JsonObject, keep: (JsonObject) -> Boolean) {
        // Keeps the sessions for which keep is true; with devices A and B and keep = "deviceId is
        // not A", only B stays. Callers tell whether anything was removed by comparing sizes
        // before and after.
        u.add("deviceToken", jsonArrayOf(sessions(u).objects().filter(keep)))
    }

    fun sendOtp(d: StubData, email: String): String {
        // otpLength is clamped to 4..8: a setting of 6 gives six digits, 2 gives four and 12 gives
        // eight.
        val length = d.root.d("otpLength").toInt().coerceIn(4, 8)
        // Each digit is drawn on its own, so a code can start with zero, as in "0472".
        val otp = (1..length).map { Random.nextInt(10) }.joinToString("")
        // Keyed by the lowercased e-mail, as verifyOtp and resetPassword look it up. A new OTP
        // replaces any pending one, and clearing the verified mark means a reset needs this new
        // OTP verified first.
        d.otps[email.lowercase()] = otp
        d.verifiedOtps.remove(email.lowercase())
        println("Stand-in backend: OTP for $email is $otp")
        return otp
    }

    /**
     * An empty stored password never matches. Otherwise the comparison ignores case, so an MD5
     * sent in upper-case hex matches the lowercased value stored by registration, resetPassword
     * and changePassword.
     */
    fun samePassword(stored: String, sent: String) = stored.isNotEmpty() && stored.equals(sent, true)
}

object ApiVersionController {
    fun register(routes: MutableMap<String, Handler>) {
        routes["APIVersion"] = { d, _ ->
            ok(JsonObject().apply {
                add("apiDetails", JsonObject().apply {
                    addProperty("androidApiVersion", d.root.s("apiVersion"))
                    addProperty("iosApiVersion", d.root.s("apiVersion"))
                    addProperty("androidVersion", d.root.d("androidVersion"))
                })
            })
        }
    }
}

object UserController {
    fun register(routes: MutableMap<String, Handler>) {
        routes["User"] = ::fetchProfile
        routes["User/forgetPassword"] = ::forgetPassword
        routes["User/troubleshoot"] = ::troubleshoot
        routes["User/verifyOtp"] = ::verifyOtp
        routes["User/resetPassword"] = ::resetPassword
        routes["User/changePassword"] = ::changePassword
        routes["User/logout"] = ::logout
        routes["User/deleteUserToken"] = ::deleteUserToken
        routes["User/deleteUserAllToken"] = ::deleteUserAllToken
        routes["User/userAllToken"] = ::userAllToken
        routes["User/updateProfileDetails"] = ::updateProfile
    }

    private const val UNKNOWN_EMAIL = "This email address is not registered."

    fun fetchProfile(d: StubData, r: Request): Reply {
        // This is the same profile login builds before its own deviceToken handling, so
        // deviceToken here lists every recorded session.
        val u = d.user(r.str("userId")) ?: return fail("User not found.")
        return ok(AccountHandlers.profile(d, u))
    }

    fun forgetPassword(d: StubData, r: Request): Reply {
        // First step of the reset flow: forgetPassword, then verifyOtp with the same e-mail, then
        // resetPassword. Each step checks what the one before left in otps and verifiedOtps.
        val u = d.userByEmail(r.str("email")) ?: return fail(UNKNOWN_EMAIL)
        AccountHandlers.sendOtp(d, u.s("email"))
        return ok(message = "An OTP has been sent to " + u.s("email") + ".")
    }

    /** Sent from the device check: an OTP to sign out other devices. */
    fun troubleshoot(d: StubData, r: Request): Reply {
        val u = d.userByEmail(r.str("email")) ?: return fail(UNKNOWN_EMAIL)
        // This uses the same OTP store as forgetPassword, so requesting either code replaces a
        // pending code of the other.
        AccountHandlers.sendOtp(d, u.s("email"))
        return ok(message = "An OTP has been sent to your registered email address and mobile number.")
    }

    fun verifyOtp(d: StubData, r: Request): Reply {
        val email = r.str("email").trim().lowercase()
        val otp = d.otps[email]
        // A missing OTP and a wrong one get the same answer. A wrong guess leaves the OTP in
        // place; only a match removes it.
        if (otp == null || otp != r.str("otp").trim()) return fail("Invalid OTP.")
        d.otps.remove(email)
        // The verified mark lasts until resetPassword uses it, a new OTP is sent for this e-mail,
        // or the user signs in.
        d.verifiedOtps.add(email)
        return ok(message = "OTP verified successfully.")
    }

    fun resetPassword(d: StubData, r: Request): Reply {
        val u = d.userByEmail(r.str("email")) ?: return fail(UNKNOWN_EMAIL)
        val email = u.s("email").lowercase()
        // The key is the stored address lowercased, the same key verifyOtp wrote.
        if (email !in d.verifiedOtps) return fail("Please verify the OTP first.")
        // On an empty or mismatched password nothing changes and the verified mark stays, so the
        // user can retry without a new OTP.
        if (r.str("newPassword").isEmpty() || r.str("newPassword") != r.str("confirmPassword")) {
            return fail("New password and confirm password must be the same.")
        }
        u.addProperty("password", r.str("newPassword").lowercase())
        // The mark is consumed only after the password is written, so one verified OTP allows one
        // reset.
        d.verifiedOtps.remove(email)
        return ok(message = "Your password has been reset. Please sign in with the new password.")
    }

    fun changePassword(d: StubData, r: Request): Reply {
        val u = d.user(r.str("userId")) ?: return fail("User not found.")
        // This needs the current password rather than an OTP. A user whose stored password is
        // empty always fails here, because samePassword rejects an empty stored value.
        if (!AccountHandlers.samePassword(u.s("password"), r.str("oldPassword"))) return fail("Old password is incorrect.")
        if (r.str("newPassword").isEmpty() || r.str("newPassword") != r.str("confirmPassword")) {
            return fail("New password and confirm password must be the same.")
        }
        u.addProperty("password", r.str("newPassword").lowercase())
        return ok(message = "Password changed successfully.")
    }

    /** Signs this device out; a master-key sign-in never recorded a device. */
    fun logout(d: StubData, r: Request): Reply {
        val u = d.user(r.str("userId")) ?: return fail("User not found.")
        // isMasterKey must be exactly "1" to skip removal. Only entries whose deviceId equals the
        // request's are removed, other devices stay signed in, and an unknown deviceId still
        // answers success.
        if (r.str("isMasterKey") != "1") AccountHandlers.removeSessions(u) { it.s("deviceId") != r.str("deviceId") }
        return ok(message = "Logged out successfully.")
    }

    fun deleteUserToken(d: StubData, r: Request): Reply {
        val u = d.userByEmail(r.str("email")) ?: return fail(UNKNOWN_EMAIL)
        val before = AccountHandlers.sessions(u).size()
        AccountHandlers.removeSessions(u) {
            // A session goes only when its deviceId matches and either no token was sent or its
            // token matches as well. Device D with token T removes (D, T) but keeps (D, T2), while
            // an empty token removes both.
            !(it.s("deviceId") == r.str("deviceId") && (r.str("token").isEmpty() || it.s("token") == r.str("token")))
        }
        // Removing nothing is answered as a failure, so a stale or mistyped device is not reported
        // as signed out.
        if (AccountHandlers.sessions(u).size() == before) return fail("This device is not signed in.")
        return ok(message = "The device has been signed out.")
    }

    fun deleteUserAllToken(d: StubData, r: Request): Reply {
        val u = d.userByEmail(r.str("email")) ?: return fail(UNKNOWN_EMAIL)
        // The array is replaced outright, so this also works when deviceToken was missing or was
        // not an array.
        u.add("deviceToken", JsonArray())
        return ok(message = "All devices have been signed out.")
    }

    fun userAllToken(d: StubData, r: Request): Reply {
        val u = d.userByEmail(r.str("email")) ?: return fail(UNKNOWN_EMAIL)
        // The copy keeps the answer apart from the stored sessions array.
        return ok(JsonObject().apply { add("deviceToken", AccountHandlers.sessions(u).deepCopy()) })
    }

    fun updateProfile(d: StubData, r: Request): Reply {
        val u = d.user(r.str("userId")) ?: return fail("User not found.")
        // Only these keys can change, and only when the body has them; keys left out keep their
        // stored value. E-mail, password and the flags cannot be changed through this route.
        for (k in listOf("firstName", "lastName", "companyName", "resellerCode", "country", "state", "city", "gstNumber", "pinCode")) {
            if (r.body.has(k)) u.addProperty(k, r.str(k).trim())
        }
        return ok(AccountHandlers.profile(d, u), "Profile updated successfully.")
    }
}

object LoginController {
    fun register(routes: MutableMap<String, Handler>) {
        routes["Login"] = ::login
        routes["Login/getResellerDetails"] = ::resellerDetails
    }

    /**
     * Checks e-mail and password (the MD5 the app sends). deviceToken in the answer: when no other
     * device is signed in, this device is recorded and listed alone; otherwise the other devices
     * are listed and this one is not recorded, so the app asks for the OTP device check.
     */
    fun login(d: StubData, r: Request): Reply {
        val u = d.userByEmail(r.str("email")) ?: return fail("This email address is not registered.")
        if (!AccountHandlers.samePassword(u.s("password"), r.str("password"))) return fail("Invalid email address or password.")
        // Status is checked after the password, so a wrong password on an inactive account is
        // answered as a wrong password.
        if (!u.b("status")) return fail("Your account is inactive. Please contact support.")
        // Signing in drops any pending reset verification, so an OTP verified before the sign-in
        // can no longer reset the password.
        d.verifiedOtps.remove(u.s("email").lowercase())
        // profile already lists every stored session; the branch below replaces that list in the
        // answer.
        val answer = AccountHandlers.profile(d, u)
        // With isMasterKey "1" no session is recorded, and the answer keeps profile's full session
        // list.
        if (r.str("isMasterKey") != "1") {
            val deviceId = r.str("deviceId")
            // The calling device's own earlier entry does not count as another device, so signing
            // in again from the same deviceId is not blocked.
            val others = AccountHandlers.sessions(u).objects().filter { it.s("deviceId") != deviceId }
            if (others.isEmpty()) {
                val session = JsonObject().apply {
                    addProperty("deviceName", r.str("deviceName"))
                    addProperty("deviceType", r.str("deviceType"))
                    addProperty("token", r.str("deviceToken"))
                    addProperty("deviceId", deviceId)
                }
                // The whole array is replaced. The only entries left were this device's own, so
                // signing in again from one deviceId refreshes its name, type and token instead of
                // adding a second entry.
                u.add("deviceToken", jsonArrayOf(listOf(session)))
                answer.add("deviceToken", jsonArrayOf(listOf(session.deepCopy())))
            } else {
                // Nothing is stored in this branch. Once the other devices are removed through
                // deleteUserToken or deleteUserAllToken, the same login takes the branch above.
                answer.add("deviceToken", jsonArrayOf(others.map { it.deepCopy() }))
            }
        }
        return ok(answer, "Login successful.")
    }

    fun resellerDetails(d: StubData, r: Request): Reply {
        val code = r.str("resellerCode").trim()
        // The emptiness test sits inside the lambda, so a blank code matches no row and fails,
        // rather than matching a reseller whose code is empty.
        val reseller = d.table("resellers").firstOrNull { code.isNotEmpty() && it.s("resellerCode").equals(code, true) }
            ?: return fail("No partner found for this code.")
        return ok(JsonObject().apply { add("details", reseller.deepCopy()) })
    }
}

object RegistrationController {
    fun register(routes: MutableMap<String, Handler>) {
        routes["Registration"] = ::registration
        routes["Registration/emailVerification"] = ::emailVerification
    }

    /** A new unpaid user with a trial of trialDays days, no company yet, e-mail not verified. */
    fun registration(d: StubData, r: Request): Reply {
        val email = r.str("email").trim()
        // The e-mail is checked after trimming, the password as sent.
        if (email.isEmpty() || r.str("password").isEmpty()) return fail("Email address and password are required.")
        if (d.userByEmail(email) != null) return fail("This email address is already registered.")
        val code = r.str("resellerCode").trim()
        // An empty partner code is allowed. A non-empty one must match a reseller, ignoring case,
        // but it is stored as typed (trimmed), not as the reseller's spelling.
        if (code.isNotEmpty() && d.table("resellers").none { it.s("resellerCode").equals(code, true) }) {
            return fail("Invalid partner code.")
        }
        // The new id is one above the largest numeric userId, or 1001 when none is numeric: ids
        // "1004", "1010" and "admin" give "1011".
        val id = ((d.table("users").mapNotNull { it.s("userId").toIntOrNull() }.maxOrNull() ?: 1000) + 1).toString()
        val u = JsonObject()
        u.addProperty("userId", id)
        u.addProperty("mainUserId", id)
        u.addProperty("userType", "Owner")
        // Each of these keys is written whether or not the body has it, taking whatever r.str
        // gives.
        for (k in listOf("firstName", "lastName", "mobileNo", "companyName", "gstNumber", "country", "state", "city", "district", "pinCode")) {
            u.addProperty(k, r.str(k).trim())
        }
        u.addProperty("email", email)
        u.addProperty("password", r.str("password").lowercase())
        u.addProperty("resellerCode", code)
        // This links to the currency row with currencyId "1", which profile attaches as
        // userCurrencyDetails.
        u.addProperty("userCurrencyId", "1")
        u.addProperty("isVerified", false)
        u.addProperty("isPaid", false)
        // status true lets login through. login does not read isVerified, so an unverified user
        // can still sign in.
        u.addProperty("status", true)
        u.addProperty("isGoogleAssistant", false)
        u.addProperty("googlePassCode", "")
        u.addProperty("startDate", d.now())
        // The trial ends at 23:59:59 on today plus trialDays; with trialDays 14 that is the
        // fourteenth day after today.
        u.addProperty("endDate", d.today.plusDays(d.root.d("trialDays").toLong()).toString() + " 23:59:59")
        // This is a UUID without its four dashes, so 32 hex characters, and emailVerification must
        // receive it unchanged.
        u.addProperty("verificationToken", UUID.randomUUID().toString().replace("-", ""))
        u.add("deviceToken", JsonArray())
        d.table("users").add(u)
        println("Stand-in backend: verify $email with Registration/emailVerification?email=$email&token=" + u.s("verificationToken"))
        return ok(JsonObject().apply {
            addProperty("userId", id)
            addProperty("email", email)
        }, "Registration successful. A verification link has been sent to $email.")
    }

    /** The link of the verification e-mail: email and token. */
    fun emailVerification(d: StubData, r: Request): Reply {
        val u = d.userByEmail(r.str("email")) ?: return fail("This email address is not registered.")
        // An already verified user gets success without any token check, so opening the link again
        // still answers success.
        if (u.b("isVerified")) return ok(message = "Your email address is already verified.")
        // An empty token never matches, whatever is stored.
        if (r.str("token").isEmpty() || r.str("token") != u.s("verificationToken")) return fail("Invalid verification link.")
        // The stored token is kept; only the isVerified flag changes.
        u.addProperty("isVerified", true)
        return ok(message = "Your email address has been verified.")
    }
}

object CompanyController {
    fun register(routes: MutableMap<String, Handler>) {
        routes["Company/getCompanyList"] = ::companyList
        routes["Company/getOwnerwiseCompanies"] = ::ownerwiseCompanies
    }

    fun companyJson(c: JsonObject) = JsonObject().apply {
        // Each listed key is written, read through s, even when the company lacks it. Both
        // companyId and company_id are copied, and the contact fields go into a nested
        // companyDetails object.
        for (k in listOf("companyId", "company_id", "companyName", "startFrom", "endTo", "syncFromDate", "lastSyncDate", "createdDate", "companySyncStatus", "ownerId")) {
            addProperty(k, c.s(k))
        }
        add("companyDetails", JsonObject().apply {
            for (k in listOf("address", "gstNumber", "stateName", "pincode", "country", "email", "mobile")) addProperty(k, c.s(k))
        })
    }

    /**
     * An empty term matches every company; otherwise the term is a substring of companyName,
     * ignoring case, so "trad" matches a name containing "Trad".
     */
    private fun matches(c: JsonObject, term: String) = term.isEmpty() || c.s("companyName").contains(term, true)

    /**
     * Grouped as {mainCompanies, sharedCompanies, demoCompanies}; with startLimit/endLimit in the
     * request, one page of all the user's companies as an array with totalCounts.
     */
    fun companyList(d: StubData, r: Request): Reply {
        val userId = r.str("userId")
        d.user(userId) ?: return fail("User not found.")
        val term = r.str("searchTerm").trim()
        val main = d.companiesOwnedBy(userId).filter { matches(it, term) }
        val shared = d.companiesSharedWith(userId).filter { matches(it, term) }
        val data = JsonObject()
        // Having startLimit in the body picks the paged form, even when its value is 0.
        if (r.body.has("startLimit")) {
            // Owned companies come first, then shared ones. totalCounts counts both after the
            // search filter and before paging.
            val all = main + shared
            val limit = r.int("endLimit", 0)
            // endLimit is a page size, not an end index: startLimit 20 with endLimit 10 gives
            // items 20 to 29, and endLimit 0 or absent returns everything after startLimit.
            val page = all.drop(r.int("startLimit", 0)).let { if (limit > 0) it.take(limit) else it }
            data.add("companyDetails", jsonArrayOf(page.map { companyJson(it) }))
            data.addProperty("totalCounts", all.size)
        } else {
            data.add("companyDetails", JsonObject().apply {
                add("mainCompanies", jsonArrayOf(main.map { companyJson(it) }))
                add("sharedCompanies", jsonArrayOf(shared.map { companyJson(it) }))
                // Demo companies are every company flagged isDemo, filtered by neither user nor
                // search term.
                add("demoCompanies", jsonArrayOf(d.table("companies").filter { it.b("isDemo") }.map { companyJson(it) }))
            })
        }
        return ok(data)
    }

    fun ownerwiseCompanies(d: StubData, r: Request): Reply {
        val userId = r.str("userId")
        d.user(userId) ?: return fail("User not found.")
        val term = r.str("searchTerm").trim()
        // Only owned companies; shared ones and the grouping are left out.
        val list = d.companiesOwnedBy(userId).filter { matches(it, term) }
        return ok(JsonObject().apply { add("companyDetails", jsonArrayOf(list.map { companyJson(it) })) })
    }
}

object DashboardController {
    fun register(routes: MutableMap<String, Handler>) {
        routes["Dashboard"] = ::dashboard
        routes["Dashboard/purchaseOrSalesWiseSummary"] = ::purchaseOrSalesWiseSummary
    }

    /**
     * These are the flags written under isRead by permissions.
     */
    private val READ_KEYS = listOf("isSales", "isPurchase", "isCash", "isBank", "isReceipt", "isPayment", "isOutstandingReceivable", "isOutstandingPayable")

    /** The company the user may open, or the failure the app answers by picking a company again. */
    fun companyOrFailure(d: StubData, userId: String, companyId: String): Pair<JsonObject?, Reply?> {
        // There are two failures: an unknown company id, with its own text for id "1000", and a
        // company that companyFor does not give this user. Exactly one side of the pair is
        // non-null.
        val company = d.company(companyId)
            ?: return Pair(null, fail(if (companyId == "1000") "Demo company not found" else "Company details not found."))
        if (d.companyFor(userId, companyId) == null) return Pair(null, fail("Invalid company id"))
        return Pair(company, null)
    }

    /** The owner reads everything; a user the company was shared with reads what his row allows. */
    fun permissions(d: StubData, userId: String, company: JsonObject): JsonObject {
        val row = d.table("companyUsers").firstOrNull { it.s("userId") == userId && it.s("companyId") == company.s("companyId") }
        // A missing companyUsers row counts as admin, as ownership does, so only a row that exists
        // and lacks isAdmin withholds admin.
        val isAdmin = company.s("ownerId") == userId || row == null || row.b("isAdmin")
        // isRead counts only when it is a JSON object; otherwise every read flag below is true.
        val given = row?.get("isRead")?.takeIf { it.isJsonObject }?.asJsonObject
        return JsonObject().apply {
            addProperty("isAdmin", isAdmin)
            add("isRead", JsonObject().apply { READ_KEYS.forEach { addProperty(it, given == null || given.b(it)) } })
        }
    }

    fun range(d: StubData, r: Request): Pair<LocalDate, LocalDate> =
        Pair(d.parseDate(r.str("startDate")) ?: d.fyStart, d.parseDate(r.str("endDate")) ?: d.fyEnd)

    /** Totals of the period (sales credit +, purchases debit -) and balances at its end. */
    fun dashboard(d: StubData, r: Request): Reply {
        val userId = r.str("userId")
        val companyId = r.str("companyId")
        val (company, failure) = companyOrFailure(d, userId, companyId)
        // companyOrFailure gives a failure exactly when company is null, so the !! holds.
        if (company == null) return failure!!
        val (from, to) = range(d, r)
        // This sums the gross value of one voucher type over the period, and each call queries the
        // vouchers again.
        fun total(type: String) = d.vouchers(companyId, from, to, listOf(type)).sumOf { d.gross(it) }
        return ok(JsonObject().apply {
            addProperty("sales", money(total("Sales")))
            // Purchases and credit notes are negated: purchases of 500 show as -500 and credit
            // notes of 50 as -50, while debit notes, receipts and payments keep their sign.
            addProperty("creditNote", money(-total("Credit Note")))
            addProperty("purchase", money(-total("Purchase")))
            addProperty("debitNote", money(total("Debit Note")))
            addProperty("receipt", money(total("Receipt")))
            addProperty("payment", money(total("Payment")))
            // Balances are taken at the period's end only; the start date plays no part in them.
            addProperty("cash", money(d.groupClosingBalance(companyId, "Cash-in-Hand", to)))
            addProperty("bank", money(d.groupClosingBalance(companyId, "Bank Accounts", to)))
            addProperty("outstandingReceivable", money(d.groupClosingBalance(companyId, "Sundry Debtors", to)))
            addProperty("outstandingPayable", money(d.groupClosingBalance(companyId, "Sundry Creditors", to)))
            add("permissions", permissions(d, userId, company))
        })
    }

    /**
     * One output line per group. voucher is set only for Bill rows, and qty and unit only for
     * Stock Item rows.
     */
    private class Row(val name: String, val sortKey: String) {
        var amount = 0.0
        var qty = 0.0
        var unit = ""
        var voucher: JsonObject? = null
    }

    /**
     * Vouchers of vouchersType (the first is the main type, the rest its notes, which count
     * negative) in the period, grouped by Ledger, Voucher Type, Ledger Group, Stock Item, Month or
     * Bill, Gross (with taxes) or Net (items only; always for Stock Item), one page of rows under
     * the main type's name with the period's totals.
     */
    fun purchaseOrSalesWiseSummary(d: StubData, r: Request): Reply {
        val userId = r.str("userId")
        val companyId = r.str("companyId")
        val (company, failure) = companyOrFailure(d, userId, companyId)
        if (company == null) return failure!!
        val (from, to) = range(d, r)
        val typesElement = r.body.get("vouchersType")
        // vouchersType may be a JSON array or a comma-separated string: "Sales, Credit Note"
        // becomes [Sales, Credit Note], and blank pieces are dropped, so "," counts as empty.
        val types = if (typesElement != null && typesElement.isJsonArray) typesElement.asJsonArray.map { it.asString }
        else r.str("vouchersType").split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (types.isEmpty()) return fail("vouchersType is required.")
        val main = types[0]
        val groupBy = r.str("groupBy").ifEmpty { "Ledger" }
        // Stock Item rows add inventory entry amounts directly, so forcing net keeps the totals
        // below on the same basis as the rows.
        val net = r.str("groupByAmount").equals("Net", true) || groupBy == "Stock Item"
        val voucherType = r.str("voucherType")
        val ledgerGroup = r.str("ledgerGroup")
        // Each filter applies only when its value is non-empty. ledgerGroup compares the party
        // ledger's parent, so a voucher whose party ledger is unknown is dropped under any
        // ledgerGroup filter.
        val vouchers = d.vouchers(companyId, from, to, types).filter { v ->
            (voucherType.isEmpty() || v.s("voucherType") == voucherType) &&
                (ledgerGroup.isEmpty() || d.ledger(companyId, v.s("partyLedgerName"))?.s("parent") == ledgerGroup)
        }
        // The sign depends on baseType, not voucherType. With [Sales, Credit Note], a credit note
        // of 100 takes 100 off its row.
        fun sign(v: JsonObject) = if (v.s("baseType") == main) 1.0 else -1.0
        fun value(v: JsonObject) = if (net) d.net(v) else d.gross(v)

        val rows = LinkedHashMap<String, Row>()
        // getOrPut keeps one Row per key in first-seen order, and the name and sortKey of the
        // first voucher under a key are the ones kept.
        fun row(key: String, name: String, sortKey: String = name) = rows.getOrPut(key) { Row(name, sortKey) }
        val month = DateTimeFormatter.ofPattern("MMM yy", Locale.ENGLISH)
        for (v in vouchers) {
            val party = v.s("partyLedgerName")
            when (groupBy) {
                "Stock Item" -> for (e in v.arr("inventoryEntries").objects()) {
                    val row = row(e.s("stockItemName"), e.s("stockItemName"))
                    row.amount += sign(v) * e.d("amount")
                    // Quantities are signed like amounts, so a note lowers the item's quantity,
                    // and the unit is that of the last entry seen.
                    row.qty += sign(v) * e.d("qty")
                    row.unit = e.s("unit")
                }
                "Bill" -> row(v.s("guid"), party, "").apply { voucher = v; amount += sign(v) * value(v) }
                "Month" -> d.voucherDate(v).let { row(it.toString().take(7), it.format(month), it.toString()).amount += sign(v) * value(v) }
                "Voucher Type" -> row(v.s("voucherType"), v.s("voucherType")).amount += sign(v) * value(v)
                "Ledger Group" -> (d.ledger(companyId, party)?.s("parent") ?: "").let { row(it, it).amount += sign(v) * value(v) }
                else -> row(party, party).amount += sign(v) * value(v)
            }
        }
        val term = r.str("searchTerm").trim()
        val list = rows.values.filter {
            // The search matches the row name, and for Bill rows also the invoice number. It runs
            // after grouping, so the totals below are unaffected.
            term.isEmpty() || it.name.contains(term, true) || (it.voucher?.s("voucherNumber")?.contains(term, true) ?: false)
        }.let { found -> if (groupBy == "Bill") found else found.sortedBy { it.sortKey.lowercase() } }
        val limit = r.int("endLimit", 0)
        val page = list.drop(r.int("startLimit", 0)).let { if (limit > 0) it.take(limit) else it }

        // The totals cover every filtered voucher, not just the page or the search hits. Sales of
        // 1000 and a credit note of 100 give voucherTotalAmount 1000, returnNote 100 and
        // grandTotal 900.
        val mainTotal = vouchers.filter { sign(it) > 0 }.sumOf { value(it) }
        val notesTotal = vouchers.filter { sign(it) < 0 }.sumOf { value(it) }
        val bill = DateTimeFormatter.ofPattern("dd MMM yy", Locale.ENGLISH)
        return ok(JsonObject().apply {
            // The rows sit under a key named after the main type, such as "Sales".
            add(main, jsonArrayOf(page.map { row ->
                JsonObject().apply {
                    addProperty("name", row.name)
                    addProperty("voucherAmount", money(row.amount))
                    // voucherAmount and totalAmount carry the same figure.
                    addProperty("totalAmount", money(row.amount))
                    row.voucher?.let { v ->
                        addProperty("invoiceId", v.s("voucherNumber"))
                        addProperty("guid", v.s("guid"))
                        addProperty("date", d.voucherDate(v).format(bill))
                    }
                    if (groupBy == "Stock Item") {
                        val q = round2(row.qty)
                        // A whole quantity is shown without decimals after round2: 12.0 gives "12
                        // Nos" and 2.5 gives "2.5 Nos".
                        addProperty("totalQty", (if (q == Math.floor(q)) q.toLong().toString() else q.toString()) + " " + row.unit)
                    }
                }
            }))
            addProperty("voucherTotalAmount", money(mainTotal))
            addProperty("returnNote", money(notesTotal))
            addProperty("grandTotal", money(mainTotal - notesTotal))
            // This counts rows after the search and before paging.
            addProperty("totalCounts", list.size)
        })
    }
}

/**
 * Subscription purchase: price settings, promo codes and orders. Payment itself goes through the
 * outside payment service, which is not rebuilt here: an order is created unpaid and no answer of
 * this stand-in ever marks an order or the user paid.
 */
object SubscriptionController {
    fun register(routes: MutableMap<String, Handler>) {
        routes["Settings/getPrice"] = ::price
        routes["Razorpay/getRazorPayAPIKey"] = ::razorPayKey
        routes["PromoCode"] = ::promoCodes
        routes["PromoCode/verifyPromoCode"] = ::verifyPromoCode
        routes["OrderDetails/createOrder"] = ::createOrder
        routes["OrderDetails/getOrderSubscriptionByUserId"] = ::orderSubscription
        routes["OrderDetails/updateOrderStatus"] = ::updateOrderStatus
    }

    /**
     * A missing or non-object subscription setting falls back to an empty object, so the reads
     * below need no null checks.
     */
    private fun settings(d: StubData) = d.root.get("subscription")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

    fun price(d: StubData, r: Request): Reply {
        val s = settings(d)
        return ok(JsonObject().apply {
            for (k in listOf("price", "gst", "transactionChargeInPer")) addProperty(k, s.s(k))
        })
    }

    fun razorPayKey(d: StubData, r: Request): Reply {
        val key = settings(d).s("razorpayKey")
        // An empty key is answered as a failure rather than passed on.
        if (key.isEmpty()) return fail("Payment is not available.")
        return ok(JsonObject().apply { addProperty("apiKey", key) })
    }

    private fun active(d: StubData) = d.table("promoCodes").filter { p ->
        d.parseDate(p.s("validTill"))?.let { !it.isBefore(d.today) } ?: true
    }

    fun promoCodes(d: StubData, r: Request): Reply = ok(JsonObject().apply {
        add("promoDetails", jsonArrayOf(active(d).map { p ->
            JsonObject().apply { for (k in listOf("promoCode", "description", "type", "userValue", "yearValue", "discount")) addProperty(k, p.s(k)) }
        }))
    })

    /** The promo code if it exists, is still valid and, when tied to a partner, fits the code given. */
    private fun promo(d: StubData, code: String, referenceCode: String): Pair<JsonObject?, String> {
        // The code is trimmed and matched ignoring case, and if codes repeat the first match wins.
        val p = d.table("promoCodes").firstOrNull { it.s("promoCode").equals(code.trim(), true) }
            ?: return Pair(null, "Invalid promo code.")
        // Expiry goes through active(), so listing and checking share one date rule.
        if (p !in active(d)) return Pair(null, "This promo code has expired.")
        // A code with no resellerCode is open to everyone; a tied code needs the same partner
        // code, ignoring case.
        if (p.s("resellerCode").isNotEmpty() && !p.s("resellerCode").equals(referenceCode.trim(), true)) {
            return Pair(null, "This promo code is not valid for your partner code.")
        }
        return Pair(p, "")
    }

    /** Answers the discount and, for a Users or Yearly code, the count it applies to. */
    fun verifyPromoCode(d: StubData, r: Request): Reply {
        d.user(r.str("userId")) ?: return fail("User not found.")
        val (p, why) = promo(d, r.str("promoCode"), r.str("referenceCode"))
        if (p == null) return fail(why)
        return ok(JsonObject().apply {
            addProperty("promoCode", p.s("promoCode"))
            addProperty("type", p.s("type"))
            addProperty("discount", p.s("discount"))
            // value is yearValue for a Yearly code and userValue for any other type.
            addProperty("value", if (p.s("type") == "Yearly") p.s("yearValue") else p.s("userValue"))
            addProperty("userValue", p.s("userValue"))
            addProperty("yearValue", p.s("yearValue"))
        }, "Promo code applied.")
    }

    /** Records an unpaid order; the app then hands its id to the payment service. */
    fun createOrder(d: StubData, r: Request): Reply {
        val userId = r.str("mainUserId")
        d.user(userId) ?: return fail("User not found.")
        // Both counts must be at least 1, so with the default of 0 a missing count fails.
        if (r.int("noOfUsers", 0) < 1 || r.int("noOfYears", 0) < 1) return fail("Please select at least one user and one year.")
        if (r.str("promoCode").isNotEmpty()) {
            // The partner code comes from resellerCode here, whereas verifyPromoCode reads
            // referenceCode. The code is only checked here: the amounts stored below are the ones
            // the request carries.
            val (p, why) = promo(d, r.str("promoCode"), r.str("resellerCode"))
            if (p == null) return fail(why)
        }
        val orders = d.table("orders")
        val order = JsonObject()
        // An id such as "order_3_1a2b3c4d" is the count of existing orders plus one, then the
        // first eight hex characters of a random UUID.
        order.addProperty("orderId", "order_" + (orders.size + 1) + "_" + UUID.randomUUID().toString().take(8))
        order.addProperty("mainUserId", userId)
        for (k in listOf("noOfUsers", "noOfYears", "grossAmount", "gstAmount", "netAmount", "promoCode", "resellerCode", "perUserPrice")) {
            order.addProperty(k, r.str(k))
        }
        order.addProperty("status", "created")
        order.addProperty("transactionId", "")
        order.addProperty("createdDate", d.now())
        orders.add(order)
        return ok(JsonObject().apply {
            addProperty("orderId", order.s("orderId"))
            // amount is grossAmount parsed as a number, or 0 when it is missing or not numeric.
            addProperty("amount", money(r.str("grossAmount").toDoubleOrNull() ?: 0.0))
            addProperty("currency", "INR")
        }, "Order created.")
    }

    /**
     * The user's running subscription: his latest paid order. Orders are never marked paid here
     * (that takes the payment service), so orderId is "" until a real payment exists.
     */
    fun orderSubscription(d: StubData, r: Request): Reply {
        val userId = r.str("userId")
        val u = d.user(userId) ?: return fail("User not found.")
        // lastOrNull takes the paid order added last. Its start and end dates come from the user
        // record, not from the order.
        val paid = d.table("orders").lastOrNull { it.s("mainUserId") == userId && it.s("status") == "paid" }
        return ok(JsonObject().apply {
            addProperty("orderId", paid?.s("orderId") ?: "")
            addProperty("perUserPrice", paid?.s("perUserPrice") ?: "")
            addProperty("noOfUsers", paid?.s("noOfUsers") ?: "")
            addProperty("noOfYears", paid?.s("noOfYears") ?: "")
            addProperty("startDate", if (paid == null) "" else u.s("startDate"))
            addProperty("endDate", if (paid == null) "" else u.s("endDate"))
        })
    }

    /**
     * Keeps what the app reports about the payment. A reported success cannot be checked with the
     * payment service here, so the order waits for verification and stays unpaid.
     */
    fun updateOrderStatus(d: StubData, r: Request): Reply {
        // Both orderId and mainUserId must match, so an order id sent with another user's id is
        // not found.
        val order = d.table("orders").firstOrNull { it.s("orderId") == r.str("orderId") && it.s("mainUserId") == r.str("mainUserId") }
            ?: return fail("Order not found.")
        val success = r.str("status") == "success"
        // Any status other than exactly "success" marks the order failed, and the raw status is
        // kept as paymentMessage either way.
        order.addProperty("status", if (success) "verification pending" else "failed")
        order.addProperty("paymentMessage", r.str("status"))
        order.addProperty("transactionId", r.str("transactionId"))
        return ok(message = if (success) "Payment received; your subscription starts once it is confirmed."
        else "Payment failed: " + r.str("status"))
    }
}
