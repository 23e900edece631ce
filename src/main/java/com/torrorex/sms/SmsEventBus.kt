/*
 * Hands incoming messages from SmsReceiver to the Dart side's sms_events sink, which SmsBridge
 * attaches while Dart listens. Events are sent on the main thread; while no sink is attached,
 * nothing is kept.
 */
package com.torrorex.sms

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel

object SmsEventBus {
    private val main = Handler(Looper.getMainLooper())

    @Volatile private var sink: EventChannel.EventSink? = null

    fun attach(sink: EventChannel.EventSink?) {
        this.sink = sink
    }

    fun detach() {
        sink = null
    }

    /** Sends one incoming message ({address, body, date}) to the attached sink, if any. */
    fun emit(message: Map<String, Any?>) {
        main.post { sink?.success(message) }
    }
}
