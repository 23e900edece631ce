/*
 * Checks the chat-app channel and the PlatformApiCalls wrappers. The first test installs a package
 * and an icon into Robolectric's package manager, then expects the channel to list it with a label
 * and icon and to open a chat only for a listed package and a number with digits. The second test
 * calls each wrapper and checks the built object or the shadow state of the activity or service it
 * acted on.
 */
package com.torrorex

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import com.dexterous.flutterlocalnotifications.ForegroundService
import com.hiennv.flutter_callkit_incoming.CallkitIncomingActivity
import com.torrorex.callerid.CallerIdOverlayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OthersTest {
    @Test
    fun whatsappListsInstalledVariantsAndOpensAChat() {
        val (controller, dart) = launch()
        val whatsapp = "com.torrorex/whatsapp"
        // With no matching package installed, the target list is empty.
        assertEquals(emptyList<Any>(), dart.call(whatsapp, "whatsappTargets"))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.whatsapp.w4b"
            applicationInfo = ApplicationInfo().apply { packageName = "com.whatsapp.w4b" }
        })
        shadowOf(app.packageManager).setApplicationIcon("com.whatsapp.w4b", ColorDrawable(Color.GREEN))
        // Exactly one target is expected, carrying its label and a non-empty icon string.
        val target = (dart.call(whatsapp, "whatsappTargets") as List<*>).single() as Map<*, *>
        assertEquals("com.whatsapp.w4b" to "WhatsApp Business", target["package"] to target["label"])
        assertTrue((target["iconPng"] as String).isNotEmpty())

        // Only digits of the number are kept, so "+44 (20) 7946" becomes 44207946 in the chat
        // link, targeted at the chosen package.
        assertEquals(true, dart.call(whatsapp, "openWhatsapp", mapOf("package" to "com.whatsapp.w4b", "number" to "+44 (20) 7946")))
        val chat = shadowOf(controller.get()).nextStartedActivity
        assertEquals("https://wa.me/44207946" to "com.whatsapp.w4b", chat.dataString to chat.`package`)
        // An unlisted package and a number without digits both return false.
        assertEquals(false, dart.call(whatsapp, "openWhatsapp", mapOf("package" to "com.evil", "number" to "1")))
        assertEquals(false, dart.call(whatsapp, "openWhatsapp", mapOf("package" to "com.whatsapp", "number" to "none")))
        // With activity checks on, an unresolvable chat intent must make the call return false
        // rather than throw.
        shadowOf(app).checkActivities(true)
        assertEquals(false, dart.call(whatsapp, "openWhatsapp", mapOf("package" to "com.whatsapp", "number" to "1")))
    }

    @Test
    fun outlinedPlatformCallsRun() {
        // Each builder is expected to pass its arguments through to the built object.
        assertEquals("calls", PlatformApiCalls.newNotificationBuilder(app, "calls").build().channelId)
        assertEquals(4, PlatformApiCalls.newNotificationChannel("id", "Calls", 4).importance)
        assertEquals("g", PlatformApiCalls.newNotificationChannelGroup("g", "Group").id)
        assertEquals(AudioManager.AUDIOFOCUS_GAIN,
            PlatformApiCalls.newAudioFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN).build().focusGain)
        val callback = object : RecognitionSupportCallback {
            override fun onSupportResult(recognitionSupport: RecognitionSupport) = Unit
            override fun onError(error: Int) = Unit
        }
        // The conversion is expected to return the same instance.
        assertSame(callback, PlatformApiCalls.toRecognitionSupportCallback(callback))
        PlatformApiCalls.noOp()
        PlatformApiCalls.noOp1()
        PlatformApiCalls.noOp2()

        val callkit = Robolectric.buildActivity(CallkitIncomingActivity::class.java).setup().get()
        val received = mutableListOf<String?>()
        // The broadcast is scoped to the app package, and the looper idles until the unexported
        // receiver gets it.
        PlatformApiCalls.registerReceiver(callkit, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received += intent.action }
        }, IntentFilter("ping"), Context.RECEIVER_NOT_EXPORTED)
        app.sendBroadcast(Intent("ping").setPackage(app.packageName))
        idleUntil { received.isNotEmpty() }
        PlatformApiCalls.setShowWhenLocked(callkit, true)
        PlatformApiCalls.setTurnScreenOn(callkit, true)
        assertTrue(shadowOf(callkit).showWhenLocked && shadowOf(callkit).turnScreenOn)

        val notification = Notification.Builder(app, "calls").build()
        val overlay = Robolectric.buildService(CallerIdOverlayService::class.java).create().get()
        // Each service records its own foreground id, so ids 5 and 6 show the call reached both
        // services.
        PlatformApiCalls.startForeground(overlay, 5, notification, 0)
        val foreground = Robolectric.buildService(ForegroundService::class.java).create().get()
        PlatformApiCalls.startForeground(foreground, 6, notification, 0)
        assertEquals(5 to 6, shadowOf(overlay).lastForegroundNotificationId to shadowOf(foreground).lastForegroundNotificationId)
    }
}
