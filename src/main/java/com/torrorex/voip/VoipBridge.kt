/*
 * Connects the native VoIP layer to Dart over one MethodChannel, in both directions. Dart calls in
 * to show or cancel a ringing call, to query ring and full-screen-intent state, and to report
 * in-call status. Native code calls out through the companion's dispatchOrPend and notifyDart,
 * which push an onVoipAction map on the main thread. The companion keeps the current bridge,
 * whether Dart has sent "ready", and at most one pending action, all under one lock. Until "ready"
 * arrives, only dispatchOrPend keeps an action, and a newer action replaces an older one.
 */
package com.torrorex.voip

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class VoipBridge(
    context: Context,
    messenger: BinaryMessenger,
    /** Invoked when Dart asks to clear the lock screen. */
    private val clearLockScreen: () -> Unit,
) {
    /**
     * Uses the application context so the bridge does not hold the caller's context. Starting an
     * activity from it needs the NEW_TASK flag added below.
     */
    private val context: Context = context.applicationContext
    private val channel = MethodChannel(messenger, CHANNEL)

    init {
        channel.setMethodCallHandler { call, result ->
            // Every branch is guarded so a throwing dispatch is returned to Dart
            // as an error instead of escaping into the platform-channel dispatcher.
            try {
            when (call.method) {
                "showIncoming" -> {
                    val callId = call.argument<String>("callId").orEmpty()
                    // A missing or empty callId answers false without showing anything; fromIntent
                    // would reject such a call later anyway.
                    if (callId.isEmpty()) {
                        result.success(false)
                        return@setMethodCallHandler
                    }
                    val data = IncomingVoipData(
                        callId = callId,
                        callerName = call.argument<String>("callerName").orEmpty(),
                        callerPhone = call.argument<String>("callerPhone").orEmpty(),
                        isVideo = call.argument<Boolean>("isVideo") ?: false,
                        calleeId = call.argument<String>("calleeId").orEmpty(),
                        declineToken = call.argument<String>("declineToken").orEmpty(),
                    )
                    result.success(IncomingVoipCall.show(this.context, data))
                }
                "canUseFullScreenIntent" -> result.success(canUseFullScreenIntent())
                "clearLockScreen" -> {
                    clearLockScreen()
                    result.success(true)
                }
                "ready" -> {
                    // Atomic handoff: take + clear the pending action in ONE locked
                    // step and reply with it. Any dispatchOrPend() racing this locks,
                    // sees dartAttached == true, and dispatches live — so exactly
                    // one of the queue/live paths happens, never duplicated.
                    val pending: Map<String, Any>?
                    synchronized(lock) {
                        pending = pendingAction
                        pendingAction = null
                        dartAttached = true
                    }
                    result.success(pending)
                }
                "setInCall" -> {
                    VoipState.inCall = call.argument<Boolean>("inCall") ?: false
                    result.success(true)
                }
                "openFullScreenIntentSettings" -> {
                    openFullScreenIntentSettings()
                    result.success(true)
                }
                "isRinging" -> {
                    // Is this callId's ringing notification still on screen?
                    val callId = call.argument<String>("callId").orEmpty()
                    // An empty id answers false without asking IncomingVoipCall.
                    result.success(callId.isNotEmpty() && IncomingVoipCall.isRinging(callId))
                }
                "endRinging" -> {
                    // Cancel this callId's ring, if any; "missed" is passed through.
                    val callId = call.argument<String>("callId").orEmpty()
                    val missed = call.argument<Boolean>("missed") ?: false
                    if (callId.isNotEmpty()) {
                        IncomingVoipCall.cancel(this.context, callId, missed)
                    }
                    result.success(true)
                }
                else -> result.notImplemented()
            }
            } catch (t: Throwable) {
                Log.w(TAG, "${call.method} failed: ${t.message}")
                result.error("voip_error", t.message, null)
            }
        }
        // Each new bridge becomes the one pushes go to. dartAttached is set true only by "ready"
        // and set false only by dispose.
        synchronized(lock) { instance = this }
    }

    // Whether the OS lets this app show full-screen intents. Always true below
    // 34; on 34+ it can be revoked.
    private fun canUseFullScreenIntent(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return nm.canUseFullScreenIntent()
    }

    // Deep-link straight to this app's full-screen-intent permission screen.
    private fun openFullScreenIntentSettings() {
        // Below 34 this does nothing. On 34 and above, a failure to start the settings screen is
        // only logged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        try {
            context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:${context.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (t: Throwable) {
            Log.w(TAG, "open FSI settings failed: ${t.message}")
        }
    }

    /**
     * Detaches the handler first. It then clears the shared state only if this bridge is still the
     * registered one, so disposing a replaced bridge cannot unregister its successor or reset its
     * attached flag.
     */
    fun dispose() {
        channel.setMethodCallHandler(null)
        synchronized(lock) {
            if (instance === this) {
                instance = null
                dartAttached = false
            }
        }
    }

    companion object {
        const val CHANNEL = "com.torrorex/voip"
        private const val TAG = "VoipBridge"

        // Guards every read/write of instance, dartAttached and pendingAction.
        private val lock = Any()
        private val mainHandler = Handler(Looper.getMainLooper())

        private var instance: VoipBridge? = null
        private var dartAttached = false
        private var pendingAction: Map<String, Any>? = null

        /** Queue-or-dispatch. Under [lock] we either hand the map to a registered,
         *  ATTACHED bridge or bank it for the next "ready" call. Atomic against "ready". */
        fun dispatchOrPend(map: Map<String, Any>) {
            val bridge = synchronized(lock) {
                // Example: before "ready", instance is set but dartAttached is false. attached is
                // then null, so the map is stored and overwrites any earlier pending one.
                val attached = if (dartAttached) instance else null
                if (attached == null) pendingAction = map
                attached
            }
            // The push happens outside the lock, so invoking the channel never holds it.
            bridge?.let { push(it, map) }
        }

        /** Live dispatch only: notifies Dart if a bridge is attached, otherwise drops it. */
        fun notifyDart(action: String, data: IncomingVoipData) {
            val bridge = synchronized(lock) {
                // Unlike dispatchOrPend, nothing is kept when Dart is not attached, so the action
                // is lost.
                if (dartAttached) instance else null
            }
            bridge?.let { push(it, data.toActionMap(action)) }
        }

        private fun push(bridge: VoipBridge, map: Map<String, Any>) {
            val run = Runnable {
                try {
                    bridge.channel.invokeMethod("onVoipAction", map)
                } catch (t: Throwable) {
                    Log.w(TAG, "onVoipAction failed: ${t.message}")
                }
            }
            // MethodChannel calls must run on the platform main thread. Calls from other threads,
            // such as a receiver's worker, are posted to the main looper, and errors are only
            // logged.
            if (Looper.myLooper() == Looper.getMainLooper()) run.run() else mainHandler.post(run)
        }
    }
}
