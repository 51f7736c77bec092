/*
 * Holds a user's id, first and last name and email, plus loading and isAddition fields.
 */
package com.pelvara.livekeeping.models

/**
 * Data class equality, hashCode and copy use only userId; copy() resets the names, email, loading
 * and isAddition to their defaults.
 */
data class UserItemModel(var userId: String = "0")
{
    var loading: Int = 0

    internal var firstName: String = ""
    internal var lastName: String = ""
    internal var userEmail: String = ""
    var isAddition: Boolean = false

    constructor(
        userId: String,
        firstName: String,
        lastName: String,
        userEmail: String
    ) : this(userId) {
        this.userId = userId
        this.firstName = firstName
        this.lastName = lastName
        this.userEmail = userEmail
    }
}
