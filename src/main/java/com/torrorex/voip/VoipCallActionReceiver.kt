/*
 * Handles the decline broadcast from the incoming-call notification without opening any screen. It
 * rebuilds the call from the intent extras and tears down local ring state. Dart is told only if
 * it is attached. It then sends the decline to the backend from a new thread, and goAsync keeps
 * the broadcast alive until that thread finishes.
 */
package com.torrorex.voip

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Handles notification-button actions that must NOT launch the Activity
 * (the Decline button).
 *
 * Decline path: cancel the ring and mark the call handled, tell Flutter if an
 * engine is attached, then POST /decline to the backend on a background thread.
 */
internal class VoipCallActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            VoipActions.DECLINE -> {
                // Intents without a call id return before goAsync, so no pending result is left
                // unfinished.
                val data = IncomingVoipData.fromIntent(intent) ?: return
                val appContext = context.applicationContext
                val pendingResult = goAsync()

                // The local teardown has its own try, so a failure there is logged and the backend
                // request is still sent.
                try {
                    IncomingVoipCall.cancel(appContext, data.callId, missed = false)
                    VoipState.markHandled(data.callId)
                    try {
                        VoipBridge.notifyDart("declined", data)
                    } catch (t: Throwable) {
                        Log.w(TAG, "notifyDart failed: ${t.message}")
                    }
                } catch (t: Throwable) {
                    Log.w(TAG, "decline teardown failed: ${t.message}")
                }

                // Tell the backend about the decline off the main thread.
                Thread {
                    try {
                        postDecline(appContext, data)
                    } catch (t: Throwable) {
                        Log.w(TAG, "decline post failed: ${t.javaClass.simpleName}")
                    } finally {
                        // finish runs on every path, including an early return from postDecline.
                        pendingResult.finish()
                    }
                }.start()
            }
            else -> Unit
        }
    }

    private fun postDecline(context: Context, data: IncomingVoipData) {
        // Without both the callee id and the decline token, no request is sent; the call is still
        // declined locally.
        if (data.calleeId.isEmpty() || data.declineToken.isEmpty()) return
        // Read the API base Flutter persisted to SharedPreferences, falling back
        // to the default when it is missing or blank.
        val prefs = context.getSharedPreferences(
            VoipCallPushReceiver.PREFS,
            Context.MODE_PRIVATE,
        )
        val base = (prefs.getString(KEY_API_BASE, null) ?: "").ifBlank { DEFAULT_API_BASE }
        // Example: a stored base ending in "/" with callId "a b" gives base +
        // "/calls/a%20b/decline". Uri.encode keeps the id as one path segment.
        val endpoint = base.trimEnd('/') + "/calls/${Uri.encode(data.callId)}/decline"

        val url = URL(endpoint)
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            val body = JSONObject()
                .put("userId", data.calleeId)
                .put("token", data.declineToken)
                .toString()
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Reading the status sends the request. The code is only logged, so a failed status is
            // not retried.
            val code = conn.responseCode // forces the request
            Log.i(TAG, "decline POST status=$code")
        } finally {
            conn.disconnect()
        }
    }

    private companion object {
        const val TAG = "VoipCallAction"
        const val TIMEOUT_MS = 8_000

        const val KEY_API_BASE = "flutter.cv.apiBase"
        const val DEFAULT_API_BASE = "https://voip-service.example/api/v1"
    }
}
