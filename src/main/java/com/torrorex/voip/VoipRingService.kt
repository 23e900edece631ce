/*
 * Runs the ringing phase of an incoming call. Each start command decodes IncomingVoipData from the
 * intent, builds a notification and promotes the service to the foreground. Only then does it
 * start RingPlayer and arm a 45-second timeout that cancels the call. The player and the pending
 * timeout are the only state, and onDestroy releases both. If foregrounding fails, the call falls
 * back to a plain notification and the service stops itself.
 */
package com.torrorex.voip

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.ServiceCompat

import com.torrorex.ringtone.RingPlayer

/**
 * Foreground service that plays the incoming-call ring via [RingPlayer] and
 * holds the incoming-call notification. An unanswered call is cancelled
 * through [IncomingVoipCall.cancel] after 45s.
 */
class VoipRingService : Service() {

    private var ring: RingPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    private var timeout: Runnable? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val data = IncomingVoipData.fromIntent(intent)

        // Build the notification first, then promote to foreground before
        // starting the ring.
        val notification = try {
            if (data != null) IncomingVoipCall.buildIncoming(this, data, false)
            else IncomingVoipCall.buildPlaceholder(this)
        } catch (t: Throwable) {
            Log.w(TAG, "build notification failed: ${t.message}")
            // A failed build gets one more placeholder attempt; if that also fails, the
            // notification is null and foregrounding is skipped entirely.
            try { IncomingVoipCall.buildPlaceholder(this) } catch (_: Throwable) { null }
        }

        var foregrounded = false
        if (notification != null) {
            try {
                val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                } else 0
                // The fixed id means a repeated start updates the same notification instead
                // of adding another. The phone-call type is passed only on API 29 and up, and 0
                // otherwise.
                ServiceCompat.startForeground(this, IncomingVoipCall.NOTIF_ID, notification, type)
                foregrounded = true
            } catch (t: Throwable) {
                Log.w(TAG, "startForeground failed: ${t.message}")
            }
        }

        if (foregrounded && data != null) {
            try {
                // The player is reused across repeated start commands, so a second push calls
                // start on the existing player rather than creating another.
                if (ring == null) ring = RingPlayer(this)
                ring?.start()
            } catch (t: Throwable) {
                Log.w(TAG, "ring start failed: ${t.message}")
            }
            // Cancel the call if it is not answered within 45s.
            timeout?.let { handler.removeCallbacks(it) }
            val callId = data.callId
            // Only the newest runnable is kept in timeout, so both the next start and onDestroy
            // can remove it.
            val cancelAfter = Runnable {
                IncomingVoipCall.cancel(applicationContext, callId, stopRing = true)
            }
            timeout = cancelAfter
            handler.postDelayed(cancelAfter, 45_000L)
        } else if (data != null) {
            // Could not go foreground; post a fallback notification instead.
            IncomingVoipCall.postFallback(applicationContext, data)
            stopSelf()
        } else {
            // No call data: nothing to ring for.
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        timeout?.let { handler.removeCallbacks(it) }
        timeout = null
        // Stop errors are swallowed so that super.onDestroy always runs.
        try { ring?.stop() } catch (_: Throwable) {}
        ring = null
        super.onDestroy()
    }

    private companion object {
        const val TAG = "VoipRingService"
    }
}
