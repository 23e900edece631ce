/*
 * Exposes two platform calls to Flutter over one MethodChannel. One lists which allow-listed
 * WhatsApp packages are installed, each with a base64 PNG icon. The other opens a chat for a phone
 * number in one chosen package. The init block attaches the handler as soon as the bridge is
 * constructed, dispose detaches it, and both calls reply immediately with plain lists, maps,
 * strings or booleans.
 */
package com.torrorex.whatsapp

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Base64
import android.util.Log

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream

/**
 * Registers the "com.torrorex/whatsapp" MethodChannel.
 *
 * whatsappTargets() returns the installed WhatsApp variants as
 * (package, label, iconPng) rows; iconPng is a base64 PNG of at most 128px,
 * or null if the icon could not be rendered.
 *
 * openWhatsapp() opens https://wa.me/<digits> in the given variant. It returns
 * false for an unknown package, a number without digits, or when no activity
 * handles the intent.
 */
class WhatsappBridge(
    private val activity: Activity,
    messenger: BinaryMessenger,
) {
    private val channel = MethodChannel(messenger, CHANNEL)

    init {
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "whatsappTargets" -> result.success(targets())
                "openWhatsapp" -> {
                    // Missing arguments become empty strings, which open rejects by returning
                    // false rather than an error.
                    val pkg = call.argument<String>("package") ?: ""
                    val number = call.argument<String>("number") ?: ""
                    result.success(open(pkg, number))
                }
                else -> result.notImplemented()
            }
        }
    }

    /** Installed WhatsApp variants with label and icon, in VARIANTS order. */
    private fun targets(): List<Map<String, Any?>> {
        val pm = activity.packageManager
        val out = ArrayList<Map<String, Any?>>()
        for ((pkg, label) in VARIANTS) {
            val installed = try {
                pm.getPackageInfo(pkg, 0); true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
            if (installed) out.add(mapOf("package" to pkg, "label" to label, "iconPng" to iconPng(pkg)))
        }
        return out
    }

    /** Bakes the installed package's launcher icon to a base64 PNG (null on failure). */
    private fun iconPng(pkg: String): String? {
        return try {
            val drawable = activity.packageManager.getApplicationIcon(pkg)
            val bitmap = toBitmap(drawable)
            val out = ByteArrayOutputStream()
            // PNG is lossless, so the quality value has no effect; NO_WRAP keeps the base64 text
            // free of line breaks.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.w(TAG, "icon for $pkg failed: ${e.message}")
            null
        }
    }

    /** Returns the drawable's bitmap, or draws [d] into one of at most ICON_PX per side. */
    private fun toBitmap(d: Drawable): Bitmap {
        // A bitmap-backed icon is returned at its own size, so the ICON_PX cap only applies to
        // drawables that must be drawn.
        if (d is BitmapDrawable && d.bitmap != null) return d.bitmap
        val w = if (d.intrinsicWidth > 0) d.intrinsicWidth else ICON_PX
        val h = if (d.intrinsicHeight > 0) d.intrinsicHeight else ICON_PX
        // The scale never enlarges. A 256x192 drawable gets scale 0.5 and renders at 128x96, a
        // 96x96 one stays 96x96, and one with no intrinsic size is drawn at 128x128.
        val scale = minOf(1f, ICON_PX.toFloat() / maxOf(w, h))
        // The floor of 1 keeps createBitmap from getting a zero dimension when a very thin side
        // scales below one pixel.
        val sw = maxOf(1, (w * scale).toInt())
        val sh = maxOf(1, (h * scale).toInt())
        val bmp = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        d.setBounds(0, 0, canvas.width, canvas.height)
        d.draw(canvas)
        return bmp
    }

    private fun open(pkg: String, number: String): Boolean {
        // Allow-list so an arbitrary package can't be launched.
        if (VARIANTS.none { it.first == pkg }) return false
        // Every non-digit is stripped, including plus signs, spaces, brackets and dashes, so "+44
        // (20) 7946" becomes 44207946.
        val digits = number.filter { it.isDigit() }
        if (digits.isEmpty()) return false
        val url = "https://wa.me/$digits"
        // setPackage limits resolution to the chosen variant. If that package cannot handle the
        // link, ActivityNotFoundException is caught and false is returned; nothing else opens the
        // link.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .setPackage(pkg)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            activity.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "open $pkg failed: ${e.message}")
            false
        }
    }

    fun dispose() {
        // Clearing the handler stops channel calls from reaching this bridge and the activity it
        // holds.
        channel.setMethodCallHandler(null)
    }

    companion object {
        const val CHANNEL = "com.torrorex/whatsapp"
        private const val TAG = "WhatsappBridge"
        private const val ICON_PX = 128

        // (packageName, label) in priority order — main WhatsApp first.
        private val VARIANTS = listOf(
            "com.whatsapp" to "WhatsApp",
            "com.whatsapp.w4b" to "WhatsApp Business",
        )
    }
}
