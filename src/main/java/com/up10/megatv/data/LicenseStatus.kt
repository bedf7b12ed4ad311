/*
 * Describes whether the app's license is in trial, paid until a date, lifetime or expired, and
 * whether it can be used.
 */
package com.up10.megatv.data

/** Effective license state; everything except [Expired] is usable. */
sealed class LicenseStatus {
    data class Trial(val daysLeft: Int) : LicenseStatus()
    data class Active(val untilMs: Long, val daysLeft: Int) : LicenseStatus()
    object Lifetime : LicenseStatus()
    data class Expired(val hadKey: Boolean) : LicenseStatus()
    val usable: Boolean get() = this !is Expired
}
