/*
 * Stand-in for Flutter's EventChannel. As in Flutter, the Dart side subscribes with the method
 * "listen" and ends with "cancel" on the channel's name; each EventSink call reaches the Dart
 * side's listener as a MethodCall named "success", "error" (arguments [code, message, details])
 * or "endOfStream".
 */
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }

    private val sink = object : EventSink {
        override fun success(event: Any?) = messenger.sendToDart(name, MethodCall("success", event))
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            messenger.sendToDart(name, MethodCall("error", listOf(errorCode, errorMessage, errorDetails)))
        override fun endOfStream() = messenger.sendToDart(name, MethodCall("endOfStream", null))
    }

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setHandler(name, handler?.let { h ->
            MethodChannel.MethodCallHandler { call, result ->
                when (call.method) {
                    "listen" -> { h.onListen(call.arguments, sink); result.success(null) }
                    "cancel" -> { h.onCancel(call.arguments); result.success(null) }
                    else -> result.notImplemented()
                }
            }
        })
    }
}
