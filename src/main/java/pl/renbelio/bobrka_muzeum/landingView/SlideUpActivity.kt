/*
 * Shows the museum's landing screen: it applies the current language, opens a blocking progress
 * dialog and loads the list of tracks, either from the API or from the copy cached in preferences.
 * A fetched list is reordered and its points are numbered, then it is cached and passed to
 * initLangAdapter, which fills a three-column grid of language entries. Picking an entry writes
 * the chosen tour's settings into Constants. It then either asks, through a content dialog,
 * whether to open, download or update that tour's content, or it opens the sub-section screen.
 * dialogLoad must exist before any network callback runs, which is why buildDialog() creates it
 * before calling getData().
 */
package pl.renbelio.bobrka_muzeum.landingView

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject

import java.io.IOException
import java.util.Locale

import kotlinx.android.synthetic.main.activity_menu.*
import kotlinx.android.synthetic.main.dialog_progress.view.*
import kotlinx.android.synthetic.main.dialog_select.view.*

import org.joda.time.DateTime

import pl.renbelio.bobrka_muzeum.BaseView.BaseActivity
import pl.renbelio.bobrka_muzeum.Constants
import pl.renbelio.bobrka_muzeum.Language.GreedDecoration
import pl.renbelio.bobrka_muzeum.Language.LangHorizontalAdapter
import pl.renbelio.bobrka_muzeum.MainActivity
import pl.renbelio.bobrka_muzeum.Preferences.TourTimePreferences
import pl.renbelio.bobrka_muzeum.R
import pl.renbelio.bobrka_muzeum.models.Track
import pl.renbelio.bobrka_muzeum.utils.AvailableNetwork
import pl.renbelio.bobrka_muzeum.utils.RetrofitClient
import pl.renbelio.bobrka_muzeum.utils.ViewUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class SlideUpActivity : BaseActivity() {

    companion object {
        private val TAG = SlideUpActivity::class.java.simpleName
        /**
         * Built once, on first use, and shared by every instance of this activity.
         */
        private val client by lazy { RetrofitClient.create(Constants.RETROFIT_POST_URL) }
    }

    private var languageAdapter: LangHorizontalAdapter? = null
    /**
     * Non-cancelable loading dialog; callbacks dereference it with !!, and initLangAdapter
     * dismisses it once the grid is filled.
     */
    private var dialogLoad: AlertDialog? = null
    /**
     * Holds the content dialog for the most recent selection so that onDestroy can dismiss it.
     */
    private var dialogSelect: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)

        // Any error during setup is only logged, so a failure leaves the screen partly initialised
        // instead of crashing.
        try {
            // changeLanguage also calls setLangUI, so the header texts are set in the current
            // language before the dialog appears.
            changeLanguage(Constants.currentLang)

            buildDialog()

            slide_up_info_button.setOnClickListener {
                startActivity(Intent(this, InformationActivity::class.java))
                // Finishing means Back from the information screen does not return here.
                finish()
            }

            slide_up_renbelio.setOnClickListener {
                try {
                    val myIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.guidetours.example"))
                    startActivity(myIntent)
                } catch (e: ActivityNotFoundException) {

                    // No app can handle the link, so the tap is ignored.
                    return@setOnClickListener
                }

            }
        } catch (e: Throwable) {
            Log.e(TAG, "onCreate", e)
        }

    }

    /**
     * Offline with a cache, the no-connection panel is shown briefly and then closed by
     * initLangAdapter; offline without a cache, the non-cancelable dialog stays on the
     * no-connection panel.
     */
    private fun buildDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setCancelable(false)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_progress, null)
        dialogBuilder.setView(dialogView)
        dialogView.loader_wrap.visibility = View.VISIBLE
        dialogView.connection_wrap.visibility = View.GONE
        dialogLoad = dialogBuilder.create()
        dialogLoad!!.show()
        if (AvailableNetwork().verifyAvailableNetwork(this)) {
            try {
                getData()
            } catch (e: IOException) {
                dialogView.loader_wrap.visibility = View.GONE
                dialogView.connection_wrap.visibility = View.VISIBLE
            }

        } else {
            if (preferences.has(Constants.RETROFIT_LIST)) {
                dialogView.loader_wrap.visibility = View.GONE
                dialogView.connection_wrap.visibility = View.VISIBLE
                initLangAdapter(preferences.getRetrofit(Constants.RETROFIT_LIST))
            } else {
                dialogView.loader_wrap.visibility = View.GONE
                dialogView.connection_wrap.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The request is asynchronous, so the grid is built later inside the callback, on the main
     * thread, while the loading dialog stays up.
     */
    private fun getData() {
        if (AvailableNetwork().verifyAvailableNetwork(this)) {
            try {
                val json = JsonObject()
                json.addProperty("id", Constants.RETROFIT_APP_ID)
                client.getDataFromApi(json).enqueue(object : Callback<ArrayList<Track>> {
                    override fun onResponse(call: Call<ArrayList<Track>>, response: Response<ArrayList<Track>>) {
                        // A non-2xx reply goes through the same fallback as a network error.
                        if (!response.isSuccessful) return onFailure(call, HttpException(response))

                        // Example: tracks with ids 3, 7 and 5 come out as 7, 5, 3, and each
                        // track's points get positions 0, 1, 2… in array order; a null body or
                        // pointArray throws here.
                        val collected =
                            response.body()!!.sortedByDescending { it.id }.map { it.apply { it.pointArray!!.run { indices.forEach { i -> get(i).position = i } } } }
                        // Cached before display so that later launches without a network can use
                        // this list.
                        preferences.putRetrofit(Constants.RETROFIT_LIST, collected)
                        initLangAdapter(collected)
                    }

                    override fun onFailure(call: Call<ArrayList<Track>>, t: Throwable) {

                        Log.e(TAG, t.message)
                        // As offline: the cached tours are shown, or else the no-connection panel.
                        if (preferences.has(Constants.RETROFIT_LIST)) {
                            initLangAdapter(preferences.getRetrofit(Constants.RETROFIT_LIST))
                        } else {
                            dialogLoad!!.findViewById<View>(R.id.loader_wrap).visibility = View.GONE
                            dialogLoad!!.findViewById<View>(R.id.connection_wrap).visibility = View.VISIBLE
                        }
                    }
                })
            } catch (e: IOException) {
                Log.e(TAG, e.message)
                getData()
            }

        } else if (preferences.has(Constants.RETROFIT_LIST)) {
            dialogLoad!!.dismiss()
            initLangAdapter(preferences.getRetrofit(Constants.RETROFIT_LIST))
        }
    }

    /**
     * If any track has subsection 1, only the first track for each flag is kept (flags pl, en, pl
     * become pl, en); otherwise the whole list is kept, and an empty list yields an empty grid.
     */
    private fun initLangAdapter(array: List<Track>) {
        val distinctArray = ArrayList<Track>()
        for (i in array.indices) {

            // with subsections, each language flag is listed only once
            if (array[i].subsection != null && array[i].subsection == 1) {
                distinctArray.addAll(array.distinctBy { it.flag })
                break
            }
            if (i == array.size - 1) {
                distinctArray.addAll(array)
            }
        }
        if (distinctArray.size > 1) {
            // Sorts by the track's own position field, not by the point positions set in getData.
            distinctArray.sortBy { it.position }
        }
        val langListener = object : LangHorizontalAdapter.LangListener {

            override fun onLangSelected(index: Int) {
                // The index refers to distinctArray, the same list that is handed to the adapter.
                val track = distinctArray[index]
                Constants.currentLang = track.flag!!
                changeLanguage(Constants.currentLang)
                preferences.putBoolean(Constants.IS_LANG_SI, track.flag == "si")
                // Only subsection 0 configures a tour here; null or any other value opens the
                // sub-section screen for that flag.
                if (track.subsection != null && track.subsection == 0) {
                    Constants.INFO = track.info ?: "<p style='text-align: center;'>© GuideTours.example 2020</p>"
                    if (track.zoom != null) {
                        Constants.ZOOM = track.zoom!!.toFloat()
                    }
                    // Quests are on unless haveQuest is exactly 0.
                    Constants.HAVE_QUEST = track.haveQuest == null || track.haveQuest != 0
                    if (track.startLat != null  && track.startLon != null) {
                        Constants.latStartPos = track.startLat!!
                        Constants.lngStartPos = track.startLon!!
                    }

                    if (track.lastModified != null) {
                        // The content dialog is shown first; the id and version are saved as soon
                        // as it opens, before the user answers.
                        buildDialog(track.id!!, track.lastModified!!, track.name!!)
                        preferences.putInt(Constants.CONTENT_ID, track.id!!)
                        preferences.putString(Constants.CONTENT_V, track.lastModified!!)
                    } else
                        Toast.makeText(applicationContext, "ZAARCHIWIZUJ KONTENT W CMS", Toast.LENGTH_SHORT).show()

                    // The QR lock applies only when isQrLock is 1 and the tour has not been
                    // unlocked within its time window; otherwise ISQRUNLOCK is cleared to 0.
                    if (track.isQrLock != null && track.isQrLock == 1) {

                        if (!isTourUnlocked(track.unlockTime, track.id.toString())) {
                            Constants.ISQRUNLOCK = track.isQrLock!!
                            Constants.QRCODE = track.qrCode ?: "renbelio"
                            // With no unlockTime, the window defaults to 24 hours.
                            Constants.QRLOCKTIME = track.unlockTime ?: 24
                        } else Constants.ISQRUNLOCK = 0
                    } else Constants.ISQRUNLOCK = 0
                    if (track.haveBeacon != null) {
                        Constants.ISBEACON = if (track.haveBeacon == null) 0 else track.haveBeacon!!
                    }
                } else {
                    startSubSectionActivity(track.flag!!)
                }
            }
        }
        // The adapter reports taps back through langListener.onLangSelected.
        languageAdapter = LangHorizontalAdapter(langListener, distinctArray, baseContext)
        slide_up_recycler_view.let {
            it.layoutManager = GridLayoutManager(baseContext, 3)
            slide_up_recycler_view.setHasFixedSize(true)
            it.adapter = languageAdapter!!
            it.addItemDecoration(GreedDecoration(ViewUtil.dp2px(8f)))
        }
        // The grid is ready, so the loading dialog shown by buildDialog() is closed.
        dialogLoad!!.dismiss()
    }

    /**
     * Returns true only when tourTime is non-null and the time stored for this id is later than
     * now minus tourTime hours; for example, with tourTime 24, an unlock 10 hours ago counts, and
     * one 30 hours ago does not.
     */
    private fun isTourUnlocked(tourTime: Int?, langID: String): Boolean {
        return tourTime != null &&
            with(TourTimePreferences) { defaultPrefs(this@SlideUpActivity).readTourTime(langID) }
                .isAfter(
                    DateTime.now()
                        .minusHours(tourTime)
                )
    }

    /**
     * The flag goes to SubSectionActivity as the "flag" extra, and this screen closes.
     */
    private fun startSubSectionActivity(string: String) {
        val myIntent = Intent(applicationContext, SubSectionActivity::class.java)
        myIntent.putExtra("flag", string)
        startActivity(myIntent)
        finish()
    }


    /**
     * The preference keyed by contentID.toString() holds the downloaded version. If there is none,
     * a warning line is shown and Yes opens the download screen. If it matches version, Yes opens
     * the main screen. If it differs, the first Yes turns the dialog into an update prompt.
     */
    private fun buildDialog(contentID: Int, version: String, language: String) {
        val builder = AlertDialog.Builder(this)

        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_select, null)


        builder.setView(dialogView)

        var isUpdate = false

        // Only "Polski" is lowercased for the question; other names are shown as given.
        dialogView.select_dialog_title_3.text =
            getString(
                R.string.select_alert
            ) + " " + (if (language == "Polski") "polski" else language) + " ?"

        if (!preferences.has(contentID.toString())) {
            dialogView.select_dialog_title_2.text = getString(R.string.no_content)
            dialogView.select_dialog_title_2.setTextColor(resources.getColor(R.color.colorNegative))
        } else
            dialogView.select_dialog_title_2.visibility = View.GONE

        dialogView.select_dialog_negative_button.setOnClickListener {

            // In update mode, No keeps the old content and opens the main screen; otherwise No
            // only closes the dialog.
            if (isUpdate) {
                openMainActivity()
            } else
                dialogSelect!!.dismiss()
        }


        dialogView.select_dialog_negative_button.text = getString(R.string.no_button)

        dialogView.select_dialog_positive_button.setOnClickListener {

            if (isUpdate) {

                startActivity(Intent(it.context, DownloadActivity::class.java))
                finish()
                // Disables the button so that repeated taps cannot start the screen twice.
                it.isClickable = false
            } else {
                if (preferences.has(contentID.toString()) && version == preferences.getString(contentID.toString())) {
                    it.isClickable = false
                    openMainActivity()
                } else if (preferences.has(contentID.toString()) && version != preferences.getString(contentID.toString())) {
                    // isUpdate stays true for this dialog's lifetime, so the next tap on either
                    // button leaves the screen.
                    isUpdate = true
                    dialogView.select_dialog_title_3.text = getString(R.string.content_update)
                    dialogView.select_dialog_linear_layout.orientation = LinearLayout.VERTICAL
                    dialogView.select_dialog_positive_button.text = getString(R.string.download_button)
                    dialogView.select_dialog_negative_button.text = getString(R.string.used_old_content)
                } else if (!preferences.has(contentID.toString())) {
                    it.isClickable = false
                    openDownloadActivity()
                }
            }

        }
        dialogView.select_dialog_positive_button.text = getString(R.string.yes_button)
        dialogSelect = builder.create()
        dialogSelect!!.show()
    }

    internal fun openMainActivity() {
        startActivity(Intent(applicationContext, MainActivity::class.java))
        finish()
    }

    internal fun openDownloadActivity() {
        startActivity(Intent(applicationContext, DownloadActivity::class.java))
        finish()
    }

    override fun onBackPressed() {

        super.onBackPressed()
    }

    /**
     * Changes the locale on the base context's resources so that later getString calls use the new
     * language, then refreshes the three header texts.
     */
    private fun changeLanguage(languageCode: String) {
        val locale = Locale(languageCode)
        baseContext.resources.run {
            val configuration = configuration
            configuration.locale = locale
            updateConfiguration(configuration, displayMetrics)
        }

        setLangUI()
    }


    private fun setLangUI() {
        slide_up_name.text = getString(R.string.app_full_name)
        slide_up_title.text = getString(R.string.app_type)
        slide_up_info_button.text = getString(R.string.about_the_application)
    }

    /**
     * Dismisses any dialog still showing so its window does not outlive the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        dialogSelect?.dismiss()
        dialogLoad?.dismiss()
    }
}
