/*
 * Acts as the telecom in-call service: every call the system adds or removes is recorded in
 * OngoingCall, and the service chooses what the user sees. A ringing call triggers the caller-id
 * overlay, any other new call opens MainActivity's in-call screen, and a single notification under
 * one id follows the current call. OngoingCall changes reach updateNotification through the
 * listener registered in onCreate and removed in onDestroy, so the notification tracks state
 * between add and remove events. When the last call is removed, the service detaches and clears
 * both the notification and the overlay.
 */
package com.torrorex.phone

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.util.Log
import androidx.core.app.NotificationCompat
import com.torrorex.MainActivity
import com.torrorex.callerid.CallerIdOverlayService
import com.torrorex.callerid.IncomingCallReceiver

/**
 * The app's InCallService. Tracks added/removed calls in [OngoingCall],
 * shows the caller-id overlay for ringing calls, opens the in-call screen
 * for other calls and keeps a call notification up to date.
 */
class TorroRexInCallService : InCallService() {
    companion object {
        private const val TAG = "TorroRexInCall"

        private const val CHANNEL_INCOMING = "cv_incoming_calls"

        private const val CHANNEL_ONGOING = "cv_ongoing_calls"
        /**
         * One id serves every state, so notify replaces a ringing notification with the ongoing
         * one instead of stacking them.
         */
        private const val NOTIF_ID = 7420

        /** Opens MainActivity's in-call screen; also the notification tap intent. */
        const val ACTION_INCALL = "com.torrorex.action.INCALL"

        /** Sent to MainActivity from the notification's Answer action. */
        const val ACTION_ANSWER_CALL = "com.torrorex.action.ANSWER_CALL"

        /**
         * Known only inside this process and carried by the Answer action's own intent, so an
         * answer intent from any other app is ignored.
         */
        val ANSWER_TOKEN: String = java.util.UUID.randomUUID().toString()
    }

    /**
     * Kept as a field so that removeListener in onDestroy receives the same lambda instance that
     * addListener got.
     */
    private val stateListener: () -> Unit = { updateNotification() }

    override fun onCreate() {
        super.onCreate()
        OngoingCall.addListener(stateListener)
    }

    override fun onDestroy() {
        OngoingCall.removeListener(stateListener)
        cancelNotification()
        super.onDestroy()
    }

    override fun onCallAdded(call: Call) {
        // The service is attached on every added call, and onCallRemoved detaches it only once no
        // call is left.
        OngoingCall.attachService(this)
        OngoingCall.addCall(call)
        // Ringing calls go to the caller-id overlay; others open the in-call screen.
        if (call.state == Call.STATE_RINGING) {
            // The number is the tel URI's scheme-specific part and is null when the call has no
            // handle.
            IncomingCallReceiver.showIncoming(this, call.details?.handle?.schemeSpecificPart)
        } else {
            launchInCallUi()
        }
        updateNotification()
    }

    override fun onCallRemoved(call: Call) {
        OngoingCall.removeCall(call)
        // While another call is still held, only the notification is refreshed to show the
        // remaining call.
        if (OngoingCall.call == null) {
            OngoingCall.detachService(this)
            cancelNotification()
            dismissOverlay()
        } else {
            updateNotification()
        }
    }

    override fun onCallAudioStateChanged(audioState: CallAudioState) {
        // Audio route changes carry no state of their own here; they are passed on to OngoingCall
        // as a change notification.
        OngoingCall.notifyChanged()
    }

    private fun launchInCallUi() {
        runCatching { startActivity(inCallIntent()) }
            .onFailure { e -> Log.w(TAG, "launchInCallUi failed: ${e.message}") }
    }

    private fun inCallIntent() = Intent(this, MainActivity::class.java).apply {
        action = ACTION_INCALL
        // NEW_TASK is required to start an activity from a service context, and SINGLE_TOP lets an
        // already-running MainActivity receive the intent instead of a new instance being created.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }

    private fun answerIntent() = Intent(this, MainActivity::class.java).apply {
        action = ACTION_ANSWER_CALL
        putExtra("answer_token", ANSWER_TOKEN)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }

    private fun dismissOverlay() {
        runCatching {
            val svc = Intent(this, CallerIdOverlayService::class.java)
                .apply { action = "com.torrorex.callerid.DISMISS" }
            IncomingCallReceiver.startServiceCompat(this, svc)
        }.onFailure { e -> Log.w(TAG, "overlay dismiss failed: ${e.message}") }
    }

    private fun updateNotification() {
        val call = OngoingCall.call
        // Disconnecting or disconnected calls drop the notification at once rather than waiting
        // for onCallRemoved.
        if (call == null || call.state == Call.STATE_DISCONNECTED || call.state == Call.STATE_DISCONNECTING) {
            cancelNotification()
            return
        }
        runCatching {
            ensureChannels()
            val ringing = call.state == Call.STATE_RINGING
            val number = call.details?.handle?.schemeSpecificPart ?: "Unknown"
            // Distinct request codes (0 for tap, 1 for Answer, 2 for Decline) keep each pending
            // intent separate. FLAG_IMMUTABLE is mandatory from Android 12, and
            // FLAG_UPDATE_CURRENT refreshes an existing intent in place.
            val tapPi = PendingIntent.getActivity(
                this,
                0,
                inCallIntent(),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val b = NotificationCompat
                .Builder(this, if (ringing) CHANNEL_INCOMING else CHANNEL_ONGOING)
                .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setContentTitle(if (ringing) "Incoming call" else "Ongoing call")
                .setContentText(number)
                .setContentIntent(tapPi)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(if (ringing) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_LOW)
            // Answer is sent to MainActivity as an activity intent, while Decline is a broadcast
            // to CallActionReceiver, so declining opens no UI.
            if (ringing) {
                // Ringing: full-screen intent plus Answer / Decline actions.
                b.setFullScreenIntent(tapPi, true)
                val answerPi = PendingIntent.getActivity(
                    this,
                    1,
                    answerIntent(),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                val declinePi = PendingIntent.getBroadcast(
                    this,
                    2,
                    Intent(this, CallActionReceiver::class.java).setAction(CallActionReceiver.ACTION_DECLINE),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                b.addAction(android.R.drawable.sym_action_call, "Answer", answerPi)
                b.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Decline", declinePi)
            }
            notificationManager().notify(NOTIF_ID, b.build())
        }.onFailure { e -> Log.w(TAG, "updateNotification failed: ${e.message}") }
    }

    private fun cancelNotification() {
        // Unlike the other steps, a failure to cancel is ignored without logging.
        runCatching { notificationManager().cancel(NOTIF_ID) }
    }

    private fun ensureChannels() {
        // Channels exist only from Android O; on earlier versions the builder's priority alone
        // sets how the notification appears.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return
        val nm = notificationManager()
        // Each channel is created only when missing, because an app cannot change a channel's
        // importance once it exists.
        if (nm.getNotificationChannel(CHANNEL_INCOMING) == null) {
            // IMPORTANCE_HIGH: heads-up + full-screen intent for ringing.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_INCOMING, "Incoming calls", NotificationManager.IMPORTANCE_HIGH)
                    .apply { setShowBadge(false) },
            )
        }
        if (nm.getNotificationChannel(CHANNEL_ONGOING) == null) {
            // IMPORTANCE_LOW: persistent shade entry, never beeps.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ONGOING, "Ongoing calls", NotificationManager.IMPORTANCE_LOW)
                    .apply { setShowBadge(false) },
            )
        }
    }

    private fun notificationManager() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
