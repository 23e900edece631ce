/*
 * Drives the VoIP incoming-call flow under Robolectric: push broadcasts start VoipRingService,
 * which posts a foreground notification with Decline and Accept actions and plays the ringtone,
 * while the com.torrorex/voip and com.torrorex/ringtone channels let the Dart side show, query and
 * end a ring. A local BackendServer receives decline posts, and pushes are expected to ring only
 * after login has stored a token and API base, with the app out of view and not in a call. VoIP
 * state sits in static fields, so idlePhone resets it before each test. Ringing is measured by
 * counting MediaPlayers in STARTED state, gathered through the ShadowMediaPlayer create listener.
 */
package com.torrorex

import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Looper
import android.provider.Settings
import backend.BackendServer
import com.torrorex.voip.IncomingVoipCall
import com.torrorex.voip.VoipBridge
import com.torrorex.voip.VoipRingService
import com.torrorex.voip.VoipState
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class VoipTest {
    private val voip = "com.torrorex/voip"
    /**
     * Each test instance starts its own backend with token "t0k", the same token login stores, and
     * stopBackend closes it after the test.
     */
    private val backend = BackendServer("t0k").start()
    /**
     * The service is created once per test and never started here directly; runRingService replays
     * whatever starts the app requested.
     */
    private val ring = Robolectric.buildService(VoipRingService::class.java).create()
    private val players = mutableListOf<MediaPlayer>()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun idlePhone() {
        // These static fields can outlive a test, so visibility, call state, any ringing call and
        // the VoipBridge fields are reset first.
        VoipState.appVisible = false
        VoipState.inCall = false
        IncomingVoipCall.currentCallId?.let { IncomingVoipCall.cancel(app, it, false) }
        // Drains stopped-service records left from earlier so the check in runRingService sees
        // only new stops; count() makes the lazy sequence run.
        generateSequence { shadowOf(app).nextStoppedService }.count()
        listOf("instance" to null, "dartAttached" to false, "pendingAction" to null)
            .forEach { (field, value) -> ReflectionHelpers.setStaticField(VoipBridge::class.java, field, value) }
        // Collects every MediaPlayer created, which ringing() inspects.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // Registers the default ringtone URI with a 30 000 ms duration, so a player given that URI
        // has media the shadow can prepare.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
            ShadowMediaPlayer.MediaInfo(30_000, 0),
        )
    }

    @After
    fun stopBackend() = backend.stop()

    /**
     * commit writes at once, so a push handled right after sees the token and API base under the
     * flutter.-prefixed keys that Flutter's shared_preferences plugin uses.
     */
    private fun login() = app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
        .putString("flutter.auth.accessToken", "t0k").putString("flutter.cv.apiBase", backend.apiBase).commit()

    /**
     * Sends the broadcast a push message arrives as, addressed to this package, then idles the
     * main looper so the receiver and any work it posts run before the caller asserts.
     */
    private fun push(type: String, callId: String) {
        app.sendBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
            .putExtra("type", type).putExtra("callId", callId).putExtra("callerName", "Ravi")
            .putExtra("callType", "video").putExtra("calleeId", "u1").putExtra("declineToken", "d1"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Counts players now in STARTED, which is how these tests tell whether a ring is sounding.
     */
    private fun ringing() = players.count { shadowOf(it).state == ShadowMediaPlayer.State.STARTED }

    /** Runs what the app asked of VoipRingService: starts, and a stop destroys it, as Android would. */
    private fun runRingService(): VoipRingService {
        ring.runStarts()
        // Only one stop is looked at per call, as each step here asks for at most one.
        if (shadowOf(app).nextStoppedService != null) ring.destroy()
        return ring.get()
    }

    /**
     * The missed-call notification's text is expected to be the caller's name; null when none is
     * posted.
     */
    private fun missedCaller() = notifications.getNotification(7431)?.extras?.getString("android.text")

    @Test
    fun pushRingsUntilCancelledOrUnanswered() {
        // Not logged in, so the push starts no ring.
        push("incoming_call", "c1")
        assertNull(shadowOf(app).peekNextStartedService())
        login()
        // Logged in but with the app in view, the push again starts no ring service.
        VoipState.appVisible = true
        push("incoming_call", "c1")
        assertNull(shadowOf(app).peekNextStartedService())
        VoipState.appVisible = false

        // Logged in and in the background it rings: callType video gives "Incoming video call",
        // and the actions come Decline then Accept.
        push("incoming_call", "c1")
        val incoming = shadowOf(runRingService()).lastForegroundNotification
        assertEquals("Ravi" to "Incoming video call", incoming.extras.getString("android.title") to incoming.extras.getString("android.text"))
        assertEquals(listOf("Decline", "Accept"), incoming.actions.map { it.title })
        assertEquals(1, ringing())
        // A second push for the same callId starts nothing new.
        push("incoming_call", "c1")
        assertNull(shadowOf(app).peekNextStartedService())

        // call_cancel stops the player and leaves a missed-call notification with the caller's
        // name.
        push("call_cancel", "c1")
        runRingService()
        assertEquals(0, ringing())
        assertEquals("Ravi", missedCaller())

        // Clearing notifications lets the timeout below post a fresh missed-call notice.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        push("incoming_call", "c2")
        runRingService()
        // The unanswered ring ends between 44 and 45 seconds: at 44 s nothing is missed yet, and
        // one second later the service stops, the player stops and the missed notice appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44))
        assertNull(missedCaller())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        runRingService()
        assertEquals(0, ringing())
        assertEquals("Ravi", missedCaller())
    }

    @Test
    fun declineEndsTheRingTellsDartAndPostsToTheBackend() {
        val (controller, dart) = launch()
        dart.listen(voip)
        // With no pending action, ready answers null.
        assertNull(dart.call(voip, "ready"))
        // Pausing puts the app in the background, so the push below rings.
        controller.pause()
        login()
        push("incoming_call", "c3")
        // actions[0] is Decline.
        val decline = shadowOf(runRingService()).lastForegroundNotification.actions[0].actionIntent

        decline.send()
        idleUntil { backend.declines.isNotEmpty() }
        // The decline posts the push's callId, calleeId and declineToken to the backend.
        assertEquals(listOf(BackendServer.Decline("c3", "u1", "d1")), backend.declines)
        assertEquals(listOf("declined" to "c3"), dart.sent(voip, "onVoipAction").map { it as Map<*, *>; it["action"] to it["callId"] })
        runRingService()
        assertEquals(0, ringing())
        // A declined call leaves no missed-call notice, and a repeat push for c3 starts no ring.
        assertNull(missedCaller())
        push("incoming_call", "c3")
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun acceptAndOpenReachDartOnlyWithTheAppsOwnNonce() {
        login()
        push("incoming_call", "c4")
        // actions[1] is Accept, and its saved intent is the one that launches the activity below.
        val accept = shadowOf(runRingService()).lastForegroundNotification.actions[1].actionIntent
        val (controller, dart) = launch(shadowOf(accept).savedIntent)
        // Opening through Accept stops the ring.
        runRingService()
        assertEquals(0, ringing())
        dart.listen(voip)
        // ready hands over the accept held since launch, with isVideo true from callType video.
        val held = dart.call(voip, "ready") as Map<*, *>
        assertEquals(listOf("accept", "c4", "Ravi", true, "u1"), listOf("action", "callId", "callerName", "isVideo", "calleeId").map { held[it] })

        controller.pause()
        push("incoming_call", "c5")
        val open = shadowOf(runRingService()).lastForegroundNotification.contentIntent
        // A copy of the accept intent with another callId and a guessed voip_nonce is expected to
        // be ignored, so Dart hears nothing.
        val forged = Intent(shadowOf(accept).savedIntent).putExtra("voip_callId", "c5").putExtra("voip_nonce", "guess")
        controller.newIntent(forged)
        assertTrue(dart.sent(voip, "onVoipAction").isEmpty())
        // The notification's content intent carries the app's own nonce and reaches Dart as open;
        // unlike accept it leaves the ring playing.
        controller.newIntent(shadowOf(open).savedIntent)
        assertEquals(listOf("open" to "c5"), dart.sent(voip, "onVoipAction").map { it as Map<*, *>; it["action"] to it["callId"] })
        assertEquals(1, ringing())
    }

    @Test
    fun voipChannelShowsQueriesAndEndsTheRing() {
        val (controller, dart) = launch()
        // An empty callId is refused.
        assertEquals(false, dart.call(voip, "showIncoming", mapOf("callId" to "")))
        assertEquals(true, dart.call(voip, "showIncoming", mapOf("callId" to "c6", "callerName" to "Mia")))
        // A second show for a callId already ringing answers false.
        assertEquals(false, dart.call(voip, "showIncoming", mapOf("callId" to "c6")))
        // No callType in the arguments gives the voice wording.
        assertEquals("Incoming voice call", shadowOf(runRingService()).lastForegroundNotification.extras.getString("android.text"))
        assertEquals(true, dart.call(voip, "isRinging", mapOf("callId" to "c6")))
        assertEquals(false, dart.call(voip, "isRinging", mapOf("callId" to "")))

        // missed true ends the ring and posts the missed-call notice with the caller's name.
        dart.call(voip, "endRinging", mapOf("callId" to "c6", "missed" to true))
        runRingService()
        assertEquals(false, dart.call(voip, "isRinging", mapOf("callId" to "c6")))
        assertEquals("Mia", missedCaller())

        val fullScreen = app.getSystemService(NotificationManager::class.java)!!.canUseFullScreenIntent()
        // canUseFullScreenIntent mirrors the NotificationManager's answer.
        assertEquals(fullScreen, dart.call(voip, "canUseFullScreenIntent"))
        assertEquals(true, dart.call(voip, "clearLockScreen"))
        // While in a call, a push for a new call starts no ring, even logged in and in the
        // background.
        dart.call(voip, "setInCall", mapOf("inCall" to true))
        login()
        push("incoming_call", "c7")
        assertNull(shadowOf(app).peekNextStartedService())
        dart.call(voip, "openFullScreenIntentSettings")
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).nextStartedActivity.action)
        // Any other method on the channel answers not implemented.
        assertTrue(dart.reply(voip, "unknown").notImplemented)
        controller.pause()
    }

    @Test
    fun ringtoneChannelRingsOnceAndStops() {
        val (_, dart) = launch()
        val ringtone = "com.torrorex/ringtone"
        // A second start while ringing still answers true and makes no second player.
        assertEquals(true, dart.call(ringtone, "start"))
        assertEquals(true, dart.call(ringtone, "start"))
        assertEquals(1 to 1, players.size to ringing())
        // The single player loops and uses the ringtone audio usage.
        assertTrue(players[0].isLooping && shadowOf(players[0]).audioAttributes.usage == android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        assertEquals(true, dart.call(ringtone, "stop"))
        // stop also answers true when nothing is ringing.
        assertEquals(true, dart.call(ringtone, "stop"))
        assertEquals(0, ringing())
    }
}
