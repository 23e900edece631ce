/*
 * Answers Flutter method-channel calls for call-log access. The handler is registered when the
 * bridge is built and stays active until dispose. A permission check is answered at once on the
 * calling thread. A call-log read is handed to a single background thread, which queries the
 * content resolver newest-first, maps each row's phone account to a SIM slot using a lookup built
 * fresh for that request, and posts the finished list back to the main looper. Dispose detaches
 * the handler and stops the worker.
 */
package com.torrorex.calllog

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Serves the call-log to Flutter via a method channel:
 *   - callLogPermissionStatus → { granted }
 *   - getCallLog(limit)       → [ { id, number, type, date(ms), duration, simSlot, name? }, ... ]
 *
 * simSlot: each CallLog row's subscription id is resolved to a SIM slot index via
 * SubscriptionManager, or -1 when unknown. type is normalized to: incoming | outgoing
 * | missed | voicemail | rejected | blocked | unknown.
 */
class CallLogBridge(
    private val activity: Activity,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {

    private val methodChannel = MethodChannel(messenger, METHOD_CHANNEL)
    /**
     * A single thread runs the read requests one at a time, in the order they arrive.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Flutter requires MethodChannel.Result replies on the platform main thread, so the background
     * work posts its reply through this handler.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * The application context is read from the activity on every access.
     */
    private val context: Context get() = activity.applicationContext

    init {
        methodChannel.setMethodCallHandler(this)
    }

    fun dispose() {
        methodChannel.setMethodCallHandler(null)
        // shutdownNow drops queued reads and interrupts a running one, so those requests get no
        // reply.
        io.shutdownNow()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "callLogPermissionStatus" -> {
                result.success(
                    mapOf("granted" to granted(Manifest.permission.READ_CALL_LOG)),
                )
            }
            "getCallLog" -> {
                // A missing limit falls back to 300, and every value is clamped to 1..2000: 0
                // becomes 1 and 5000 becomes 2000.
                val limit = (call.argument<Int>("limit") ?: DEFAULT_LIMIT)
                    .coerceIn(1, MAX_LIMIT)
                io.execute {
                    // Any throwable is logged and turned into an empty list, so Dart receives the
                    // same result for a failure as for an empty log.
                    val rows = try {
                        getCallLog(limit)
                    } catch (e: Throwable) {
                        Log.w(TAG, "getCallLog failed: ${e.message}")
                        emptyList()
                    }
                    main.post { result.success(rows) }
                }
            }
            else -> result.notImplemented()
        }
    }

    private fun getCallLog(limit: Int): List<Map<String, Any?>> {
        // Without READ_CALL_LOG the result is an empty list, not an error.
        if (!granted(Manifest.permission.READ_CALL_LOG)) return emptyList()
        // The slot map is built once per request, so each row needs only a map lookup.
        val slotByAccount = buildSlotByAccount()

        val projection = arrayOf(
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.TYPE,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.PHONE_ACCOUNT_ID,
        )

        // The initial capacity is capped at 64, so a large limit does not preallocate a large
        // list.
        val out = ArrayList<Map<String, Any?>>(limit.coerceAtMost(64))
        // If the query returns null, the use block is skipped and the empty list is returned.
        context.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            projection,
            null,
            null,
            "${CallLog.Calls.DATE} DESC",
        )?.use { c ->
            val idCol = c.getColumnIndex(CallLog.Calls._ID)
            val numberCol = c.getColumnIndex(CallLog.Calls.NUMBER)
            val typeCol = c.getColumnIndex(CallLog.Calls.TYPE)
            val dateCol = c.getColumnIndex(CallLog.Calls.DATE)
            val durationCol = c.getColumnIndex(CallLog.Calls.DURATION)
            val nameCol = c.getColumnIndex(CallLog.Calls.CACHED_NAME)
            val accountCol = c.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID)

            // Rows are sorted DATE DESC, so stopping at limit keeps the newest calls. moveToNext
            // runs before the size check, so the cursor advances one extra row at the end.
            while (c.moveToNext() && out.size < limit) {
                // Blank cached names become null, so Dart sees no name instead of whitespace.
                val name = if (nameCol < 0) null
                else c.getString(nameCol)?.takeIf { it.isNotBlank() }
                val account = if (accountCol >= 0) c.getString(accountCol) else null
                out.add(
                    mapOf(
                        "id" to (if (idCol >= 0) c.getLong(idCol).toString() else ""),
                        "number" to (if (numberCol < 0) "" else c.getString(numberCol) ?: ""),
                        "type" to mapType(if (typeCol >= 0) c.getInt(typeCol) else 0),
                        "date" to (if (dateCol >= 0) c.getLong(dateCol) else 0L),
                        "duration" to (if (durationCol >= 0) c.getInt(durationCol) else 0),
                        "simSlot" to if (account == null) -1 else (slotByAccount[account] ?: -1),
                        "name" to name,
                    ),
                )
            }
        }
        return out
    }

    /** phone-account-id (subscription id or iccid) → SIM slot index of the active subs. */
    private fun buildSlotByAccount(): Map<String, Int> {
        // Without READ_PHONE_STATE the map is empty, so every row gets simSlot -1.
        if (!granted(Manifest.permission.READ_PHONE_STATE)) return emptyMap()
        val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)
            as? SubscriptionManager ?: return emptyMap()
        // A throwing lookup is logged and then handled the same as a null list.
        val subs: List<SubscriptionInfo> = try {
            sm.activeSubscriptionInfoList
        } catch (e: Throwable) {
            Log.w(TAG, "activeSubscriptionInfoList unavailable: ${e.message}")
            null
        } ?: return emptyMap()

        // The capacity is doubled because each subscription can add two keys.
        val map = HashMap<String, Int>(subs.size * 2)
        for (i in subs.indices) {
            val info = subs[i]
            val slot = info.simSlotIndex
            // For example, subscription id 3 in slot 1 stores the key "3" → 1.
            map[info.subscriptionId.toString()] = slot
            // Also accept the iccid form, in case PHONE_ACCOUNT_ID stores that.
            try {
                // If reading iccId throws, only the iccid key is skipped; the subscription-id key
                // has already been stored.
                val iccid = info.iccId
                if (!iccid.isNullOrBlank()) map[iccid] = slot
            } catch (_: Throwable) {}
        }
        return map
    }

    private fun granted(perm: String): Boolean =
        context.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED

    companion object {
        private const val TAG = "CallLogBridge"
        const val METHOD_CHANNEL = "com.torrorex/calllog"
        private const val DEFAULT_LIMIT = 300
        private const val MAX_LIMIT = 2000

        /**
         * Codes not listed here, including the default of 0 for an absent column, map to
         * "unknown".
         */
        private fun mapType(type: Int): String = when (type) {
            CallLog.Calls.INCOMING_TYPE -> "incoming"
            CallLog.Calls.OUTGOING_TYPE -> "outgoing"
            CallLog.Calls.MISSED_TYPE -> "missed"
            CallLog.Calls.VOICEMAIL_TYPE -> "voicemail"
            CallLog.Calls.REJECTED_TYPE -> "rejected"
            CallLog.Calls.BLOCKED_TYPE -> "blocked"
            else -> "unknown"
        }
    }
}
