/*
 * Holds one company's identifiers, address and tax fields plus several Calendar timestamps, each
 * defaulted so it can be built without arguments.
 */
package com.pelvara.livekeeping.models

import java.util.Calendar

/**
 * Calendar defaults take the construction time, and copy() shares the same mutable Calendar
 * objects.
 */
data class CompanyItemModel(
    var companyId: String = "",
    var company_id: String="",
    var companyName: String = "",
    var startYear: Calendar = Calendar.getInstance(),
    var endYear: Calendar = Calendar.getInstance(),
    var address: String = "",
    var gstNumber: String = "",
    var state: String = "",
    var pinCode: String = "",
    var country: String = "",
    var loading : Int = 0,
    val syncFromDate: Calendar = Calendar.getInstance(),
    val lastSyncDate: Calendar = Calendar.getInstance(),
    val createdDate: Calendar = Calendar.getInstance(),
    val companySyncStatus: String= ""
)
