/*
 * Hosts the Flutter UI and connects native phone, messaging, file and VoIP features to Dart over
 * method channels. configureFlutterEngine builds the bridge objects and four channels: caller-ID
 * settings, file pick, gallery save and swipe. cleanUpFlutterEngine disposes them and nulls the
 * fields. Launch intents and new intents go through the same fixed chain of handlers (VoIP, answer
 * call, overlay action, SMS compose, dial, share), and each handler returns early unless the
 * intent matches it. Slow file copies run on plain background threads and post their results back
 * through runOnUiThread, because MethodChannel results are delivered on the UI thread.
 */
package com.torrorex

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Log
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import androidx.core.content.IntentCompat
import com.torrorex.blocking.CallBlockBridge
import com.torrorex.callerid.CallerIdOverlayService
import com.torrorex.callerid.IncomingCallReceiver
import com.torrorex.calllog.CallLogBridge
import com.torrorex.contacts.ContactsBridge
import com.torrorex.dialer.DialerBridge
import com.torrorex.phone.OngoingCall
import com.torrorex.phone.PhoneCallBridge
import com.torrorex.phone.TorroRexInCallService
import com.torrorex.ringtone.RingtoneBridge
import com.torrorex.share.ShareBridge
import com.torrorex.sms.SmsBridge
import com.torrorex.voip.IncomingVoipCall
import com.torrorex.voip.IncomingVoipData
import com.torrorex.voip.VoipActions
import com.torrorex.voip.VoipBridge
import com.torrorex.voip.VoipState
import com.torrorex.whatsapp.WhatsappBridge
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs

/**
 * The nullable fields below hold objects tied to one Flutter engine. They exist only between
 * configureFlutterEngine and cleanUpFlutterEngine, so every use goes through a safe call.
 */
class MainActivity : FlutterFragmentActivity() {

    private companion object {
        const val CHANNEL = "com.torrorex/callerid"
        /**
         * Request code sent with both permission requests. No result callback for it is handled
         * here.
         */
        const val REQ_CALL_PERMS = 7412
        const val PICK_CHANNEL = "com.torrorex/file_pick"
        /**
         * onActivityResult uses this code to tell the document picker's result apart from other
         * results, which it passes to super.
         */
        const val REQ_PICK_FILE = 7413
        /**
         * These three defaults are used both when Dart leaves out an argument in setPopupSettings
         * and when a key is missing in getPopupSettings, so the two paths agree.
         */
        const val DEFAULT_POPUP_INCOMING = true
        const val DEFAULT_POPUP_OUTGOING = true
        const val DEFAULT_POPUP_SCOPE = "all"
        // Saves files into the public gallery, so MediaStore indexes them.
        const val GALLERY_CHANNEL = "com.torrorex/gallery"
        const val SWIPE_CHANNEL = "com.torrorex/reels_swipe"
        // Cache subfolder for incoming shared / picked files.
        const val INCOMING_SHARE_DIR = "cv_incoming"
        // URI schemes handled as SMS compose intents.
        val SMS_SCHEMES = setOf("sms", "smsto", "mms", "mmsto")
    }

    /**
     * Null until the engine is configured and again after cleanup. handleTorroRexIntent checks it
     * to decide whether to deliver an overlay action now or leave it on the intent.
     */
    private var callerIdChannel: MethodChannel? = null
    /**
     * Each bridge is built with the engine's binary messenger and disposed in
     * cleanUpFlutterEngine.
     */
    private var smsBridge: SmsBridge? = null
    private var callLogBridge: CallLogBridge? = null
    private var callBlockBridge: CallBlockBridge? = null
    private var contactsBridge: ContactsBridge? = null
    private var dialerBridge: DialerBridge? = null
    private var phoneCallBridge: PhoneCallBridge? = null
    private var shareBridge: ShareBridge? = null
    private var whatsappBridge: WhatsappBridge? = null
    private var ringtoneBridge: RingtoneBridge? = null
    private var voipBridge: VoipBridge? = null

    // In-flight scoped-storage document pick request.
    private var pendingPick: MethodChannel.Result? = null

    // Method channel for Reels swipe detection. Active only while enabled
    // from Dart via setActive.
    private var swipeChannel: MethodChannel? = null
    /**
     * Gate for dispatchTouchEvent. While it is false, touches pass through with no swipe or tap
     * reports.
     */
    private var reelsSwipeActive = false
    /**
     * Coordinates of the latest ACTION_DOWN. Moves and the up event are measured from here.
     */
    private var swipeDownX = 0f
    private var swipeDownY = 0f
    /**
     * Threshold in pixels for both swipe and tap tests. It stays 0 until configureFlutterEngine
     * reads the paging touch slop.
     */
    private var swipeSlop = 0
    /**
     * Set once a swipe has been reported, so one gesture sends at most one swipe and no tap.
     */
    private var swipeFired = false

    /**
     * super runs first so the engine is ready, then the bridges and channels are registered. The
     * final handleTorroRexIntent call delivers any overlay action that onCreate had to leave in
     * place.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        callerIdChannel = channel

        smsBridge = SmsBridge(this, flutterEngine.dartExecutor.binaryMessenger)

        callLogBridge = CallLogBridge(this, flutterEngine.dartExecutor.binaryMessenger)
        callBlockBridge = CallBlockBridge(this, flutterEngine.dartExecutor.binaryMessenger)
        contactsBridge = ContactsBridge(this, flutterEngine.dartExecutor.binaryMessenger)
        dialerBridge = DialerBridge(this, flutterEngine.dartExecutor.binaryMessenger)
        phoneCallBridge = PhoneCallBridge(this, flutterEngine.dartExecutor.binaryMessenger)
        shareBridge = ShareBridge(this, flutterEngine.dartExecutor.binaryMessenger)
        whatsappBridge = WhatsappBridge(this, flutterEngine.dartExecutor.binaryMessenger)
        ringtoneBridge = RingtoneBridge(this, flutterEngine.dartExecutor.binaryMessenger)
        // The lambda lets VoipBridge clear the lock-screen window flags that handleVoipIntent
        // sets. When it is called is decided inside VoipBridge.
        voipBridge = VoipBridge(this, flutterEngine.dartExecutor.binaryMessenger) {
            clearVoipLockScreen()
        }

        // Scoped-storage document picker.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PICK_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "pickFile" -> startFilePick(result)
                    else -> result.notImplemented()
                }
            }

        // Save scanned/exported files into the public gallery via MediaStore.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, GALLERY_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "saveImage" -> {
                        val path = call.argument<String>("path") ?: ""
                        val name = call.argument<String>("name") ?: "scan_${System.currentTimeMillis()}.jpg"
                        // The copy can be slow, so it runs on a new thread. result.success is
                        // posted back with runOnUiThread.
                        Thread {
                            val ok = saveMediaToGallery(path, name, "image/jpeg")
                            runOnUiThread { result.success(ok) }
                        }.start()
                    }
                    "saveMedia" -> {
                        // Generic save: the mime chooses the Pictures, Movies
                        // or Download collection.
                        val path = call.argument<String>("path") ?: ""
                        val name = call.argument<String>("name") ?: "media_${System.currentTimeMillis()}"
                        // With no mime, saveMediaToGallery treats the file as neither image nor
                        // video and writes it to the Downloads collection.
                        val mime = call.argument<String>("mime") ?: "application/octet-stream"
                        Thread {
                            val ok = saveMediaToGallery(path, name, mime)
                            runOnUiThread { result.success(ok) }
                        }.start()
                    }
                    else -> result.notImplemented()
                }
            }

        // Swipe detector: the raw touch stream is observed here (without
        // intercepting it) and near-vertical swipes are reported.
        swipeSlop = ViewConfiguration.get(this).scaledPagingTouchSlop
        swipeChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, SWIPE_CHANNEL).apply {
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "setActive" -> {
                        // A missing "active" argument counts as false and turns detection off.
                        reelsSwipeActive = call.argument<Boolean>("active") ?: false
                        result.success(true)
                    }
                    "setTapBand" -> {
                        // Vertical band (physical px) in which taps are reported.
                        tapTopPx = (call.argument<Double>("top") ?: 0.0).toFloat()
                        // Dart sends doubles. Double.MAX_VALUE is beyond Float range, so toFloat
                        // gives positive infinity and the band has no lower edge.
                        tapBottomPx = (call.argument<Double>("bottom") ?: Double.MAX_VALUE).toFloat()
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
        }

        // The caller-ID channel handles permission status, overlay access, and the settings and
        // credentials kept in the caller_id_bridge preferences file.
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "status" -> result.success(statusMap())
                "requestPermissions" -> {
                    // The permission dialog is asynchronous, so the map returned here shows the
                    // state before the user answers.
                    requestCallPermissions()
                    result.success(statusMap())
                }
                "requestAllPermissions" -> {
                    // One consolidated prompt for everything the app needs
                    // (notifications + phone + SMS). Returns true when a request
                    // dialog was started, false when all were already granted.
                    result.success(requestAllCorePermissions())
                }
                "requestOverlay" -> {
                    // Opens the system overlay settings screen only when access is missing. The
                    // returned status is read before the user comes back.
                    if (!Settings.canDrawOverlays(this)) {
                        startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:$packageName")
                            )
                        )
                    }
                    result.success(statusMap())
                }
                "syncConfig" -> {
                    // A missing argument overwrites the stored value with an empty string instead
                    // of keeping the old one. clearConfig removes all of these keys.
                    val apiBase = call.argument<String>("apiBase") ?: ""
                    val accessToken = call.argument<String>("accessToken") ?: ""
                    val refreshToken = call.argument<String>("refreshToken") ?: ""
                    // apply() writes in the background, so Dart gets success before the write
                    // reaches disk.
                    getSharedPreferences("caller_id_bridge", MODE_PRIVATE)
                        .edit()
                        .putString("apiBase", apiBase)
                        .putString("accessToken", accessToken)
                        .putString("refreshToken", refreshToken)
                        .apply()
                    result.success(true)
                }
                "setPopupSettings" -> {
                    val incoming = call.argument<Boolean>("incoming") ?: DEFAULT_POPUP_INCOMING
                    val outgoing = call.argument<Boolean>("outgoing") ?: DEFAULT_POPUP_OUTGOING
                    val scope = call.argument<String>("scope") ?: DEFAULT_POPUP_SCOPE
                    // The fallback of 30 seconds matches the default that getPopupSettings reads
                    // back.
                    val durationSec = call.argument<Int>("durationSec") ?: 30
                    getSharedPreferences("caller_id_bridge", MODE_PRIVATE)
                        .edit()
                        .putBoolean("popup_incoming", incoming)
                        .putBoolean("popup_outgoing", outgoing)
                        .putString("popup_scope", scope)
                        .putInt("popup_duration_sec", durationSec)
                        .apply()
                    result.success(true)
                }
                "getPopupSettings" -> {
                    val prefs = getSharedPreferences("caller_id_bridge", MODE_PRIVATE)
                    result.success(
                        mapOf(
                            "incoming" to prefs.getBoolean(
                                "popup_incoming",
                                DEFAULT_POPUP_INCOMING,
                            ),
                            "outgoing" to prefs.getBoolean(
                                "popup_outgoing",
                                DEFAULT_POPUP_OUTGOING,
                            ),
                            "scope" to (prefs.getString(
                                "popup_scope",
                                DEFAULT_POPUP_SCOPE,
                            ) ?: DEFAULT_POPUP_SCOPE),
                            "durationSec" to prefs.getInt(
                                "popup_duration_sec",
                                30,
                            ),
                        )
                    )
                }
                "clearConfig" -> {
                    // Wipe the SharedPreferences mirror so background components
                    // can't keep using a signed-out account's credentials.
                    getSharedPreferences("caller_id_bridge", MODE_PRIVATE)
                        .edit()
                        .clear()
                        .apply()
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
        // An overlay action that arrived before the caller-ID channel existed.
        handleTorroRexIntent(intent)
    }

    /**
     * Disposes every bridge and unregisters the swipe handler. Resetting reelsSwipeActive stops
     * dispatchTouchEvent from reporting to a dead channel. Nulling callerIdChannel makes
     * handleTorroRexIntent leave actions on the intent. super runs last, after the native side is
     * torn down.
     */
    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        smsBridge?.dispose()
        smsBridge = null
        callLogBridge?.dispose()
        callLogBridge = null
        callBlockBridge?.dispose()
        callBlockBridge = null
        contactsBridge?.dispose()
        contactsBridge = null
        dialerBridge?.dispose()
        dialerBridge = null
        phoneCallBridge?.dispose()
        phoneCallBridge = null
        shareBridge?.dispose()
        shareBridge = null
        whatsappBridge?.dispose()
        whatsappBridge = null
        ringtoneBridge?.dispose()
        ringtoneBridge = null
        voipBridge?.dispose()
        voipBridge = null
        swipeChannel?.setMethodCallHandler(null)
        swipeChannel = null
        reelsSwipeActive = false
        callerIdChannel = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    // Runs before the FlutterView receives the event but does NOT consume it, so
    // normal scrolling and taps keep working. A near-vertical drag away from a
    // fresh touch-down is reported as a Reels swipe.
    // Vertical band (physical px) in which a tap is reported.
    private var tapTopPx = 0f
    /**
     * With the defaults 0 and Float.MAX_VALUE, the band covers every touch-down y until Dart calls
     * setTapBand.
     */
    private var tapBottomPx = Float.MAX_VALUE

    /**
     * Example with swipeSlop 20. A move of dx 10, dy -30 passes, because 30 > 20 and 30 > 14, and
     * reports "next". A move of dx 25, dy 30 fails, because 30 is not above 35, so nothing is
     * reported. Events that are not DOWN, MOVE or UP are ignored.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (reelsSwipeActive) {
            when (ev.actionMasked) {
                // Each new gesture resets swipeFired, so it can report one swipe again.
                MotionEvent.ACTION_DOWN -> {
                    swipeDownX = ev.x
                    swipeDownY = ev.y
                    swipeFired = false
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!swipeFired) {
                        val dx = ev.x - swipeDownX
                        val dy = ev.y - swipeDownY
                        // Vertical and clearly more vertical than horizontal.
                        if (abs(dy) > swipeSlop && abs(dy) > abs(dx) * 1.4f) {
                            swipeFired = true
                            // A negative dy means the finger moved up the screen, which maps to
                            // "next". Downward movement maps to "prev".
                            swipeChannel?.invokeMethod("swipe", mapOf("dir" to (if (dy < 0) "next" else "prev")))
                        }
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // A touch that barely moved is reported as a tap, but only
                    // when it started inside the tap band.
                    if (!swipeFired &&
                        abs(ev.x - swipeDownX) < swipeSlop &&
                        abs(ev.y - swipeDownY) < swipeSlop &&
                        swipeDownY in tapTopPx..tapBottomPx
                    ) {
                        swipeChannel?.invokeMethod("tap", null)
                    }
                }
            }
        }
        // The event always goes on to super, so Flutter still gets every touch, whatever was
        // reported.
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Each handler checks the action or extras itself and returns early when the intent does not
     * apply to it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleVoipIntent(intent)
        handleAnswerCallIntent(intent)
        handleTorroRexIntent(intent)
        handleSmsComposeIntent(intent)
        handleDialIntent(intent)
        handleSharedContentIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the new intent the one getIntent returns later, so
        // configureFlutterEngine's deferred handleTorroRexIntent sees the latest intent.
        setIntent(intent)
        handleVoipIntent(intent)
        handleAnswerCallIntent(intent)
        handleTorroRexIntent(intent)
        handleSmsComposeIntent(intent)
        handleDialIntent(intent)
        handleSharedContentIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // VoipState.appVisible is true only between onResume and onPause. onPause clears it before
        // calling super.
        VoipState.appVisible = true
    }

    override fun onPause() {
        VoipState.appVisible = false
        super.onPause()
    }

    override fun onStop() {
        // Keep the lock-screen flags while a VoIP call is live or ringing;
        // only clear them once the call is over.
        if (!VoipState.inCall && IncomingVoipCall.currentCallId == null) {
            setVoipLockScreen(false)
        }
        super.onStop()
    }

    /**
     * Accepts only the ACCEPT and OPEN actions. It checks the call id and nonce with
     * IncomingVoipCall.verifyLaunch before showing over the lock screen. For ACCEPT, it cancels
     * the incoming-call notification and marks the call handled. Both actions then send a map
     * tagged "accept" or "open" to VoipBridge.dispatchOrPend.
     */
    private fun handleVoipIntent(intent: Intent?) {
        val action = intent?.action ?: return
        if (action != VoipActions.ACCEPT &&
            action != VoipActions.OPEN
        ) return
        val data = IncomingVoipData.fromIntent(intent)
        // The action is cleared before the data and verification checks, so the same intent is
        // never handled twice, even if it is rejected.
        intent.action = null
        if (data == null) return
        if (!IncomingVoipCall.verifyLaunch(applicationContext, data.callId, data.nonce)) {
            Log.w("MainActivity", "ignoring unverified VoIP launch")
            return
        }
        setVoipLockScreen(true)
        val actionName = if (action == VoipActions.ACCEPT) "accept" else "open"
        if (action == VoipActions.ACCEPT) {
            IncomingVoipCall.cancel(applicationContext, data.callId, false)
            VoipState.markHandled(data.callId)
        }
        VoipBridge.dispatchOrPend(data.toActionMap(actionName))
    }

    private fun clearVoipLockScreen() {
        setVoipLockScreen(false)
    }

    /**
     * From API 27 the activity methods toggle both behaviours. Older versions add or clear the
     * window flags. runCatching swallows any exception.
     */
    private fun setVoipLockScreen(on: Boolean) {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(on)
                setTurnScreenOn(on)
            } else if (on) {
                @Suppress("DEPRECATION")
                window.addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            } else {
                @Suppress("DEPRECATION")
                window.clearFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            }
        }
    }

    // Answer intent: answers the ongoing call and dismisses the caller-ID overlay, when it comes
    // from this app's own notification.
    private fun handleAnswerCallIntent(intent: Intent?) {
        // Two gates must both pass: the answer action, and an answer_token extra equal to the
        // in-call service's ANSWER_TOKEN.
        if (intent?.action != TorroRexInCallService.ACTION_ANSWER_CALL) return
        if (intent.getStringExtra("answer_token") != TorroRexInCallService.ANSWER_TOKEN) return
        // OngoingCall gets a context before answer() is called.
        OngoingCall.ensureContext(this)
        OngoingCall.answer()
        val service = Intent(this, CallerIdOverlayService::class.java).apply {
            action = "com.torrorex.callerid.DISMISS"
        }
        IncomingCallReceiver.startServiceCompat(this, service)
        // Clearing the action keeps a redelivered or retained intent from answering again.
        intent.action = null  // handle once
    }

    private fun handleTorroRexIntent(intent: Intent?) {
        // Without a configured channel the method returns before removing cv_action, so
        // configureFlutterEngine can deliver it later.
        val action = intent?.getStringExtra("cv_action") ?: return
        val phone = intent.getStringExtra("cv_phone").orEmpty()
        // Until the engine is configured the action stays on the intent; configureFlutterEngine
        // hands it on.
        val channel = callerIdChannel ?: return
        when (action) {
            "edit_caller_value" -> {
                channel.invokeMethod("openTorroRexEditor", mapOf("phone" to phone))
                intent.removeExtra("cv_action")
                return
            }
            "overlay_profile", "overlay_message", "overlay_block", "overlay_chat" -> Unit
            else -> return
        }
        channel.invokeMethod(
            "openOverlayAction",
            mapOf("action" to action.removePrefix("overlay_"), "phone" to phone),
        )
        intent.removeExtra("cv_action")
    }

    // Delivers SENDTO intents with an sms:/smsto:/mms:/mmsto: target (and an
    // optional EXTRA_TEXT body) to the Dart compose flow.
    private fun handleSmsComposeIntent(intent: Intent?) {
        if (intent?.action != Intent.ACTION_SENDTO) return
        // The scheme must be one of SMS_SCHEMES. Anything else, including a missing data URI, is
        // ignored.
        if (intent.data?.scheme.orEmpty() !in SMS_SCHEMES) return
        // For "smsto:NUMBER?body=hi", the part before '?' gives "NUMBER". The body comes only from
        // EXTRA_TEXT, not from the query.
        val phone = intent.data?.schemeSpecificPart?.substringBefore('?')?.trim().orEmpty()
        val body = intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
        // If smsBridge is still null, this intent is not delivered.
        smsBridge?.deliverComposeIntent(phone, body)
    }

    // Delivers DIAL / CALL_BUTTON intents and VIEW intents with tel: data.
    // The phone number comes from the tel: data URI, if any.
    private fun handleDialIntent(intent: Intent?) {
        if (intent == null) return
        val action = intent.action
        val isDialAction = action == Intent.ACTION_DIAL ||
            action == Intent.ACTION_CALL_BUTTON
        val isTelViewAction = action == Intent.ACTION_VIEW &&
            intent.data?.scheme == "tel"
        if (!isDialAction && !isTelViewAction) return
        // Uri.decode turns encoded characters back, so "tel:12%2334" becomes "12#34". A DIAL or
        // CALL_BUTTON intent with no tel: data delivers an empty number.
        val phone = intent.data?.takeIf { it.scheme == "tel" }
            ?.let { Uri.decode(it.schemeSpecificPart).trim() }
            .orEmpty()
        phoneCallBridge?.deliverDial(phone)
    }

    // Android share entry point (SEND / SEND_MULTIPLE). Shared content:// streams
    // are copied into the cache off the main thread and delivered together with
    // any shared text.
    private fun handleSharedContentIntent(intent: Intent?) {
        if (intent == null) return
        val action = intent.action
        if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) return

        // Some senders put styled text in EXTRA_TEXT as a CharSequence, so that form is the
        // fallback.
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
            ?: intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
        val uris = ArrayList<Uri>()
        if (action == Intent.ACTION_SEND) {
            IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                ?.let { uris.add(it) }
        } else {
            IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                ?.let { uris.addAll(it) }
        }
        // When there are no streams and the text is blank, nothing is delivered.
        if (uris.isEmpty() && text.isNullOrBlank()) return
        val mime = intent.type ?: "*/*"

        Thread {
            // mapNotNull drops streams that fail to copy, so the delivered list can be shorter
            // than the shared one, or empty.
            val staged = uris.mapNotNull { copyIncomingShare(it) }
            runOnUiThread {
                shareBridge?.deliverSharedContent(staged, text, mime)
            }
        }.start()
    }

    // Scoped-storage document picker; the picked file is returned as a cached
    // copy, so no broad storage access is needed.
    private fun startFilePick(result: MethodChannel.Result) {
        // Only one pick can be pending. A second call gets a "busy" error instead of replacing the
        // stored result.
        if (pendingPick != null) {
            result.error("busy", "A file pick is already in progress", null)
            return
        }
        pendingPick = result
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }, REQ_PICK_FILE,
            )
        } catch (e: Throwable) {
            // Clearing the pending pick after a failed launch keeps later picks from getting the
            // "busy" error.
            pendingPick = null
            result.error("pick_failed", e.message, null)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQ_PICK_FILE) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        // When no pick is pending, the picker result is ignored.
        val pending = pendingPick ?: return
        pendingPick = null
        val uri = data?.data
        if (resultCode != RESULT_OK || uri == null) {
            // A cancelled or empty pick reaches Dart as a null success, not an error.
            pending.success(null) // cancelled
            return
        }
        Thread {
            val path = copyIncomingShare(uri)
            runOnUiThread {
                if (path == null) {
                    pending.error("copy_failed", "Could not read the selected file", null)
                } else {
                    val f = File(path)
                    pending.success(
                        mapOf("path" to path, "name" to f.name, "size" to f.length())
                    )
                }
            }
        }.start()
    }

    // Copies a content:// URI into the app cache and returns the copy's path,
    // or null when it can't be read.
    private fun copyIncomingShare(uri: Uri): String? {
        if (uri.scheme != "content") return null
        return try {
            val dir = File(cacheDir, INCOMING_SHARE_DIR)
            dir.mkdirs()
            // A later copy with the same display name overwrites the earlier file, because
            // FileOutputStream truncates it.
            val target = File(dir, incomingDisplayName(uri))
            val input = contentResolver.openInputStream(uri) ?: return null
            input.use { source ->
                FileOutputStream(target).use { source.copyTo(it) }
            }
            target.absolutePath
        } catch (e: Throwable) {
            null
        }
    }

    // Sanitised display name of a content URI, with a timestamped fallback.
    private fun incomingDisplayName(uri: Uri): String {
        // Errors in the display-name query are swallowed, and the name falls back to a timestamp.
        var displayName: String? = null
        try {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                displayName = if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index >= 0) cursor.getString(index) else null
                } else {
                    null
                }
            }
        } catch (e: Throwable) {
        }
        // Each character outside A-Z, a-z, 0-9, '.', '_' and '-' becomes '_', so "my photo
        // (1).jpg" becomes "my_photo__1_.jpg". Only a blank name gets the fallback.
        val safeName = (displayName ?: "").trim().replace(Regex("[^A-Za-z0-9._-]"), "_")
        return safeName.ifEmpty { "shared_${System.currentTimeMillis()}" }
    }

    // Copies a local file into the public Pictures, Movies or Download
    // "Caller Value" folder (chosen by mime), so MediaStore indexes it.
    private fun saveMediaToGallery(path: String, name: String, mime: String): Boolean {
        // Returns false when the source is not a regular file. Otherwise the result says whether
        // the copy and registration finished without an exception.
        val source = File(path)
        if (!source.isFile) return false
        val safeName = name.replace(Regex("[^A-Za-z0-9._-]"), "_")

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val isImage = mime.startsWith("image/")
            val isVideo = mime.startsWith("video/")
            // The mime prefix picks the collection, so "video/mp4" goes to Movies and
            // "application/pdf" goes to Downloads. Each uses the same fixed subfolder.
            val (collection, relPath) = when {
                isImage -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI to
                    "${Environment.DIRECTORY_PICTURES}/Caller Value"
                isVideo -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI to
                    "${Environment.DIRECTORY_MOVIES}/Caller Value"
                else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI to
                    "${Environment.DIRECTORY_DOWNLOADS}/Caller Value"
            }
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, safeName)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, relPath)
                // IS_PENDING 1 hides the new entry from other apps while its bytes are written.
                // Setting it back to 0 publishes the entry.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val uri = try {
                contentResolver.insert(collection, values)
            } catch (e: Throwable) {
                null
            } ?: return false
            try {
                contentResolver.openOutputStream(uri)?.use { out ->
                    source.inputStream().use { it.copyTo(out) }
                } ?: return false
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                contentResolver.update(uri, values, null, null)
                true
            } catch (e: Throwable) {
                false
            }
        } else {
            // Before Android 10, the file is copied straight into the public directory, replacing
            // any file with the same name. MediaScannerConnection.scanFile then adds it to the
            // media index.
            @Suppress("DEPRECATION")
            try {
                val isImage = mime.startsWith("image/")
                val isVideo = mime.startsWith("video/")
                val type = if (isImage) Environment.DIRECTORY_PICTURES
                    else if (isVideo) Environment.DIRECTORY_MOVIES
                    else Environment.DIRECTORY_DOWNLOADS
                val dir = File(Environment.getExternalStoragePublicDirectory(type), "Caller Value")
                dir.mkdirs()
                val target = File(dir, safeName)
                source.copyTo(target, overwrite = true)
                android.media.MediaScannerConnection.scanFile(
                    this, arrayOf(target.absolutePath), arrayOf(mime), null
                )
                true
            } catch (e: Throwable) {
                false
            }
        }
    }

    /**
     * Reports only phone state, call log and overlay access. The contacts and SMS permissions are
     * not in this map.
     */
    private fun statusMap(): Map<String, Boolean> = mapOf(
        "phone" to granted(Manifest.permission.READ_PHONE_STATE),
        "callLog" to granted(Manifest.permission.READ_CALL_LOG),
        "overlay" to Settings.canDrawOverlays(this)
    )

    private fun granted(perm: String): Boolean =
        checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED

    /**
     * Asks only for the permissions still missing. When all four are granted, no dialog is shown.
     */
    private fun requestCallPermissions() {
        val needed = mutableListOf<String>()
        if (!granted(Manifest.permission.READ_PHONE_STATE))
            needed.add(Manifest.permission.READ_PHONE_STATE)
        if (!granted(Manifest.permission.READ_CALL_LOG))
            needed.add(Manifest.permission.READ_CALL_LOG)
        if (!granted(Manifest.permission.READ_CONTACTS))
            needed.add(Manifest.permission.READ_CONTACTS)
        if (!granted(Manifest.permission.PROCESS_OUTGOING_CALLS))
            needed.add(Manifest.permission.PROCESS_OUTGOING_CALLS)

        if (needed.isNotEmpty()) {
            requestPermissions(needed.toTypedArray(), REQ_CALL_PERMS)
        }
    }

    // Requests every core permission the app needs in ONE dialog round:
    // notifications (Android 13+), phone state + call log + contacts, the call
    // broadcast, and SMS read/send/receive. Overlay (SYSTEM_ALERT_WINDOW) is a
    // special settings screen and is still opened separately.
    private fun requestAllCorePermissions(): Boolean {
        // POST_NOTIFICATIONS is requested only on API 33 and later, and READ_PHONE_NUMBERS only on
        // API 26 and later. The true result means a dialog was started, not that anything was
        // granted.
        val needed = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !granted(Manifest.permission.POST_NOTIFICATIONS)
        ) needed.add(Manifest.permission.POST_NOTIFICATIONS)
        if (!granted(Manifest.permission.READ_PHONE_STATE))
            needed.add(Manifest.permission.READ_PHONE_STATE)
        if (!granted(Manifest.permission.READ_CALL_LOG))
            needed.add(Manifest.permission.READ_CALL_LOG)
        if (!granted(Manifest.permission.READ_CONTACTS))
            needed.add(Manifest.permission.READ_CONTACTS)
        if (!granted(Manifest.permission.WRITE_CONTACTS))
            needed.add(Manifest.permission.WRITE_CONTACTS)
        if (!granted(Manifest.permission.PROCESS_OUTGOING_CALLS))
            needed.add(Manifest.permission.PROCESS_OUTGOING_CALLS)
        if (!granted(Manifest.permission.RECEIVE_SMS))
            needed.add(Manifest.permission.RECEIVE_SMS)
        if (!granted(Manifest.permission.READ_SMS))
            needed.add(Manifest.permission.READ_SMS)
        if (!granted(Manifest.permission.SEND_SMS))
            needed.add(Manifest.permission.SEND_SMS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !granted(Manifest.permission.READ_PHONE_NUMBERS)
        ) needed.add(Manifest.permission.READ_PHONE_NUMBERS)

        return if (needed.isNotEmpty()) {
            requestPermissions(needed.toTypedArray(), REQ_CALL_PERMS)
            true
        } else {
            false
        }
    }
}
