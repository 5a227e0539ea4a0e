/*
 * Shows the detail page of one tour point, picked by position from tracks, and can also show a
 * three-choice quiz for it. onShown drives everything: it decides whether the quiz panel appears,
 * then initAudioguide fills in either a banner image with an HTML description or a local video,
 * depending on the language flag in preferences. The quiz state lives in correct, prefAnswer1 and
 * prefAnswer2. onAnswer updates and stores these fields, and setBackgrounds turns them into button
 * states and colours. A solved or used-up quiz adds score and unlocks further points in
 * preferences, keyed by Constants.contentFolder.
 */
package pl.renbelio.bobrka_muzeum.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView

import androidx.core.widget.NestedScrollView

import java.io.File

import pl.renbelio.bobrka_muzeum.BaseView.BaseFragment
import pl.renbelio.bobrka_muzeum.Constants
import pl.renbelio.bobrka_muzeum.R
import pl.renbelio.bobrka_muzeum.landingView.VideoActivity
import pl.renbelio.bobrka_muzeum.models.PointArray
import pl.renbelio.bobrka_muzeum.utils.BitmapScaler
import pl.renbelio.bobrka_muzeum.utils.DeviceDimensionsHelper

/**
 * The view must be created before onShown runs, because onViewCreated assigns videoDetail, which
 * the video branch reads.
 */
class DetailsTrackFragment() : BaseFragment() {
    override val layout: Int
        get() = R.layout.fragment_details
    private lateinit var point: PointArray
    /**
     * Index 0, 1 or 2 of the correct option; it stays -1 until initQuestWrap reads it from the
     * point.
     */
    private var correct: Int = -1
    /**
     * Option picked on the first attempt, or -1 while no first attempt is stored; prefAnswer2
     * holds the second attempt the same way.
     */
    private var prefAnswer1: Int = -1
    private var prefAnswer2: Int = -1
    lateinit var videoDetail: VideoView
    /**
     * A new controller is built on every initAudioguide call, so each shown point gets its own.
     */
    lateinit var mediaController: MediaController

    override fun onShown(position: Int) {
        try {
            // tracks comes from the base fragment; an index outside it throws, and the catch below
            // discards that and any other error in setup, leaving the page partly filled.
            point = tracks[position]
            // The quiz panel shows only when quests are enabled globally and this point has
            // havePuzzle equal to 1; in every other case it is hidden explicitly.
            if(Constants.HAVE_QUEST) {
                if (point.havePuzzle == 1) {
                    initQuestWrap()
                } else {
                    requireView().findViewById<LinearLayout>(R.id.quest_wrap).visibility = View.GONE
                }
            }else{
                requireView().findViewById<LinearLayout>(R.id.quest_wrap).visibility = View.GONE
            }
            // Runs after the quiz setup, so an exception there skips the media as well.
            initAudioguide()
        } catch (e: Throwable) {
        }
    }

    private fun initAudioguide() {
        // Both overrides only delegate to MediaController, so the controller behaves like the
        // stock one.
        mediaController = object : MediaController(requireContext()) {
            override fun hide() {
                super.hide()
            }

            override fun show() {
                super.show()
            }
        }
        // Sets the vertical scroll to the scroll view's own top position, so a newly shown point
        // does not keep the previous offset.
        requireView().findViewById<NestedScrollView>(R.id.scrollView).scrollTo(
            0,
            requireView().findViewById<NestedScrollView>(R.id.scrollView).top
        )
        // Numbered title: index 4 and name Well give "4. Well". The branch below replaces it with
        // the bare name when the language flag is off.
        requireView().findViewById<TextView>(R.id.nameTitle).text = "${point.index}. ${point.name}"
        // With IS_LANG_SI false the point gets audio through playTracks, a banner and a
        // description; with it true the point shows its video instead.
        if (!preferences.getBoolean(Constants.IS_LANG_SI)) {
            requireView().findViewById<TextView>(R.id.nameTitle).text = point.name
            mainActivity!!.playTracks(point)
            // Keeps only the text after the last slash, so "img/a.png" becomes "a.png"; with no
            // slash, lastIndexOf gives -1 and the whole string is kept.
            val fileName: String =
                point.banner!!.substring(point.banner!!.lastIndexOf("/") + 1)
            // Banners are read from app-specific external storage under
            // contentFolder/contentFolder/points/idPoint/banners, so they must already be saved
            // there.
            val file = File(
                requireContext().getExternalFilesDir(null)
                    .toString() + File.separator +
                        Constants.contentFolder + "/" + Constants.contentFolder + "/points/" + point.idPoint + "/banners/" + fileName
            )
            // decodeFile returns null when the file is missing or is not an image; the non-null
            // type then throws, which ends the setup through the catch in onShown.
            val myBitmap: Bitmap = BitmapFactory.decodeFile(file.absolutePath)
            BitmapScaler.scaleToFitHeight(myBitmap, DeviceDimensionsHelper.getDisplayHeight(requireContext()))
            var myImage: ImageView = requireView().findViewById(R.id.image_detail)
            myImage.setImageBitmap(myBitmap)
            // Without a description the web view is hidden rather than left showing earlier
            // content.
            if (point.description != null) {
                initWebView(
                    requireView().findViewById(R.id.web_view_detail),
                    requireContext(),
                    point.description!!
                )
            } else {
                requireView().findViewById<WebView>(R.id.web_view_detail).visibility =
                    View.GONE
            }
        } else {
            requireView().findViewById<ImageView>(R.id.image_detail).visibility =
                View.GONE
            // videoDetail is lateinit and set in onViewCreated, so this line throws if the view
            // has not been created yet.
            videoDetail.visibility = View.VISIBLE
            var videoPath: String? = null
            try {
                requireView().findViewById<Button>(R.id.fullScreen).visibility =
                    View.VISIBLE
                try {
                    // The video is expected at contentFolder/Content/Video/<index>.mkv; for
                    // example, index 4 gives "4.mkv". The plain file path is handed to Uri.parse.
                    videoPath = File(
                        requireContext().getExternalFilesDir(null)
                            .toString() + File.separator +
                                Constants.contentFolder + "/Content/Video/" + point.index + ".mkv"
                    ).toString()
                    // The controller is anchored and attached before start, so its controls appear
                    // over this video view.
                    mediaController.setAnchorView(videoDetail)
                    mediaController.visibility = View.VISIBLE
                    val video = Uri.parse(videoPath)
                    videoDetail.setVideoURI(video)
                    videoDetail.setMediaController(mediaController)
                    videoDetail.start()
                    // Full screen first closes the details, then opens VideoActivity with the
                    // point index as the "name" extra.
                    requireView().findViewById<Button>(R.id.fullScreen)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                mainActivity!!.onCloseDetails(true)
                                val videoIntent =
                                    Intent(requireContext(), VideoActivity::class.java)
                                videoIntent.putExtra(
                                    "name",
                                    point.index.toString()
                                )
                                startActivity(videoIntent)
                            }
                        })
                } catch (e: Exception) {
                    Log.e("Error", e.message)
                    e.printStackTrace()
                }
                requireView().findViewById<VideoView>(R.id.video_detail)
                    .requestFocus()
            } catch (e: Throwable) {
            }
        }
    }

    private fun initQuestWrap() {
        requireView().findViewById<LinearLayout>(R.id.quest_wrap).visibility =
            View.VISIBLE
        requireView().findViewById<TextView>(R.id.quest_puzzle).text = point.question
        requireView().findViewById<Button>(R.id.quest_button_answer_a).text =
            point.answerA
        requireView().findViewById<Button>(R.id.quest_button_answer_b).text =
            point.answerB
        requireView().findViewById<Button>(R.id.quest_button_answer_c).text =
            point.answerC

        // Earlier attempts are restored from preferences by point.position, so a quiz answered
        // before reopens in its finished state.
        prefAnswer1 = preferences.getAnswer1(point.position!!)
        prefAnswer2 = preferences.getAnswer2(point.position!!)
        // correctAnswer must not be null and must be 0, 1 or 2 to match one button.
        correct = point.correctAnswer!!

        // Buttons a, b and c report positions 0, 1 and 2, the same scale used by correct and the
        // stored answers.
        requireView().findViewById<Button>(R.id.quest_button_answer_a).setOnClickListener {
            onAnswer(0)
        }
        requireView().findViewById<Button>(R.id.quest_button_answer_b).setOnClickListener {
            onAnswer(1)
        }
        requireView().findViewById<Button>(R.id.quest_button_answer_c).setOnClickListener {
            onAnswer(2)
        }

        setBackgrounds()
    }

    private fun onAnswer(position: Int) {
        // Score is given at most once: QUEST_MAX_POINT when the first attempt is right,
        // QUEST_MIN_POINT when the second is. A right pick after both slots are filled adds
        // nothing. Example: with correct 2, a first pick of 1 earns nothing and a second pick of 2
        // earns QUEST_MIN_POINT.
        if (correct == position) {
            preferences.setCorrectAnswer(point.position!!)
            val points: Int = preferences.getInt("USER_POINTS" + Constants.contentFolder)
            if (prefAnswer1 < 0) {
                preferences.putInt(
                    "USER_POINTS" + Constants.contentFolder,
                    points + Constants.QUEST_MAX_POINT
                )
            } else if (prefAnswer2 < 0) {
                preferences.putInt(
                    "USER_POINTS" + Constants.contentFolder,
                    points + Constants.QUEST_MIN_POINT
                )
            }
        }
        // The pick goes into the first free slot; when both slots are filled it is not stored.
        // This must run before setBackgrounds, which reads these fields.
        if (prefAnswer1 < 0) {
            prefAnswer1 = position
            preferences.setAnswer1(point.position!!, position)
        } else if (prefAnswer2 < 0) {
            prefAnswer2 = position
            preferences.setAnswer2(point.position!!, position)
        }
        setBackgrounds()

        try {
            // The quiz closes when the pick is right or both attempts are used. Either way, even
            // after two wrong picks, the points listed in unlock_Point are unlocked.
            if (correct == position || prefAnswer1 >= 0 && prefAnswer2 >= 0) {
                requireView().findViewById<Button>(R.id.quest_button_answer_a).isClickable =
                    false
                requireView().findViewById<Button>(R.id.quest_button_answer_b).isClickable =
                    false
                requireView().findViewById<Button>(R.id.quest_button_answer_c).isClickable =
                    false

                val list: ArrayList<String> = ArrayList()
                // unlock_Point is a comma-separated list: "7" gives ["7"] and "3,5" gives ["3",
                // "5"]. A null value throws, and the catch below discards it.
                if (point.unlock_Point!!.length == 1) {
                    list.add(point.unlock_Point!!)
                } else {
                    list.addAll(point.unlock_Point!!.split(","))
                }
                val prefUnlocks: ArrayList<String> =
                    preferences.getUnlockPoints("unlock_point" + Constants.contentFolder)
                // New ids are appended to the stored list without checking for ids already there.
                prefUnlocks.addAll(list)
                preferences.putUnlockPoints("unlock_point" + Constants.contentFolder, prefUnlocks)

            }
        } catch (e: Throwable) {
        }

    }

    private fun setBackgrounds() {
        // The question counts as done when the first pick was right or a second pick exists. For
        // example, first pick 0 with correct 0 gives true, while first pick 1 with no second gives
        // false.
        val doneQuestion = correct == prefAnswer1 || prefAnswer2 >= 0

        Log.d(
            "Details",
            "correct $correct; prefAnswer1 $prefAnswer1; prefAnswer2 $prefAnswer2; doneQuestion $doneQuestion"
        )

        // A button is enabled only while the question is open and that option has not been picked
        // in either attempt. Positions 0, 1 and 2 map to buttons a, b and c.
        val answer1Clickable: Boolean = !doneQuestion && prefAnswer1 != 0 && prefAnswer2 != 0
        val answer2Clickable: Boolean = !doneQuestion && 1 != prefAnswer1 && 1 != prefAnswer2
        val answer3Clickable: Boolean = !doneQuestion && 2 != prefAnswer1 && 2 != prefAnswer2

        requireView().findViewById<Button>(R.id.quest_button_answer_a).isEnabled =
            answer1Clickable
        requireView().findViewById<Button>(R.id.quest_button_answer_b).isEnabled =
            answer2Clickable
        requireView().findViewById<Button>(R.id.quest_button_answer_c).isEnabled =
            answer3Clickable


        // A button gets the correct drawable when it is the right option and was picked in either
        // attempt, the incorrect drawable when it is a wrong option that was picked, and the
        // default drawable otherwise. Example: with correct 1, picks 0 then 1 make a incorrect, b
        // correct and c default.
        requireView().findViewById<Button>(R.id.quest_button_answer_a).background =
            if (correct == 0 && (correct == prefAnswer1 || correct == prefAnswer2))
                resources.getDrawable(R.drawable.answer_correct_button)
            else if (correct != 0 && (0 == prefAnswer1 || 0 == prefAnswer2))
                resources.getDrawable(R.drawable.answer_incorrect_button)
            else if (requireView().findViewById<Button>(R.id.quest_button_answer_a).isEnabled)
                resources.getDrawable(R.drawable.answer_default_button)
            else
                resources.getDrawable(R.drawable.answer_default_button)
        requireView().findViewById<Button>(R.id.quest_button_answer_b).background =
            if (correct == 1 && (correct == prefAnswer1 || correct == prefAnswer2))
                resources.getDrawable(R.drawable.answer_correct_button)
            else if (correct != 1 && (1 == prefAnswer1 || 1 == prefAnswer2))
                resources.getDrawable(R.drawable.answer_incorrect_button)
            else if (requireView().findViewById<Button>(R.id.quest_button_answer_b).isEnabled)
                resources.getDrawable(R.drawable.answer_default_button)
            else
                resources.getDrawable(R.drawable.answer_default_button)
        requireView().findViewById<Button>(R.id.quest_button_answer_c).background =
            if (correct == 2 && (correct == prefAnswer1 || correct == prefAnswer2))
                resources.getDrawable(R.drawable.answer_correct_button)
            else if (correct != 2 && (2 == prefAnswer1 || 2 == prefAnswer2))
                resources.getDrawable(R.drawable.answer_incorrect_button)
            else if (requireView().findViewById<Button>(R.id.quest_button_answer_c).isEnabled)
                resources.getDrawable(R.drawable.answer_default_button)
            else
                resources.getDrawable(R.drawable.answer_default_button)
    }

    /**
     * Has an empty body, so nothing is done here when the page is hidden.
     */
    fun onHidden() {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Stores the video view for initAudioguide, which reads it through the lateinit property.
        videoDetail = view.findViewById(pl.renbelio.bobrka_muzeum_nafty.R.id.video_detail)


    }


    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()

    }

    override fun onStop() {
        super.onStop()
    }
}
