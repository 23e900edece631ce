/*
 * Stand-in for Flutter's FlutterEngine: no Dart VM, only the executor's messenger, through which
 * the platform channels and whoever plays the Dart side talk.
 */
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
