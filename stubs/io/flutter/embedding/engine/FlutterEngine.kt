// Stand-in for Flutter's FlutterEngine: it holds only the Dart executor and its messenger.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Context is unused here, while Flutter's FlutterEngine starts its native loader with it.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}
