/*
 * Lists the tracks whose flag matches the "flag" extra, sorted by position, and lets the user pick
 * one. Picking a track copies its settings into global fields on Constants: info text, zoom, start
 * coordinates, quest, QR lock and beacon flags. It also saves the track's id and lastModified
 * string in preferences and opens a confirmation dialog. The dialog compares lastModified with the
 * string stored under the track's id key. A match goes to MainActivity, a mismatch first turns the
 * dialog into an update prompt, and a missing entry goes to DownloadActivity; back, by button or
 * system key, returns to SlideUpActivity.
 */
package pl.renbelio.bobrka_muzeum.landingView

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.joda.time.DateTime
import pl.renbelio.bobrka_muzeum.BaseView.BaseActivity
import pl.renbelio.bobrka_muzeum.Constants
import pl.renbelio.bobrka_muzeum.Language.SubSectionVerticalAdapter
import pl.renbelio.bobrka_muzeum.MainActivity
import pl.renbelio.bobrka_muzeum.Preferences.TourTimePreferences
import pl.renbelio.bobrka_muzeum.R
import pl.renbelio.bobrka_muzeum.models.Track

class SubSectionActivity : BaseActivity() {

    companion object {
        private val TAG = SubSectionActivity::class.java.simpleName
    }

    /**
     * Kept so the click listeners built in buildDialog can dismiss whichever dialog was shown
     * last; it is reassigned on every buildDialog call.
     */
    var dialogSelect: AlertDialog? = null
    /**
     * Set only in initAdapter, which runs only when the intent carries extras; without extras the
     * list gets no adapter but the back button still works.
     */
    private lateinit var adapter: SubSectionVerticalAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_section)
        val extras = intent.extras
        if (extras != null) {
            val flag = extras.getString("flag")
            val data = preferences.getRetrofit(Constants.RETROFIT_LIST)
            val temp = ArrayList<Track>()
            val result = ArrayList<Track>()
            // Keeps tracks whose flag equals the extra exactly; a null extra matches only tracks
            // whose flag is also null.
            for (item in data) {
                if (item.flag == flag) {
                    result.add(item)
                }
            }
            temp.addAll(result)
            initAdapter(temp)
        }

        /* back to landing  */
        val backButton = findViewById<ImageView>(R.id.sub_section_activity_back_button)
        backButton.setOnClickListener { startSlideUpActivity() }
    }

    /**
     * section manage
     *
     * @param dataContent
     */
    private fun initAdapter(dataContent: MutableList<Track>) {

        /* sort item */
        if (dataContent.size > 1) {
            // Sorts in place, and the adapter gets this same list, so the row position the adapter
            // reports indexes straight into dataContent in the listener below.
            dataContent.sortBy { it.position }
        }

        /* callback */
        val listener = object : SubSectionVerticalAdapter.SectionListener {
            // Fields set only under a condition (ZOOM, start coordinates, ISBEACON) keep the value
            // from an earlier selection when this track lacks them, while INFO, HAVE_QUEST and
            // ISQRUNLOCK are written on every selection.
            override fun onSectionSelected(position: Int) {
                val item = dataContent[position]
                Constants.INFO = item.info ?: "dodaj przez CMS"
                item.zoom?.let { Constants.ZOOM = it.toFloat() }
                Constants.HAVE_QUEST = item.haveQuest != 0

                if (item.startLat != null && item.startLon != null) {
                    Constants.latStartPos = item.startLat!!
                    Constants.lngStartPos = item.startLon!!
                }

                item.lastModified?.let {
                    // Clicks on the dialog are handled only after this callback returns, so the id
                    // and version preferences below and the QR and beacon constants are written
                    // before any button reacts; item.id and item.name must be non-null here.
                    buildDialog(item.id!!, it, item.name!!)
                    /* add preference */
                    preferences.putInt(Constants.CONTENT_ID, item.id!!)
                    preferences.putString(Constants.CONTENT_V, it)

                } ?: run {
                    Toast.makeText(applicationContext, "ZAARCHIWIZUJ KONTENT W CMS", Toast.LENGTH_SHORT).show()
                }

                /* CHECK FOR TOUR UNLOCK */
                if (item.isQrLock != null && item.isQrLock!! == 1) {
                    // The lock applies only when isQrLock is 1 and no unlock is still valid; a
                    // null unlockTime counts as not unlocked and then locks with the 24-hour
                    // default.
                    if (!isTourUnlocked(item.unlockTime, item.id.toString())) {
                        Constants.ISQRUNLOCK = item.isQrLock!!
                        Constants.QRCODE = item.qrCode ?: "renbelio"
                        Constants.QRLOCKTIME = item.unlockTime ?: 24
                    } else {
                        Constants.ISQRUNLOCK = 0
                    }
                } else {
                    Constants.ISQRUNLOCK = 0
                }

                if (item.haveBeacon != null) {
                    Constants.ISBEACON = item.haveBeacon ?: 0
                }
            }
        }

        adapter = SubSectionVerticalAdapter(listener, dataContent, this.baseContext)
        findViewById<RecyclerView>(R.id.sub_section_activity_rv).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.sub_section_activity_rv).layoutManager = LinearLayoutManager(applicationContext)
        findViewById<RecyclerView>(R.id.sub_section_activity_rv).adapter = adapter
    }

    /**
     * Check if tour is unlocked
     * @param tourTime tour unlocked time in hours
     * @return true if time not over
     */
    private fun isTourUnlocked(tourTime: Int?, langID: String): Boolean {
        // Unlocked means the time stored for this id lies within the last tourTime hours: stored
        // at 10:00 with tourTime 24, at 09:00 next day the cutoff is 09:00 the day before, so it
        // is still unlocked, and at 11:00 it is not.
        if (tourTime == null)
            return false
        return with(TourTimePreferences) {
            defaultPrefs(this@SubSectionActivity).readTourTime(langID).isAfter(DateTime.now().minusHours(tourTime))
        }
    }

    /**
     * build dialog
     */
    private fun buildDialog(id: Int, updated_time: String, langName: String) {
        val builder = AlertDialog.Builder(this)
        val layoutInflater = layoutInflater
        val dialogView = layoutInflater.inflate(R.layout.dialog_select, null)
        builder.setView(dialogView)

        // Captured by both button listeners; it turns true only after the positive button finds a
        // differing stored version, which switches both buttons to their update meanings.
        var clickUpdate = false

        /* select dialog*/
        dialogView.findViewById<TextView>(R.id.select_dialog_title_3).text = getString(R.string.select_alert) + " " + langName + "?"
        // Warns that nothing is stored for this id yet; otherwise the warning line is hidden.
        if (!preferences.has(id.toString())) {
            dialogView.findViewById<TextView>(R.id.select_dialog_title_2).text = getString(R.string.no_content)
            dialogView.findViewById<TextView>(R.id.select_dialog_title_2).setTextColor(resources.getColor(R.color.colorNegative))
        } else {
            dialogView.findViewById<TextView>(R.id.select_dialog_title_2).visibility = View.GONE

        }

        /* buttons listener */
        val negative_button = dialogView.findViewById<Button>(R.id.select_dialog_negative_button)
        negative_button.setOnClickListener {
            // Before the update prompt this only closes the dialog; after it, the user keeps the
            // old content and goes to MainActivity.
            when {
                /* USED OLD VERSION */
                clickUpdate -> {
                    val intent = Intent(negative_button.context, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                }
                /* ITEM EXIST AND NOT NEED CLICK UPDATE */
                else -> dialogSelect!!.dismiss()
            }
        }
        negative_button.text = getString(R.string.no_button)

        val positive_button = dialogView.findViewById<Button>(R.id.select_dialog_positive_button)
        positive_button.setOnClickListener {
            // Branches are checked in order, so once clickUpdate is set a second press downloads
            // instead of comparing versions again.
            when {
                /* DOWNLOAD UPDATE */
                clickUpdate -> {
                    val intent = Intent(positive_button.context, DownloadActivity::class.java)
                    startActivity(intent)
                    finish()
                    positive_button.isClickable = false
                }
                /* ITEM EXIST AND CORRECT VERSION */
                (preferences.has(id.toString()) && updated_time == preferences.getString(id.toString())) -> {
                    positive_button.isClickable = false
                    val intent = Intent(positive_button.context, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                }
                /* ITEM EXIST AND WRONG VERSION */
                (preferences.has(id.toString()) && updated_time != preferences.getString(id.toString())) -> {
                    /* DIALOG UPDATE */
                    clickUpdate = true
                    dialogView.findViewById<TextView>(R.id.select_dialog_title_3).text = getString(R.string.content_update)
                    val linearLayout = dialogView.findViewById<LinearLayout>(R.id.select_dialog_linear_layout)
                    linearLayout.orientation = LinearLayout.VERTICAL
                    positive_button.text = getString(R.string.download_button)
                    dialogView.findViewById<Button>(R.id.select_dialog_negative_button).text = getString(R.string.used_old_content)
                }
                /* INIT DOWNLOAD */
                !preferences.has(id.toString()) -> {
                    positive_button.isClickable = false
                    val intent = Intent(positive_button.context, DownloadActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }
        }
        positive_button.text = getString(R.string.yes_button)

        // Assigned before show so the listeners, which dereference dialogSelect, find it set by
        // the time any button is pressed.
        dialogSelect = builder.create()
        dialogSelect!!.show()
    }

    /**
     * SLIDE UP ACTIVITY
     */
    private fun startSlideUpActivity() {
        startActivity(Intent(this, SlideUpActivity::class.java))
        // Finishing keeps this screen off the back stack behind SlideUpActivity.
        finish()
    }

    /**
     * set on back press intent
     */
    override fun onBackPressed() {
        // The system back key goes to SlideUpActivity, like the on-screen back button, instead of
        // the default behaviour.
        startSlideUpActivity()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses a dialog still showing so its window is not left attached to a destroyed
        // activity.
        dialogSelect?.dismiss()
    }
}
