/*
 * Shows an info screen with the installed version name. The back button view and system back both
 * lead to SlideUpActivity and close this screen.
 */
package pl.renbelio.bobrka_muzeum.landingView

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import pl.renbelio.bobrka_muzeum.BaseView.BaseActivity
import pl.renbelio.bobrka_muzeum.R

class InformationActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)

        initUI()
    }

    private fun initUI(){
        findViewById<ImageView>(R.id.info_activity_back_button).setOnClickListener {
            startSlideUpActivity()
        }

        findViewById<TextView>(R.id.info_activity_version).apply {
            text = getVersionName()
        }
    }

    /**
     * Joins the app_version string, a space and the package's versionName (for example prefix plus
     * "1.2"); if the lookup throws NameNotFoundException it prints the trace and returns "0.0.0"
     * without the prefix.
     */
    private fun getVersionName(): String {

        try {
            val pInfo = applicationContext.packageManager.getPackageInfo(packageName, 0)
            val versionName = pInfo.versionName
            return getString(R.string.app_version) + " " + versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return "0.0.0"
    }

    override fun onBackPressed() {
        startSlideUpActivity()
    }

    /**
     * Calling finish() after startActivity drops this screen from the back stack, so back from
     * SlideUpActivity does not return here.
     */
    private fun startSlideUpActivity(){
        val intent = Intent(this, SlideUpActivity::class.java)
        startActivity(intent)
        finish()
    }

}
