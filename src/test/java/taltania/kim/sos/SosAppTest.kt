/*
 * Checks the app's behaviour through the event log. The torch and the screen must both spell SOS,
 * the sounds must follow the same order, and one cycle must take about nine seconds. Without a
 * flash, only the screen blinks. Pausing stops the signals and resuming starts them again. Closing
 * stops and releases the sounds. The menu and the About screen must lead to each other. Each test
 * that uses the log begins with `launch`, which resets it.
 */
package taltania.kim.sos

import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/**
 * The two shadows make `sleep` take real time and log each sound's start, stop and release.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SleepingSystemClock::class, SoundLog::class])
class SosAppTest {
    /** Each span from [on] to [off] as a dot, or a dash past 600 ms. */
    private fun morse(of: List<Pair<Long, String>>, on: String, off: String): String {
        // A value of -1 means no span is open. A repeated `on` restarts the span, and an `off`
        // with no open span yields nothing.
        var since = -1L
        return of.mapNotNull { (time, event) ->
            if (event == on) since = time
            // For example, an `on` at 0 with an `off` at 900 gives 900 > 600, which is '-'. An
            // `off` at 300 gives '.'.
            if (event != off || since < 0) null else (if (time - since > 600) '-' else '.').also { since = -1 }
        }.joinToString("")
    }

    @Test
    fun signalsSos() {
        val main = launch()
        val cycle = secondCycle(main.get())
        main.pause()
        // The closing torch-on has no `off`, so it adds no symbol, which leaves exactly nine.
        assertEquals("...---...", morse(cycle, "torch on", "torch off"))
        assertEquals("...---...", morse(cycle, "screen white", "screen black"))
        // The "d" prefix keeps only the "dot" and "dash" events. "torch", "screen", "stop" and
        // "release" all start with other letters.
        assertEquals("dot dot dot dash dash dash dot dot dot", names(cycle).filter { it.startsWith("d") }.joinToString(" "))
        // The last event is the next cycle's first torch-on, so this bounds the length of one
        // cycle.
        assertTrue(cycle.last().first in 8700..10500)
    }

    @Test
    fun noFlashBlinksOnlyTheScreen() {
        val main = launch(flash = false)
        // Waiting ends after the third white flash, or after 12 s.
        watch(main.get(), 12_000) { names().count { it == "screen white" } > 2 }
        main.pause()
        assertTrue(names().none { it.startsWith("torch") })
        assertTrue(names().count { it == "screen white" } > 2)
    }

    @Test
    fun leaveAndComeBack() {
        val main = launch()
        // Leaves while a cycle's last signal is lit, and stays away till the pattern idles.
        watch(main.get(), 20_000) { names().count { it.startsWith("torch") } % 18 == 17 }
        main.pause()
        // Pausing must switch off the torch that was lit.
        assertEquals("torch off", names().last { it.startsWith("torch") })
        // The log is cleared so the 5 s quiet window sees only what happens after the pause.
        events.clear()
        watch(main.get(), 5000)
        assertTrue(names().none { it.startsWith("torch") || it.startsWith("d") })
        main.resume()
        // After resuming, the test allows up to 3 s for the first dot sound.
        watch(main.get(), 3000) { "dot" in names() }
        main.pause()
        assertTrue("torch on" in names())
    }

    @Test
    fun menuOpensAbout() {
        val main = launch()
        shadowOf(main.get()).clickMenuItem(R.id.about)
        main.pause().stop().destroy()
        // Choosing About starts AboutActivity, and after the destroy the main activity is
        // finishing.
        assertEquals(AboutActivity::class.java.name, shadowOf(main.get()).nextStartedActivity.component?.className)
        assertTrue(main.get().isFinishing)
        // The blink thread is read from a private field. It gets up to 5 s to end.
        assertTrue(!ReflectionHelpers.getField<Thread>(main.get(), "blinkThread").apply { join(5000) }.isAlive)
    }

    @Test
    fun closeStopsAndReleasesSounds() {
        launch().pause().stop().destroy()
        // Both players are stopped first, and only after that released.
        assertEquals("stop stop release release", names().filter { it == "stop" || it == "release" }.joinToString(" "))
    }

    @Test
    fun aboutScreen() {
        // Each of the three ways back runs on a fresh AboutActivity: the OK button, Back, and the
        // Up arrow.
        for (way in listOf<(AboutActivity) -> Unit>(
            { it.findViewById<Button>(R.id.buttonOk).performClick() },
            { it.onBackPressed() },
            { shadowOf(it).clickMenuItem(android.R.id.home) })) {
            val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
            assertEquals(about.getString(R.string.about), about.findViewById<TextView>(R.id.textViewAppName).text.toString())
            assertEquals("Version 1.0", about.findViewById<TextView>(R.id.textViewVersion).text.toString())
            // The action bar must show the Up arrow.
            assertTrue(about.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
            way(about)
            // Every way back must start MainActivity and finish the About screen.
            assertEquals(MainActivity::class.java.name, shadowOf(about).nextStartedActivity.component?.className)
            assertTrue(about.isFinishing)
        }
    }
}
