package com.torrorex

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_PHONE_STATE
import android.content.Intent
import android.os.Looper
import android.provider.ContactsContract
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.Button
import backend.BackendServer
import com.torrorex.callerid.CallerCache
import com.torrorex.callerid.CallerIdOverlayService
import com.torrorex.callerid.FlowLayout
import com.torrorex.callerid.IncomingCallReceiver
import java.time.Duration
import keystore.AndroidKeyStoreStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CallerIdTest {
    private val backend = BackendServer("t0k").start()
    private val overlay = Robolectric.buildService(CallerIdOverlayService::class.java).create()
    private val callerId = "com.torrorex/callerid"

    @Before
    fun phoneWithOverlayPermission() {
        AndroidKeyStoreStub.install()
        ReflectionHelpers.setStaticField(CallerCache::class.java, "instance", null)
        IncomingCallReceiver.lastNumber = null
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After
    fun stopBackend() = backend.stop()

    private fun phoneState(state: String, number: String? = null, extras: Intent.() -> Unit = {}) =
        broadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number).apply(extras))

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun starts() = generateSequence { shadowOf(app).nextStartedService }
        .map { listOf(it.action?.substringAfterLast('.'), it.getStringExtra("number"), it.getStringExtra("direction"), it.getIntExtra("sim_slot", -9)) }
        .toList()

    private fun card() = overlayViews().singleOrNull()?.let(::texts)

    @Test
    fun callBroadcastsBecomeShowAndDismissOnce() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+1 555 123 4567") { putExtra("slot", 1) }
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234567")
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234567") { putExtra("slot", 7) }
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234567")
        assertEquals(listOf(
            listOf("SHOW", "+1 555 123 4567", "incoming", 1), listOf("DISMISS", null, null, -9),
            listOf("SHOW", "5551234567", "incoming", -1), listOf("DISMISS", null, null, -9),
            listOf("SHOW", "5551234567", "incoming", -1),
        ), starts())

        grant(READ_PHONE_STATE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(2).buildSubscriptionInfo())
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        broadcast(Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, " 555 ").putExtra("subscription", 3))
        broadcast(Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "555"))
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        broadcast(Intent(IncomingCallReceiver.ACTION_TEST_SHOW).putExtra("number", "555"))
        assertEquals(listOf(
            listOf("DISMISS", null, null, -9), listOf("SHOW", "555", "outgoing", 2), listOf("SHOW", "555", "incoming", -1),
        ), starts())
    }

    @Test
    fun cardShowsTheCallerFromTheBackendThenFromTheCache() {
        val (_, dart) = launch()
        dart.call(callerId, "syncConfig", mapOf("apiBase" to backend.apiBase, "accessToken" to "t0k"))
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+1 (555) 123-4567") { putExtra("slot", 0) }
        overlay.runStarts()
        idleUntil { card()!!.contains("Asha Verma") }
        assertEquals(listOf("Incoming call · SIM 1", "Close", "Asha Verma", "+1 (555) 123-4567"), card()!!.take(4))
        assertTrue(card()!!.containsAll(listOf("TorroRex: 4.8", "Edit", "Electrician", "Pune", "Profile", "Message", "Block", "Chat")))
        assertNotNull(shadowOf(overlay.get()).lastForegroundNotification)

        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        overlay.runStarts()
        assertNull(card())
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf)
        assertTrue(shadowOf(overlay.get()).isForegroundStopped)

        backend.stop()
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+1 (555) 123-4567")
        overlay.runStarts()
        assertEquals("Asha Verma", card()!![2])

        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        dart.call(callerId, "syncConfig", mapOf("apiBase" to backend.apiBase, "accessToken" to "wrong"))
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "9876543210")
        overlay.runStarts()
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Incoming call", "Close", "9876543210", "Profile", "Message", "Block", "Chat"), card())
    }

    @Test
    fun spamCallerIsFlaggedAndClearConfigStopsLookups() {
        val (_, dart) = launch()
        dart.call(callerId, "syncConfig", mapOf("apiBase" to backend.apiBase, "accessToken" to "t0k"))
        broadcast(Intent(IncomingCallReceiver.ACTION_TEST_SHOW).putExtra("number", "09876543210"))
        overlay.runStarts()
        idleUntil { card()!!.contains("Reported as spam") }
        assertTrue(card()!!.containsAll(listOf("Quick Loans Ltd", "TorroRex: 1.2", "Mumbai")))
        assertFalse(card()!!.contains("null"))

        dart.call(callerId, "clearConfig")
        broadcast(Intent(IncomingCallReceiver.ACTION_TEST_SHOW).putExtra("number", "5551234567"))
        overlay.runStarts()
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(card()!!.contains("Asha Verma"))
    }

    @Test
    fun popupSettingsAndOverlayPermissionDecideWhetherACardShows() {
        val (_, dart) = launch()
        fun show(number: String, direction: String): List<String>? {
            overlay.withIntent(Intent(app, CallerIdOverlayService::class.java).setAction("com.torrorex.callerid.SHOW")
                .putExtra("number", number).putExtra("direction", direction)).startCommand(0, 0)
            return card()
        }
        assertEquals("Outgoing call", show("555", "outgoing")!![0])
        dart.call(callerId, "setPopupSettings", mapOf("outgoing" to false))
        assertNull(show("555", "outgoing"))
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf)
        assertEquals("Incoming call", show("555", "incoming")!![0])

        val book = deviceProvider(ContactsContract.AUTHORITY, "CREATE TABLE phone_lookup (_id INTEGER PRIMARY KEY, filter TEXT)")
        book.db.execSQL("INSERT INTO phone_lookup VALUES (1, '5550009999')")
        grant(READ_CONTACTS)
        dart.call(callerId, "setPopupSettings", mapOf("scope" to "unknown"))
        assertNull(show("5550009999", "incoming"))
        assertNotNull(show("5550001111", "incoming"))

        dart.call(callerId, "setPopupSettings", mapOf("incoming" to false))
        assertNull(show("5550001111", "incoming"))
        dart.call(callerId, "setPopupSettings", emptyMap<String, Any>())
        ShadowSettings.setCanDrawOverlays(false)
        assertNull(show("5550001111", "incoming"))
    }

    @Test
    fun cardButtonsReachDartAndTheCardClosesItself() {
        val (controller, dart) = launch()
        dart.listen(callerId)
        dart.call(callerId, "setPopupSettings", mapOf("durationSec" to 3))
        broadcast(Intent(IncomingCallReceiver.ACTION_TEST_SHOW).putExtra("number", "5550002222"))
        overlay.runStarts()
        val block = overlayViews().single().touchables.filterIsInstance<Button>().single { it.text == "Block" }
        block.performClick()
        assertNull(card())
        controller.newIntent(shadowOf(app).nextStartedActivity)
        assertEquals(listOf(mapOf("action" to "block", "phone" to "5550002222")), dart.sent(callerId, "openOverlayAction"))

        broadcast(Intent(IncomingCallReceiver.ACTION_TEST_SHOW).putExtra("number", "5550002222"))
        overlay.runStarts()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNotNull(card())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(card())
    }

    @Test
    fun chipRowsWrapAtTheSameChildInMeasureAndLayout() {
        val chips = FlowLayout(app)
        repeat(2) { chips.addView(View(app), ViewGroup.MarginLayoutParams(100, 10).apply { rightMargin = 20 }) }
        chips.measure(MeasureSpec.makeMeasureSpec(230, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        chips.layout(0, 0, 230, chips.measuredHeight)
        assertEquals(20, chips.measuredHeight)
        assertEquals(0 to 10, chips.getChildAt(1).left to chips.getChildAt(1).top)
    }

    @Test
    fun cacheExpiresAfterSevenDaysAndKeepsTheFiveHundredMostRecent() {
        val cache = CallerCache.get(app)
        fun entry(name: String, writtenAt: Long = 0) = CallerCache.Entry(name, "1", null, null, null, false, writtenAt)
        val day = 24 * 60 * 60 * 1000L
        cache.put("09876543210", entry("Fresh", System.currentTimeMillis() - 6 * day))
        cache.put("+91 98765 43211", entry("Stale", System.currentTimeMillis() - 8 * day))
        assertEquals("Fresh", cache.get("+919876543210")?.name)
        assertNull(cache.get("9876543211"))

        (0 until 499).forEach {
            cache.put("5550${"%06d".format(it)}", entry("n$it"))
            ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        }
        assertEquals("Fresh", cache.get("+919876543210")?.name)
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        cache.put("5559999999", entry("newest"))
        assertNull(cache.get("5550000000"))
        assertEquals("n1", cache.get("5550000001")?.name)
        assertEquals("Fresh", cache.get("9876543210")?.name)
    }
}
