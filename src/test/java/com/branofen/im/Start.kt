/*
 * Runs MainActivity under Robolectric and replays channel calls taken from system properties.
 * After each call it prints the reply, then drains the screens and broadcasts that call caused.
 * The companion's send and describe are shared with MainActivityTest, whose expected strings use
 * describe's format.
 */
package com.branofen.im

import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog

/**
 * The app's start. Robolectric stands in for Android and launches MainActivity as the launcher
 * would; then this plays the Dart side: it sends each call of -Dcalls on "quick_im/permission" and
 * prints its reply and each screen or broadcast that it started. -Dmaker sets the device maker.
 * It is kept out of the default test run; README.md gives the command.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        // Sends Android log output to stdout, so the app's log lines interleave with the printed
        // replies.
        ShadowLog.stream = System.out
        // Set before the activity is built, so anything that reads the maker during create sees
        // it.
        System.getProperty("maker")?.let { ShadowBuild.setManufacturer(it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The default is true, so a printed false means the app switched collection off.
        val auth = activity.getSharedPreferences("jcollection_auth", Context.MODE_PRIVATE)
            .getBoolean("auth", true)
        println("MainActivity launched; push data collection: $auth")
        val app = shadowOf(activity.application)
        // Each call is name[:key=value,...]; a number is sent as an Int.
        for (spec in System.getProperty("calls", "").split(' ').filter { it.isNotEmpty() }) {
            // setBadgeCount:count=3 gives name setBadgeCount and {count=3} with an Int.
            // keepaliveGrpc has no colon, so args is an empty map, not null. A pair without '='
            // maps its whole text to itself.
            val args = spec.substringAfter(':', "").split(',').filter { it.isNotEmpty() }
                .associate { it.substringBefore('=') to it.substringAfter('=').let { v -> v.toIntOrNull() ?: v } }
            val name = spec.substringBefore(':')
            println("$name -> ${send(activity, name, args)}")
            // generateSequence stops at the first null, draining the queue so the next call prints
            // only its own screens.
            generateSequence { app.nextStartedActivity }.forEach { println("  started ${describe(it)}") }
            app.broadcastIntents.forEach { println("  broadcast ${describe(it)}") }
            app.clearBroadcastIntents()
        }
    }

    companion object {
        /** Sends [method] on the app's channel as Dart would, and returns the reply as text. */
        fun send(activity: MainActivity, method: String, args: Map<String, Any>? = null): String {
            // Stays "no reply" if the handler never answers through the result.
            var reply = "no reply"
            // The activity creates the engine in onCreate, so it is non-null here, and the handler
            // runs before send returns, so reply is final.
            activity.flutterEngine!!.dartExecutor.binaryMessenger.send(
                "quick_im/permission", MethodCall(method, args),
                object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        reply = "success($result)"
                    }

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                        reply = "error($errorCode, $errorMessage)"
                    }

                    override fun notImplemented() {
                        reply = "notImplemented"
                    }
                })
            return reply
        }

        fun describe(intent: Intent): String =
            "action=${intent.action} component=${intent.component?.className} data=${intent.data} extras=${describe(intent.extras)}"

        /** The bundle's entries sorted by key, or null when there is no bundle. */
        fun describe(bundle: Bundle?): Map<String, Any?>? = bundle?.let { b -> b.keySet().sorted().associateWith { b.get(it) } }
    }
}
