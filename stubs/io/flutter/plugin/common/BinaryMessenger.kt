// Stand-in for Flutter's BinaryMessenger: calls pass as objects, not encoded bytes, and [send] lets
// a caller play the Dart side.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /**
     * Delivers [call] to the handler bound on [channel], which replies through [result]. With no
     * handler bound there, the reply is notImplemented, as Dart then sees MissingPluginException.
     */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        // Runs the handler synchronously; Flutter delivers Dart's messages asynchronously on the
        // platform thread.
        handler.onMethodCall(call, result)
    }
}
