package taltania.kim.sos

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The start: prints an SOS cycle's torch and screen changes. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SleepingSystemClock::class])
class SosLauncher {
    @Test
    fun start() {
        val main = launch()
        val cycle = secondCycle(main.get())
        main.pause()
        cycle.forEach { (time, event) -> println("%5d ms  %s".format(time, event)) }
    }
}
