/*
 * Keeps blocked numbers in private shared preferences as two string sets. One set holds the
 * normalized keys used for lookups. The other holds the numbers as they were entered, for display.
 * Block and unblock rewrite both sets and commit them in one editor, so the two sets change
 * together. isBlocked reads only the key set.
 */
package com.torrorex.blocking

import android.content.Context
import android.content.SharedPreferences

/**
 * Single source of truth for blocked numbers (Dart reads the same set via
 * MethodChannel). Matching uses the last-10-digit key so a number written
 * with a country prefix blocks the same number written without it.
 */
object BlockStore {
    private const val PREFS = "call_block_store"
    private const val KEY_KEYS = "blocked_keys"
    private const val KEY_DISPLAY = "blocked_display"

    /**
     * Removes every non-digit and then keeps the last ten digits. For example, "+1 (555) 123-4567"
     * becomes "15551234567" and then "5551234567". Null or digitless input gives "", which every
     * caller treats as no match.
     */
    fun matchKey(raw: String?): String {
        val digits = raw?.filter { it.isDigit() } ?: return ""
        return if (digits.length > 10) digits.takeLast(10) else digits
    }

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isBlocked(ctx: Context, raw: String?): Boolean {
        val key = matchKey(raw)
        if (key.isEmpty()) return false
        return prefs(ctx).getStringSet(KEY_KEYS, emptySet())!!.contains(key)
    }

    fun block(ctx: Context, number: String) {
        val key = matchKey(number)
        if (key.isEmpty()) return
        val p = prefs(ctx)
        // Both sets are copied because the set that getStringSet returns must not be modified in
        // place.
        val keys = p.getStringSet(KEY_KEYS, emptySet())!!.toMutableSet()
        val display = p.getStringSet(KEY_DISPLAY, emptySet())!!.toMutableSet()
        keys.add(key)
        // Removing every display entry with the same key leaves one display form per key: the one
        // written most recently.
        display.removeAll { matchKey(it) == key }
        display.add(number)
        p.edit().putStringSet(KEY_KEYS, keys).putStringSet(KEY_DISPLAY, display).apply()
    }

    fun unblock(ctx: Context, raw: String) {
        val key = matchKey(raw)
        if (key.isEmpty()) return
        val p = prefs(ctx)
        val keys = p.getStringSet(KEY_KEYS, emptySet())!!.toMutableSet()
        val display = p.getStringSet(KEY_DISPLAY, emptySet())!!.toMutableSet()
        keys.remove(key)
        display.removeAll { matchKey(it) == key }
        p.edit().putStringSet(KEY_KEYS, keys).putStringSet(KEY_DISPLAY, display).apply()
    }

    fun all(ctx: Context): List<String> =
        prefs(ctx).getStringSet(KEY_DISPLAY, emptySet())!!.sorted()
}
