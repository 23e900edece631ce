/*
 * Hands content shared into the app (SEND / SEND_MULTIPLE, staged by MainActivity into the cache)
 * to Dart over the com.torrorex/share channel.
 */
package com.torrorex.share

import android.app.Activity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class ShareBridge(
    activity: Activity,
    messenger: BinaryMessenger,
) {
    private val channel = MethodChannel(messenger, CHANNEL)

    /** Sends the cached copies' paths, any shared text and the intent's mime type to Dart. */
    fun deliverSharedContent(paths: List<String>, text: String?, mime: String) {
        channel.invokeMethod(
            "sharedContent",
            mapOf("paths" to paths, "text" to text, "mime" to mime),
        )
    }

    fun dispose() {
        channel.setMethodCallHandler(null)
    }

    private companion object {
        const val CHANNEL = "com.torrorex/share"
    }
}
