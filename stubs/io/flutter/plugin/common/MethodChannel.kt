/*
 * Stand-in for Flutter's MethodChannel: registers its handler under its name on the messenger,
 * and sends invokeMethod calls to the Dart side's listener on that name.
 */
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) =
        messenger.sendToDart(name, MethodCall(method, arguments))
}
