// Stand-in for the backend's users and permissions endpoints (the app's area A6): the main user's
// list of users, the companies shared with each (rows of the data file's companyUsers, one per
// user and company, holding that user's permissions there), and the lists the permission screens
// pick from. Each answer is computed from StubData and the request.
package com.pelvara.livekeeping.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Registers the UserPermissions handlers and one Ledgers handler in the route table; each computes
 * its reply from StubData tables. The users a main user added are kept as mainUserId/userId pairs
 * in myUsers. A user's permissions in a company are kept in a companyUsers row, which putRow
 * creates or refreshes and update changes in place. Any permission key that is neither posted nor
 * stored counts as granted, and permissionJson treats the owner, or a user with no row, as fully
 * granted. Lists are filtered by searchTerm, and an endLimit of zero or less returns everything
 * after startLimit.
 */
object UserHandlers {
    fun register(routes: HashMap<String, Handler>) {
        routes["UserPermissions/getMyUsers"] = ::myUsers
        routes["UserPermissions/getUsersByEmail"] = { d, r -> lookup(d, d.userByEmail(r.str("email")), "No user found with this email address.") }
        routes["UserPermissions/getUsersByContact"] = { d, r ->
            lookup(d, d.table("users").firstOrNull { r.str("mobile").isNotBlank() && it.s("mobileNo") == r.str("mobile").trim() }, "No user found with this mobile number.")
        }
        routes["UserPermissions/addMyUser"] = ::addMyUser
        routes["UserPermissions/addCompanyToExistingUser"] = ::addCompanyToExistingUser
        routes["UserPermissions/deleteUser"] = ::deleteUser
        routes["UserPermissions/deleteCompany"] = ::deleteCompany
        routes["UserPermissions/getUserPermissionDetails"] = ::userPermissionDetails
        routes["UserPermissions/getUsersPermission"] = ::usersPermission
        routes["UserPermissions/updatePermissions"] = ::updatePermissions
        routes["UserPermissions/updateUsersRoles"] = { d, r -> update(d, r, "Roles updated successfully.") { row -> ROLE_KEYS.forEach { k -> if (r.body.has(k)) row.addProperty(k, r.body.b(k)) } } }
        routes["UserPermissions/updateVoucherReadPermissions"] = { d, r -> update(d, r, "Voucher read permissions updated successfully.") { row -> merge(row, "isRead", r.body) } }
        routes["UserPermissions/updateVoucherWritePermissions"] = { d, r -> update(d, r, "Voucher write permissions updated successfully.") { row -> merge(row, "isWrite", r.body) } }
        routes["UserPermissions/updateReportsPermissions"] = { d, r -> update(d, r, "Report permissions updated successfully.") { row -> merge(row, "reports", r.body) } }
        routes["UserPermissions/updateStockItemAccessibilityPermissions"] = { d, r -> update(d, r, "Item permissions updated successfully.") { row -> merge(row, "stockItemAccessibility", r.body) } }
        routes["UserPermissions/updateLedgerGroupAndLedgerWisePermissions"] = { d, r ->
            update(d, r, "Ledger permissions updated successfully.") { row -> setGroups(row, r.body, "isAllGroupsOrLedgers", "ledgerGroups") }
        }
        routes["UserPermissions/updateStockGroupAndItemsWisePermissions"] = { d, r ->
            update(d, r, "Stock group permissions updated successfully.") { row -> setGroups(row, r.body, "isAllStockGroupsOrItems", "stockGroups") }
        }
        routes["UserPermissions/getLedgerGroups"] = ::ledgerGroups
        routes["UserPermissions/getLedgers"] = ::ledgers
        routes["UserPermissions/getItemGroup"] = ::itemGroups
        routes["Ledgers/ledgersOwenerWiseWithoutPagination"] = ::ledgersWithoutPaging
    }

    private val ROLE_KEYS = listOf("isAdmin", "isMaker", "isChecker")

    /** The blocks of a companyUsers row and their keys; a key not posted is granted. */
    val BLOCKS = mapOf(
        "isRead" to listOf("isSales", "isSalesOrder", "isPurchase", "isPurchaseOrder", "isCash", "isBank", "isReceipt", "isPayment", "isJournal",
            "isContra", "isCreditNote", "isDebitNote", "isOutstandingReceivable", "isOutstandingPayable"),
        "isWrite" to listOf("isSales", "isSalesOrder", "isPurchase", "isPurchaseOrder", "isReceipt", "isPayment", "isJournal", "isContra", "isCreditNote", "isDebitNote"),
        "reports" to listOf("isTrialBalance", "isProfitLoss", "isBalanceSheet"),
        "stockItemAccessibility" to listOf("hasAmountAccess", "hasAvgPerRateAccess")
    )

    /** Flat keys of the older screens (UpdateUserActivity, SelectCompanyPermissionActivity) and their block. */
    private val FLAT = mapOf(
        "isSales" to "isRead", "isPurchase" to "isRead", "isCash" to "isRead", "isBank" to "isRead", "isReceipt" to "isRead",
        "isPayment" to "isRead", "isOutstandingReceivable" to "isRead", "isOutstandingPayable" to "isRead",
        "isTrialBalance" to "reports", "isProfitLoss" to "reports", "isBalanceSheet" to "reports"
    )

    // region rows

    fun links(d: StubData) = d.table("myUsers")

    /** Users the main user added, in the order added. */
    fun myUsersOf(d: StubData, mainUserId: String) =
        links(d).filter { it.s("mainUserId") == mainUserId }.mapNotNull { d.user(it.s("userId")) }

    fun isMyUser(d: StubData, mainUserId: String, userId: String) =
        links(d).any { it.s("mainUserId") == mainUserId && it.s("userId") == userId }

    fun row(d: StubData, userId: String, companyId: String) =
        d.table("companyUsers").firstOrNull { it.s("userId") == userId && it.s("companyId") == companyId }

    /** The user's rows for the companies of the main user. */
    fun rowsOf(d: StubData, mainUserId: String, userId: String) =
        d.table("companyUsers").filter { it.s("userId") == userId && d.company(it.s("companyId"))?.s("ownerId") == mainUserId }

    /** Creates or refreshes the user's row for a company from a posted company object. */
    private fun putRow(d: StubData, mainUserId: String, userId: String, posted: JsonObject): JsonObject {
        val companyId = posted.s("companyId")
        val row = row(d, userId, companyId) ?: JsonObject().also {
            val next = (d.table("companyUsers").mapNotNull { r -> r.s("permission_id").toIntOrNull() }.maxOrNull() ?: 0) + 1
            it.addProperty("permission_id", next.toString())
            it.addProperty("companyId", companyId)
            it.addProperty("userId", userId)
            d.table("companyUsers").add(it)
        }
        row.addProperty("mainUserId", mainUserId)
        ROLE_KEYS.forEach { k -> row.addProperty(k, if (posted.has(k)) posted.b(k) else if (row.has(k)) row.b(k) else true) }
        BLOCKS.keys.forEach { merge(row, it, posted) }
        for ((k, block) in FLAT) if (posted.has(k) && !posted.get(k).isJsonObject) row.getAsJsonObject(block).addProperty(k, posted.b(k))
        setGroups(row, posted, "isAllGroupsOrLedgers", "ledgerGroups")
        setGroups(row, posted, "isAllStockGroupsOrItems", "stockGroups")
        if (posted.has("ledgers")) {
            // The older screens grant ledgers by id; all of them is the same as all ledgers.
            val ids = posted.arr("ledgers").map { it.asString }.filter { it.isNotEmpty() }
            val all = d.table("ledgers").filter { it.s("companyId") == companyId }.map { it.s("guid") }
            row.add("ledgers", jsonArrayOf(ids.map { com.google.gson.JsonPrimitive(it) }))
            row.addProperty("isAllGroupsOrLedgers", ids.containsAll(all))
            if (!ids.containsAll(all)) row.add("ledgerGroups", JsonArray())
        }
        return row
    }

    /** Copies the posted block (or keeps the row's) and fills every key, granted when unknown. */
    private fun merge(row: JsonObject, block: String, posted: JsonObject) {
        val old = row.get(block)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val sent = posted.get(block)?.takeIf { it.isJsonObject }?.asJsonObject
        val result = JsonObject()
        for (k in BLOCKS.getValue(block)) result.addProperty(k, if (sent != null && sent.has(k)) sent.b(k) else if (old.has(k)) old.b(k) else true)
        row.add(block, result)
    }

    private fun setGroups(row: JsonObject, posted: JsonObject, allKey: String, listKey: String) {
        if (posted.has(allKey)) row.addProperty(allKey, posted.b(allKey)) else if (!row.has(allKey)) row.addProperty(allKey, true)
        if (posted.has(listKey)) row.add(listKey, if (row.b(allKey)) JsonArray() else posted.arr(listKey).deepCopy())
        else if (!row.has(listKey)) row.add(listKey, JsonArray())
        if (allKey == "isAllGroupsOrLedgers" && posted.has(listKey)) row.remove("ledgers")
    }

    /** Guid of a ledger group in a company (groups are common to all companies). */
    fun groupGuid(d: StubData, companyId: String, group: JsonObject) = companyId + "-G" + (d.table("ledgerGroups").indexOf(group) + 1)

    fun stockGroupGuid(d: StubData, group: JsonObject) = group.s("companyId") + "-SG" + (d.table("stockGroups").indexOf(group) + 1)

    /** Names of the ledgers the user may see in the company: all for the owner or when all were granted. */
    fun allowedLedgers(d: StubData, userId: String, companyId: String): List<String> {
        val all = d.table("ledgers").filter { it.s("companyId") == companyId }
        val row = row(d, userId, companyId)
        if (d.company(companyId)?.s("ownerId") == userId || row == null || row.b("isAllGroupsOrLedgers")) return all.map { it.s("name") }
        val ids = row.arr("ledgers").map { it.asString }.toMutableSet()
        for (g in row.arr("ledgerGroups").objects()) {
            val group = d.table("ledgerGroups").firstOrNull { groupGuid(d, companyId, it) == g.s("guid") } ?: continue
            if (g.has("isAllLedgers") && !g.b("isAllLedgers")) ids.addAll(g.arr("ledgers").map { if (it.isJsonObject) it.asJsonObject.s("guid") else it.asString })
            else ids.addAll(d.ledgersUnder(companyId, group.s("name")).map { it.s("guid") })
        }
        return all.filter { it.s("guid") in ids }.map { it.s("name") }
    }

    /** Names of the stock items the user may see in the company. */
    fun allowedStockItems(d: StubData, userId: String, companyId: String): List<String> {
        val all = d.table("stockItems").filter { it.s("companyId") == companyId }
        val row = row(d, userId, companyId)
        if (d.company(companyId)?.s("ownerId") == userId || row == null || row.b("isAllStockGroupsOrItems")) return all.map { it.s("name") }
        val names = HashSet<String>()
        for (g in row.arr("stockGroups").objects()) {
            val group = d.table("stockGroups").firstOrNull { it.s("companyId") == companyId && stockGroupGuid(d, it) == g.s("guid") } ?: continue
            if (g.has("isAllItems") && !g.b("isAllItems")) {
                val ids = g.arr("stockItems").map { if (it.isJsonObject) it.asJsonObject.s("guid") else it.asString }
                names.addAll(all.filter { it.s("guid") in ids }.map { it.s("name") })
            } else names.addAll(all.filter { it.s("parent") == group.s("name") }.map { it.s("name") })
        }
        return all.map { it.s("name") }.filter { it in names }
    }

    // endregion

    private fun page(list: List<JsonObject>, r: Request): List<JsonObject> {
        val limit = r.int("endLimit", 0)
        return list.drop(r.int("startLimit", 0)).let { if (limit > 0) it.take(limit) else it }
    }

    /** Users the main user may add: those of his latest paid order, else the trial's. */
    fun capacity(d: StubData, mainUserId: String): Int {
        val paid = d.table("orders").lastOrNull { it.s("mainUserId") == mainUserId && it.s("status") == "paid" }
        return (paid?.d("noOfUsers") ?: d.root.d("trialUsers")).toInt()
    }

    private fun userJson(u: JsonObject) = JsonObject().apply {
        for (k in listOf("userId", "firstName", "lastName", "email", "mobileNo", "country", "state", "city", "pinCode")) addProperty(k, u.s(k))
    }

    fun myUsers(d: StubData, r: Request): Reply {
        val main = d.user(r.str("userId")) ?: return fail("User not found.")
        val all = myUsersOf(d, main.s("userId"))
        val term = r.str("searchTerm").trim()
        val found = all.filter {
            term.isEmpty() || (it.s("firstName") + " " + it.s("lastName")).contains(term, true) || it.s("email").contains(term, true)
        }
        return ok(JsonObject().apply {
            add("users", jsonArrayOf(page(found, r).map { userJson(it) }))
            addProperty("capacity", capacity(d, main.s("userId")).toString())
            addProperty("currentUsersCount", all.size.toString())
            addProperty("totalCounts", found.size.toString())
        })
    }

    private fun lookup(d: StubData, u: JsonObject?, notFound: String): Reply = if (u == null) fail(notFound) else ok(userJson(u))

    /** Adds the user (a registered one by e-mail, else a new account) with the given companies. */
    fun addMyUser(d: StubData, r: Request): Reply {
        val main = d.user(r.str("mainUserId")) ?: return fail("User not found.")
        val mainId = main.s("userId")
        val email = r.str("email").trim()
        if (email.isEmpty()) return fail("Email address is required.")
        if (email.equals(main.s("email"), true)) return fail("You can not add yourself as a user.")
        if (myUsersOf(d, mainId).size >= capacity(d, mainId)) return fail("You have reached your user limit. Please purchase more users.")
        var user = d.userByEmail(email)
        if (user != null && isMyUser(d, mainId, user.s("userId"))) return fail("This user is already added.")
        if (user == null) {
            val id = ((d.table("users").mapNotNull { it.s("userId").toIntOrNull() }.maxOrNull() ?: 1000) + 1).toString()
            user = JsonObject().apply {
                addProperty("userId", id)
                addProperty("mainUserId", mainId)
                addProperty("userType", "User")
                addProperty("firstName", r.str("firstName").trim())
                addProperty("lastName", r.str("lastName").trim())
                addProperty("email", email)
                addProperty("password", "")
                addProperty("mobileNo", r.str("mobile").trim())
                for (k in listOf("country", "state", "city", "pinCode")) addProperty(k, r.str(k).trim())
                addProperty("companyName", main.s("companyName"))
                addProperty("userCurrencyId", main.s("userCurrencyId"))
                addProperty("isVerified", false)
                addProperty("isPaid", false)
                addProperty("status", true)
                addProperty("startDate", d.now())
                addProperty("endDate", main.s("endDate"))
                add("deviceToken", JsonArray())
            }
            d.table("users").add(user)
        }
        val userId = user.s("userId")
        links(d).add(JsonObject().apply {
            addProperty("mainUserId", mainId)
            addProperty("userId", userId)
        })
        val roles = addCompanies(d, mainId, userId, r.body.arr("companies"))
        return ok(JsonObject().apply { add("userRoles", roles) }, "User added successfully.")
    }

    /** Rows for the posted companies the main user owns, as userRoles [{userId, companyId, permission_id}]. */
    private fun addCompanies(d: StubData, mainId: String, userId: String, companies: JsonArray): JsonArray {
        val roles = JsonArray()
        for (c in companies.objects()) {
            if (d.company(c.s("companyId"))?.s("ownerId") != mainId) continue
            val row = putRow(d, mainId, userId, c)
            roles.add(JsonObject().apply { for (k in listOf("userId", "companyId", "permission_id")) addProperty(k, row.s(k)) })
        }
        return roles
    }

    fun addCompanyToExistingUser(d: StubData, r: Request): Reply {
        val mainId = r.str("mainUserId")
        val userId = r.str("userId")
        if (!isMyUser(d, mainId, userId)) return fail("User not found.")
        val roles = addCompanies(d, mainId, userId, r.body.arr("companies"))
        if (roles.size() == 0) return fail("Please select a company.")
        return ok(JsonObject().apply { add("userRoles", roles) }, "Company added successfully.")
    }

    fun deleteUser(d: StubData, r: Request): Reply {
        val mainId = r.str("mainUserId")
        val userId = r.str("userId")
        if (!isMyUser(d, mainId, userId)) return fail("User not found.")
        val rows = rowsOf(d, mainId, userId)
        d.table("companyUsers").removeAll(rows)
        links(d).removeIf { it.s("mainUserId") == mainId && it.s("userId") == userId }
        return ok(message = "User deleted successfully.")
    }

    fun deleteCompany(d: StubData, r: Request): Reply {
        val row = rowsOf(d, r.str("mainUserId"), r.str("userId")).firstOrNull { it.s("companyId") == r.str("companyId") }
            ?: return fail("This company is not shared with the user.")
        d.table("companyUsers").remove(row)
        return ok(message = "Company removed from the user.")
    }

    /** The permissions of the user in the company, in the shape every reader of getUsersPermission takes. */
    fun permissionJson(d: StubData, userId: String, company: JsonObject): JsonObject {
        val owner = company.s("ownerId") == userId
        val row = if (owner) null else row(d, userId, company.s("companyId"))
        val p = JsonObject()
        p.addProperty("permission_id", row?.s("permission_id") ?: "")
        p.addProperty("userId", userId)
        p.addProperty("companyId", company.s("companyId"))
        p.addProperty("mainUserId", if (owner) d.user(userId)?.s("mainUserId")?.ifEmpty { userId } ?: userId else company.s("ownerId"))
        ROLE_KEYS.forEach { p.addProperty(it, row == null || row.b(it)) }
        p.addProperty("isAllGroupsOrLedgers", row == null || row.b("isAllGroupsOrLedgers"))
        p.addProperty("isAllStockGroupsOrItems", row == null || row.b("isAllStockGroupsOrItems"))
        for ((block, keys) in BLOCKS) {
            val given = row?.get(block)?.takeIf { it.isJsonObject }?.asJsonObject
            p.add(block, JsonObject().apply { keys.forEach { addProperty(it, given == null || !given.has(it) || given.b(it)) } })
        }
        p.add("ledgerGroups", row?.arr("ledgerGroups")?.deepCopy() ?: JsonArray())
        p.add("stockGroups", row?.arr("stockGroups")?.deepCopy() ?: JsonArray())
        return p
    }

    fun usersPermission(d: StubData, r: Request): Reply {
        val userId = r.str("userId")
        val (company, failure) = DashboardController.companyOrFailure(d, userId, r.str("companyId"))
        if (company == null) return failure!!
        return ok(permissionJson(d, userId, company))
    }

    /** The user and his companies of the main user, each with its roles, flat flags and ledger ids. */
    fun userPermissionDetails(d: StubData, r: Request): Reply {
        val mainId = r.str("mainUserId")
        val userId = r.str("userId")
        if (!isMyUser(d, mainId, userId)) return fail("User not found.")
        val u = d.user(userId) ?: return fail("User not found.")
        val data = userJson(u)
        data.add("companies", jsonArrayOf(rowsOf(d, mainId, userId).mapNotNull { row ->
            val company = d.company(row.s("companyId")) ?: return@mapNotNull null
            val p = permissionJson(d, userId, company)
            p.addProperty("companyName", company.s("companyName"))
            for ((k, block) in FLAT) p.addProperty(k, p.getAsJsonObject(block).b(k))
            val names = allowedLedgers(d, userId, company.s("companyId"))
            p.add("ledgers", jsonArrayOf(names.mapNotNull { d.ledger(company.s("companyId"), it)?.get("guid") }))
            p
        }))
        return ok(data)
    }

    /** The older screen's save: the user's companies become exactly the posted ones. */
    fun updatePermissions(d: StubData, r: Request): Reply {
        val mainId = r.str("mainUserId")
        val userId = r.str("userId")
        if (!isMyUser(d, mainId, userId)) return fail("User not found.")
        val companies = r.body.arr("companies").objects()
        if (companies.isEmpty()) return fail("Please select at least one company.")
        val keep = companies.map { it.s("companyId") }
        d.table("companyUsers").removeAll(rowsOf(d, mainId, userId).filter { it.s("companyId") !in keep })
        addCompanies(d, mainId, userId, r.body.arr("companies"))
        return ok(message = "Permissions updated successfully.")
    }

    /** Changes one row (found by permission_id, else by user and company) of a company the main user owns. */
    private fun update(d: StubData, r: Request, message: String, change: (JsonObject) -> Unit): Reply {
        val rows = rowsOf(d, r.str("mainUserId"), r.str("userId"))
        val row = rows.firstOrNull { r.str("permission_id").isNotEmpty() && it.s("permission_id") == r.str("permission_id") }
            ?: rows.firstOrNull { it.s("companyId") == r.str("companyId") }
            ?: return fail("Permission details not found.")
        change(row)
        return ok(message = message)
    }

    private fun companyFor(d: StubData, r: Request): Pair<String, Reply?> {
        val companyId = r.str("companyId")
        val (company, failure) = DashboardController.companyOrFailure(d, r.str("userId"), companyId)
        return Pair(companyId, if (company == null) failure else null)
    }

    private fun matches(name: String, r: Request) = r.str("searchTerm").trim().let { it.isEmpty() || name.contains(it, true) }

    fun ledgerGroups(d: StubData, r: Request): Reply {
        val (companyId, failure) = companyFor(d, r)
        if (failure != null) return failure
        val list = d.table("ledgerGroups").filter { matches(it.s("name"), r) }.sortedBy { it.s("name").lowercase() }
        return ok(JsonObject().apply {
            add("ledgerGroups", jsonArrayOf(page(list, r).map { g ->
                JsonObject().apply {
                    addProperty("guid", groupGuid(d, companyId, g))
                    addProperty("ledgerName", g.s("name"))
                }
            }))
            addProperty("totalCounts", list.size.toString())
        })
    }

    private fun ledgerRows(d: StubData, companyId: String, r: Request) =
        d.table("ledgers").filter { it.s("companyId") == companyId && matches(it.s("name"), r) }.sortedBy { it.s("name").lowercase() }

    fun ledgers(d: StubData, r: Request): Reply {
        val (companyId, failure) = companyFor(d, r)
        if (failure != null) return failure
        val list = ledgerRows(d, companyId, r)
        return ok(JsonObject().apply {
            add("ledgerDetails", jsonArrayOf(page(list, r).map { l ->
                JsonObject().apply {
                    addProperty("guid", l.s("guid"))
                    addProperty("ledgerName", l.s("name"))
                    addProperty("parentGuid", d.group(l.s("parent"))?.let { groupGuid(d, companyId, it) } ?: "")
                }
            }))
            addProperty("totalCounts", list.size.toString())
        })
    }

    fun ledgersWithoutPaging(d: StubData, r: Request): Reply {
        val (companyId, failure) = companyFor(d, r)
        if (failure != null) return failure
        val list: List<JsonElement> = ledgerRows(d, companyId, r).map { l ->
            JsonObject().apply {
                addProperty("ledgerId", l.s("guid"))
                addProperty("guid", l.s("guid"))
                addProperty("ledgerName", l.s("name"))
                addProperty("parent", l.s("parent"))
            }
        }
        return ok(JsonObject().apply { add("ledgerDetails", jsonArrayOf(list)) })
    }

    fun itemGroups(d: StubData, r: Request): Reply {
        val (companyId, failure) = companyFor(d, r)
        if (failure != null) return failure
        val list = d.table("stockGroups").filter { it.s("companyId") == companyId && matches(it.s("name"), r) }.sortedBy { it.s("name").lowercase() }
        return ok(JsonObject().apply {
            add("stockDetails", jsonArrayOf(page(list, r).map { g ->
                JsonObject().apply {
                    addProperty("guid", stockGroupGuid(d, g))
                    addProperty("stockGroupName", g.s("name"))
                }
            }))
            addProperty("totalCounts", list.size.toString())
        })
    }
}
