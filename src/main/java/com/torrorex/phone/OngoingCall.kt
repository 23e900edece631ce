/*
 * Keeps one process-wide list of telecom calls that the in-call service feeds through addCall and
 * removeCall. A shared callback is registered on each call, so every state or details change
 * reaches the subscribed listeners. Derived views pick a focused call by a fixed state priority
 * plus a second live call, and these drive both the snapshot map and the call actions. Answer and
 * hangup act on the call directly, then re-check after a short delay on the main looper and fall
 * back to TelecomManager when the direct action threw or did not take. Mute and speaker need
 * attachService to have run, and the TelecomManager fallbacks need attachService or ensureContext
 * to have supplied a Context.
 */
package com.torrorex.phone

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Process-wide holder for the tracked [android.telecom.Call]s.
 *
 * The bound in-call service pushes call add/remove events in here and
 * [PhoneCallBridge] reads from it:
 *   - snapshot()   → on-call screen model (number, state, mute/speaker, timer).
 *   - answer()/hangup()/hold()/swap() → call actions.
 *   - setMuted()/setSpeaker() → route via InCallService.setMuted/setAudioRoute.
 *   - sendDtmf()  → in-call keypad tones.
 *   - listeners   → live refresh on state/detail changes.
 *
 * Holds ALL live calls so 2-call on-hold + swap can be managed properly.
 */
object OngoingCall {
    private const val TAG = "OngoingCall"
    /**
     * Delay in milliseconds before answer() and hangup() check whether their direct action took
     * effect and, if not, fall back to TelecomManager.
     */
    private const val VERIFY_MS = 900L

    /**
     * Main-looper handler used only for those delayed checks, so they run on the main thread
     * whichever thread called answer() or hangup().
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write, so listeners, delayed checks and the filters below can iterate while calls
     * are added or removed without a ConcurrentModificationException; addIfAbsent keeps each Call
     * in the list at most once.
     */
    private val calls = CopyOnWriteArrayList<Call>()

    // The bound in-call service. Needed for setMuted()/setAudioRoute().
    @Volatile private var service: InCallService? = null

    /**
     * Application context only, so TelecomManager lookups and the permission check retain no
     * Activity or Service; while it is null, both TelecomManager fallbacks do nothing.
     */
    @Volatile private var appContext: android.content.Context? = null

    // Fired whenever call state/details change so the dialer UI refreshes live.
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * addIfAbsent makes repeat subscription harmless; removal works only when the same lambda
     * instance is passed back, which is why the bridge keeps its listener in a field.
     */
    fun addListener(l: () -> Unit) { listeners.addIfAbsent(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }

    /**
     * One shared callback instance for all tracked calls, so the same object can be unregistered
     * from each call in removeCall and setCall(null).
     */
    private val callback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) {
            // Only a call that ends can leave a lone held call to resume; a call the user holds
            // stays held. Auto-resume runs before the notification, so listeners refresh after any
            // unhold request has been issued.
            if (state == Call.STATE_DISCONNECTED || state == Call.STATE_DISCONNECTING) maybeAutoResume()
            notifyChanged()
        }
        override fun onDetailsChanged(call: Call, details: Call.Details) { notifyChanged() }
    }

    /** The call the on-call UI focuses on. */
    val call: Call?
        get() = primaryCall()

    /**
     * The last service attached wins; mute, speaker and the audio fields of the snapshot all read
     * through it.
     */
    fun attachService(svc: InCallService) {
        service = svc
        // Cache an app Context so we can read TelecomManager without holding
        // any Activity/Service.
        appContext = svc.applicationContext
    }

    /**
     * Backstop: make sure [appContext] is set even if attachService() has not
     * run yet, so acceptViaTelecom()/endViaTelecom() have a working Context.
     */
    fun ensureContext(ctx: android.content.Context) {
        // Only fills an empty slot, so a context stored by attachService is never replaced by this
        // backstop.
        if (appContext == null) appContext = ctx.applicationContext
    }

    fun detachService(svc: InCallService) {
        // The identity check stops a stale service instance from clearing a newer one that has
        // already attached.
        if (service === svc) service = null
    }

    fun addCall(c: Call) {
        // The callback is registered only on first insertion, so adding the same call twice never
        // doubles change notifications; listeners are still notified either way.
        if (calls.addIfAbsent(c)) c.registerCallback(callback)
        notifyChanged()
    }

    fun removeCall(c: Call) {
        if (calls.remove(c)) {
            // Unregister failures are swallowed so that the removal and the notification below
            // always proceed.
            try { c.unregisterCallback(callback) } catch (e: Throwable) {}
        }
        // With this call gone, a lone held call left behind is unheld automatically.
        maybeAutoResume()
        notifyChanged()
    }

    /** Tracks [c], or drops every tracked call when [c] is null. */
    fun setCall(c: Call?) {
        if (c == null) {
            // Every tracked call is unregistered before the list is cleared, so no callback keeps
            // firing for calls no longer held here.
            calls.forEach { try { it.unregisterCallback(callback) } catch (e: Throwable) {} }
            calls.clear()
        } else {
            // addCall notifies as well, so a non-null argument produces two notifications.
            addCall(c)
        }
        notifyChanged()
    }

    // Resume a held call automatically when it is the only live call left.
    private fun maybeAutoResume() {
        val live = liveCalls()
        // Example: once the active call of a held-plus-active pair ends, one live call remains in
        // STATE_HOLDING and is unheld; while two calls are live, nothing changes.
        if (live.size == 1 && live[0].state == Call.STATE_HOLDING) {
            try { live[0].unhold() } catch (e: Throwable) {}
        }
    }

    /**
     * Each listener is wrapped so that one throwing listener cannot stop the rest; listeners run
     * on whichever thread raised the change.
     */
    fun notifyChanged() { listeners.forEach { try { it() } catch (e: Throwable) {} } }

    /**
     * Disconnecting and disconnected calls stay in the list until removeCall drops them, but every
     * live-call decision ignores them.
     */
    private fun liveCalls() = calls.filter {
        it.state != Call.STATE_DISCONNECTED && it.state != Call.STATE_DISCONNECTING
    }

    /** The call the on-call UI focuses on: ringing > active > dialing/connecting > held. */
    fun primaryCall(): Call? {
        // Example: one ringing and one active call yields the ringing one. If no call is live, any
        // tracked call is returned, even an ended one, so the screen can still show it as ended
        // until removeCall drops it.
        val live = liveCalls()
        return live.firstOrNull { it.state == Call.STATE_RINGING }
            ?: live.firstOrNull { it.state == Call.STATE_ACTIVE }
            ?: live.firstOrNull { it.state == Call.STATE_DIALING || it.state == Call.STATE_CONNECTING }
            ?: live.firstOrNull { it.state == Call.STATE_HOLDING }
            ?: live.firstOrNull()
            ?: calls.firstOrNull()
    }

    /** A second live call to swap to, if any. */
    private fun secondaryCall(): Call? {
        // The second call is the first live call that is not the primary, so with three live calls
        // the remaining one is ignored.
        val primary = primaryCall() ?: return null
        return liveCalls().firstOrNull { it !== primary }
    }

    /**
     * Accept the ringing (incoming) call.
     *
     * We try, in order:
     *   1. Call.answer() on the tracked ringing call.
     *   2. TelecomManager.acceptRingingCall(), which requires
     *      ANSWER_PHONE_CALLS.
     *
     * acceptRingingCall returns void, so after the direct answer we check
     * again after [VERIFY_MS] and fall back if a call is still ringing.
     */
    fun answer() {
        // Scans the raw list rather than liveCalls(); a ringing call is never disconnecting, so
        // the result is the same.
        val incoming = calls.firstOrNull { it.state == Call.STATE_RINGING }
        if (incoming == null) {
            Log.w(TAG, "answer: no RINGING call tracked (calls=${calls.size}) — TelecomManager fallback")
            acceptViaTelecom()
            return
        }
        try {
            // Always answers audio-only, even when the incoming call offers video.
            incoming.answer(VideoProfile.STATE_AUDIO_ONLY)
            Log.i(TAG, "answer: Call.answer() issued")
        } catch (t: Throwable) {
            Log.w(TAG, "answer: Call.answer() threw (${t.message}) — TelecomManager fallback")
            acceptViaTelecom()
            return
        }
        // The re-check looks for any ringing call, not only the one answered, so a second incoming
        // call arriving within the delay also triggers the system-wide accept.
        main.postDelayed({
            if (calls.any { it.state == Call.STATE_RINGING }) {
                Log.w(TAG, "answer: still ringing after direct answer — TelecomManager fallback")
                acceptViaTelecom()
            }
        }, VERIFY_MS)
    }

    /**
     * End the tracked call.
     *
     * A ringing call is rejected, any other call is disconnected. After the
     * direct action we verify the call actually disconnected; if it's still
     * live and it is the only live call, we end it system-side via
     * TelecomManager.endCall() (API 28+).
     */
    fun hangup() {
        // Targets the focused call, so when a call rings during another one, the ringing call is
        // rejected and the active one is left alone.
        val call = primaryCall()
        if (call == null) {
            Log.w(TAG, "hangup: no call tracked — TelecomManager fallback")
            endViaTelecom()
            return
        }
        try {
            if (call.state == Call.STATE_RINGING) call.reject(/*rejectWithMessage*/ false, /*msg*/ null)
            else call.disconnect()
            Log.i(TAG, "hangup: ${if (call.state == Call.STATE_RINGING) "reject" else "disconnect"} issued")
        } catch (t: Throwable) {
            Log.w(TAG, "hangup: direct action threw (${t.message}) — TelecomManager fallback")
            endViaTelecom()
            return
        }
        // The delayed check captures this exact call object; if it has since been removed or is
        // disconnecting, nothing more happens.
        main.postDelayed({
            // If the exact call we targeted is still live, end it system-side.
            if (calls.contains(call) &&
                call.state != Call.STATE_DISCONNECTED &&
                call.state != Call.STATE_DISCONNECTING) {
                // Only fall back to a blanket system-end if no other call is
                // live, so another call isn't dropped by mistake.
                if (liveCalls().size <= 1) {
                    Log.w(TAG, "hangup: call still live after direct action — TelecomManager fallback")
                    endViaTelecom()
                }
            }
        }, VERIFY_MS)
    }

    /**
     * Null when no context is cached or the service is not a TelecomManager; callers then skip the
     * action.
     */
    private fun telecomManager(): TelecomManager? =
        appContext?.getSystemService(android.content.Context.TELECOM_SERVICE) as? TelecomManager

    /**
     * Both TelecomManager fallbacks are gated on ANSWER_PHONE_CALLS; with no cached context this
     * reports false.
     */
    private fun hasAnswerPermission(): Boolean {
        val ctx = appContext ?: return false
        return ctx.checkSelfPermission(android.Manifest.permission.ANSWER_PHONE_CALLS) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    private fun acceptViaTelecom() {
        if (!hasAnswerPermission()) {
            Log.w(TAG, "acceptViaTelecom: ANSWER_PHONE_CALLS not granted")
            return
        }
        try {
            // acceptRingingCall returns nothing, so success is only logged, not confirmed.
            telecomManager()?.acceptRingingCall()
            Log.i(TAG, "acceptViaTelecom: TelecomManager.acceptRingingCall()")
        } catch (t: Throwable) {
            Log.w(TAG, "acceptViaTelecom failed: ${t.message}")
        }
    }

    @android.annotation.SuppressLint("MissingPermission")
    private fun endViaTelecom() {
        // TelecomManager.endCall exists only from API 28, so on older releases this fallback
        // silently does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        if (!hasAnswerPermission()) {
            Log.w(TAG, "endViaTelecom: ANSWER_PHONE_CALLS not granted")
            return
        }
        try {
            telecomManager()?.endCall()
            Log.i(TAG, "endViaTelecom: TelecomManager.endCall()")
        } catch (t: Throwable) {
            Log.w(TAG, "endViaTelecom failed: ${t.message}")
        }
    }

    /**
     * Put the targeted call on/off hold.
     */
    fun hold(hold: Boolean) {
        // Prefers the active call, so a hold request acts on the call in progress; with none
        // active it falls back to the focused call, for example a held call to unhold.
        val target = calls.firstOrNull { it.state == Call.STATE_ACTIVE }
            ?: primaryCall()
            ?: return
        if (hold) target.hold() else target.unhold()
    }

    /**
     * Swap between the active call and an on-hold call.
     */
    fun swap() {
        // Unhold whichever call is currently on hold; its sibling auto-holds.
        val held = calls.firstOrNull { it.state == Call.STATE_HOLDING } ?: return
        // The other call is expected to be held by the telephony side when this one resumes; with
        // no held call, swap returns without change.
        held.unhold()
    }

    /**
     * Mute/unmute the microphone for the call.
     */
    fun setMuted(muted: Boolean) {
        // Goes through the bound InCallService; no-op when none is bound.
        service?.setMuted(muted)
    }

    /**
     * Route audio to speaker or back to the wired headset/earpiece.
     */
    fun setSpeaker(on: Boolean) {
        // Routing goes through the bound service; ROUTE_WIRED_OR_EARPIECE lets the system choose
        // between a wired headset and the earpiece.
        service?.setAudioRoute(if (on) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_WIRED_OR_EARPIECE)
    }

    /**
     * Send an in-call DTMF tone (keypad press during a call), routed to the
     * first active call.
     */
    fun sendDtmf(digit: Char) {
        // Same target choice as hold(): an active call first, otherwise the focused call,
        // otherwise nothing is sent.
        val active = calls.firstOrNull { it.state == Call.STATE_ACTIVE } ?: primaryCall() ?: return
        // The tone is started and stopped back to back, so each key press produces one short tone.
        active.playDtmfTone(digit)
        active.stopDtmfTone()
    }

    /**
     * Snapshot for the on-call screen. Returns null if no call is tracked.
     */
    fun snapshot(): Map<String, Any?>? {
        // Null only when no call is tracked at all; a tracked call that has ended still yields a
        // map whose state is ended.
        val c = primaryCall() ?: return null
        val details = c.details
        // Muted and speaker read false when no service is bound, since there is then no audio
        // state to read.
        val audio = service?.callAudioState
        val second = secondaryCall()
        return mapOf(
            "present" to true,
            "number" to details?.handle?.schemeSpecificPart,
            "state" to mapState(c.state),
            "muted" to (audio?.isMuted ?: false),
            "speaker" to ((audio?.route ?: 0) == CallAudioState.ROUTE_SPEAKER),
            "connectTimeMs" to (details?.connectTimeMillis ?: 0L),
            "callCount" to calls.size,
            "hasSecond" to (second != null),
            "secondNumber" to second?.details?.handle?.schemeSpecificPart,
            "secondState" to second?.let { mapState(it.state) },
        )
    }

    /**
     * Collapses telecom states into the strings the screen uses; dialing and connecting both
     * become outgoing, and any state not listed reads as connecting.
     */
    private fun mapState(state: Int): String = when (state) {
        Call.STATE_RINGING -> "incoming"
        Call.STATE_DIALING, Call.STATE_CONNECTING -> "outgoing"
        Call.STATE_ACTIVE -> "active"
        Call.STATE_HOLDING -> "held"
        Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING -> "ended"
        else -> "connecting"
    }
}
