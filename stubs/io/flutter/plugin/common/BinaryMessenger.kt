/*
 * Stand-in for Flutter's BinaryMessenger (the Flutter engine can't be had here). It routes channel
 * traffic in process, with no codec: values pass as they are. The platform side registers one
 * handler per channel name (MethodChannel, EventChannel); whoever plays the Dart side calls those
 * handlers through dartInvoke and hears what the platform sends through setDartListener. As in
 * Flutter's channel buffers, the newest message sent to a channel before Dart listens there is
 * held and handed over when it does.
 */
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap

class BinaryMessenger {
    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    private val dartListeners = ConcurrentHashMap<String, (MethodCall) -> Unit>()
    private val held = ConcurrentHashMap<String, MethodCall>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A message from the platform to the Dart side; held while Dart has no listener there. */
    internal fun sendToDart(channel: String, call: MethodCall) {
        val listener = dartListeners[channel]
        if (listener == null) held[channel] = call else listener(call)
    }

    /**
     * The Dart side calls [method] on [channel]; the handler's answer comes back through
     * [result], and a channel without a handler answers notImplemented.
     */
    fun dartInvoke(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }

    /** The Dart side's listener for what the platform sends on [channel]; null removes it. */
    fun setDartListener(channel: String, listener: ((MethodCall) -> Unit)?) {
        if (listener == null) dartListeners.remove(channel) else dartListeners[channel] = listener
        if (listener != null) held.remove(channel)?.let(listener)
    }
}
