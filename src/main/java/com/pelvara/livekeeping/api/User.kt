/*
 * Holds one signed-in user's profile, the active company's details, subscription dates and display
 * settings in a single mutable object. Every property has a default, so an empty User() can be
 * created and then filled in field by field.
 */
package com.pelvara.livekeeping.api

import java.util.Calendar

/**
 * As a plain class rather than a data class, equality and hashCode go by identity, so two Users
 * with the same values are not equal. Each Calendar default calls Calendar.getInstance() at
 * construction, so a new object holds the current date and time in companyStartYear,
 * companyEndYear and ratecalendar until they are set. currencyName defaults to the literal text of
 * an HTML numeric character reference, not to a decoded character. Some flags are strings, such as
 * isMasterKey with default "0", while others are Booleans.
 */
class User(var mainUserId: String = "",
           var userId: String = "",
           var firstName: String = "",
           var lastName: String = "",
           var email: String = "",
           var mobileNo: String = "",
           var userType: String = "",
           var companyId: String = "",
           var company_id: String = "",
           var companyName: String = "",
           var companyAddress: String = "",
           var companyGSTNumber: String = "",
           var companyState: String = "",
           var companyPincode: String = "",
           var companyCountry: String = "",
           var companyStartYear: Calendar = Calendar.getInstance(),
           var companyEndYear: Calendar = Calendar.getInstance(),
           var gstNumber: String = "",
           var resellerCode: String = "",
           var startDate: String = "",
           var endDate: String = "",
           var serverDate: String = "",
           var apiVersion: String = "",
        var isPaid: Boolean = false,
        var isVerified: Boolean = false,
        var passcode: String = "",
        var country: String = "",
        var state: String = "",
        var city: String = "",
        var currencyId:String="",
       var currencyName: String = "&#8377;",
           var isMasterKey: String = "0",
           var logOutUsers: String = "",
           var pinCode: String = "",
           var companySelectionFlag: String = "",
           var isGoogleAssistant: Boolean = false,
           var googlePassCode: String = "",
           var rateValue: String = "",
           var ratecalendar: Calendar=Calendar.getInstance(),
           var isdisplayrate: Boolean = false,
           var isdisplaystrip: Boolean = false
)
{
    // Builds the text with string templates. String fields are wrapped in single quotes, while
    // Booleans and Calendars are not. Each Calendar prints through its own toString, which writes
    // out all of its fields rather than a short date.
    override fun toString(): String {
        return "User(mainUserId='$mainUserId', userId='$userId', firstName='$firstName', lastName='$lastName', email='$email', mobileNo='$mobileNo', userType='$userType', companyId='$companyId', company_id='$company_id', companyName='$companyName', companyAddress='$companyAddress', companyGSTNumber='$companyGSTNumber', companyState='$companyState', companyPincode='$companyPincode', companyCountry='$companyCountry', companyStartYear=$companyStartYear, companyEndYear=$companyEndYear, gstNumber='$gstNumber', resellerCode='$resellerCode', startDate='$startDate', endDate='$endDate', serverDate='$serverDate', apiVersion='$apiVersion', isPaid=$isPaid, isVerified=$isVerified, passcode='$passcode', country='$country', state='$state', city='$city', currencyId='$currencyId', currencyName='$currencyName', isMasterKey='$isMasterKey', logOutUsers='$logOutUsers', pinCode='$pinCode', companySelectionFlag='$companySelectionFlag', isGoogleAssistant=$isGoogleAssistant, googlePassCode='$googlePassCode', rateValue='$rateValue', ratecalendar=$ratecalendar, isdisplayrate=$isdisplayrate)"
    }
}
