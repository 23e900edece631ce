/*
 * Connects a Flutter host Activity to OngoingCall through one method channel for commands and one
 * event channel for live snapshots. Commands are forwarded straight to OngoingCall and replied to
 * with true, except the snapshot and default-dialer queries, which return values. While the event
 * stream has a subscriber, a listener on OngoingCall re-reads the snapshot on every change and
 * posts it to the main thread. dispose unhooks both channels and the listener; the listener
 * captures this bridge and sits in a process-wide object, so it stays reachable until dispose or
 * onCancel removes it.
 */
package com.torrorex.phone

import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telecom.TelecomManager
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Streams the live call state to Dart (EventChannel "com.torrorex/phone_call_events")
 * AND owns the method surface for driving the in-call UI.
 *
 * Exposed to Dart (com.torrorex/phone_call):
 *   - answer()/hangup()  accept ringing / end current
 *   - setHold(bool)/swap()  hold toggle and active<->held swap
 *   - setMuted(bool), setSpeaker(bool), sendDtmf(digit)
 *   - isDefaultDialer()/requestDefaultDialer()  role probe + request
 *   - currentCall()      one-shot OngoingCall snapshot
 * and pushes "openDialpad" with a number via deliverDial().
 *
 * The event delivers a snapshot map on every call-state change:
 *   { present, state, number, muted, speaker, connectTimeMs, callCount,
 *     hasSecond, secondNumber, secondState }
 */
class PhoneCallBridge(
    private val activity: Activity,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    companion object {
        const val METHOD_CHANNEL = "com.torrorex/phone_call"
        const val EVENT_CHANNEL = "com.torrorex/phone_call_events"
        private const val TAG = "PhoneCallBridge"
        /**
         * Request code passed with the role request intent to startActivityForResult.
         */
        private const val REQ_DEFAULT_DIALER = 7421
    }

    /**
     * Events and dial pushes are sent to Flutter from the main thread through this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by onListen and cleared by onCancel or dispose; emitState reads it once, so a concurrent
     * clear cannot null it mid-call.
     */
    @Volatile private var sink: EventChannel.EventSink? = null

    private val context: Context
        get() = activity.applicationContext

    private val methodChannel = MethodChannel(messenger, METHOD_CHANNEL).also {
        it.setMethodCallHandler(this)
    }
    private val eventChannel = EventChannel(messenger, EVENT_CHANNEL).also {
        it.setStreamHandler(this)
    }

    // Re-emit on every OngoingCall state/detail change while a listener is
    // subscribed, so the on-call UI refreshes live.
    private val listener: () -> Unit = { emitState() }

    /**
     * Posted to the main thread so the channel is invoked there; the Flutter side receives
     * openDialpad with a map holding the number.
     */
    fun deliverDial(number: String) {
        main.post {
            methodChannel.invokeMethod("openDialpad", mapOf("number" to number))
        }
    }

    fun dispose() {
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        OngoingCall.removeListener(listener)
        sink = null
    }

    // --- EventChannel.StreamHandler ---------------------------------------

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // The sink is set before the listener is added, so the first change already has somewhere
        // to go, and the immediate emit gives a new subscriber the current state without waiting
        // for a change.
        sink = events
        OngoingCall.addListener(listener)
        emitState()
    }

    override fun onCancel(arguments: Any?) {
        OngoingCall.removeListener(listener)
        sink = null
    }

    private fun emitState() {
        val s = sink ?: return
        // With nothing tracked, the subscriber gets a map with present false instead of null, so
        // it can clear the on-call screen.
        val snap = OngoingCall.snapshot() ?: mapOf("present" to false)
        // The snapshot is taken on the caller's thread but delivered on the main thread; a failed
        // delivery is only logged.
        main.post { try { s.success(snap) } catch (t: Throwable) { Log.w(TAG, "phone_call event emit failed: ${t.message}") } }
    }

    // --- MethodChannel.MethodCallHandler ----------------------------------

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Every command replies true once forwarded, whether or not the call action took effect;
        // answer and hangup first make sure OngoingCall has a context for its TelecomManager
        // fallbacks. Missing boolean arguments default to false, so setHold without a hold
        // argument resumes the call.
        when (call.method) {
            "answer" -> { OngoingCall.ensureContext(context); OngoingCall.answer(); result.success(true) }
            "hangup" -> { OngoingCall.ensureContext(context); OngoingCall.hangup(); result.success(true) }
            "setHold" -> { OngoingCall.hold(call.argument<Boolean>("hold") ?: false); result.success(true) }
            "swap" -> { OngoingCall.swap(); result.success(true) }
            "setMuted" -> { OngoingCall.setMuted(call.argument<Boolean>("muted") ?: false); result.success(true) }
            "setSpeaker" -> { OngoingCall.setSpeaker(call.argument<Boolean>("on") ?: false); result.success(true) }
            "sendDtmf" -> {
                val digit = call.argument<String>("digit") ?: ""
                // Only the first character of the digit string is sent; an empty or missing digit
                // sends nothing but still replies true.
                if (digit.isNotEmpty()) OngoingCall.sendDtmf(digit[0])
                result.success(true)
            }
            "currentCall" -> result.success(OngoingCall.snapshot())
            "isDefaultDialer" -> result.success(isDefaultDialer())
            "requestDefaultDialer" -> { requestDefaultDialer(); result.success(isDefaultDialer()) }
            else -> result.notImplemented()
        }
    }

    private fun isDefaultDialer(): Boolean {
        return try {
            // API 29 and later check RoleManager's dialer role; older releases compare
            // TelecomManager's default dialer package with this app's package. Any exception reads
            // as not default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val rm = context.getSystemService(Context.ROLE_SERVICE) as? RoleManager
                rm?.isRoleHeld(RoleManager.ROLE_DIALER) == true
            } else {
                val tm = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
                tm?.defaultDialerPackage == context.packageName
            }
        } catch (t: Throwable) {
            Log.w(TAG, "isDefaultDialer failed: ${t.message}")
            false
        }
    }

    /**
     * Returns right after launching the system prompt, so the reply sent from onMethodCall
     * reflects the role before the user has answered.
     */
    private fun requestDefaultDialer() {
        if (isDefaultDialer()) return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val rm = context.getSystemService(Context.ROLE_SERVICE) as? RoleManager
                // On API 29 and later, the role request is used only when the role is available;
                // otherwise control falls through to the older change-default-dialer intent.
                if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_DIALER) && !rm.isRoleHeld(RoleManager.ROLE_DIALER)) {
                    activity.startActivityForResult(
                        rm.createRequestRoleIntent(RoleManager.ROLE_DIALER),
                        REQ_DEFAULT_DIALER,
                    )
                    return
                }
            }
            // Also the path for releases before API 29; it is started without a result, so the
            // outcome shows only on a later isDefaultDialer query.
            val intent = Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER).putExtra(
                TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, context.packageName,
            )
            activity.startActivity(intent)
        } catch (t: Throwable) {
            Log.w(TAG, "requestDefaultDialer failed: ${t.message}")
        }
    }
}
