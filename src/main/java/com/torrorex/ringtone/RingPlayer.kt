/*
 * Plays the phone's default ringtone (RingtoneManager's TYPE_RINGTONE) on a loop with ringtone
 * audio attributes, for an incoming call. A second start while it plays starts no second sound;
 * stop stops and releases it, and does nothing when nothing plays.
 */
package com.torrorex.ringtone

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.util.Log

class RingPlayer(context: Context) {
    private val context = context.applicationContext
    private var player: MediaPlayer? = null

    fun start() {
        if (player != null) return
        val ring = MediaPlayer()
        try {
            ring.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            ring.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            ring.isLooping = true
            ring.prepare()
            ring.start()
            player = ring
        } catch (t: Throwable) {
            // A phone without a playable default ringtone stays silent.
            Log.w(TAG, "ringtone failed: ${t.message}")
            ring.release()
        }
    }

    fun stop() {
        val ring = player ?: return
        player = null
        runCatching { ring.stop() }
        ring.release()
    }

    private companion object {
        const val TAG = "RingPlayer"
    }
}
