package com.torrorex.callerid

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.ContactsContract
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat
import com.torrorex.MainActivity
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Returns null for null, blank, "null" or "undefined" (case-insensitive,
 * ignoring surrounding whitespace); otherwise the original string.
 */
internal fun String?.orEmptyIfBlank(): String? =
    if (isNullOrBlank() || trim().equals("null", ignoreCase = true) ||
        trim().equals("undefined", ignoreCase = true)) null else this

/*
 * Shows the caller-ID card over other apps while a call rings or dials. Each start goes
 * foreground at once with a quiet notification. SHOW obeys the popup settings that MainActivity
 * stores in the caller_id_bridge preferences, fills the one card from CallerCache, and on a miss
 * looks the caller up at the backend named by syncConfig, off the main thread. The card's buttons
 * hand their action to MainActivity; the card closes itself after the popup duration. DISMISS,
 * and every close, removes the card, leaves the foreground and stops the service.
 */
class CallerIdOverlayService : Service() {

    companion object {
        const val ACTION_SHOW = "com.torrorex.callerid.SHOW"
        private const val TAG = "CallerIdOverlay"
        private const val PREFS = "caller_id_bridge"
        private const val CHANNEL_ID = "caller_id_overlay"
        private const val NOTIF_ID = 7440
        private const val TIMEOUT_MS = 8_000

        /** Share of the screen height the card's details may take before they scroll. */
        private const val DETAILS_MAX_SHARE = 0.3f
    }

    private val main = Handler(Looper.getMainLooper())
    private val autoClose = Runnable { dismiss() }

    // The card on screen, and the number it shows.
    private var card: LinearLayout? = null
    private var cardNumber: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        goForeground()
        if (intent?.action == ACTION_SHOW) {
            show(
                intent.getStringExtra("number").orEmpty(),
                intent.getStringExtra("direction") != "outgoing",
                intent.getIntExtra("sim_slot", -1),
            )
        } else {
            dismiss()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        removeCard()
        super.onDestroy()
    }

    private fun goForeground() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            nm.getNotificationChannel(CHANNEL_ID) == null
        ) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Caller ID", NotificationManager.IMPORTANCE_MIN),
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("Caller ID")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .build()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
            } else {
                startForeground(NOTIF_ID, notification)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "startForeground failed: ${t.message}")
        }
    }

    private fun show(number: String, incoming: Boolean, simSlot: Int) {
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val enabled = prefs.getBoolean(if (incoming) "popup_incoming" else "popup_outgoing", true)
        val scope = prefs.getString("popup_scope", "all")
        if (!enabled || !Settings.canDrawOverlays(this) ||
            (scope == "unknown" && isSavedContact(number))
        ) {
            dismiss()
            return
        }
        val cached = if (number.isEmpty()) null else CallerCache.get(this).get(number)
        showCard(number, incoming, simSlot, cached)
        main.removeCallbacks(autoClose)
        val seconds = prefs.getInt("popup_duration_sec", 30)
        if (seconds > 0) main.postDelayed(autoClose, seconds * 1000L)
        if (cached != null || number.isEmpty()) return

        val apiBase = prefs.getString("apiBase", null).orEmpty()
        val token = prefs.getString("accessToken", null).orEmpty()
        if (apiBase.isBlank() || token.isBlank()) return
        Thread {
            val entry = try {
                lookUp(apiBase, token, number)
            } catch (t: Throwable) {
                Log.w(TAG, "lookup failed: ${t.javaClass.simpleName}")
                null
            } ?: return@Thread
            CallerCache.get(this).put(number, entry)
            // The card may have closed, or moved to another call, while the request ran.
            main.post { if (card != null && cardNumber == number) showCard(number, incoming, simSlot, entry) }
        }.start()
    }

    /** The caller as the backend knows it, or null for any answer but 200. */
    private fun lookUp(apiBase: String, token: String, number: String): CallerCache.Entry? {
        val url = URL(apiBase.trimEnd('/') + "/callers/lookup?phone=" + URLEncoder.encode(number, "UTF-8"))
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.setRequestProperty("Authorization", "Bearer $token")
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            val o = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            return CallerCache.Entry(
                name = o.optString("name").orEmptyIfBlank().orEmpty(),
                torroRex = o.optString("torroRex").orEmptyIfBlank().orEmpty(),
                profession = o.optString("profession").orEmptyIfBlank(),
                location = o.optString("location").orEmptyIfBlank(),
                photoUrl = o.optString("photoUrl").orEmptyIfBlank(),
                spam = o.optBoolean("spam", false),
                timestamp = 0L,
            )
        } finally {
            conn.disconnect()
        }
    }

    private fun isSavedContact(number: String): Boolean {
        if (number.isEmpty() ||
            checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
        ) return false
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        return try {
            contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)
                ?.use { it.moveToFirst() } ?: false
        } catch (t: Throwable) {
            Log.w(TAG, "contact lookup failed: ${t.message}")
            false
        }
    }

    /** Fills the one card, adding it to the screen first when none shows. */
    private fun showCard(number: String, incoming: Boolean, simSlot: Int, entry: CallerCache.Entry?) {
        val view = card ?: LinearLayout(this).also { newCard ->
            newCard.orientation = LinearLayout.VERTICAL
            newCard.setPadding(dp(16), dp(12), dp(16), dp(12))
            newCard.background = GradientDrawable().apply {
                setColor(Color.rgb(0x1F, 0x29, 0x37))
                cornerRadius = dp(16).toFloat()
            }
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
            }
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT,
            ).apply {
                gravity = Gravity.TOP
                y = dp(48)
            }
            (getSystemService(WINDOW_SERVICE) as WindowManager).addView(newCard, params)
            card = newCard
        }
        cardNumber = number
        view.removeAllViews()

        val header = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        val direction = if (incoming) "Incoming call" else "Outgoing call"
        val status = if (simSlot >= 0) "$direction · SIM ${simSlot + 1}" else direction
        header.addView(label(status, 13f, Color.LTGRAY), LinearLayout.LayoutParams(0, WRAP, 1f))
        header.addView(button("Close") { dismiss() })
        view.addView(header)
        if (entry != null && entry.name.isNotBlank()) {
            view.addView(label(entry.name, 20f, Color.WHITE).apply { setTypeface(typeface, Typeface.BOLD) })
        }
        view.addView(label(number.ifEmpty { "Private number" }, 16f, Color.WHITE))

        if (entry != null) {
            val details = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            val value = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
            value.addView(
                label("TorroRex: ${entry.torroRex.ifBlank { "-" }}", 15f, Color.WHITE),
                LinearLayout.LayoutParams(0, WRAP, 1f),
            )
            value.addView(button("Edit") { openApp("edit_caller_value", number) })
            details.addView(value)
            val chips = FlowLayout(this)
            listOfNotNull(entry.profession, entry.location).forEach { chips.addView(chip(it)) }
            details.addView(chips)
            if (entry.spam) details.addView(label("Reported as spam", 15f, Color.rgb(0xFF, 0x8A, 0x80)))
            view.addView(MaxHeightScrollView(this).apply {
                maxHeightPx = (resources.displayMetrics.heightPixels * DETAILS_MAX_SHARE).toInt()
                addView(details)
            })
        }

        val actions = LinearLayout(this)
        listOf(
            "Profile" to "overlay_profile",
            "Message" to "overlay_message",
            "Block" to "overlay_block",
            "Chat" to "overlay_chat",
        ).forEach { (text, action) ->
            val button = button(text) { openApp(action, number) }.apply { setPadding(dp(4), paddingTop, dp(4), paddingBottom) }
            actions.addView(button, LinearLayout.LayoutParams(0, WRAP, 1f))
        }
        view.addView(actions)
    }

    /** Hands [action] for [number] to MainActivity, which passes it on to Dart. */
    private fun openApp(action: String, number: String) {
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("cv_action", action)
                .putExtra("cv_phone", number),
        )
        dismiss()
    }

    private fun dismiss() {
        removeCard()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION") stopForeground(true)
        }
        stopSelf()
    }

    private fun removeCard() {
        main.removeCallbacks(autoClose)
        card?.let { view ->
            runCatching { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(view) }
        }
        card = null
        cardNumber = null
    }

    private fun label(text: String, sizeSp: Float, color: Int) = TextView(this).apply {
        this.text = text
        textSize = sizeSp
        setTextColor(color)
    }

    private fun chip(text: String) = label(text, 13f, Color.rgb(0x11, 0x18, 0x27)).apply {
        setPadding(dp(10), dp(4), dp(10), dp(4))
        background = GradientDrawable().apply {
            setColor(Color.rgb(0xE5, 0xE7, 0xEB))
            cornerRadius = dp(12).toFloat()
        }
        layoutParams = ViewGroup.MarginLayoutParams(WRAP, WRAP).apply { setMargins(0, dp(4), dp(6), dp(4)) }
    }

    private fun button(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text
        setOnClickListener { onClick() }
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}

private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
