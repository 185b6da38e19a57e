/*
 * Single-method callback; implementers receive the Context a ContextHolder has attached.
 */
package app.context

import android.content.Context

/**
 * Told by [ContextHolder] when a context is attached, or at once when added after attach.
 */
interface ContextListener {
    fun onContextAttached(context: Context)
}
