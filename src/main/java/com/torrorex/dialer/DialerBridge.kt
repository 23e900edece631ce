/*
 * Exposes one `call` method to the Dart side that turns a number and an optional SIM index into an
 * ACTION_CALL intent started from the host activity. The handler checks the arguments and
 * CALL_PHONE first. placeCall then builds and starts the intent, and phoneAccountHandle resolves
 * the SIM index to a telecom account only when READ_PHONE_STATE is held. Every path ends in a
 * boolean or an error result, so the Dart future always completes.
 */
package com.torrorex.dialer

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Places outgoing calls for the Dart side over the method channel
 * `torrorex/dialer`: `call(number, simIndex)` → `ACTION_CALL`,
 * optionally pinned to the SIM at `simIndex`.
 */
class DialerBridge(
    private val activity: Activity,
    messenger: BinaryMessenger,
) {
    private companion object {
        const val TAG = "DialerBridge"
        const val CHANNEL = "torrorex/dialer"
    }

    /**
     * The handler is registered at construction, and dispose clears it so this object stops
     * answering on the channel.
     */
    private val channel = MethodChannel(messenger, CHANNEL)

    init {
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "call" -> {
                    val number = call.argument<String>("number") ?: ""
                    // A missing simIndex becomes -1, which phoneAccountHandle reads as no SIM
                    // preference.
                    val simIndex = call.argument<Int>("simIndex") ?: -1
                    if (number.isEmpty()) {
                        result.success(false)
                        return@setMethodCallHandler
                    }
                    // A missing permission is returned as an error result rather than false, so
                    // Dart can tell it apart from a failed launch.
                    if (!granted(Manifest.permission.CALL_PHONE)) {
                        result.error("no_permission", "CALL_PHONE not granted", null)
                        return@setMethodCallHandler
                    }
                    result.success(placeCall(number, simIndex))
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun placeCall(number: String, simIndex: Int): Boolean {
        // Any failure is reported to Dart as `false` instead of crashing.
        return runCatching {
            val uri = Uri.fromParts("tel", number, null)
            val intent = Intent(Intent.ACTION_CALL, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Without a handle the extra is left out and the call goes out on the platform's
            // default account.
            phoneAccountHandle(simIndex)?.let { intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it) }
            activity.startActivity(intent)
            true
        }.getOrElse { e ->
            Log.w(TAG, "placeCall failed: ${e.message}"); false
        }
    }

    private fun phoneAccountHandle(simIndex: Int): PhoneAccountHandle? {
        if (simIndex < 0) return null // "let the platform pick" — no hint.
        if (!granted(Manifest.permission.READ_PHONE_STATE)) return null
        return try {
            val tm = activity.getSystemService(TelecomManager::class.java) ?: return null
            // SIM index maps onto the call-capable accounts list.
            tm.callCapablePhoneAccounts.getOrNull(simIndex)
        } catch (e: SecurityException) {
            Log.w(TAG, "callCapablePhoneAccounts unavailable: ${e.message}")
            null
        }
    }

    private fun granted(perm: String) =
        activity.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED

    fun dispose() = channel.setMethodCallHandler(null)
}
