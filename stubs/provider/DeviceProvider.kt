/*
 * Stand-in for the phone's own content providers (SMS, call log, contacts, MediaStore, a
 * document picker's source), which are the device's and not the app's. One generic SQLite-backed
 * provider: whoever registers it under an authority creates the tables and views through [db].
 * A URI's path names its table: the longest run of leading segments that, joined by "_", names a
 * table or view, else the table named after the authority ("sms" for content://sms/sent). A
 * segment after it selects the rows whose "filter" column equals it where the table has one
 * (phone_lookup/{number}), else the row with that _id. A row's file (openFile) lives under the
 * app's files directory.
 */
package provider

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class DeviceProvider : ContentProvider() {
    val db: SQLiteDatabase by lazy { SQLiteDatabase.create(null) }

    override fun onCreate() = true

    private class Target(val table: String, val where: String?, val args: Array<String>)

    private fun target(uri: Uri, selection: String?, selectionArgs: Array<String>?): Target {
        val tables = db.rawQuery("SELECT name FROM sqlite_master", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet()
        }
        val segments = uri.pathSegments
        var used = segments.size
        while (used > 0 && segments.take(used).joinToString("_") !in tables) used--
        val table = if (used > 0) segments.take(used).joinToString("_") else uri.authority!!.replace('.', '_')
        val clauses = listOfNotNull(selection?.let { "($it)" }).toMutableList()
        val args = selectionArgs.orEmpty().toMutableList()
        segments.getOrNull(used)?.takeIf { table in tables }?.let { rest ->
            val filtered = db.rawQuery("SELECT * FROM $table LIMIT 0", null).use { it.getColumnIndex("filter") >= 0 }
            clauses += if (filtered) "filter = ?" else "_id = ?"
            args += rest
        }
        return Target(table, clauses.joinToString(" AND ").ifEmpty { null }, args.toTypedArray())
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?,
    ): Cursor {
        val t = target(uri, selection, selectionArgs)
        return db.query(t.table, projection, t.where, t.args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val t = target(uri, null, null)
        val id = db.insertOrThrow(t.table, null, values ?: ContentValues())
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val t = target(uri, selection, selectionArgs)
        return db.update(t.table, values, t.where, t.args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val t = target(uri, selection, selectionArgs)
        return db.delete(t.table, t.where, t.args)
    }

    override fun getType(uri: Uri): String? = null

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val dir = File(context!!.filesDir, "device_provider/${uri.authority}").apply { mkdirs() }
        val file = File(dir, uri.pathSegments.joinToString("_"))
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }
}
