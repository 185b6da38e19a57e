// Stand-in for Flutter's MethodCall: a method name and its arguments, a map when named.
package io.flutter.plugin.common

/**
 * Non-map arguments give null from argument here; Flutter's MethodCall throws ClassCastException.
 */
class MethodCall(val method: String, val arguments: Any?) {

    /** The named argument, or null when it is missing or the arguments are no map. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
