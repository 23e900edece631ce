/*
 * Turns VoIP pushes delivered as broadcasts into incoming-call UI. onReceive dispatches on the
 * "type" extra. Cancellations go straight to IncomingVoipCall.cancel, and new calls go through
 * handleIncoming, which checks login, visibility, active-call and duplicate state before building
 * IncomingVoipData and showing it. The receiver reads the VoipState flags and the Flutter
 * preferences file but writes to neither.
 */
package com.torrorex.voip

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

/**
 * BroadcastReceiver for VoIP call pushes. Handles `call_cancel` by cancelling
 * the incoming call, and `incoming_call` by showing it via [IncomingVoipCall].
 */
class VoipCallPushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Must never throw out of onReceive.
        try {
            val extras = intent.extras ?: return
            when (extras.getString("type")) {
                "call_cancel" -> {
                    // A missing callId is turned into an empty string, so one isNotEmpty check
                    // rejects both absent and empty ids. Cancellation is not gated on login or
                    // VoipState.
                    val callId = extras.getString("callId") ?: ""
                    if (callId.isNotEmpty()) {
                        IncomingVoipCall.cancel(context, callId, stopRing = true)
                    }
                }
                "incoming_call" -> handleIncoming(context, extras)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "push handling failed: ${t.message}")
        }
    }

    private fun handleIncoming(context: Context, extras: Bundle) {
        val callId = extras.getString("callId") ?: ""
        if (callId.isEmpty()) return

        // Unlogged guard — do nothing at all.
        if (!isLoggedIn(context)) return

        // Stay silent when the app is open, a call is active, or this call was already handled.
        if (VoipState.appVisible || VoipState.inCall || VoipState.isHandled(callId)) return

        // Every optional field falls back to an empty string. Any callType other than exactly
        // "video", including a missing one, produces an audio call.
        val data = IncomingVoipData(
            callId = callId,
            callerName = extras.getString("callerName") ?: "",
            callerPhone = extras.getString("callerPhone") ?: "",
            isVideo = extras.getString("callType") == "video",
            calleeId = extras.getString("calleeId") ?: "",
            declineToken = extras.getString("declineToken") ?: "",
        )
        IncomingVoipCall.show(context, data)
    }

    private fun isLoggedIn(context: Context): Boolean {
        val accessToken = context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ACCESS_TOKEN, null)
        return !accessToken.isNullOrEmpty()
    }

    companion object {
        private const val TAG = "VoipCallPush"

        // Flutter's SharedPreferences plugin: prefs file "FlutterSharedPreferences",
        // keys prefixed "flutter.".
        const val PREFS = "FlutterSharedPreferences"
        /**
         * This must match the key the Flutter side writes, prefix included; otherwise isLoggedIn
         * reads null and every incoming call is dropped.
         */
        const val KEY_ACCESS_TOKEN = "flutter.auth.accessToken"
    }
}
