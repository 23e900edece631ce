package com.torrorex

import android.Manifest.permission.*
import android.app.role.RoleManager
import android.net.Uri
import android.provider.Settings
import android.telecom.Call
import android.telephony.SubscriptionManager
import com.torrorex.blocking.CallBlockScreeningService
import com.torrorex.callerid.CallerIdOverlayService
import keystore.AndroidKeyStoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class CallLogAndBlockingTest {
    private val callLog = "com.torrorex/calllog"
    private val block = "com.torrorex/callblock"

    @Test
    fun callLogListsNewestFirstWithTypeNamesSlotsAndLimit() {
        val store = deviceProvider("call_log", "CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, " +
            "type INTEGER, date INTEGER, duration INTEGER, name TEXT, subscription_id TEXT)")
        store.db.execSQL("INSERT INTO calls (number, type, date, duration, name, subscription_id) VALUES " +
            "('101', 1, 1, 10, 'Ann', '3'), ('102', 2, 2, 20, ' ', '8991'), ('103', 3, 3, 0, NULL, '9'), " +
            "('104', 4, 4, 0, NULL, NULL), ('105', 5, 5, 0, NULL, NULL), ('106', 6, 6, 0, NULL, NULL), " +
            "('107', 7, 7, 0, NULL, NULL)")
        val (_, dart) = launch()
        assertEquals(mapOf("granted" to false), dart.call(callLog, "callLogPermissionStatus"))
        assertEquals(emptyList<Any>(), dart.call(callLog, "getCallLog"))

        grant(READ_CALL_LOG, READ_PHONE_STATE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(3).setIccId("8991").setSimSlotIndex(1).buildSubscriptionInfo(),
        )
        val rows = (dart.call(callLog, "getCallLog") as List<*>).map { it as Map<*, *> }
        assertEquals(listOf("unknown", "blocked", "rejected", "voicemail", "missed", "outgoing", "incoming"), rows.map { it["type"] })
        assertEquals(listOf(-1, 1, 1), rows.takeLast(3).map { it["simSlot"] })
        assertEquals(listOf(null, "Ann"), rows.takeLast(2).map { it["name"] })
        assertEquals(mapOf("granted" to true), dart.call(callLog, "callLogPermissionStatus"))
        assertEquals(listOf("107", "106"), (dart.call(callLog, "getCallLog", mapOf("limit" to 2)) as List<*>).map { (it as Map<*, *>)["number"] })
        assertEquals(1, (dart.call(callLog, "getCallLog", mapOf("limit" to 0)) as List<*>).size)
    }

    @Test
    fun blockListMatchesOnTheLastTenDigits() {
        val (controller, dart) = launch()
        dart.call(block, "block", mapOf("phone" to "+1 (555) 123-4567"))
        dart.call(block, "block", mapOf("phone" to ""))
        assertEquals(true, dart.call(block, "isBlocked", mapOf("phone" to "5551234567")))
        assertEquals(false, dart.call(block, "isBlocked", mapOf("phone" to "5551234568")))
        dart.call(block, "block", mapOf("phone" to "555-123-4567"))
        dart.call(block, "block", mapOf("phone" to "12345"))
        assertEquals(listOf("12345", "555-123-4567"), dart.call(block, "list"))
        dart.call(block, "unblock", mapOf("phone" to "+15551234567"))
        assertEquals(false, dart.call(block, "isBlocked", mapOf("phone" to "555 123 4567")))
        assertEquals(listOf("12345"), dart.call(block, "list"))

        val roles = shadowOf(app.getSystemService(RoleManager::class.java))
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        assertEquals(false, dart.call(block, "requestRole"))
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(controller.get()).nextStartedActivityForResult.intent.action)
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        assertEquals(true, dart.call(block, "hasRole"))
        dart.call(block, "requestRole")
        assertNull(shadowOf(controller.get()).nextStartedActivityForResult)
    }

    @Test
    fun screeningRejectsBlockedCallersAndShowsTheCardForOthers() {
        AndroidKeyStoreStub.install()
        ShadowSettings.setCanDrawOverlays(true)
        val (_, dart) = launch()
        dart.call(block, "block", mapOf("phone" to "+15550001111"))
        val screening = Robolectric.buildService(CallBlockScreeningService::class.java).create().get()
        fun screen(number: String, direction: Int = Call.Details.DIRECTION_INCOMING) = screening.onScreenCall(
            CallDetailsBuilder.newBuilder().setHandle(Uri.parse("tel:$number")).setCallDirection(direction).build(),
        ).let { shadowOf(screening).lastRespondToCallInput.get().callResponse }

        val blocked = screen("5550001111")
        assertTrue(blocked.disallowCall && blocked.rejectCall && blocked.skipNotification && !blocked.skipCallLog)
        assertNull(shadowOf(app).peekNextStartedService())

        assertFalse(screen("5550002222", Call.Details.DIRECTION_OUTGOING).disallowCall)
        assertNull(shadowOf(app).peekNextStartedService())

        assertFalse(screen("5550002222").disallowCall)
        Robolectric.buildService(CallerIdOverlayService::class.java).create().runStarts()
        val card = overlayViews().single()
        assertTrue(texts(card).contains("5550002222"))
    }
}
