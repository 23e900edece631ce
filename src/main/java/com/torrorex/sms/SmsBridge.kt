/*
 * Exposes the device SMS store and sending to a Flutter UI over a method channel, and hands an
 * event channel's sink to SmsEventBus. Each provider query or write is queued on one background
 * thread, and its answer is posted back to the main looper. Messages are grouped into threads by a
 * normalized address key that is computed in memory, so every lookup scans the whole provider
 * table. Reads need only READ_SMS, while marking read, deleting and recording sent messages go
 * ahead only when this app holds the default SMS role. Call dispose when the Flutter engine goes
 * away, so that the handlers and the worker thread are released.
 */
package com.torrorex.sms

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.app.role.RoleManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class SmsBridge(
    private val activity: Activity,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * Channel names must match the Dart side exactly; the two request codes tag the permission
     * prompt and the role prompt started by this class.
     */
    companion object {
        private const val TAG = "SmsBridge"
        const val METHOD_CHANNEL = "com.torrorex/sms"
        const val EVENT_CHANNEL = "com.torrorex/sms_events"
        private const val REQ_SMS_PERMS = 7413
        private const val REQ_DEFAULT_SMS = 7414
        private const val ACTION_SENT = "com.torrorex.sms.SENT"
        private const val ACTION_DELIVERED = "com.torrorex.sms.DELIVERED"
        /**
         * Shared by every instance, so the PendingIntent actions stay distinct across all sends
         * for the life of the process.
         */
        private val pendingSeq = AtomicInteger(0)

        // Keys on the last ten digits when there are enough, otherwise on the trimmed raw address.
        fun normalizeAddress(address: String): String {
            // Example: "+1 (555) 123-4567" keeps digits "15551234567" (11 of them) and keys on
            // "5551234567", the same as "555-123-4567"; "AB-INFO" or "12345" has fewer than ten
            // digits and keys on the trimmed original text.
            val digitBuilder = StringBuilder()
            for (c in address) if (c.isDigit()) digitBuilder.append(c)
            val digits = digitBuilder.toString()
            return if (digits.length >= 10) digits.takeLast(10) else address.trim()
        }
    }

    /**
     * Resolved on every access, so provider and system-service calls use the application context
     * rather than holding on to the activity's.
     */
    private val context: Context get() = activity.applicationContext
    private val methodChannel = MethodChannel(messenger, METHOD_CHANNEL)
    private val eventChannel = EventChannel(messenger, EVENT_CHANNEL)
    /**
     * One thread, so queued calls run one at a time in the order they arrive; a delete can't
     * overlap a read of the same rows.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
    }

    /**
     * After shutdownNow the executor accepts no more work, so no method call may reach this object
     * once dispose has run.
     */
    fun dispose() {
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        SmsEventBus.detach()
        io.shutdownNow()
    }

    // ---- EventChannel.StreamHandler --------------------------------------

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // The sink is passed on as given, possibly null; what SmsEventBus does with it is up to
        // that object.
        SmsEventBus.attach(events)
    }

    override fun onCancel(arguments: Any?) {
        SmsEventBus.detach()
    }

    // ---- MethodChannel.MethodCallHandler ---------------------------------

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Arguments are read on the calling thread before the work is queued; each worker posts
        // result.success back to the main looper, because Flutter replies must be sent from the
        // platform thread.
        when (call.method) {
            "getThreads" -> io.execute {
                // Any exception is logged and turned into an empty list or 0, so Dart never
                // receives an error for these calls, only an empty answer.
                val v = runCatching { getThreads() }.getOrElse { e ->
                    Log.w(TAG, "getThreads failed: ${e.message}"); emptyList()
                }
                main.post { result.success(v) }
            }
            "getSims" -> io.execute {
                val v = runCatching { getSims() }.getOrElse { e ->
                    Log.w(TAG, "getSims failed: ${e.message}"); emptyList()
                }
                main.post { result.success(v) }
            }
            "getMessages" -> {
                val address = call.argument<String>("address") ?: ""
                io.execute {
                    val v = runCatching { getMessages(address) }.getOrElse { e ->
                        Log.w(TAG, "getMessages failed: ${e.message}"); emptyList()
                    }
                    main.post { result.success(v) }
                }
            }
            "markThreadRead" -> {
                val address = call.argument<String>("address") ?: ""
                io.execute {
                    val v = runCatching { markThreadRead(address) }.getOrElse { e ->
                        Log.w(TAG, "markThreadRead failed: ${e.message}"); 0
                    }
                    main.post { result.success(v) }
                }
            }
            "deleteThread" -> {
                val address = call.argument<String>("address") ?: ""
                io.execute {
                    val v = runCatching { deleteThread(address) }.getOrElse { e ->
                        Log.w(TAG, "deleteThread failed: ${e.message}"); 0
                    }
                    main.post { result.success(v) }
                }
            }
            "deleteMessages" -> {
                // Accepts numbers or numeric strings and silently drops anything else. Example:
                // [12, "34", "x", null] becomes [12, 34].
                val ids = (call.argument<List<Any?>>("ids") ?: emptyList())
                    .mapNotNull {
                        when (it) {
                            is Number -> it.toLong()
                            else -> it?.toString()?.toLongOrNull()
                        }
                    }
                io.execute {
                    val v = runCatching { deleteMessages(ids) }.getOrElse { e ->
                        Log.w(TAG, "deleteMessages failed: ${e.message}"); 0
                    }
                    main.post { result.success(v) }
                }
            }
            "sendSms" -> {
                val address = call.argument<String>("address") ?: ""
                val body = call.argument<String>("body") ?: ""
                val subId = call.argument<Int>("subId")
                io.execute {
                    // Not wrapped in runCatching: sendSms catches its own failures and always
                    // returns an ok/error map.
                    val v = sendSms(address, body, subId)
                    main.post { result.success(v) }
                }
            }
            "smsPermissionStatus" -> result.success(permissionStatus())
            "requestSmsPermissions" -> {
                // requestPermissions only starts the system dialog, so the status returned is the
                // one before the user answers; Dart has to ask again later.
                requestSmsPermissions()
                result.success(permissionStatus())
            }
            "isDefaultSmsApp" -> result.success(isDefaultSmsApp())
            "requestDefaultSmsApp" -> {
                // Same as for permissions: the role prompt is not awaited, so this reply reflects
                // the state before the user chooses.
                requestDefaultSmsApp()
                result.success(isDefaultSmsApp())
            }
            else -> result.notImplemented()
        }
    }

    private fun getSims(): List<Map<String, Any?>> {
        // An exception from activeSubscriptionInfoList or from a SIM's number is swallowed; the
        // result is then an empty list, or a null number for that SIM.
        if (!granted(Manifest.permission.READ_PHONE_STATE)) return emptyList()
        val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)
            as? SubscriptionManager ?: return emptyList()
        val infos: List<SubscriptionInfo> = (try {
            sm.activeSubscriptionInfoList
        } catch (e: Throwable) {
            Log.w(TAG, "activeSubscriptionInfoList unavailable: ${e.message}")
            null
        }) ?: return emptyList()
        return infos.map { info ->
            val number = try { info.number } catch (e: Throwable) { null }
            mapOf(
                "subId" to info.subscriptionId,
                "slotIndex" to info.simSlotIndex,
                "displayName" to (info.displayName?.toString() ?: ""),
                "number" to (number?.takeIf { it.isNotBlank() }),
            )
        }
    }

    /**
     * Returns one summary per conversation key: the address, body, date and type of its newest
     * message, plus the count of unread inbox messages.
     */
    private fun getThreads(): List<Map<String, Any?>> {
        if (!granted(Manifest.permission.READ_SMS)) return emptyList()
        val projection = arrayOf("address", "body", "date", "type", "read")
        val byKey = LinkedHashMap<String, MutableMap<String, Any?>>()
        // Sorting by date descending makes the first row seen for each key its newest message, and
        // LinkedHashMap keeps that first-seen order, so threads come out newest first.
        context.contentResolver.query(
            Telephony.Sms.CONTENT_URI, projection, null, null, "date DESC",
        )?.use { c ->
            val addrIdx = c.getColumnIndex("address")
            val bodyIdx = c.getColumnIndex("body")
            val dateIdx = c.getColumnIndex("date")
            val typeIdx = c.getColumnIndex("type")
            val readIdx = c.getColumnIndex("read")
            while (c.moveToNext()) {
                // Rows without an address can't be keyed and are skipped; a missing column reads
                // as -1 and is treated the same way.
                val address = if (addrIdx < 0) "" else (c.getString(addrIdx) ?: "")
                if (address.isEmpty()) continue
                val key = normalizeAddress(address)
                val type = if (typeIdx >= 0) c.getInt(typeIdx) else 0
                // Only inbox rows (type 1) with read = 0 count as unread; sent messages never add
                // to the count.
                val unread = (type == Telephony.Sms.MESSAGE_TYPE_INBOX && readIdx >= 0 && c.getInt(readIdx) == 0)
                val existing = byKey[key]
                if (existing == null) {
                    byKey[key] = mutableMapOf(
                        "address" to address,
                        "body" to (if (bodyIdx >= 0) c.getString(bodyIdx) ?: "" else ""),
                        "date" to (if (dateIdx >= 0) c.getLong(dateIdx) else 0L),
                        "type" to type,
                        "unreadCount" to if (unread) 1 else 0,
                    )
                } else if (unread) {
                    // Later, older rows of a thread only raise its unread count; the summary
                    // fields stay those of the newest row.
                    existing["unreadCount"] = (existing["unreadCount"] as Int) + 1
                }
            }
        }
        return byKey.values.toList()
    }

    /**
     * Lists one conversation oldest first, matching rows by normalized address; it compares raw
     * addresses only after normalizing, so format differences such as "+1 555…" against "555…"
     * still match.
     */
    private fun getMessages(address: String): List<Map<String, Any?>> {
        if (address.isEmpty() || !granted(Manifest.permission.READ_SMS)) return emptyList()
        val key = normalizeAddress(address)
        val projection = arrayOf("_id", "address", "body", "date", "type", "sub_id")
        val rows = mutableListOf<Map<String, Any?>>()
        context.contentResolver.query(
            Telephony.Sms.CONTENT_URI, projection, null, null, "date ASC",
        )?.use { c ->
            val idIdx = c.getColumnIndex("_id")
            val addrIdx = c.getColumnIndex("address")
            val bodyIdx = c.getColumnIndex("body")
            val dateIdx = c.getColumnIndex("date")
            val typeIdx = c.getColumnIndex("type")
            val subIdx = c.getColumnIndex("sub_id")
            while (c.moveToNext()) {
                val rowAddr = if (addrIdx < 0) "" else (c.getString(addrIdx) ?: "")
                if (rowAddr.isEmpty()) continue
                if (normalizeAddress(rowAddr) != key) continue
                val type = if (typeIdx >= 0) c.getInt(typeIdx) else 0
                // The id goes out as a string, and any type other than 1 is reported as "sent". A
                // missing sub_id column yields -1.
                rows += mapOf(
                    "id" to (if (idIdx >= 0) c.getLong(idIdx).toString() else ""),
                    "address" to rowAddr,
                    "body" to (if (bodyIdx >= 0) c.getString(bodyIdx) ?: "" else ""),
                    "date" to (if (dateIdx >= 0) c.getLong(dateIdx) else 0L),
                    "type" to (if (type == Telephony.Sms.MESSAGE_TYPE_INBOX) "inbox" else "sent"),
                    "subId" to (if (subIdx >= 0) c.getInt(subIdx) else -1),
                )
            }
        }
        return rows
    }

    /**
     * Marks the thread's unread inbox messages as read and seen and returns how many rows changed.
     * The address filter can't be written in SQL because matching uses normalizeAddress, so ids
     * are collected first and then updated in one statement.
     */
    private fun markThreadRead(address: String): Int {
        if (address.isEmpty() || !granted(Manifest.permission.READ_SMS)) return 0
        // Only the default SMS app may write to the provider, so without the role this returns 0
        // without touching anything.
        if (!isDefaultSmsApp()) return 0
        val key = normalizeAddress(address)
        val ids = mutableListOf<Long>()
        context.contentResolver.query(
            Telephony.Sms.CONTENT_URI,
            arrayOf("_id", "address"),
            "read=0 AND type=1",
            null, null,
        )?.use { c ->
            val idIdx = c.getColumnIndex("_id")
            val addrIdx = c.getColumnIndex("address")
            while (c.moveToNext()) {
                val a = if (addrIdx >= 0) c.getString(addrIdx) ?: "" else ""
                if (a.isNotEmpty() && normalizeAddress(a) == key && idIdx >= 0) {
                    ids += c.getLong(idIdx)
                }
            }
        }
        // Skips the update entirely when nothing matched, so the IN clause is never empty.
        if (ids.isEmpty()) return 0
        val values = ContentValues().apply {
            put("read", 1)
            put("seen", 1)
        }
        return try {
            context.contentResolver.update(
                Telephony.Sms.CONTENT_URI,
                values,
                "_id IN (${ids.joinToString(",")})",
                null,
            )
        } catch (e: SecurityException) {
            Log.w(TAG, "markThreadRead denied (not default SMS app?): ${e.message}")
            0
        }
    }

    /**
     * Deletes the given message ids in one statement and returns the provider's count of deleted
     * rows; empty input or a missing SMS role gives 0.
     */
    private fun deleteMessages(ids: List<Long>): Int {
        if (ids.isEmpty()) return 0
        if (!isDefaultSmsApp()) return 0
        return try {
            context.contentResolver.delete(
                Telephony.Sms.CONTENT_URI,
                "_id IN (${ids.joinToString(",")})",
                null,
            )
        } catch (e: SecurityException) {
            Log.w(TAG, "deleteMessages denied (not default SMS app?): ${e.message}")
            0
        }
    }

    /**
     * Unlike markThreadRead, the query has no selection, so every message of the conversation is
     * removed, sent and received alike, and the deleted count is returned.
     */
    private fun deleteThread(address: String): Int {
        if (address.isEmpty() || !granted(Manifest.permission.READ_SMS)) return 0
        if (!isDefaultSmsApp()) return 0
        val key = normalizeAddress(address)
        val ids = mutableListOf<Long>()
        context.contentResolver.query(
            Telephony.Sms.CONTENT_URI,
            arrayOf("_id", "address"),
            null, null, null,
        )?.use { c ->
            val idIdx = c.getColumnIndex("_id")
            val addrIdx = c.getColumnIndex("address")
            while (c.moveToNext()) {
                val a = if (addrIdx >= 0) c.getString(addrIdx) ?: "" else ""
                if (a.isNotEmpty() && normalizeAddress(a) == key && idIdx >= 0) {
                    ids += c.getLong(idIdx)
                }
            }
        }
        if (ids.isEmpty()) return 0
        return try {
            context.contentResolver.delete(
                Telephony.Sms.CONTENT_URI,
                "_id IN (${ids.joinToString(",")})",
                null,
            )
        } catch (e: SecurityException) {
            Log.w(TAG, "deleteThread denied (not default SMS app?): ${e.message}")
            0
        }
    }

    /**
     * The checks run in order and the first failure is returned, e.g. an empty address is reported
     * even when the body is also empty; a failure during the send comes back as ok=false with the
     * exception message.
     */
    private fun sendSms(address: String, body: String, subId: Int?): Map<String, Any?> {
        if (address.isEmpty()) return mapOf("ok" to false, "error" to "empty address")
        if (body.isEmpty()) return mapOf("ok" to false, "error" to "empty body")
        if (!granted(Manifest.permission.SEND_SMS)) {
            return mapOf("ok" to false, "error" to "SEND_SMS not granted")
        }
        return try {
            // A null or non-positive subId falls back to the default SmsManager instead of a
            // specific SIM.
            val m = if (subId != null && subId > 0) {
                SmsManager.getSmsManagerForSubscriptionId(subId)
            } else {
                @Suppress("DEPRECATION") SmsManager.getDefault()
            }
            // Long bodies are split into parts that each fit one SMS, and every part gets its own
            // sent and delivered PendingIntent.
            val parts = m.divideMessage(body)
            val sentIntents = ArrayList<PendingIntent>(parts.size)
            val deliveredIntents = ArrayList<PendingIntent>(parts.size)
            for (i in parts.indices) {
                // Each part needs a distinct action: with request code 0 and FLAG_UPDATE_CURRENT,
                // equal intents would resolve to one PendingIntent and overwrite each other's
                // extras.
                val seq = pendingSeq.incrementAndGet()
                sentIntents += makePendingIntent("${ACTION_SENT}.$seq")
                deliveredIntents += makePendingIntent("${ACTION_DELIVERED}.$seq")
            }
            m.sendMultipartTextMessage(address, null, parts, sentIntents, deliveredIntents)
            // The provider row is written after dispatch, so a send that throws never leaves a
            // sent record behind.
            persistSentMessage(address, body, subId)
            Log.d(TAG, "sendSms dispatched ${parts.size} part(s) subId=$subId")
            mapOf("ok" to true)
        } catch (e: Throwable) {
            Log.w(TAG, "sendSms failed: ${e.message}")
            mapOf("ok" to false, "error" to (e.message ?: "send failed"))
        }
    }

    /**
     * Records an outgoing message in the Sent box, already read and seen; only the default SMS app
     * writes here. Returns the new row id taken from the inserted URI's last path segment, or null
     * when not default or on any failure.
     */
    private fun persistSentMessage(address: String, body: String, subId: Int?): Long? {
        if (!isDefaultSmsApp()) return null
        return try {
            val values = ContentValues().apply {
                put("address", address)
                put("body", body)
                put("date", System.currentTimeMillis())
                put("read", 1)
                put("seen", 1)
                put("type", Telephony.Sms.MESSAGE_TYPE_SENT)
                // sub_id is only stored for a real subscription, mirroring the fallback choice in
                // sendSms.
                if (subId != null && subId > 0) put("sub_id", subId)
            }
            context.contentResolver.insert(Telephony.Sms.Sent.CONTENT_URI, values)
                ?.lastPathSegment?.toLongOrNull()
        } catch (e: Throwable) {
            Log.w(TAG, "persistSentMessage failed: ${e.message}"); null
        }
    }

    private fun makePendingIntent(action: String): PendingIntent {
        // Setting the package keeps the broadcast inside this app; FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions.
        val intent = Intent(action).apply { setPackage(context.packageName) }
        return PendingIntent.getBroadcast(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * READ_PHONE_STATE is requested but not reported here; getSims checks it on its own.
     */
    private fun permissionStatus(): Map<String, Boolean> = mapOf(
        "receive" to granted(Manifest.permission.RECEIVE_SMS),
        "read" to granted(Manifest.permission.READ_SMS),
        "send" to granted(Manifest.permission.SEND_SMS),
    )

    private fun requestSmsPermissions() {
        val all = arrayListOf(
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_PHONE_STATE,
        )
        // READ_PHONE_NUMBERS only exists from API 26, so it is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            all += Manifest.permission.READ_PHONE_NUMBERS
        }
        // Only the missing permissions are requested; when all are granted, no dialog appears at
        // all.
        val missing = all.filter { !granted(it) }
        if (missing.isNotEmpty()) {
            activity.requestPermissions(missing.toTypedArray(), REQ_SMS_PERMS)
        }
    }

    private fun granted(perm: String): Boolean =
        context.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED

    /**
     * On API 29+ with the SMS role available, the RoleManager answer decides; otherwise the
     * system's default SMS package is compared with this package.
     */
    private fun isDefaultSmsApp(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val rm = context.getSystemService(Context.ROLE_SERVICE) as? RoleManager
            if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_SMS)) {
                return rm.isRoleHeld(RoleManager.ROLE_SMS)
            }
        }
        return Telephony.Sms.getDefaultSmsPackage(context) == context.packageName
    }

    /**
     * Does nothing when already default. On API 29+ it asks for the SMS role through the role
     * dialog; if the role service is missing or unavailable, it falls back to the older
     * change-default intent. Failures to start either one are only logged.
     */
    private fun requestDefaultSmsApp() {
        if (isDefaultSmsApp()) return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val rm = context.getSystemService(Context.ROLE_SERVICE) as? RoleManager
                if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_SMS) &&
                    !rm.isRoleHeld(RoleManager.ROLE_SMS)
                ) {
                    activity.startActivityForResult(
                        rm.createRequestRoleIntent(RoleManager.ROLE_SMS), REQ_DEFAULT_SMS,
                    )
                    // Returns here so the older intent is not started as well after the role
                    // dialog.
                    return
                }
            }
            @Suppress("DEPRECATION")
            val intent = Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT).apply {
                putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.packageName)
            }
            activity.startActivity(intent)
        } catch (e: Throwable) {
            Log.w(TAG, "requestDefaultSmsApp failed: ${e.message}")
        }
    }

    /**
     * Pushes a compose request (address and body) to Dart; like any MethodChannel call it has to
     * run on the main thread, and no reply is awaited.
     */
    fun deliverComposeIntent(address: String, body: String) {
        methodChannel.invokeMethod(
            "openSmsCompose",
            mapOf("address" to address, "body" to body),
        )
    }
}
