/*
 * Stores parental-control settings in Store.settings and exposes Compose-observable state, so
 * views recompose whenever anything changes. The PIN is saved only as a hex SHA-256 digest, and
 * gating needs both the on flag and a saved PIN. Checks build on each other: enabled, then
 * isLocked, then blocks, then hidden, each adding one condition. Locked categories are kept as a
 * JSON set of "type:id" strings under a key built from the current account.
 */
package com.up10.megatv.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.security.MessageDigest

/**
 * Parental control: optional PIN (SHA-256) gating chosen categories, auto-locking
 * adult categories when enabled. Locks are keyed per-account; the PIN is global per device.
 */
object Parental {
    // observable runtime state; version is bumped on every change
    var version by mutableIntStateOf(0); private set
    /**
     * Session unlock held only in memory and never persisted; unlock sets it, while lockAgain and
     * setEnabled clear it.
     */
    var unlocked by mutableStateOf(false)

    private val s get() = Store.settings
    private val type: Type = object : TypeToken<Set<String>>() {}.type

    val hasPin: Boolean get() = s.getString("parental_pin").isNullOrBlank().not()
    val enabled: Boolean get() = s.getBool("parental_on", false) && hasPin
    val active: Boolean get() = enabled && !unlocked

    // hide locked categories entirely instead of PIN-gating them
    var hideLocked: Boolean
        get() = s.getBool("parental_hide", false)
        set(v) { s.putBool("parental_hide", v); version++ }

    private fun hash(pin: String): String {
        val d = MessageDigest.getInstance("SHA-256")
            .digest(("megatv-parental:$pin").toByteArray())
        // Formats each digest byte as two lowercase hex digits, giving a 64-character string.
        return d.joinToString("") { "%02x".format(it) }
    }

    /**
     * Without a stored PIN every attempt fails, whatever is entered.
     */
    fun verify(pin: String): Boolean = hasPin && hash(pin) == s.getString("parental_pin")

    fun setPin(pin: String) { s.putString("parental_pin", hash(pin)); version++ }

    /** Turn on (only takes effect if a PIN is set), then auto-lock adult categories of the given catalogs. */
    fun setEnabled(on: Boolean, catalogs: Map<String, List<Category>> = emptyMap()) {
        // Turning on without a PIN stores false, yet the adult categories below are still
        // auto-locked.
        s.putBool("parental_on", on && hasPin)
        if (on) catalogs.forEach { (t, cats) -> autoLockAdult(t, cats) }
        // Every call relocks the session, so re-enabling requires the PIN to be entered again.
        unlocked = false; version++
    }

    fun lockAgain() { unlocked = false; version++ }
    fun unlock() { unlocked = true; version++ }

    // ---- locked category set, per account ----
    private val accKey get() = "parental_cats@${Repo.account?.id ?: ""}"
    /**
     * Returns an empty set when nothing is stored for this account.
     */
    fun lockedCategories(): Set<String> = s.getJson<Set<String>>(accKey, type) ?: emptySet()
    private fun saveLocked(v: Set<String>) { s.putJson(accKey, v); version++ }

    fun isLocked(type: String, catId: String?): Boolean =
        enabled && catId != null && ("$type:$catId") in lockedCategories()

    /** Should this item be blocked right now (locked + parental on + not unlocked). */
    fun blocks(type: String, catId: String?): Boolean = !unlocked && isLocked(type, catId)

    /** Should this category be hidden from browse (blocked and hide mode on). */
    fun hidden(type: String, catId: String?): Boolean = hideLocked && blocks(type, catId)

    fun toggleLock(type: String, catId: String) {
        val k = "$type:$catId"
        val cur = lockedCategories()
        // Flips membership, so toggling "t:5" twice leaves it unlocked again.
        saveLocked(if (k in cur) cur - k else cur + k)
    }

    /** Lock all adult-looking categories, merged into the existing locked set. */
    fun autoLockAdult(type: String, cats: List<Category>) {
        val add = cats.filter { ContentRules.isAdultCategory(it.name) }
            .map { "$type:${it.id}" }
        // Skips the write and the version bump when no category matches.
        if (add.isNotEmpty()) saveLocked(lockedCategories() + add)
    }
}
