/*
 * Signals SOS in Morse with the camera torch, a white or black screen background and dot or dash
 * sounds, repeated on a background thread from onCreate until onDestroy. The thread and the
 * lifecycle methods share the flag isMainActivityResume, which onPause clears and onResume sets.
 * onPause turns the torch off while holding a lock on the activity. The thread turns the torch on
 * under the same lock, and only after checking the flag again, so a pause is not followed by a
 * late torch-on.
 */
package taltania.kim.sos

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.camera2.CameraManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

class MainActivity : AppCompatActivity() {
    private var mainLayout: ConstraintLayout? = null

    private var cameraManager: CameraManager? = null
    private var cameraId: String? = null

    private var blinkThread: BlinkThread? = null

    private var dotMediaPlayer: MediaPlayer? = null
    private var dashMediaPlayer: MediaPlayer? = null

    private var morseCodeDot: Int = 300
    /**
     * Durations are in milliseconds: a dot is 300 and a dash is three dots, which is 900.
     */
    private var morseCodeDash: Int = morseCodeDot * 3
    // SOS: three dots, three dashes, three dots
    private var duration = intArrayOf(morseCodeDot, morseCodeDot, morseCodeDot, morseCodeDash, morseCodeDash, morseCodeDash, morseCodeDot, morseCodeDot, morseCodeDot)
    /**
     * Pause after each full SOS before it repeats.
     */
    private var delayMillis: Int = 2000

    private var supportFlash = true

    @Volatile var isMainActivityResume = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mainLayout = findViewById(R.id.mainActivity)

        cameraManager = getSystemService(CAMERA_SERVICE) as CameraManager
        try {
            // An empty id list or a camera error is caught and leaves cameraId null, which makes
            // supportFlash false below.
            cameraId = cameraManager!!.cameraIdList[0]
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // When this is false, onFlash and offFlash do nothing, so the device gets only the screen
        // and the sounds.
        supportFlash = cameraId != null && isSupportFlash()

        dotMediaPlayer = MediaPlayer.create(this, R.raw.dot)
        dashMediaPlayer = MediaPlayer.create(this, R.raw.dash)

        // The flag starts as true, so blinking begins before the first onResume.
        blinkThread = BlinkThread()
        blinkThread!!.start()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.about -> showAboutActivity()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onPause() {
        super.onPause()

        synchronized(this) {
            offFlash(supportFlash)

            isMainActivityResume = false
        }
    }

    override fun onResume() {
        super.onResume()

        isMainActivityResume = true
    }

    override fun onDestroy() {
        super.onDestroy()

        // SystemClock.sleep does not throw on interrupt, so the thread stops only at the next
        // while check, after any pattern already in progress.
        blinkThread!!.interrupt()

        dotMediaPlayer!!.stop()
        dashMediaPlayer!!.stop()

        dotMediaPlayer!!.release()
        dashMediaPlayer!!.release()
    }

    private fun showAboutActivity() {
        startActivityForResult(Intent(this, AboutActivity::class.java), 1)
        finish()
    }

    private fun onFlash(isSupportFlashFlag: Boolean) {
        // setTorchMode exists only from API level M, so older devices never light the torch.
        if(isSupportFlashFlag == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cameraManager!!.setTorchMode(cameraId!!, true)
        }
    }

    private fun offFlash(isSupportFlashFlag: Boolean) {
        if(isSupportFlashFlag == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cameraManager!!.setTorchMode(cameraId!!, false)
        }
    }

    private fun isSupportFlash(): Boolean {
        if(packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            return true
        } else {
            return false
        }
    }

    /**
     * Loops until onDestroy interrupts it. While isMainActivityResume is false it skips the
     * pattern, so the torch and sounds stay idle.
     */
    inner class BlinkThread : Thread() {
        override fun run() {
            while(!isInterrupted) {
                if(isMainActivityResume == true) {
                    // Each of the nine steps turns the torch on, shows white, plays a sound, holds
                    // for duration[i], turns the torch off, shows black and then waits one dot.
                    for (i in 0 until duration.size) {
                        synchronized(this@MainActivity) {
                            if(isMainActivityResume == true) {
                                onFlash(supportFlash)
                            }
                        }

                        runOnUiThread {
                            mainLayout!!.setBackgroundColor(Color.WHITE)
                        }
                        // Indices 0–2 and 6–8 are the dots of the two S letters, and 3–5 are the
                        // dashes of O. For example, i = 4 plays a dash and holds for 900 ms.
                        if((i < 3 && i >= 0) || (i < 9 && i >= 6)) {
                            if (dotMediaPlayer != null && isMainActivityResume == true) {
                                dotMediaPlayer!!.start()
                            }
                        } else {
                            if(dashMediaPlayer != null && isMainActivityResume == true) {
                                dashMediaPlayer!!.start()
                            }
                        }
                        SystemClock.sleep(duration[i].toLong())
                        // This call runs outside the lock. If the flag was cleared, onPause has
                        // already turned the torch off.
                        if(isMainActivityResume == true) {
                            offFlash(supportFlash)
                        }
                        runOnUiThread {
                            mainLayout!!.setBackgroundColor(Color.BLACK)
                        }
                        SystemClock.sleep(morseCodeDot.toLong())
                    }
                    // One SOS cycle takes 6×300 + 3×900 + 9×300 gaps + 2000 = 9200 ms.
                    SystemClock.sleep(delayMillis.toLong())
                }
            }
        }
    }
}
