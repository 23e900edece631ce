/*
 * The start: launches MainActivity as Android does, under Robolectric, with the Flutter and
 * backend stand-ins. It hands the backend's address and a token to the app as the Dart side does,
 * asks com.torrorex/callerid for "status" and prints the answer.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.torrorex

import android.content.Context
import backend.BackendServer
import io.flutter.plugin.common.MethodChannel
import keystore.AndroidKeyStoreStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        AndroidKeyStoreStub.install()
        val token = "start-token"
        val backend = BackendServer(token).start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
            fun printer(method: String) = object : MethodChannel.Result {
                override fun success(result: Any?) = println("$method: $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("$method failed: $errorCode $errorMessage")
                override fun notImplemented() = println("$method: not implemented")
            }
            messenger.dartInvoke(
                "com.torrorex/callerid", "syncConfig",
                mapOf("apiBase" to backend.apiBase, "accessToken" to token, "refreshToken" to ""),
                printer("syncConfig"),
            )
            activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.cv.apiBase", backend.apiBase)
                .putString("flutter.auth.accessToken", token)
                .apply()
            messenger.dartInvoke("com.torrorex/callerid", "status", null, printer("status"))
        } finally {
            backend.stop()
        }
    }
}
