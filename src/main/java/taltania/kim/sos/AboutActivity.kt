/*
 * Shows the app name and a version label built from string resources, and returns to MainActivity
 * on the OK button, the back key or the home arrow. Each exit starts a new MainActivity and then
 * finishes this one, because MainActivity finishes itself when it opens this screen.
 */
package taltania.kim.sos

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        findViewById<TextView>(R.id.textViewAppName).text = resources.getString(R.string.about)
        // The two version strings are joined directly, with no separator added between them.
        findViewById<TextView>(R.id.textViewVersion).text = resources.getString(R.string.version) + resources.getString(R.string.versionName)
        findViewById<Button>(R.id.buttonOk).setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> startActivity(Intent(this, MainActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        // Reached only for the home arrow, because any other item has already returned.
        finish()
        return true
    }

}
