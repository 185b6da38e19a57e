package app.context

import android.content.Context
import java.util.concurrent.CopyOnWriteArraySet

class ContextHolder {

    @Volatile
    private var context: Context? = null

    /**
     * CopyOnWriteArraySet lets attachContext iterate while other threads add listeners, and it
     * ignores duplicate adds.
     */
    private val listeners: MutableSet<ContextListener> = CopyOnWriteArraySet()

    // A listener added after attach is notified right away with the current context. It joins the
    // set before the context is read, so an attach on another thread in between still reaches it.
    fun addListener(listener: ContextListener) {
        listeners.add(listener)
        context?.let { listener.onContextAttached(it) }
    }

    fun detachContext() {
        context = null
    }

    fun attachContext(context: Context) {
        this.context = context
        for (listener in listeners) {
            listener.onContextAttached(context)
        }
    }
}
