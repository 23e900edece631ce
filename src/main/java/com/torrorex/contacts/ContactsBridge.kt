/*
 * Connects a Flutter MethodChannel to the Android contacts provider and the system contacts app.
 * Calls come in on the platform thread through onMethodCall, which checks the arguments and then
 * either launches an intent right away or queues provider work on a single background executor.
 * Background results are posted back to the main looper before the Flutter reply is sent. The
 * direct-write path first looks the number up and renames the existing contact. If the number is
 * not found, it tries one batched insert per account until an account accepts it. Call dispose
 * when the bridge is no longer needed, so the handler is detached and the executor is stopped.
 */
package com.torrorex.contacts

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The on-device address book over one MethodChannel:
 *
 *  - READ  ([readContacts]): the phone rows of the whole book as name/phone maps.
 *  - SAVE  (saveOrEditDeviceContact / saveDeviceContact): hands the number, optional name and
 *    note to the system contacts UI, which edits an existing contact or creates a new one.
 *  - WRITE (writeDeviceContact): inserts the contact directly through the provider; needs the
 *    WRITE_CONTACTS grant.
 */
class ContactsBridge(
    private val activity: Activity,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {

    /**
     * Construction alone registers this object as the channel's handler, so calls can arrive as
     * soon as the constructor returns.
     */
    private val methodChannel =
        MethodChannel(messenger, METHOD_CHANNEL).also { it.setMethodCallHandler(this) }

    // Provider reads and writes run on this thread so a large book never stalls the UI.
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Every background result is answered through this handler, because Flutter expects
     * MethodChannel replies on the platform thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // Application context for provider and permission calls.
    private val context: Context get() = activity.applicationContext

    /**
     * The handler is cleared first so that no new work reaches the executor. shutdownNow then
     * interrupts the running task and drops any tasks still waiting in the queue.
     */
    fun dispose() {
        methodChannel.setMethodCallHandler(null)
        io.shutdownNow()
    }

    /**
     * Provider reads and writes go to the io executor. The two intent paths run on the calling
     * thread, because they only build an Intent and call startActivity.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getDeviceContacts" -> io.execute {
                // Any failure, including a SecurityException, becomes an empty list. Dart
                // therefore cannot tell a failed read from an empty book or a missing permission.
                val rows = try {
                    readContacts()
                } catch (t: Throwable) {
                    // Any provider failure yields an empty book.
                    Log.w(TAG, "getDeviceContacts failed: ${t.message}")
                    emptyList()
                }
                // rows is fully built before it is posted, so the main thread only hands over a
                // finished list.
                main.post { result.success(rows) }
            }

            "saveOrEditDeviceContact" -> {
                // Opens the contacts app: EDIT for a number that is already saved, otherwise
                // INSERT with the details prefilled. Answers "edited", "inserted", or "" when
                // no contacts app handles the intent.
                val name = call.argument<String>("name")
                // A null, empty or whitespace-only phone ends up empty and is rejected below. For
                // example, " +1 555 " becomes "+1 555".
                val phone = call.argument<String>("phone")?.trim().orEmpty()
                val note = call.argument<String>("note")
                if (phone.isEmpty()) {
                    result.error("bad_args", "phone is required", null)
                    return
                }
                // A failed lookup is handled the same way as a number that is not saved, so the
                // call falls through to the INSERT intent.
                val contactUri = try {
                    lookupContactUri(phone)
                } catch (t: Throwable) {
                    Log.w(TAG, "saveOrEditDeviceContact lookup failed: ${t.message}")
                    null
                }
                // This builds the intent and the answer string together as a Pair. For example, a
                // number already saved under a contact with a lookup key gives ACTION_EDIT and the
                // answer "edited".
                val (intent, lookupKind) = if (contactUri != null) {
                    Intent(Intent.ACTION_EDIT)
                        .setDataAndType(contactUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE)
                        .putExtra("finishActivityOnSaveCompleted", true) to "edited"
                } else {
                    // The INSERT intent always carries the trimmed phone. The name and note are
                    // passed as given, without trimming.
                    Intent(Intent.ACTION_INSERT)
                        .setType(ContactsContract.RawContacts.CONTENT_TYPE)
                        .putExtra(ContactsContract.Intents.Insert.PHONE, phone)
                        .apply {
                            // A blank name or note is left out of the intent, so the contacts app
                            // shows that field empty rather than filled with spaces.
                            if (!name.isNullOrBlank())
                                putExtra(ContactsContract.Intents.Insert.NAME, name)
                            if (!note.isNullOrBlank())
                                putExtra(ContactsContract.Intents.Insert.NOTES, note)
                        } to "inserted"
                }
                // The answer is sent once the activity launches, not once the user saves. A user
                // who cancels still produces "edited" or "inserted".
                try {
                    activity.startActivity(intent)
                    result.success(lookupKind)
                } catch (e: ActivityNotFoundException) {
                    Log.w(TAG, "saveOrEditDeviceContact: no contacts app: ${e.message}")
                    result.success("")
                }
            }

            "saveDeviceContact" -> {
                // Unlike saveOrEditDeviceContact, this path never looks up the number. It always
                // opens an insert screen and answers with a Boolean instead of a string.
                val name = call.argument<String>("name")
                val phone = call.argument<String>("phone")?.trim().orEmpty()
                val note = call.argument<String>("note")
                if (phone.isEmpty()) {
                    result.error("bad_args", "phone is required", null)
                    return
                }
                // ContactsContract.Intents.Insert.ACTION names the same action as ACTION_INSERT,
                // and the type again targets a new raw contact.
                val intent = Intent(ContactsContract.Intents.Insert.ACTION).apply {
                    type = ContactsContract.RawContacts.CONTENT_TYPE
                    if (!name.isNullOrBlank()) putExtra(ContactsContract.Intents.Insert.NAME, name)
                    putExtra(ContactsContract.Intents.Insert.PHONE, phone)
                    if (!note.isNullOrBlank()) putExtra(ContactsContract.Intents.Insert.NOTES, note)
                }
                try {
                    activity.startActivity(intent)
                    result.success(true) // contacts UI accepted the intent (user may still cancel).
                } catch (e: ActivityNotFoundException) {
                    // No Add-contact app on the device; nothing to launch.
                    Log.w(TAG, "saveDeviceContact: no Add-contact app: ${e.message}")
                    result.success(false)
                }
            }

            "contactsPermissionStatus" ->
                // Reports whether READ_CONTACTS is granted.
                result.success(
                    mapOf("granted" to granted(Manifest.permission.READ_CONTACTS))
                )

            "writeDeviceContact" -> {
                // Inserts the contact straight into a contacts account; needs WRITE_CONTACTS.
                val name = call.argument<String>("name")?.trim()
                // Here the name and note are trimmed as well as the phone, because they are
                // written to the provider unchanged.
                val phone = call.argument<String>("phone")?.trim().orEmpty()
                val note = call.argument<String>("note")?.trim()
                if (phone.isEmpty()) {
                    result.error("bad_args", "phone is required", null)
                    return
                }
                // The permission is checked on the calling thread, so a denial is reported as an
                // error and no background task is queued.
                if (!granted(Manifest.permission.WRITE_CONTACTS)) {
                    result.error("permission_denied", "WRITE_CONTACTS not granted", null)
                    return
                }
                // The outcome is "inserted", "edited" or "". A thrown exception also becomes "",
                // so Dart sees a single failure value.
                io.execute {
                    val outcome = try {
                        writeContact(name, phone, note)
                    } catch (t: Throwable) {
                        Log.w(TAG, "writeDeviceContact failed: ${t.message}")
                        ""
                    }
                    // Every queued write produces exactly one reply, on the main thread, whether
                    // or not it succeeded.
                    main.post { result.success(outcome) }
                }
            }

            else -> result.notImplemented()
        }
    }

    /**
     * A single ContentProviderOperation batch into ONE account — a RawContacts anchor + its
     * StructuredName + Phone + Note, all wired by back-references — so the contact is never
     * half-created. Tries each candidate account in turn. Returns "inserted", "edited" (the number
     * already exists — its name is updated in place), or "" if every account rejects the insert.
     */
    private fun writeContact(name: String?, phone: String, note: String?): String {
        // Already saved → update the name of its first raw contact.
        val existingRaw = try { firstRawContactId(phone) } catch (t: Throwable) {
            Log.w(TAG, "writeContact lookup failed: ${t.message}")
            null
        }
        // Only the name changes on a match; the phone and note are never written. A blank name
        // leaves the contact unchanged but still answers "edited". Without READ_CONTACTS the
        // lookup returns null, so the method always inserts.
        if (existingRaw != null) {
            if (!name.isNullOrBlank()) upsertStructuredName(existingRaw, name)
            return "edited"
        }

        // Try each account in order until one accepts the whole batch.
        var lastError: Throwable? = null
        // The accounts are tried in the order writableAccountCandidates returns. With two Google
        // accounts holding contacts, up to three batches are attempted: local, then each Google
        // account.
        for ((accountType, accountName) in writableAccountCandidates()) {
            try {
                context.contentResolver.applyBatch(
                    ContactsContract.AUTHORITY,
                    buildInsertOps(accountType, accountName, name, phone, note),
                )
                Log.i(TAG, "writeContact: inserted into account=${accountType ?: "local"}")
                // The first account whose batch succeeds ends the loop, so the contact is created
                // in exactly one account.
                return "inserted"
            } catch (t: Throwable) {
                // Rejected by this account; try the next candidate.
                lastError = t
                Log.w(TAG, "writeContact: insert into ${accountType ?: "local"} rejected: ${t.message}")
            }
        }
        // lastError holds only the last account's failure and is used solely for this log line.
        Log.w(TAG, "writeContact: every account rejected the insert: ${lastError?.message}")
        return ""
    }

    /**
     * The accounts to try for the insert: the local account (null type and name) first, then
     * every Google account that already holds raw contacts. A failed scan leaves only the local
     * account.
     */
    private fun writableAccountCandidates(): List<Pair<String?, String?>> {
        // The query returns one row per raw contact. The set keeps one entry per account in
        // first-seen order, so 500 contacts in one Google account add a single candidate.
        val googleAccounts = LinkedHashSet<Pair<String?, String?>>()
        try {
            context.contentResolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                arrayOf(
                    ContactsContract.RawContacts.ACCOUNT_TYPE,
                    ContactsContract.RawContacts.ACCOUNT_NAME,
                ),
                null, null, null,
            )?.use { c ->
                val typeCol = c.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE)
                val nameCol = c.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME)
                while (c.moveToNext()) {
                    // A missing column gives a null value, and the filter below then skips that
                    // row.
                    val type = if (typeCol >= 0) c.getString(typeCol) else null
                    val acct = if (nameCol >= 0) c.getString(nameCol) else null
                    // Only accounts of type com.google with a non-blank name qualify. Other sync
                    // accounts and local rows are never added as candidates.
                    if (type == "com.google" && !acct.isNullOrBlank()) {
                        googleAccounts.add(type to acct)
                    }
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "account scan failed: ${t.message}")
        }
        val candidates = ArrayList<Pair<String?, String?>>()
        // The local pair (null, null) is always first and always present, even when the scan
        // throws.
        candidates.add(null to null)
        candidates.addAll(googleAccounts)
        return candidates
    }

    /**
     * The device address book as name/phone rows. Needs the runtime READ_CONTACTS grant; returns
     * [] if it was denied.
     *
     * Each row is [name, phone], read from `Phone.NUMBER` ([ContactsContract.CommonDataKinds.
     * Phone.DATA1]) and trimmed. A row without a number is skipped; a missing name becomes "".
     */
    private fun readContacts(): List<Map<String, Any>> {
        // Checking here lets readContacts return an empty list when the permission is missing,
        // instead of relying on the query to throw.
        if (!granted(Manifest.permission.READ_CONTACTS)) return emptyList()
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.DATA1,
        )
        // 256 is only the starting capacity. The list grows past it up to MAX_ROWS.
        val out = ArrayList<Map<String, Any>>(256)
        context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            projection, null, null,
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC",
        )?.use { c ->
            val nameCol = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val phoneCol = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1)
            // The cap counts rows that were kept, not rows that were skipped. A book with 25,000
            // numbers returns the first 20,000 in display-name order.
            while (c.moveToNext() && out.size < MAX_ROWS) {
                // Phone.CONTENT_URI gives one row per number, so a contact with three numbers
                // produces three rows with the same name.
                val phone = if (phoneCol >= 0) c.getString(phoneCol)?.trim().orEmpty() else ""
                if (phone.isEmpty()) continue
                val displayName = if (nameCol >= 0) c.getString(nameCol)?.trim().orEmpty() else ""
                out.add(mapOf("name" to displayName, "phone" to phone))
            }
        }
        return out
    }

    // ── Write-path helpers ───────────────────────────────────────────────────────

    /**
     * The ContentProviderOperation batch that inserts one contact (RawContact anchor + name + a
     * mobile phone + optional note), wired by back-references so it lands as a single contact in a
     * single account. `accountType`/`accountName` null = the local device-only account.
     */
    private fun buildInsertOps(
        accountType: String?,
        accountName: String?,
        name: String?,
        phone: String,
        note: String?,
    ): ArrayList<ContentProviderOperation> {
        val ops = ArrayList<ContentProviderOperation>()
        // This insert must stay at index 0, because every data row below points to it through a
        // back-reference to index 0 for its RAW_CONTACT_ID.
        ops.add(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                .build()
        )
        // No StructuredName row for a blank name.
        if (!name.isNullOrBlank()) {
            // With a blank name, the contact is created with no name row, and the contacts app
            // decides what to display for it.
            ops.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                    .build()
            )
        }
        // The phone row is always added and is always typed as mobile, whatever the number
        // actually is.
        ops.add(
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build()
        )
        // A blank note adds no row. In the smallest case the batch has two operations: the raw
        // contact and the phone.
        if (!note.isNullOrBlank()) {
            ops.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Note.NOTE, note)
                    .build()
            )
        }
        return ops
    }

    /** RawContact id of the first existing contact matching this number (for edit-in-place), else null. */
    private fun firstRawContactId(phone: String): Long? {
        // Without READ_CONTACTS this returns null instead of querying. writeContact then treats
        // the number as new.
        if (!granted(Manifest.permission.READ_CONTACTS)) return null
        val lookup = android.net.Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            android.net.Uri.encode(phone),
        )
        // PhoneLookup matches the aggregated contact, and only the first match is used. A null
        // cursor or no match returns null straight away.
        val contactId = context.contentResolver.query(lookup, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getLong(0) else null } ?: return null
        // A contact can join several raw contacts. No sort order is given, so "first" is whatever
        // order the provider returns.
        return context.contentResolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(ContactsContract.RawContacts._ID),
            "${ContactsContract.RawContacts.CONTACT_ID}=?",
            arrayOf(contactId.toString()),
            null,
        )?.use { c -> if (c.moveToFirst()) c.getLong(0) else null }
    }

    /**
     * Overwrite the display name on an existing RawContact's StructuredName row, inserting that
     * row when none exists.
     */
    private fun upsertStructuredName(rawId: Long, name: String) {
        val resolver = context.contentResolver
        val nameValues = ContentValues().apply {
            put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
        }
        val selection =
            "${ContactsContract.Data.RAW_CONTACT_ID}=? AND ${ContactsContract.Data.MIMETYPE}=?"
        val selectionArgs = arrayOf(rawId.toString(), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
        // Every StructuredName row of this raw contact gets the new display name, and the count of
        // updated rows decides whether an insert is needed.
        val updated = resolver.update(ContactsContract.Data.CONTENT_URI, nameValues, selection, selectionArgs)
        // A count of zero means the raw contact has no name row yet, so one is inserted linked to
        // rawId.
        if (updated == 0) {
            // The copy keeps DISPLAY_NAME from nameValues and adds the link and type columns that
            // a new Data row needs.
            val insertValues = ContentValues(nameValues).apply {
                put(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            }
            resolver.insert(ContactsContract.Data.CONTENT_URI, insertValues)
        }
    }

    /**
     * Lookup Uri of the contact saved under this number, for the EDIT handoff. Null when the
     * number is absent, READ_CONTACTS isn't granted, or the contact has no lookup key.
     */
    private fun lookupContactUri(phone: String): android.net.Uri? {
        // A missing permission gives null here too, so the caller sends the INSERT intent instead.
        if (!granted(Manifest.permission.READ_CONTACTS)) return null
        val lookup = android.net.Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            android.net.Uri.encode(phone),
        )
        val projection = arrayOf(ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY)
        // Only the first matching contact is considered, even when the number is saved under
        // several contacts.
        context.contentResolver.query(lookup, projection, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val id = c.getLong(0)
                val key = c.getString(1)
                // With no usable lookup key, the method falls through to null and the caller
                // creates a new contact instead of editing.
                if (!key.isNullOrEmpty()) {
                    return ContactsContract.Contacts.getLookupUri(id, key)
                }
            }
        }
        return null
    }

    /**
     * The check uses the application context, and it only reports the current grant state; it
     * never asks the user for a permission.
     */
    private fun granted(permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    companion object {
        /**
         * The Dart side must open a channel with exactly this name, or its calls never reach
         * onMethodCall.
         */
        const val METHOD_CHANNEL = "com.torrorex/contacts"
        private const val TAG = "ContactsBridge"
        // Safety cap on the number of phone-number rows read into memory.
        private const val MAX_ROWS = 20_000
    }
}
