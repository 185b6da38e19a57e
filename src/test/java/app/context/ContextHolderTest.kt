/*
 * Checks when ContextHolder notifies a listener: one added twice before attach hears once at
 * attach, one added after attach hears at once, and one added after detach hears nothing. JUnit
 * makes a new instance for each test, so holder and told start empty every time.
 */
package app.context

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContextHolderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val holder = ContextHolder()
    /**
     * Every context the listener receives, in order, so a duplicate notification would show as a
     * repeated entry.
     */
    private val told = mutableListOf<Context>()
    private val listener = object : ContextListener {
        override fun onContextAttached(context: Context) {
            told.add(context)
        }
    }

    @Test
    fun listenerAddedTwiceBeforeAttachIsToldOnceAtAttach() {
        holder.addListener(listener)
        holder.addListener(listener)
        assertEquals(listOf<Context>(), told)
        holder.attachContext(context)
        assertEquals(listOf(context), told)
    }

    @Test
    fun listenerAddedAfterAttachIsToldAtOnce() {
        holder.attachContext(context)
        holder.addListener(listener)
        assertEquals(listOf(context), told)
    }

    @Test
    fun listenerAddedAfterDetachIsNotTold() {
        holder.attachContext(context)
        holder.detachContext()
        holder.addListener(listener)
        assertEquals(listOf<Context>(), told)
    }
}
