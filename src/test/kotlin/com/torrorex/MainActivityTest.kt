/*
 * Covers MainActivity's channels: caller-id permission requests and status, popup settings kept in
 * the overlay's SharedPreferences, the file picker, saving files into media collections, the reels
 * swipe detector and routing of incoming intents to Dart. Each test launches the activity with the
 * dart harness, then drives a channel or dispatches intents and touch events. It checks requested
 * permissions, started activities, stored preferences, provider rows or messages sent back.
 * Asynchronous replies and events are asserted only after the main looper has been idled.
 */
package com.torrorex

import android.Manifest.permission.*
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.MotionEvent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val callerId = "com.torrorex/callerid"

    @Test
    fun permissionCallsRequestWhatIsMissingAndReportStatus() {
        val (controller, dart) = launch()
        val activity = shadowOf(controller.get())
        // A fresh launch reports all three flags false.
        assertEquals(mapOf("phone" to false, "callLog" to false, "overlay" to false), dart.call(callerId, "status"))

        // With READ_CONTACTS already held, requestPermissions asks only for the three missing
        // permissions, in this order.
        grant(READ_CONTACTS)
        dart.call(callerId, "requestPermissions")
        assertEquals(
            listOf(READ_PHONE_STATE, READ_CALL_LOG, PROCESS_OUTGOING_CALLS),
            activity.lastRequestedPermission.requestedPermissions.toList(),
        )
        // requestAllPermissions returns true when it had something to ask, with POST_NOTIFICATIONS
        // first in the request.
        assertEquals(true, dart.call(callerId, "requestAllPermissions"))
        assertEquals(POST_NOTIFICATIONS, activity.lastRequestedPermission.requestedPermissions.first())

        // Drains started activities until nextStartedActivity returns null, so each later call
        // sees only new starts.
        fun started() = generateSequence { activity.nextStartedActivity }.map { it.action }.toList()
        dart.call(callerId, "requestOverlay")
        assertTrue(Settings.ACTION_MANAGE_OVERLAY_PERMISSION in started())

        grant(POST_NOTIFICATIONS, READ_PHONE_STATE, READ_CALL_LOG, WRITE_CONTACTS, PROCESS_OUTGOING_CALLS,
            RECEIVE_SMS, READ_SMS, SEND_SMS, READ_PHONE_NUMBERS)
        // With every permission granted and overlays allowed, requestAllPermissions returns false
        // and requestOverlay starts nothing.
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(false, dart.call(callerId, "requestAllPermissions"))
        dart.call(callerId, "requestOverlay")
        assertTrue(started().isEmpty())
        assertEquals(mapOf("phone" to true, "callLog" to true, "overlay" to true), dart.call(callerId, "status"))
    }

    @Test
    fun configAndPopupSettingsLandInTheOverlaysPreferences() {
        val (_, dart) = launch()
        // The test opens the same preferences file the overlay reads, in private mode 0.
        val prefs = app.getSharedPreferences("caller_id_bridge", 0)
        assertEquals(
            mapOf("incoming" to true, "outgoing" to true, "scope" to "all", "durationSec" to 30),
            dart.call(callerId, "getPopupSettings"),
        )
        dart.call(callerId, "syncConfig", mapOf("apiBase" to "http://h", "accessToken" to "a", "refreshToken" to "r"))
        // A partial update: incoming, not passed, keeps true while the other three keys are
        // replaced.
        dart.call(callerId, "setPopupSettings", mapOf("outgoing" to false, "scope" to "unknown", "durationSec" to 5))
        assertEquals("a", prefs.getString("accessToken", null))
        assertEquals(
            mapOf("incoming" to true, "outgoing" to false, "scope" to "unknown", "durationSec" to 5),
            dart.call(callerId, "getPopupSettings"),
        )

        // clearConfig is expected to empty the whole file, including tokens and popup settings.
        dart.call(callerId, "clearConfig")
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun pickFileCopiesThePickOrAnswersCancelAndBusy() {
        // The space in the document name checks sanitizing: the copy is expected as
        // "my_report.pdf".
        val uri = document("my report.pdf", "hello")
        val (controller, dart) = launch()
        val activity = shadowOf(controller.get())

        // send does not wait for a reply, so the first pick stays pending and a second pickFile
        // gets busy.
        val pick = dart.send("com.torrorex/file_pick", "pickFile")
        assertEquals("busy", dart.reply("com.torrorex/file_pick", "pickFile").error)
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The reply arrives asynchronously after the result, so the looper idles until it is set;
        // "hello" gives size 5.
        idleUntil { pick.reply != null }
        val picked = pick.reply!!.value as Map<*, *>
        assertEquals("my_report.pdf", picked["name"])
        assertEquals(5L, picked["size"])
        assertEquals("hello", File(picked["path"] as String).readText())

        val cancelled = dart.send("com.torrorex/file_pick", "pickFile")
        // Cancelling answers success with a null value and no error.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.reply!!.value == null && cancelled.reply!!.error == null)
    }

    @Test
    fun galleryInsertsIntoTheCollectionOfTheMime() {
        val columns = "(_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, relative_path TEXT, is_pending INTEGER)"
        // Three tables under the "media" authority stand in for the images, video and downloads
        // collections.
        val media = deviceProvider("media", "CREATE TABLE external_images_media $columns",
            "CREATE TABLE external_video_media $columns", "CREATE TABLE external_downloads $columns")
        val source = File(app.cacheDir, "scan.jpg").apply { writeText("jpeg") }
        val (_, dart) = launch()
        val gallery = "com.torrorex/gallery"

        // The mime picks the collection and folder: an image goes to Pictures, video/mp4 to Movies
        // and application/pdf to Download. A missing source path returns false.
        assertEquals(true, dart.call(gallery, "saveImage", mapOf("path" to source.path, "name" to "scan 1.jpg")))
        assertEquals(true, dart.call(gallery, "saveMedia", mapOf("path" to source.path, "name" to "clip.mp4", "mime" to "video/mp4")))
        assertEquals(true, dart.call(gallery, "saveMedia", mapOf("path" to source.path, "name" to "doc.pdf", "mime" to "application/pdf")))
        assertEquals(false, dart.call(gallery, "saveImage", mapOf("path" to "/missing.jpg")))

        // Reads only the first row; each table receives exactly one insert.
        fun row(table: String) = media.db.rawQuery("SELECT _display_name, relative_path, is_pending FROM $table", null)
            .use { c -> c.moveToFirst(); listOf(c.getString(0), c.getString(1), c.getInt(2)) }
        assertEquals(listOf("scan_1.jpg", "Pictures/Caller Value", 0), row("external_images_media"))
        assertEquals(listOf("clip.mp4", "Movies/Caller Value", 0), row("external_video_media"))
        assertEquals(listOf("doc.pdf", "Download/Caller Value", 0), row("external_downloads"))
        // The bytes were written through the provider, so reading images/media/1 returns the
        // source text.
        val saved = app.contentResolver.openInputStream(Uri.parse("content://media/external/images/media/1"))!!
        assertEquals("jpeg", saved.use { it.readBytes().decodeToString() })
    }

    @Test
    fun reelsSwipeReportsVerticalSwipesAndTapsInTheBand() {
        val (controller, dart) = launch()
        val swipe = "com.torrorex/reels_swipe"
        dart.listen(swipe)
        fun gesture(vararg points: Triple<Int, Float, Float>) = points.forEach { (action, x, y) ->
            controller.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
        fun down(y: Float) = Triple(MotionEvent.ACTION_DOWN, 100f, y)
        fun move(x: Float, y: Float) = Triple(MotionEvent.ACTION_MOVE, x, y)
        fun up(x: Float, y: Float) = Triple(MotionEvent.ACTION_UP, x, y)

        // Before setActive, even a long upward swipe reports nothing.
        gesture(down(400f), move(100f, 200f), up(100f, 200f))
        assertTrue(dart.received[swipe] == null)

        dart.call(swipe, "setActive", mapOf("active" to true))
        dart.call(swipe, "setTapBand", mapOf("top" to 100.0, "bottom" to 500.0))
        // Traces: 400 to 100 upward gives "next"; 200 to 400 downward gives "prev"; a 200 px
        // sideways drift with a 20 px drop gives nothing. A 1 px move at y 300 inside the 100–500
        // band is a tap, while the tap at 600 lies outside it.
        gesture(down(400f), move(100f, 200f), move(100f, 100f), up(100f, 100f))
        gesture(down(200f), move(100f, 400f), up(100f, 400f))
        gesture(down(400f), move(300f, 420f), up(300f, 420f))
        gesture(down(300f), up(101f, 301f))
        gesture(down(600f), up(100f, 600f))
        assertEquals(listOf("next", "prev"), dart.sent(swipe, "swipe").map { (it as Map<*, *>)["dir"] })
        assertEquals(1, dart.sent(swipe, "tap").size)
    }

    @Test
    fun incomingIntentsReachDart() {
        val (controller, dart) = launch()
        // Listening on three channels captures what the activity sends to Dart.
        listOf("com.torrorex/sms", "com.torrorex/phone_call", callerId).forEach(dart::listen)
        // Expected: SENDTO takes its body from EXTRA_TEXT, not the URI query; DIAL decodes
        // "%2B1%20555" to "+1 555"; CALL_BUTTON gives an empty number; the https VIEW sends
        // nothing.
        val intents = listOf(
            Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+15551234567?body=x")).putExtra(Intent.EXTRA_TEXT, "Hi"),
            Intent(Intent.ACTION_DIAL, Uri.parse("tel:%2B1%20555")),
            Intent(Intent.ACTION_CALL_BUTTON),
            Intent(Intent.ACTION_VIEW, Uri.parse("tel:123")),
            Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")),
        )
        // Only the first four intents must resolve to MainActivity through its intent filters.
        intents.take(4).forEach {
            assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(it, 0)?.activityInfo?.name)
        }
        intents.forEach { controller.newIntent(it) }
        // overlay_block maps to openOverlayAction with action "block", edit_caller_value to
        // openTorroRexEditor, and an unknown cv_action sends nothing.
        controller.newIntent(Intent().putExtra("cv_action", "overlay_block").putExtra("cv_phone", "555"))
        controller.newIntent(Intent().putExtra("cv_action", "edit_caller_value").putExtra("cv_phone", "556"))
        controller.newIntent(Intent().putExtra("cv_action", "unknown").putExtra("cv_phone", "557"))
        idleUntil { true }

        assertEquals(listOf(mapOf("address" to "+15551234567", "body" to "Hi")), dart.sent("com.torrorex/sms", "openSmsCompose"))
        assertEquals(listOf("+1 555", "", "123"), dart.sent("com.torrorex/phone_call", "openDialpad").map { (it as Map<*, *>)["number"] })
        assertEquals(listOf(mapOf("action" to "block", "phone" to "555")), dart.sent(callerId, "openOverlayAction"))
        assertEquals(listOf(mapOf("phone" to "556")), dart.sent(callerId, "openTorroRexEditor"))
    }
}
