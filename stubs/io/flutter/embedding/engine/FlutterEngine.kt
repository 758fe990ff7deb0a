// Stand-in for the Flutter embedding's FlutterEngine and DartExecutor (not served): no Dart VM,
// only the messenger through which the Dart side's channel calls arrive.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
