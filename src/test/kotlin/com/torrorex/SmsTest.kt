/*
 * Tests the com.torrorex/sms method channel and the SMS and share entry points under Robolectric,
 * with the Dart side played by the object launch returns: it calls channel methods and reads what
 * the platform sent back. Before each test, seedStore rebuilds an sms table with four rows and
 * grants READ_SMS, so every case starts from the same store. Store writes are expected to succeed
 * only while the app holds ROLE_SMS, which holdSmsRole sets on the RoleManager shadow; until then
 * the same calls return 0 or leave no row. Incoming messages arrive as SMS_RECEIVED broadcasts
 * carrying PDUs that deliverPdu builds.
 */
package com.torrorex

import android.Manifest.permission.*
import android.app.role.RoleManager
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import provider.DeviceProvider

@RunWith(RobolectricTestRunner::class)
class SmsTest {
    private val sms = "com.torrorex/sms"
    private lateinit var store: DeviceProvider

    @Before
    fun seedStore() {
        // The rows get _id 1 to 4 in insertion order, and type 1 is an inbox and 2 a sent message,
        // as in Telephony.Sms. Rows 1 to 3 are one number written two ways, with 1 and 3 unread,
        // and row 4 is an alphanumeric sender already read; seen and sub_id take 0 and -1 from the
        // defaults.
        store = deviceProvider("sms", "CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, " +
            "date INTEGER, type INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1)")
        store.db.execSQL("INSERT INTO sms (address, body, date, type, read) VALUES " +
            "('+1 555 123 4567', 'hi', 1000, 1, 0), ('5551234567', 'hello back', 2000, 2, 1), " +
            "('5551234567', 'again', 3000, 1, 0), ('AB-INFO', 'promo', 1500, 1, 1)")
        grant(READ_SMS)
    }

    /**
     * Marks ROLE_SMS as both available and held, which the app's write methods and isDefaultSmsApp
     * are expected to treat as being the default SMS app.
     */
    private fun holdSmsRole() = shadowOf(app.getSystemService(RoleManager::class.java)).run {
        addAvailableRole(RoleManager.ROLE_SMS)
        addHeldRole(RoleManager.ROLE_SMS)
    }

    /**
     * Returns column 0 of each row as text; the list ends at the cursor's end or at the first NULL
     * value, since generateSequence stops on null.
     */
    private fun column(sql: String) = store.db.rawQuery(sql, null).use { c ->
        generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
    }

    @Test
    fun readsThreadsMessagesAndSims() {
        grant(READ_PHONE_STATE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(1).setDisplayName("Work").buildSubscriptionInfo(),
        )
        val (_, dart) = launch()

        // Threads are expected newest first: the number's latest row is at 3000 and the
        // alphanumeric sender's at 1500. Its unreadCount of 2 counts rows 1 and 3, so '+1 555 123
        // 4567' and '5551234567' must fall in one thread, shown under the second form.
        val threads = dart.call(sms, "getThreads") as List<*>
        assertEquals(listOf("5551234567" to 2, "AB-INFO" to 0), threads.map { it as Map<*, *>; it["address"] to it["unreadCount"] })
        assertEquals("again", (threads[0] as Map<*, *>)["body"])
        // Asked with a third spelling, '+15551234567', all three rows of the number come back
        // oldest first, with types 1 and 2 shown as inbox and sent.
        val messages = dart.call(sms, "getMessages", mapOf("address" to "+15551234567")) as List<*>
        assertEquals(listOf("hi" to "inbox", "hello back" to "sent", "again" to "inbox"),
            messages.map { it as Map<*, *>; it["body"] to it["type"] })
        // The subscription is built with no number, so the map carries number as null;
        // READ_PHONE_STATE is granted above for this call.
        assertEquals(listOf(mapOf("subId" to 3, "slotIndex" to 1, "displayName" to "Work", "number" to null)), dart.call(sms, "getSims"))
    }

    @Test
    fun changesTheStoreOnlyAsDefaultSmsApp() {
        val (_, dart) = launch()
        val thread = mapOf("address" to "555-123-4567")
        // Without the role, each write returns 0 and all four rows stay, as the count below
        // checks.
        assertEquals(0, dart.call(sms, "markThreadRead", thread))
        assertEquals(0, dart.call(sms, "deleteMessages", mapOf("ids" to listOf(4))))
        assertEquals(0, dart.call(sms, "deleteThread", thread))
        assertEquals(4, column("SELECT _id FROM sms").size)

        holdSmsRole()
        // With the role, the two unread inbox rows of the number (1 and 3) are marked read;
        // '555-123-4567' matches it like the other spellings.
        assertEquals(2, dart.call(sms, "markThreadRead", thread))
        assertEquals(listOf("1"), column("SELECT read FROM sms WHERE type = 1 AND address != 'AB-INFO'").distinct())
        // Ids may come as strings; "x" is not a number and is passed over without an error, so
        // only row 4 is deleted and the count is 1.
        assertEquals(1, dart.call(sms, "deleteMessages", mapOf("ids" to listOf("4", "x"))))
        // The three remaining rows of the number go, which leaves the table empty.
        assertEquals(3, dart.call(sms, "deleteThread", thread))
        assertTrue(column("SELECT _id FROM sms").isEmpty())
    }

    @Test
    fun sendsInPartsAndRecordsInSent() {
        val (_, dart) = launch()
        // 200 characters is more than one SMS holds, so the message must be split; the checks
        // below assert more than one part and that the parts rejoin to the body.
        val body = "x".repeat(200)
        assertEquals(mapOf("ok" to false, "error" to "SEND_SMS not granted"),
            dart.call(sms, "sendSms", mapOf("address" to "555", "body" to body)))
        grant(SEND_SMS)
        assertEquals(mapOf("ok" to false, "error" to "empty address"), dart.call(sms, "sendSms", mapOf("body" to body)))
        assertEquals(mapOf("ok" to false, "error" to "empty body"), dart.call(sms, "sendSms", mapOf("address" to "555")))

        // subId 3 is expected to select SmsManager.getSmsManagerForSubscriptionId(3), whose shadow
        // records the multipart send read below.
        val send = mapOf("address" to "555", "body" to body, "subId" to 3)
        assertEquals(mapOf("ok" to true), dart.call(sms, "sendSms", send))
        val sent = shadowOf(SmsManager.getSmsManagerForSubscriptionId(3)).lastSentMultipartTextMessageParams
        assertEquals("555", sent.destinationAddress)
        assertEquals(body, sent.parts.joinToString(""))
        assertTrue(sent.parts.size > 1)
        // The app is not yet the default SMS app, so the send leaves no sent row.
        assertTrue(column("SELECT body FROM sms WHERE type = 2 AND address = '555'").isEmpty())

        holdSmsRole()
        dart.call(sms, "sendSms", send)
        // Once the role is held, the same send writes one sent row with the body and sub_id 3; a
        // single row shows the earlier send recorded nothing.
        assertEquals(listOf("$body 3"), column("SELECT body || ' ' || sub_id FROM sms WHERE type = 2 AND address = '555'"))
    }

    @Test
    fun permissionAndDefaultAppCalls() {
        val (controller, dart) = launch()
        val activity = shadowOf(controller.get())
        // Only READ_SMS was granted, in seedStore.
        assertEquals(mapOf("receive" to false, "read" to true, "send" to false), dart.call(sms, "smsPermissionStatus"))
        dart.call(sms, "requestSmsPermissions")
        // The request asks for these four permissions in this order; READ_SMS, already granted, is
        // not among them.
        assertEquals(listOf(RECEIVE_SMS, SEND_SMS, READ_PHONE_STATE, READ_PHONE_NUMBERS),
            activity.lastRequestedPermission.requestedPermissions.toList())

        // ROLE_SMS is not yet available on the shadow, so the call answers false and is expected
        // to fall back to ACTION_CHANGE_DEFAULT; the sequence drains every started activity,
        // ending at null, to find it.
        assertEquals(false, dart.call(sms, "requestDefaultSmsApp"))
        assertTrue(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT in generateSequence { activity.nextStartedActivity }.map { it.action })
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_SMS)
        // With the role available, the request goes through RoleManager as an activity started for
        // a result.
        dart.call(sms, "requestDefaultSmsApp")
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, activity.nextStartedActivityForResult.intent.action)
        holdSmsRole()
        assertEquals(true, dart.call(sms, "isDefaultSmsApp"))
    }

    /**
     * Builds one incoming-message PDU for the 3gpp format. The sender's digits are packed two per
     * byte with each pair swapped, padded with F when their count is odd: '+15551234567' gives 11
     * digits, "15551234567F", and bytes 0x51 0x55 0x21 0x43 0x65 0xF7, while the length byte holds
     * the digit count 11. The text is UTF-16BE with its byte count in one signed byte, so it must
     * stay at 63 characters or fewer; "Hello " is 12 bytes.
     */
    private fun deliverPdu(from: String, text: String): ByteArray {
        val digits = from.trimStart('+')
        val address = (digits + if (digits.length % 2 == 1) "F" else "").chunked(2)
            .map { "${it[1]}${it[0]}".toInt(16).toByte() }
        val body = text.toByteArray(Charsets.UTF_16BE)
        return byteArrayOf(0, 4, digits.length.toByte(), 0x91.toByte()) + address +
            byteArrayOf(0, 8, 0x62, 0x21, 0x71, 0x21, 0, 0, 0, body.size.toByte()) + body
    }

    @Test
    fun incomingSmsReachesTheListeningDartSideAsOneEvent() {
        // The two PDUs from one sender travel in one intent, as a long message split in two would,
        // and the app is expected to join their text.
        val received = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(deliverPdu("+15551234567", "Hello "), deliverPdu("+15551234567", "there")))
            .putExtra("format", "3gpp")
        // This first delivery comes before any activity or Dart listener exists, and the single
        // event asserted at the end shows it never reaches Dart.
        app.sendBroadcast(received)
        idleUntil { true }

        val (_, dart) = launch()
        // The Dart listener goes on first; the "listen" call then subscribes the stream, so events
        // sent after it reach the listener directly.
        dart.listen("com.torrorex/sms_events")
        dart.call("com.torrorex/sms_events", "listen")
        app.sendBroadcast(received)
        idleUntil { true }
        val events = dart.sent("com.torrorex/sms_events", "success")
        // Exactly one event, with both parts joined into "Hello there" under the full sender
        // number.
        assertEquals(listOf("+15551234567" to "Hello there"), events.map { it as Map<*, *>; it["address"] to it["body"] })
    }

    @Test
    fun sharedStreamAndTextReachDart() {
        // The document's content is the text "png", which the end of the test reads back from the
        // path the app delivers.
        val uri = document("photo.png", "png")
        val share = Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TEXT, "look")
        // The manifest must route an image share to MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(share, 0)?.activityInfo?.name)

        // launch is given the share intent, so the share arrives as the activity's starting
        // intent.
        val (_, dart) = launch(share)
        dart.listen("com.torrorex/share")
        // Waits until the share channel has received something, since the delivery may come after
        // launch returns.
        idleUntil { dart.received["com.torrorex/share"] != null }
        val delivered = dart.sent("com.torrorex/share", "sharedContent").single() as Map<*, *>
        assertEquals("look", delivered["text"])
        assertEquals("image/png", delivered["mime"])
        // The app hands over a file path, not the URI, and that file holds the document's content.
        assertEquals("png", File((delivered["paths"] as List<*>).single() as String).readText())
    }
}
