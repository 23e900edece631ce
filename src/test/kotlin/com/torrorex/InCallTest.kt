/*
 * Drives the in-call service, the OngoingCall tracker and the phone-call channels with real
 * android.telecom.Call objects whose telecom adapter is a dynamic proxy, so each command the app
 * sends to a call is logged as "number:method" in telecom instead of reaching a system service.
 * Tests add and remove calls through the service, change states through the Robolectric shadow,
 * then check the single ongoing-call notification, caller-id overlay service starts, which call
 * holds focus and the snapshots streamed to Dart. The @Before step clears the tracked call so one
 * test's calls cannot carry into the next.
 */
package com.torrorex

import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.telecom.Call
import android.telecom.CallAudioState
import com.torrorex.callerid.CallerIdOverlayService
import com.torrorex.phone.OngoingCall
import com.torrorex.phone.TorroRexInCallService
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class InCallTest {
    /** What the app asked telecom to do, as "number:command". */
    private val telecom = mutableListOf<String>()

    /** A telecom call whose commands land in [telecom]. */
    private fun call(state: Int, number: String): Call {
        // The adapter interfaces are hidden, so they are loaded by name. The proxy logs the method
        // name, ignores arguments and returns null, which suffices for commands that return
        // nothing.
        val adapterType = Class.forName("com.android.internal.telecom.IInCallAdapter")
        val binder = Proxy.newProxyInstance(adapterType.classLoader, arrayOf(adapterType)) { _, method, _ ->
            telecom += "$number:${method.name}"
            null
        }
        // Call's constructor is not public, so ReflectionHelpers invokes it with a null Phone, the
        // number as call id, the wrapped adapter, the app package and the trailing int as given.
        val adapterClass = Class.forName("android.telecom.InCallAdapter")
        val adapter = ReflectionHelpers.callConstructor(adapterClass, ClassParameter(adapterType, binder))
        return ReflectionHelpers.callConstructor(
            Call::class.java, ClassParameter(Class.forName("android.telecom.Phone"), null),
            ClassParameter(String::class.java, number), ClassParameter(adapterClass, adapter),
            ClassParameter(String::class.java, app.packageName), ClassParameter(Int::class.java, 34),
        ).also {
            // The handle is tel:number, so code reading call details sees the same number used as
            // the call id and in the telecom log.
            shadowOf(it).setDetails(CallDetailsBuilder.newBuilder().setHandle(Uri.parse("tel:$number")).build())
            shadowOf(it).setState(state)
        }
    }

    /**
     * setState only changes what getState returns; triggerStateChanged also fires registered
     * callbacks, which the tracker and the service react to.
     */
    private fun changeState(call: Call, state: Int) {
        shadowOf(call).setState(state)
        shadowOf(call).triggerStateChanged(state)
    }

    /**
     * A getter, so each read fetches the notification manager's shadow afresh.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * OngoingCall is reached without an instance, so its tracked call would outlive a test unless
     * cleared here.
     */
    @Before
    fun noCalls() = OngoingCall.setCall(null)

    @Test
    fun inCallServiceTracksCallsAndKeepsOneNotification() {
        val service = Robolectric.buildService(TorroRexInCallService::class.java).create().get()
        val ringing = call(Call.STATE_RINGING, "5550001")
        // A ringing call is expected to start the caller-id SHOW service with its number and to
        // post notification 7420 with Answer and Decline actions plus a full-screen intent.
        service.onCallAdded(ringing)
        val show = shadowOf(app).nextStartedService
        assertEquals("com.torrorex.callerid.SHOW" to "5550001", show.action to show.getStringExtra("number"))
        val incoming = notifications.getNotification(7420)
        assertEquals(listOf("Answer", "Decline"), incoming.actions.map { it.title })
        assertTrue(incoming.fullScreenIntent != null)

        // Going active replaces the same notification id with an "Ongoing call" title and no
        // actions, so one notification is reused for every call state.
        changeState(ringing, Call.STATE_ACTIVE)
        assertEquals("Ongoing call", notifications.getNotification(7420).extras.getString("android.title"))
        assertNull(notifications.getNotification(7420).actions)

        val dialing = call(Call.STATE_DIALING, "5550002")
        service.onCallAdded(dialing)
        // A dialing call is expected to bring up the in-call activity through ACTION_INCALL.
        assertEquals(TorroRexInCallService.ACTION_INCALL, shadowOf(app).nextStartedActivity.action)
        // With the first call gone, the remaining dialing call's number becomes the notification
        // text; removing the last call cancels notification 7420 and sends DISMISS to the overlay.
        service.onCallRemoved(ringing)
        assertEquals("5550002", notifications.getNotification(7420).extras.getString("android.text"))
        service.onCallRemoved(dialing)
        assertNull(notifications.getNotification(7420))
        assertEquals("com.torrorex.callerid.DISMISS", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun focusFollowsRingingActiveDialingHeldAndALoneHeldCallResumesButAUserHoldSticks() {
        // Focus trace: the held call is focused while alone, a ringing call takes focus over both
        // others, and once it is removed the active call wins over the held one. Reshuffling focus
        // sends no telecom commands.
        val held = call(Call.STATE_HOLDING, "1")
        val active = call(Call.STATE_ACTIVE, "2")
        OngoingCall.addCall(held)
        assertEquals(held, OngoingCall.call)
        OngoingCall.addCall(active)
        val ringing = call(Call.STATE_RINGING, "3")
        OngoingCall.addCall(ringing)
        assertEquals(ringing, OngoingCall.call)
        OngoingCall.removeCall(ringing)
        assertEquals(active, OngoingCall.call)
        assertTrue(telecom.isEmpty())

        // When the active call disconnects, the lone held call is expected to be unheld
        // automatically.
        changeState(active, Call.STATE_DISCONNECTED)
        assertEquals(listOf("1:unholdCall"), telecom)
        assertEquals(held, OngoingCall.call)

        // After the user holds through OngoingCall.hold(true), the later HOLDING state must not
        // trigger an unhold; only holdCall is added.
        changeState(held, Call.STATE_ACTIVE)
        OngoingCall.hold(true)
        changeState(held, Call.STATE_HOLDING)
        assertEquals(listOf("1:unholdCall", "1:holdCall"), telecom)
    }

    @Test
    fun phoneCallChannelDrivesTheCallsAndStreamsSnapshots() {
        val (_, dart) = launch()
        val phone = "com.torrorex/phone_call"
        val events = "com.torrorex/phone_call_events"
        // Listening before any call exists is expected to emit one snapshot with present false.
        dart.listen(events)
        dart.call(events, "listen")
        idleUntil { true }
        assertEquals(listOf(mapOf("present" to false)), dart.sent(events, "success"))

        val service = Robolectric.buildService(TorroRexInCallService::class.java).create().get()
        val active = call(Call.STATE_ACTIVE, "100")
        val held = call(Call.STATE_HOLDING, "200")
        service.onCallAdded(active)
        service.onCallAdded(held)
        dart.call(phone, "setMuted", mapOf("muted" to true))
        dart.call(phone, "setSpeaker", mapOf("on" to true))
        // Mute and speaker go through the service's audio state; the current state is fed back in
        // so listeners see the change.
        service.onCallAudioStateChanged(service.callAudioState)
        val snapshot = dart.call(phone, "currentCall") as Map<*, *>
        // The snapshot describes the focused call 100 and the second call 200, with callCount 2.
        assertEquals(listOf("100", "active", true, true, 2, true, "200", "held"), listOf("number", "state", "muted",
            "speaker", "callCount", "hasSecond", "secondNumber", "secondState").map { snapshot[it] })
        idleUntil { true }
        assertEquals(snapshot, dart.sent(events, "success").last())

        // Expected log: setHold holds call 100 and swap unholds 200, yet DTMF and hangup still
        // target 100. "57" yields a single play and stop pair, while the empty digit sends
        // nothing.
        dart.call(phone, "setHold", mapOf("hold" to true))
        dart.call(phone, "swap")
        dart.call(phone, "sendDtmf", mapOf("digit" to "57"))
        dart.call(phone, "sendDtmf", mapOf("digit" to ""))
        dart.call(phone, "hangup")
        assertEquals(listOf("100:holdCall", "200:unholdCall", "100:playDtmfTone", "100:stopDtmfTone", "100:disconnectCall"), telecom)

        telecom.clear()
        // Hangup on a call that was just answered is still expected to reject rather than
        // disconnect, per the log.
        service.onCallAdded(call(Call.STATE_RINGING, "300"))
        dart.call(phone, "answer")
        dart.call(phone, "hangup")
        assertEquals(listOf("300:answerCall", "300:rejectCall"), telecom)
        // The speaker route chosen earlier is expected to persist across calls.
        assertEquals(CallAudioState.ROUTE_SPEAKER, service.callAudioState.route)
    }

    @Test
    fun defaultDialerRole() {
        val (controller, dart) = launch()
        val phone = "com.torrorex/phone_call"
        val roles = shadowOf(app.getSystemService(RoleManager::class.java))
        roles.addAvailableRole(RoleManager.ROLE_DIALER)
        // With the role available but not held, the request returns false and starts
        // ACTION_REQUEST_ROLE for a result; once held, isDefaultDialer turns true.
        assertEquals(false, dart.call(phone, "requestDefaultDialer"))
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(controller.get()).nextStartedActivityForResult.intent.action)
        roles.addHeldRole(RoleManager.ROLE_DIALER)
        assertEquals(true, dart.call(phone, "isDefaultDialer"))
    }

    @Test
    fun notificationAnswerAndDeclineReachTheRingingCall() {
        val (controller, _) = launch()
        val service = Robolectric.buildService(TorroRexInCallService::class.java).create().get()
        service.onCallAdded(call(Call.STATE_RINGING, "400"))
        // Drops the SHOW start so the next started service checked is the one caused by answering.
        shadowOf(app).clearStartedServices()
        val (answer, decline) = notifications.getNotification(7420).actions.map { it.actionIntent }
        // A bare ACTION_ANSWER_CALL intent built here is expected to do nothing; only the
        // notification's own pending intent, delivered next, answers the call.
        controller.newIntent(Intent(app, MainActivity::class.java).setAction(TorroRexInCallService.ACTION_ANSWER_CALL))
        assertTrue(telecom.isEmpty())

        controller.newIntent(shadowOf(answer).savedIntent)
        assertEquals(listOf("400:answerCall"), telecom)
        assertEquals("com.torrorex.callerid.DISMISS", shadowOf(app).nextStartedService.action)

        // Decline is sent as a pending intent and needs the main looper idled; it rejects call 400
        // and starts the overlay service by component.
        decline.send()
        idleUntil { true }
        assertEquals(listOf("400:answerCall", "400:rejectCall"), telecom)
        assertEquals(CallerIdOverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
