/*
 * Screens each call that Telecom passes to this service. Incoming calls whose number is in the
 * block store are rejected with no ringing or notification, but they still appear in the call log.
 * Other incoming calls show the caller overlay. Outgoing calls get an empty response, which lets
 * them go through.
 */
package com.torrorex.blocking

import android.os.Build
import android.telecom.Call
import android.telecom.CallScreeningService
import android.util.Log

import com.torrorex.callerid.IncomingCallReceiver

/**
 * Requires the Call Screening role (assigned in the app UI). For blocked
 * numbers we reject silently but keep the call log entry. Otherwise we also
 * pop the caller-value overlay.
 */
class CallBlockScreeningService : CallScreeningService() {

    private companion object {
        const val TAG = "CallBlockScreening"
    }

    override fun onScreenCall(details: Call.Details) {
        // Call direction cannot be read before Android Q, so every screened call is treated as
        // incoming.
        val incoming = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            details.callDirection == Call.Details.DIRECTION_INCOMING

        val number = details.handle?.schemeSpecificPart

        val response = CallResponse.Builder()

        if (incoming && BlockStore.isBlocked(this, number)) {
            response.setDisallowCall(true)
                .setRejectCall(true)
                .setSkipCallLog(false)
                .setSkipNotification(true)
            Log.i(TAG, "Rejected blocked incoming call from ${number ?: "unknown"}")
        } else if (incoming) {
            IncomingCallReceiver.showIncoming(this, number)
        }

        // Every screened call gets a response, including allowed ones; the builder's defaults
        // permit the call.
        respondToCall(details, response.build())
    }
}
