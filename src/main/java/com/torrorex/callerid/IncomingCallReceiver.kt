/*
 * Turns call broadcasts into start and dismiss requests for CallerIdOverlayService. onReceive
 * routes a test action, outgoing calls and phone-state changes. Each showing path builds a dedupe
 * key and skips the call if that key was shown within five seconds; otherwise it records the key,
 * resolves the SIM slot and sends a SHOW intent. The companion's volatile fields hold the last
 * key, its time and whether RINGING was seen, and they are shared by every receiver instance and
 * by showIncoming. OFFHOOK dismisses only when sawRinging is set, and IDLE clears all three fields
 * before dismissing.
 */
package com.torrorex.callerid

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.util.Log

/**
 * Shows and dismisses the caller-ID overlay from call broadcasts.
 *
 *  NEW_OUTGOING_CALL                 – outgoing call; shows the card.
 *  PHONE_STATE=RINGING               – incoming call; shows the card.
 *  PHONE_STATE=OFFHOOK after RINGING – call answered; dismisses the overlay.
 *  PHONE_STATE=IDLE                  – call ended; resets state and dismisses the overlay.
 */
class IncomingCallReceiver : BroadcastReceiver() {

    companion object {
        const val TAG = "CallerIdReceiver"
        const val ACTION_TEST_SHOW = "com.torrorex.callerid.TEST_SHOW"

        /**
         * Window used by isDuplicate: a repeat of the same key less than 5000 ms after markShown
         * is dropped.
         */
        const val DEDUPE_WINDOW_MS = 5000L

        /** Sentinel for withheld / private callers so they're deduped as a group. */
        const val WITHHELD_KEY = " withheld"

        /** Sentinel for outgoing calls when NEW_OUTGOING_CALL carries no number. */
        const val OUTGOING_KEY = " outgoing"

        /**
         * Holds the last key passed to markShown and its elapsedRealtime stamp; IDLE resets them
         * to null and 0, so the next call is shown even inside the window.
         */
        @Volatile var lastNumber: String? = null
        @Volatile var lastNumberAt: Long = 0L

        /** True after PHONE_STATE=RINGING fires so OFFHOOK knows this is incoming. */
        @Volatile var sawRinging: Boolean = false

        /**
         * True only when the key equals the last shown key and less than DEDUPE_WINDOW_MS has
         * passed since markShown; while lastNumber is null no key matches. It uses
         * elapsedRealtime, so wall-clock changes don't affect it.
         */
        fun isDuplicate(key: String): Boolean =
            key == lastNumber &&
                SystemClock.elapsedRealtime() - lastNumberAt < DEDUPE_WINDOW_MS

        fun markShown(key: String) {
            lastNumber = key
            lastNumberAt = SystemClock.elapsedRealtime()
        }

        /**
         * Reduces a number to its digits and keeps the last ten, so differently formatted forms of
         * one caller share a key: "+1 (555) 123-4567" gives "15551234567", which is trimmed to
         * "5551234567"; "12345" stays "12345"; a number with no digits, including an empty one,
         * maps to WITHHELD_KEY.
         */
        fun dedupeKeyFor(number: String): String {
            val digits = number.filter(Char::isDigit)
            if (digits.isEmpty()) return WITHHELD_KEY
            return if (digits.length >= 10) digits.takeLast(10) else digits
        }

        // SIM-slot extras that may be present on a call broadcast. Checked in order.
        val SLOT_EXTRA_KEYS = arrayOf(
            "android.telephony.extra.SLOT_INDEX",
            "slot", "simSlot", "slotId",
            "com.android.phone.extra.slot",
        )
        // Subscription extras: resolve to a slot via SubscriptionManager.
        val SUB_EXTRA_KEYS = arrayOf(
            "android.telephony.extra.SUBSCRIPTION_INDEX",
            "android.telephony.extra.SUBSCRIPTION_ID",
            "subscription", "subId",
        )

        /** Shows the incoming-call card for [rawNumber] unless the same caller was just shown. */
        fun showIncoming(context: Context, rawNumber: String?, simSlot: Int = -1) {
            val number = rawNumber?.trim().orEmpty()
            val key = dedupeKeyFor(number)
            if (isDuplicate(key)) {
                return
            }
            markShown(key)
            // With sawRinging set, a later OFFHOOK dismisses the card as an answered call.
            sawRinging = true   // treat as an incoming call
            startOverlay(context, number, "incoming", simSlot)
        }

        /** Starts the overlay service with the number, direction and SIM slot to show. */
        fun startOverlay(context: Context, number: String, direction: String, simSlot: Int) {
            val svc = Intent(context, CallerIdOverlayService::class.java).apply {
                action = "com.torrorex.callerid.SHOW"
                putExtra("number", number)
                putExtra("direction", direction)
                putExtra("sim_slot", simSlot)
            }
            startServiceCompat(context, svc)
        }

        /** Start a service, falling back to startService if the first start throws. */
        fun startServiceCompat(context: Context, intent: Intent) {
            // Any failure from the first start, including the foreground start on Android O and
            // later, falls back to a plain startService; a second failure is only logged, so
            // nothing is thrown from here.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (t: Throwable) {
                Log.w(TAG, "startForegroundService failed (${t.message}) — retrying startService")
                try { context.startService(intent) } catch (t2: Throwable) {
                    Log.w(TAG, "could not start overlay service: ${t2.message}")
                }
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {

            // ── Test broadcast (no null-number gate) ─────────────────────────
            ACTION_TEST_SHOW -> {
                // A missing number becomes empty, and this path skips isDuplicate and markShown,
                // so every test broadcast shows the card.
                val number = intent.getStringExtra("number") ?: ""
                Log.d(TAG, "TEST_SHOW number=$number")
                showCard(context, number, "incoming", resolveSimSlot(context, intent))
            }

            // ── Outgoing call ────────────────────────────────────────────────
            Intent.ACTION_NEW_OUTGOING_CALL -> {
                val number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER)?.trim().orEmpty()
                Log.d(TAG, "NEW_OUTGOING_CALL number=${number.ifEmpty { "<none>" }}")
                // Mark sawRinging=false so OFFHOOK doesn't dismiss the card as an answered call
                sawRinging = false
                // Outgoing keys use the trimmed number as-is rather than dedupeKeyFor. A missing
                // number falls back to OUTGOING_KEY, so numberless outgoing broadcasts within the
                // window collapse to one card.
                val key = number.ifEmpty { OUTGOING_KEY }
                if (!isDuplicate(key)) {
                    markShown(key)
                    showCard(context, number, "outgoing", resolveSimSlot(context, intent))
                }
            }

            // ── Phone state changes ──────────────────────────────────────────
            TelephonyManager.ACTION_PHONE_STATE_CHANGED -> {
                handlePhoneState(context, intent)
            }
        }
    }

    private fun handlePhoneState(context: Context, intent: Intent) {
        when (intent.getStringExtra(TelephonyManager.EXTRA_STATE)) {

            // ── RINGING = incoming call starts ───────────────────────────────
            TelephonyManager.EXTRA_STATE_RINGING -> {
                // Set before the dedupe check, so OFFHOOK still dismisses when this RINGING
                // broadcast is a duplicate that shows nothing.
                sawRinging = true
                val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
                    ?.trim().orEmpty()
                Log.d(TAG, "RINGING number=${number.ifEmpty { "<withheld>" }}")
                // Duplicate RINGING broadcasts for one call within five seconds show a single
                // card; all withheld numbers share WITHHELD_KEY.
                val key = dedupeKeyFor(number)
                if (!isDuplicate(key)) {
                    markShown(key)
                    showCard(context, number, "incoming", resolveSimSlot(context, intent))
                }
            }

            // ── OFFHOOK = phone went live ────────────────────────────────────
            TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                // Without a prior RINGING the card stays up; the lastNumber check only decides
                // whether to log, and nothing is dismissed in either case.
                when {
                    sawRinging -> {
                        Log.d(TAG, "OFFHOOK after RINGING — call answered, dismissing popup")
                        start(
                            context,
                            Intent(context, CallerIdOverlayService::class.java).apply {
                                action = "com.torrorex.callerid.DISMISS"
                            },
                        )
                    }
                    lastNumber == null -> Log.d(TAG, "OFFHOOK with no prior RINGING — outgoing call (number unavailable)")
                }
            }

            // ── Call ended/missed: reset state ───────────────────────────────
            TelephonyManager.EXTRA_STATE_IDLE -> {
                // Clearing the key and stamp lets the next call, even from the same number seconds
                // later, pass isDuplicate.
                lastNumber   = null
                lastNumberAt = 0L
                sawRinging   = false
                start(
                    context,
                    Intent(context, CallerIdOverlayService::class.java).apply {
                        action = "com.torrorex.callerid.DISMISS"
                    },
                )
            }
        }
    }

    /** Show the caller-ID card. */
    private fun showCard(context: Context, number: String, direction: String, simSlot: Int) {
        startOverlay(context, number, direction, simSlot)
    }

    private fun start(context: Context, intent: Intent) {
        startServiceCompat(context, intent)
    }

    /**
     * Works out which SIM slot (0-based) a broadcast is for. Reads direct slot
     * extras first, then subscription extras mapped through SubscriptionManager.
     * Returns -1 if no slot could be identified. Slot values outside 0..3 are skipped.
     */
    private fun resolveSimSlot(context: Context, intent: Intent): Int {
        // Slot extras are tried in array order and the first value in 0..3 wins. A missing extra
        // reads as -1, and an out-of-range value such as 5 is skipped, moving on to the next key.
        for (key in SLOT_EXTRA_KEYS) {
            val v = intent.getIntExtra(key, -1)
            if (v in 0..3) return v               // valid slot 0..3
        }
        // Subscription ids of 0 or more are mapped through slotForSubscription; the first one that
        // yields a slot of 0 or more is returned, otherwise -1.
        for (key in SUB_EXTRA_KEYS) {
            val subId = intent.getIntExtra(key, -1)
            if (subId < 0) continue
            val slot = slotForSubscription(context, subId)
            if (slot >= 0) return slot
        }
        return -1
    }

    private fun slotForSubscription(context: Context, subId: Int): Int {
        // Without READ_PHONE_STATE the lookup is skipped and -1 returned; a missing service, an
        // inactive subscription or any thrown error also yields -1.
        if (context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED) return -1
        return try {
            val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? android.telephony.SubscriptionManager
                ?: return -1
            sm.getActiveSubscriptionInfo(subId)?.simSlotIndex ?: -1
        } catch (t: Throwable) {
            Log.w(TAG, "subscription->slot map failed: ${t.message}"); -1
        }
    }
}
