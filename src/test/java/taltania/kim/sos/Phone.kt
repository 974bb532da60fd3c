/*
 * Runs MainActivity under Robolectric and records what it does as a list of millisecond-stamped
 * events. `launch` builds the setting and starts the activity: a camera whose torch changes are
 * logged, the flash feature, and the two sound lengths. `watch` then drives the main looper in
 * real time and logs changes in the screen colour. `SoundLog` adds each sound's start, stop and
 * release, and `secondCycle` cuts one SOS out of the log. `events` and `white` are shared by all
 * of these, so `launch` has to run before `watch` to clear them.
 */
package taltania.kim.sos

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.camera2.CameraManager
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.view.View
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPausedSystemClock
import org.robolectric.shadows.util.DataSource

// Robolectric's shadows stand in for the phone: a camera, the sounds and a clock that sleeps.

@Implements(SystemClock::class)
class SleepingSystemClock : ShadowPausedSystemClock() {
    /**
     * `SystemClock.sleep` becomes a real `Thread.sleep`, so the app's timing runs on the wall
     * clock. An interrupt is not thrown; it is put back as the thread's flag.
     */
    companion object {
        @JvmStatic
        @Implementation(methodName = "sleep")
        fun sleepForReal(millis: Long) = try { Thread.sleep(millis) } catch (e: InterruptedException) { Thread.currentThread().interrupt() }
    }
}

@Implements(MediaPlayer::class)
class SoundLog : ShadowMediaPlayer() {
    /**
     * A start counts as "dot" only when the player's source is the dot resource, and as "dash"
     * otherwise. The event is logged before the player really starts.
     */
    @Implementation
    override fun start() = log(if (dataSource == sound(R.raw.dot)) "dot" else "dash").also { super.start() }

    @Implementation
    override fun _stop() = log("stop").also { super._stop() }

    @Implementation
    override fun _release() = log("release").also { super._release() }
}

/**
 * Each entry is (milliseconds, name). A CopyOnWriteArrayList lets the tests read the list while
 * shadow callbacks append to it.
 */
val events = CopyOnWriteArrayList<Pair<Long, String>>()
/**
 * This is the last screen colour that `watch` saw. `launch` resets it to black, so the first white
 * sample gets logged.
 */
private var white = false

/**
 * The stamps come from `nanoTime`, so only the differences between them mean anything.
 */
fun log(event: String) { events += System.nanoTime() / 1_000_000 to event }

fun names(of: List<Pair<Long, String>> = events) = of.map { it.second }

/**
 * `SoundLog` and `addMediaInfo` both build the same resource URI, which makes the `dataSource`
 * comparison match.
 */
private fun sound(id: Int) = DataSource.toDataSource("android.resource://taltania.kim.sos/$id")

fun launch(flash: Boolean = true) = RuntimeEnvironment.getApplication().let { app ->
    val cameras = app.getSystemService(CameraManager::class.java)
    // Camera "0" gets default characteristics, which gives the app a torch to switch.
    shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
    cameras.registerTorchCallback(object : CameraManager.TorchCallback() {
        override fun onTorchModeChanged(id: String, on: Boolean) = log(if (on) "torch on" else "torch off")
    }, null)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash)
    // The dot sound is set to 300 ms and the dash sound to 900 ms, both with no start delay.
    ShadowMediaPlayer.addMediaInfo(sound(R.raw.dot), ShadowMediaPlayer.MediaInfo(300, 0))
    ShadowMediaPlayer.addMediaInfo(sound(R.raw.dash), ShadowMediaPlayer.MediaInfo(900, 0))
    // The log is cleared just before the activity is built, so it holds only events from this
    // launch.
    events.clear()
    white = false
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/**
 * This polls until `millis` of real time have passed or `until` is true, whichever comes first.
 * `until` is checked before every sample.
 */
fun watch(activity: MainActivity, millis: Long, until: () -> Boolean = { false }) {
    val screen = activity.findViewById<View>(R.id.mainActivity)
    val end = System.nanoTime() + millis * 1_000_000
    while (System.nanoTime() < end && !until()) {
        // `idle` runs the tasks posted to the main looper, so UI changes posted from the blink
        // thread show up.
        shadowOf(Looper.getMainLooper()).idle()
        // The background must be a ColorDrawable. Any colour other than white counts as black.
        val nowWhite = (screen.background as ColorDrawable).color == Color.WHITE
        if (nowWhite != white) log(if (nowWhite) "screen white" else "screen black")
        white = nowWhite
        // The screen is sampled every 5 ms, so a shorter flash could go unseen.
        Thread.sleep(5)
    }
}

/** The second SOS cycle, timed from its start (a JVM's first launch delays the first). */
fun secondCycle(activity: MainActivity): List<Pair<Long, String>> {
    fun torchOns() = events.indices.filter { events[it].second == "torch on" }
    // Waiting stops at the 19th torch-on, which is the first signal of the third cycle, or after
    // 25 s.
    watch(activity, 25_000) { torchOns().size > 18 }
    // Each SOS has nine torch-ons. Indices 9 to 17 are the second cycle and index 18 is the third
    // cycle's first. With fewer than 19, this throws.
    val (from, to) = torchOns().let { it[9] to it[18] }
    // The span includes the 19th torch-on as an end marker. Its time is rebased to the second
    // cycle's first torch-on.
    return events.subList(from, to + 1).map { it.first - events[from].first to it.second }
}
