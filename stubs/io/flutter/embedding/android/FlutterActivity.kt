// Stand-in for Flutter's FlutterActivity: no registry here serves Flutter, and its engine is native
// code. It keeps only what MainActivity uses; no Dart code runs.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    /** The engine created in [onCreate]; its messenger is where a caller plays the Dart side. */
    var flutterEngine: FlutterEngine? = null
        private set

    val context: Context
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // As in Flutter, the engine is created with the activity and handed to configureFlutterEngine.
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /**
     * Empty here, so no plugins get registered; Flutter's FlutterActivity registers generated
     * plugins in this method.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    }
}
