/*
 * Exercises the contacts and dialer channels against a fake contacts provider built from SQLite
 * tables, views and a trigger shaped like the platform contacts store. seedBook rebuilds that
 * store before every test with two raw contacts, each holding a name row and one or more phone
 * rows. Tests then call channel methods through the dart harness and inspect returned values,
 * started intents or rows written back through book.db. Permissions are granted partway through
 * each test, so the denied path is checked first and the granted path second.
 */
package com.torrorex

import android.Manifest.permission.*
import android.content.ComponentName
import android.content.Intent
import android.provider.ContactsContract
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import provider.DeviceProvider

@RunWith(RobolectricTestRunner::class)
class ContactsAndDialerTest {
    /**
     * Channel name shared by every contacts call in this class.
     */
    private val contacts = "com.torrorex/contacts"
    /**
     * Reassigned by seedBook before each test; rows() and the write test read and alter its
     * database directly.
     */
    private lateinit var book: DeviceProvider

    @Before
    fun seedBook() {
        val phone = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
        val name = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
        // The trigger copies each new raw contact's _id into contact_id, so raw contact 1 becomes
        // contact 1 and no two raw contacts merge. data_phones pairs each phone row with the name
        // row of the same raw contact as display_name. phone_lookup exposes contact_id, a lookup
        // key of 'key' plus that id, and the phone as filter.
        book = deviceProvider(
            ContactsContract.AUTHORITY,
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT, account_name TEXT)",
            "CREATE TRIGGER aggregate AFTER INSERT ON raw_contacts BEGIN " +
                "UPDATE raw_contacts SET contact_id = NEW._id WHERE _id = NEW._id; END",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)",
            "CREATE VIEW data_phones AS SELECT p._id, p.data1, (SELECT n.data1 FROM data n WHERE " +
                "n.raw_contact_id = p.raw_contact_id AND n.mimetype = '$name') AS display_name FROM data p WHERE p.mimetype = '$phone'",
            "CREATE VIEW phone_lookup AS SELECT r.contact_id AS _id, 'key' || r.contact_id AS lookup, p.data1 AS filter " +
                "FROM data p JOIN raw_contacts r ON r._id = p.raw_contact_id WHERE p.mimetype = '$phone'",
        )
        // INTEGER PRIMARY KEY hands out _id 1 and 2; both share one account, which the write test
        // later expects a fallback insert to reuse.
        book.db.execSQL("INSERT INTO raw_contacts (account_type, account_name) VALUES ('com.google', 'me@gmail.com'), ('com.google', 'me@gmail.com')")
        // Zed's phone has surrounding spaces and Amy has an extra empty phone row; the read test
        // expects "555-0101" trimmed and only one Amy entry, so these rows cover trimming and
        // blank numbers.
        book.db.execSQL("INSERT INTO data (raw_contact_id, mimetype, data1) VALUES (1, '$name', 'Zed'), (1, '$phone', ' 555-0101 '), " +
            "(2, '$name', 'Amy'), (2, '$phone', '555-0102'), (2, '$phone', '')")
    }

    /**
     * Collects every row as a list of column strings; generateSequence ends at the first null,
     * which moveToNext returning false yields, and use closes the cursor. NULL columns come back
     * as null entries, which the write test compares against.
     */
    private fun rows(sql: String) = book.db.rawQuery(sql, null).use { c ->
        generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList()
    }

    @Test
    fun readsTheBookOnlyWithPermission() {
        val (_, dart) = launch()
        // Without READ_CONTACTS the listing is expected to be an empty list, not an error.
        assertEquals(emptyList<Any>(), dart.call(contacts, "getDeviceContacts"))
        assertEquals(mapOf("granted" to false), dart.call(contacts, "contactsPermissionStatus"))
        grant(READ_CONTACTS)
        assertEquals(mapOf("granted" to true), dart.call(contacts, "contactsPermissionStatus"))
        // Amy precedes Zed although Zed was inserted first, so the listing is expected in name
        // order rather than insertion order.
        assertEquals(
            listOf(mapOf("name" to "Amy", "phone" to "555-0102"), mapOf("name" to "Zed", "phone" to "555-0101")),
            dart.call(contacts, "getDeviceContacts"),
        )
    }

    @Test
    fun handsSavesToTheContactsApp() {
        grant(READ_CONTACTS)
        val (controller, dart) = launch()
        val activity = shadowOf(controller.get())
        // 555-0102 matches Amy's stored phone, so the reply is "edited" and an ACTION_EDIT
        // activity starts.
        assertEquals("edited", dart.call(contacts, "saveOrEditDeviceContact", mapOf("phone" to "555-0102")))
        assertEquals(Intent.ACTION_EDIT, activity.nextStartedActivity.action)
        // An unknown number gives "inserted"; the insert intent is expected to carry the trimmed
        // phone and no notes extra because the note is blank.
        assertEquals("inserted", dart.call(contacts, "saveOrEditDeviceContact", mapOf("phone" to " 555-0199 ", "name" to "New", "note" to " ")))
        val insert = activity.nextStartedActivity
        assertEquals(listOf("555-0199", "New", false), listOf(insert.getStringExtra(ContactsContract.Intents.Insert.PHONE),
            insert.getStringExtra(ContactsContract.Intents.Insert.NAME), insert.hasExtra("notes")))
        // reply exposes the error code rather than a value; a blank phone is rejected as bad_args.
        assertEquals("bad_args", dart.reply(contacts, "saveOrEditDeviceContact", mapOf("phone" to " ")).error)

        assertEquals(true, dart.call(contacts, "saveDeviceContact", mapOf("phone" to "555-0199", "note" to "met at work")))
        assertEquals("met at work", activity.nextStartedActivity.getStringExtra(ContactsContract.Intents.Insert.NOTES))
        assertEquals("bad_args", dart.reply(contacts, "saveDeviceContact", emptyMap<String, Any>()).error)
    }

    @Test
    fun writesRenameInPlaceOrInsertIntoTheFirstAccountThatTakesIt() {
        val (_, dart) = launch()
        val write = "writeDeviceContact"
        assertEquals("permission_denied", dart.reply(contacts, write, mapOf("phone" to "555-0102")).error)
        grant(READ_CONTACTS, WRITE_CONTACTS)

        // A known number renames in place: raw contact 2's name row becomes the trimmed "Amy B".
        // LIKE '%name' matches the structured-name mimetype, which ends in "name", and not the
        // phone one.
        assertEquals("edited", dart.call(contacts, write, mapOf("phone" to "555-0102", "name" to " Amy B ")))
        assertEquals(listOf(listOf("Amy B")), rows("SELECT data1 FROM data WHERE raw_contact_id = 2 AND mimetype LIKE '%name'"))

        // An unknown number is inserted as raw contact 3 with a null account type and name, with
        // name, phone and note rows.
        assertEquals("inserted", dart.call(contacts, write, mapOf("phone" to "555-0103", "name" to "Cy", "note" to "n")))
        // group_concat joins raw contact 3's data1 values with '|'; the map splits them back so
        // the row reads account type, account name, then each value.
        assertEquals(listOf(listOf(null, null, "Cy", "555-0103", "n")), rows("SELECT account_type, account_name, " +
            "group_concat(data1, '|') FROM raw_contacts r JOIN data d ON d.raw_contact_id = r._id WHERE r._id = 3").map {
            it.take(2) + it[2]!!.split('|')
        })

        // Rejects any raw contact with a null account type, so a local insert now fails and the
        // write is expected to retry in the seeded account.
        book.db.execSQL("CREATE TRIGGER no_local BEFORE INSERT ON raw_contacts WHEN NEW.account_type IS NULL " +
            "BEGIN SELECT RAISE(ABORT, 'local accounts are off'); END")
        // Only a phone row is expected for raw contact 4 because no name or note was passed.
        assertEquals("inserted", dart.call(contacts, write, mapOf("phone" to "555-0104")))
        assertEquals(listOf(listOf("com.google", "me@gmail.com", "555-0104")), rows("SELECT account_type, account_name, data1 " +
            "FROM raw_contacts r JOIN data d ON d.raw_contact_id = r._id WHERE r._id = 4"))
        // Now every raw contact insert aborts; the write answers an empty string rather than an
        // error code.
        book.db.execSQL("CREATE TRIGGER no_google BEFORE INSERT ON raw_contacts BEGIN SELECT RAISE(ABORT, 'full'); END")
        assertEquals("", dart.call(contacts, write, mapOf("phone" to "555-0105")))
    }

    @Test
    fun dialsWithPermissionOnTheChosenSim() {
        val (controller, dart) = launch()
        val dialer = "torrorex/dialer"
        // The empty number returns false even without CALL_PHONE, so the blank check comes before
        // the permission check.
        assertEquals(false, dart.call(dialer, "call", mapOf("number" to "")))
        assertEquals("no_permission", dart.reply(dialer, "call", mapOf("number" to "555")).error)

        grant(CALL_PHONE, READ_PHONE_STATE)
        val telecom = controller.get().getSystemService(TelecomManager::class.java)!!
        // Two accounts, sim1 and sim2, are registered and enabled as call providers; simIndex 1 is
        // expected to pick sims[1].
        val sims = (1..2).map { PhoneAccountHandle(ComponentName(app, MainActivity::class.java), "sim$it") }
        sims.forEach {
            telecom.registerPhoneAccount(PhoneAccount.builder(it, it.id).setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build())
            shadowOf(telecom).enablePhoneAccount(it, true)
        }
        assertEquals(true, dart.call(dialer, "call", mapOf("number" to "+1 555", "simIndex" to 1)))
        val call = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        // The number reaches the tel: URI unchanged, so its scheme-specific part still reads "+1
        // 555".
        assertEquals("+1 555", call.data!!.schemeSpecificPart)
        assertEquals(sims[1], call.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountHandle::class.java))

        // Index 5 is past both accounts; the call still starts, just without a phone-account
        // extra.
        dart.call(dialer, "call", mapOf("number" to "556", "simIndex" to 5))
        assertEquals(false, shadowOf(controller.get()).nextStartedActivity.hasExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE))
    }
}
