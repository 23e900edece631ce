/*
 * Rings for the Dart incoming-call screen while the app is open (VoipCallPushReceiver stays
 * silent then): com.torrorex/ringtone start and stop on one RingPlayer.
 */
package com.torrorex.ringtone

import android.app.Activity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class RingtoneBridge(
    activity: Activity,
    messenger: BinaryMessenger,
) {
    private val player = RingPlayer(activity)
    private val channel = MethodChannel(messenger, CHANNEL)

    init {
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> {
                    player.start()
                    result.success(true)
                }
                "stop" -> {
                    player.stop()
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }

    fun dispose() {
        player.stop()
        channel.setMethodCallHandler(null)
    }

    private companion object {
        const val CHANNEL = "com.torrorex/ringtone"
    }
}
