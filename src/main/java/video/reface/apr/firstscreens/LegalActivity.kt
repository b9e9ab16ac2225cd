/*
 * Keeps the user on a consent screen until both checkboxes are ticked: each checkbox's change
 * listener calls check(), which enables the OK button only while both are checked. Tapping OK
 * records legalAgreed in prefs, opens NewImageActivity and finishes this screen. A looping raw
 * video is loaded in onCreate and started in onResume.
 */
package video.reface.apr.firstscreens

import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.TextView
import android.widget.VideoView
import com.google.android.material.button.MaterialButton
import video.reface.apr.BaseActivity
import video.reface.apr.R
import video.reface.apr.refaceApp
import video.reface.apr.newimage.NewImageActivity
import video.reface.apr.util.SafeLinkMovementMethod
import video.reface.apr.util.getUri

class LegalActivity : BaseActivity() {

    fun check() {
        val ok = findViewById<MaterialButton>(R.id.buttonOk)
        ok.isEnabled = findViewById<CheckBox>(R.id.checkFace).isChecked &&
                findViewById<CheckBox>(R.id.checkTerms).isChecked
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_legal)

        val ok = findViewById<MaterialButton>(R.id.buttonOk)
        // The button starts disabled because check() runs only when a checkbox changes, not on
        // creation.
        ok.isEnabled = false
        val checkTerms = findViewById<TextView>(R.id.checkTermsLabel)
        // Tapping the label forwards a click to the checkTerms box, which toggles it and fires its
        // change listener.
        checkTerms.movementMethod = SafeLinkMovementMethod()
        checkTerms.setOnClickListener {
            findViewById<CheckBox>(R.id.checkTerms).performClick()
        }
        findViewById<CheckBox>(R.id.checkFace).setOnCheckedChangeListener { _, _ ->
            check()
        }
        findViewById<CheckBox>(R.id.checkTerms).setOnCheckedChangeListener { _, _ ->
            check()
        }
        findViewById<MaterialButton>(R.id.buttonOk).setOnClickListener {
            refaceApp(this).prefs.legalAgreed = true
            startActivity(Intent(this, NewImageActivity::class.java))
            // Finishing removes this screen from the back stack, so Back does not return to the
            // consent screen after agreeing.
            finish()
        }
        val player = findViewById<VideoView>(R.id.videoView)
        player.setVideoURI(getUri(resources, R.raw.magicdowney))
        findViewById<VideoView>(R.id.videoView).setOnPreparedListener {
            it.isLooping = true
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<VideoView>(R.id.videoView).start()
    }
}
