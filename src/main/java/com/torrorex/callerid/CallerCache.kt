/*
 * Keeps resolved caller details in an encrypted SharedPreferences file, with one JSON string per
 * canonical phone key, shared across the process through the companion get(context) singleton.
 * put() serialises an Entry with a write time "t" and an access time "a", then enforceCap() trims
 * the store to MAX_ENTRIES, dropping the oldest access times first. get() rejects any entry whose
 * write time is older than TTL_MS, and otherwise refreshes "a" through touch(). Any read, write or
 * enumeration failure goes to resetAfterKeystoreFailure(), which wipes and reopens the store, or
 * leaves prefs null so every call becomes a no-op.
 */
package com.torrorex.callerid

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONObject

/**
 * CALLER-ID CACHE
 *
 * Stores every resolved caller so subsequent calls resolve instantly.
 *
 * Storage backend: `EncryptedSharedPreferences` with AES-256-GCM values
 * and AES-256-SIV keys, wrapped by a master key held in the Android
 * Keystore.
 *
 *  - Each cached entry is short-lived (see TTL_MS — 7 days).
 *  - Stored canonicalised so "09876543210" and "+919876543210"
 *    hit the same row.
 *  - When the cache is full, the entry least-recently-ACCESSED is
 *    evicted first (LRU — not least-recently-written).
 *
 * Self-healing: if the encrypted store cannot be opened the cache is
 * wiped and recreated. If even recreation fails the cache is disabled
 * for this process.
 *
 * Format: one SharedPreferences entry per phone number, keyed in
 * canonical form. Value is a JSON object.
 */
class CallerCache private constructor(context: Context) {

    /**
     * This must be declared before prefs, because property initialisers run in declaration order
     * and openSafely() reads appContext. Using the application context means the process-wide
     * singleton never holds on to an Activity.
     */
    private val appContext = context.applicationContext

    /** Encrypted prefs, opened on construction. Null when even the recovery
     *  attempt failed — every public method short-circuits in that state. */
    private var prefs: SharedPreferences? = openSafely()

    /**
     * timestamp is the write time stored under "t". put() treats 0 or a negative value as "now",
     * so an Entry returned by get() and put back keeps its original expiry rather than gaining
     * another seven days.
     */
    data class Entry(
        val name: String,
        val torroRex: String,
        val profession: String?,
        val location: String?,
        val photoUrl: String?,
        val spam: Boolean,
        val timestamp: Long
    )

    @Synchronized
    fun get(rawNumber: String): Entry? {
        // A null prefs means caching is disabled for this process, so every lookup is a miss.
        val p = prefs ?: return null
        val key = canonicalKey(rawNumber)
        // Reads can fail if the Keystore key behind the store is lost.
        // Wrap every read so the cache resets itself instead of crashing.
        val raw = try {
            p.getString(key, null) ?: return null
        } catch (t: Throwable) {
            Log.w(TAG, "cache read failed, resetting store: ${t.message}")
            // The local p still points at the old store after the reset, so get() returns at once
            // instead of using it.
            resetAfterKeystoreFailure()
            return null
        }
        return try {
            val o = JSONObject(raw)
            // A missing "t" reads as 0, which is always older than TTL_MS (604,800,000 ms), so
            // such a row is deleted on its first read. Expiry is measured from write time, so read
            // hits never extend it.
            val ts = o.optLong(F_TS, 0L)
            // For example, a row written at T and read at T plus 8 days gives a difference of
            // 691,200,000, which exceeds 604,800,000. The row is removed and the caller sees a
            // miss.
            if (System.currentTimeMillis() - ts > TTL_MS) {
                remove(key)
                return null
            }
            // LRU touch — update last-access timestamp so active entries
            // resist eviction. Failure here is non-fatal: we still return
            // the cached value (just won't be marked recent).
            touch(p, key, o)
            Entry(
                name = o.optString(F_NAME, ""),
                torroRex = o.optString(F_CV, ""),
                profession = o.optString(F_PROF).ifBlankNull(),
                location = o.optString(F_LOC).ifBlankNull(),
                photoUrl = o.optString(F_PHOTO).ifBlankNull(),
                spam = o.optBoolean(F_SPAM, false),
                timestamp = ts
            )
        } catch (t: Throwable) {
            Log.w(TAG, "cache entry parse failed for '$key': ${t.message}")
            // An unparseable row is reported as a miss but stays on disk. It goes only when a
            // later put() overwrites the same key, or through eviction, where it sorts as time 0.
            null
        }
    }

    @Synchronized
    fun put(rawNumber: String, entry: Entry) {
        val p = prefs ?: return
        val key = canonicalKey(rawNumber)
        // canonicalKey returns the trimmed input when it has no digits, so only a blank number
        // produces an empty key; such numbers are never stored.
        if (key.isEmpty()) return
        val now = System.currentTimeMillis()
        val o = JSONObject()
            .put(F_NAME, entry.name)
            .put(F_CV, entry.torroRex)
            .put(F_PROF, entry.profession ?: "")
            .put(F_LOC, entry.location ?: "")
            .put(F_PHOTO, entry.photoUrl ?: "")
            .put(F_SPAM, entry.spam)
            .put(F_TS, if (entry.timestamp > 0) entry.timestamp else now)
            // LRU access timestamp — starts == write time, updated on
            // every read hit. enforceCap() evicts oldest-accessed first.
            .put(F_LRU, now)
        try {
            p.edit().putString(key, o.toString()).apply()
            // apply() updates the in-memory map before returning, so the row just written is
            // included in the count. Passing its key keeps that row from being chosen for
            // eviction.
            enforceCap(p, key)
        } catch (t: Throwable) {
            // The store's key may no longer be usable.
            // Wipe-and-recreate so subsequent calls have a working cache.
            Log.w(TAG, "cache write failed for '$key', resetting store: ${t.message}")
            resetAfterKeystoreFailure()
        }
    }

    /** Best-effort LRU-timestamp update. Swallowed exceptions are safe
     *  because the user already has a usable Entry in hand — only the
     *  eviction order on the next put() would shift slightly. */
    private fun touch(p: SharedPreferences, key: String, o: JSONObject) {
        try {
            // o is the same object get() reads the Entry from, and only the "a" field changes
            // here.
            o.put(F_LRU, System.currentTimeMillis())
            p.edit().putString(key, o.toString()).apply()
        } catch (t: Throwable) {
            Log.w(TAG, "cache touch failed for '$key': ${t.message}")
        }
    }

    private fun remove(key: String) {
        try {
            // This goes through the field rather than a passed-in store, so after a reset it acts
            // on the current store, and it does nothing while caching is disabled.
            prefs?.edit()?.remove(key)?.apply()
        } catch (t: Throwable) {
            Log.w(TAG, "cache remove failed for '$key': ${t.message}")
        }
    }

    /**
     * If the cache exceeds MAX_ENTRIES, evict the least-recently-ACCESSED
     * entries. Runs synchronously during put() but only does real work when
     * the cap is hit.
     *
     * Eviction uses the "a" timestamp updated on every read hit and falls
     * back to "t" on entries that don't carry it.
     */
    private fun enforceCap(p: SharedPreferences, justWrote: String) {
        val all = try { p.all } catch (t: Throwable) {
            // Enumeration failed — reset the store.
            Log.w(TAG, "cache enumerate failed, resetting store: ${t.message}")
            resetAfterKeystoreFailure()
            return
        }
        // At 500 rows or fewer nothing is parsed, sorted or edited, so a typical put() costs only
        // the enumeration.
        if (all.size <= MAX_ENTRIES) return
        val sorted = all.keys.mapNotNull { k ->
            val raw = all[k] as? String ?: return@mapNotNull null
            val lruOrTs = try {
                val o = JSONObject(raw)
                // Prefer the LRU access timestamp; fall back to write
                // timestamp. If both are absent, treat as epoch-0 so
                // they get evicted FIRST.
                if (o.has(F_LRU)) o.optLong(F_LRU, 0L) else o.optLong(F_TS, 0L)
            } catch (_: Throwable) { 0L }
            k to lruOrTs
        }.sortedBy { it.second }
        // For example, 503 rows gives toDrop 3. The three smallest access times are removed, and
        // if justWrote sorts among them, the fourth-oldest row goes in its place.
        val toDrop = all.size - MAX_ENTRIES
        // All removals share one editor and are written with a single apply().
        val editor = p.edit()
        var dropped = 0
        for ((k, _) in sorted) {
            if (dropped >= toDrop) break
            if (k == justWrote) continue
            editor.remove(k); dropped++
        }
        editor.apply()
    }

    /**
     * Open the encrypted store, wiping + recreating if the on-disk blob
     * is unreadable. Returns null only if even a freshly created store
     * fails to open.
     */
    private fun openSafely(): SharedPreferences? {
        return try {
            // A failure is answered by one wipe and one retry. If the retry also fails, prefs
            // stays null for the life of the process, because every public method returns before
            // touching the store in that state.
            openEncrypted()
        } catch (t: Throwable) {
            // Wiping the file is safe — the cache is best-effort.
            Log.w(TAG, "encrypted store open failed, wiping+recreating: ${t.message}")
            wipeStore()
            try { openEncrypted() } catch (t2: Throwable) {
                Log.e(TAG, "encrypted store unrecoverable, caching disabled: ${t2.message}")
                null
            }
        }
    }

    private fun openEncrypted(): SharedPreferences {
        // wipeStore() only removes the preferences file and never this Keystore key.
        val masterKey = MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            appContext,
            STORE_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /** Drop the broken store and re-open a fresh encrypted store.
     *  Leaves `prefs` either pointing to a working store or null (caching
     *  disabled for this process). */
    private fun resetAfterKeystoreFailure() {
        wipeStore()
        // The result is assigned to the field, so later calls use the fresh store or, if reopening
        // failed, take the disabled path.
        prefs = try { openEncrypted() } catch (t: Throwable) {
            Log.e(TAG, "cache reset failed, caching disabled: ${t.message}")
            null
        }
    }

    private fun wipeStore() {
        try {
            // The plain view of the file is enough to clear every raw row. Clearing is committed
            // synchronously before deletion, so the store is already empty if deleting the file
            // throws.
            appContext.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE)
                .edit().clear().commit()
        } catch (_: Throwable) { /* nothing useful to do */ }
        try {
            appContext.deleteSharedPreferences(STORE_NAME)
        } catch (_: Throwable) { /* fall back to the in-place clear above */ }
    }

    private fun String?.ifBlankNull(): String? =
        if (this.isNullOrBlank()) null else this

    companion object {
        private const val TAG = "CallerCache"
        private const val STORE_NAME = "caller_id_cache_enc"
        private const val MAX_ENTRIES = 500
        private const val TTL_MS = 7L * 24L * 60L * 60L * 1000L   // 7 days

        /**
         * These short strings are the on-disk JSON field names. Renaming one makes that field
         * unreadable in existing rows: get() falls back to defaults, and a missing "t" expires the
         * row.
         */
        private const val F_NAME = "n"
        private const val F_CV = "cv"
        private const val F_PROF = "p"
        private const val F_LOC = "l"
        private const val F_PHOTO = "ph"
        private const val F_SPAM = "s"
        private const val F_TS = "t"
        /** LRU touch timestamp — updated on every cache hit. Eviction
         *  sorts by this. */
        private const val F_LRU = "a"

        @Volatile private var instance: CallerCache? = null

        fun get(context: Context): CallerCache {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check stops two threads from both constructing it. Only the first
            // caller's context is ever used.
            return instance ?: synchronized(this) {
                instance ?: CallerCache(context).also { instance = it }
            }
        }

        /** Canonicalise any phone-number string to a stable key. Strips
         *  everything but digits + leading "+", drops to 10-digit NATIONAL
         *  significant number for Indian numbers (so "9876543210",
         *  "09876543210", "+919876543210" all collapse to "+919876543210").
         */
        fun canonicalKey(raw: String): String {
            val trimmed = raw.trim()
            val hasPlus = trimmed.startsWith("+")
            val digits = trimmed.filter { it.isDigit() }
            // With no digits, the trimmed text itself becomes the key; for example, "Private"
            // stays "Private".
            if (digits.isEmpty()) return trimmed
            // Heuristic: strip leading "0" or "91" prefixes for Indian
            // numbers and emit a +91 E.164 form.
            val nssn = if (digits.length >= 10) digits.takeLast(10) else digits
            // "+919876543210" has 12 digits starting with 91 and gives "+919876543210".
            // "+14155552671" has 11 digits not starting with 0, so it keeps "+14155552671".
            // "12345" without a plus stays "12345".
            val isIndian = (digits.length == 10 && !hasPlus) ||
                (digits.length == 11 && digits.startsWith("0")) ||
                (digits.length == 12 && digits.startsWith("91")) ||
                (digits.length == 13 && digits.startsWith("091"))
            return when {
                isIndian && nssn.length == 10 -> "+91$nssn"
                hasPlus                       -> "+$digits"
                else                          -> digits
            }
        }
    }
}
