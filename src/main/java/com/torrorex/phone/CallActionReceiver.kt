/*
 * Broadcast receiver behind the incoming-call notification's Decline action. It hangs up through
 * OngoingCall, then asks the caller-id overlay service to close its window. Each step is wrapped
 * separately, so a failure is only logged and the next step still runs.
 */
package com.torrorex.phone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.torrorex.callerid.CallerIdOverlayService
import com.torrorex.callerid.IncomingCallReceiver

/**
 * Handles the Decline action of the incoming-call notification:
 * hangs up the current call and closes the caller-id overlay.
 */
class CallActionReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_DECLINE = "com.torrorex.action.CALL_DECLINE"

        private const val TAG = "CallActionReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any action other than ACTION_DECLINE is ignored.
        when (intent.action) {
            ACTION_DECLINE -> {
                // Hang up through the attached InCallService; failures are only logged.
                runCatching { OngoingCall.hangup() }
                    .onFailure { e -> Log.w(TAG, "decline failed: ${e.message}") }
                // This runs even if hangup threw, so the overlay is still asked to close when the
                // hangup fails.
                dismissOverlay(context)
            }
        }
    }

    private fun dismissOverlay(context: Context) {
        // Ask the overlay service to close the caller-id window.
        runCatching {
            val svc = Intent(context, CallerIdOverlayService::class.java)
                .apply { action = "com.torrorex.callerid.DISMISS" }
            IncomingCallReceiver.startServiceCompat(context, svc)
        }.onFailure { e -> Log.w(TAG, "overlay dismiss failed: ${e.message}") }
    }
}
