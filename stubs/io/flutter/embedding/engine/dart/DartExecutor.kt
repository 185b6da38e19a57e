// Stand-in for Flutter's DartExecutor: it runs no Dart code, and only hands out its messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
