/*
 * Shows a splash layout, then after two seconds creates the permissions helper, requests
 * permissions on Android M and later, and routes onward. If preferences lacks "rodo", a
 * non-cancellable dialog asks for consent first: accepting stores the key and opens
 * SlideUpActivity, while declining closes this screen. Once the key exists, later launches go
 * straight to SlideUpActivity.
 */
package pl.renbelio.bobrka_muzeum.landingView

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.widget.Button
import android.widget.TextView
import pl.renbelio.bobrka_muzeum.BaseView.BaseActivity
import pl.renbelio.bobrka_muzeum.Constants
import pl.renbelio.bobrka_muzeum.R
import pl.renbelio.bobrka_muzeum.utils.ManagePermissions

class LaunchActivity : BaseActivity() {

    /**
     * Assigned only inside the delayed callback, so it must not be read before that callback runs.
     */
    private lateinit var managePermissions: ManagePermissions

    /**
     * Kept so the dialog's button listeners can dismiss it; it is assigned before show(), and
     * listeners only fire after that, so the !! in them holds.
     */
    private var dialogPermissions: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)

        // Handler() binds to the calling thread's looper, which is the main thread in onCreate;
        // the 2000 ms delay keeps the splash visible.
        Handler().postDelayed(
            {
                // Nothing more happens once the screen was closed, e.g. by back, within the delay.
                if (isFinishing) return@postDelayed
                // Initialize a new instance of ManagePermissions class
                managePermissions = ManagePermissions(this, Constants.listPermissions, Constants.permissionsRequestCode)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    managePermissions.checkPermissions()
                }

                // Only the presence of "rodo" is checked here; its stored value is not read.
                if (!preferences.has("rodo")) {
                    showPermissionsAlert()
                } else {
                    openSlideUpActivity()
                }
            }, 2000)
    }


    private fun showPermissionsAlert() {
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_permissions, null)
        builder.setView(dialogView)
        // Being non-cancellable, neither outside taps nor back dismiss it, so the user must pick a
        // button.
        builder.setCancelable(false)

        dialogView.apply {

            findViewById<Button>(R.id.permissions_dialog_negative_button).apply {
                setOnClickListener {
                    dialogPermissions!!.dismiss()
                    finish()
                }
                text = getString(R.string.rodo_no)
            }

            findViewById<Button>(R.id.permissions_dialog_positive_button).run {
                setOnClickListener {
                    preferences.putBoolean("rodo", true)
                    dialogPermissions!!.dismiss()
                    // Inside run, this is the Button, so the intent is built from the view's
                    // context.
                    val intent = Intent(this.context!!, SlideUpActivity::class.java)
                    startActivity(intent)
                    finish()
                }
                text = getString(R.string.rodo_yes)
            }

            findViewById<TextView>(R.id.permissions_dialog_rodo).apply {
                setOnClickListener {
                    try {
                        // Catching ActivityNotFoundException keeps the dialog open instead of
                        // crashing when no app can handle ACTION_VIEW for the link.
                        val webpage = Uri.parse("https://www.museum-guide.example/rodo")
                        val intent = Intent(Intent.ACTION_VIEW, webpage)
                        startActivity(intent)
                    } catch (anfe: ActivityNotFoundException) {
                        // no app available to open the link
                    }
                }
            }

        }

        dialogPermissions = builder.create()
        dialogPermissions!!.show()
    }


    private fun openSlideUpActivity() {
        finish()
        startActivity(Intent(applicationContext, SlideUpActivity::class.java))
    }

    /**
     * Back just closes the splash, and the delayed callback then returns early because isFinishing
     * is true.
     */
    override fun onBackPressed() {
        finish()
    }
}
