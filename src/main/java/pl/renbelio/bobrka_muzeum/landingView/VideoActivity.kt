package pl.renbelio.bobrka_muzeum.landingView

import android.net.Uri
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import java.io.File
import pl.renbelio.bobrka_muzeum.BaseView.BaseActivity
import pl.renbelio.bobrka_muzeum.Constants
import pl.renbelio.bobrka_muzeum.R

class VideoActivity : BaseActivity() {

    private lateinit var title: TextView

    private lateinit var desc: TextView

    private lateinit var videoDetail: VideoView

    private lateinit var prew: ImageView

    private lateinit var next: ImageView

    private lateinit var close: ImageView

    private lateinit var controller: FrameLayout

    /**
     * -1 marks that no video has been selected yet.
     */
    private var currentID: Int = -1

    lateinit var mediaController: MediaController


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.video_activity)
        val name = intent.getStringExtra("name")

        close = findViewById(R.id.close_button)
        close.setOnClickListener {
            finish()
        }

        prew = findViewById(R.id.prew_view)
        prew.setOnClickListener {
        }

        next = findViewById(R.id.newt_view)
        next.setOnClickListener {

        }

        videoDetail = findViewById(R.id.video_detail_activity)
        title = findViewById(R.id.title_view)
        desc = findViewById(R.id.desc_view)
        controller = findViewById(R.id.controll_view)

        // hide is overridden with an empty body, so once shown this controller never hides by
        // itself.
        mediaController = object : MediaController(this) {
            override fun hide() {
            }
        }
        startVideo(name!!, name.toInt())
    }

    /**
     * super.onBackPressed already finishes the activity, so the following finish call adds
     * nothing.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Plays <externalFiles>/<contentFolder>/Content/Video/<name>.mkv, the file that the details
     * page plays, with the controller.
     */
    private fun startVideo(name: String, id: Int) {
        currentID = id
        mediaController.setAnchorView(videoDetail)
        videoDetail.setMediaController(mediaController)
        videoDetail.setVideoURI(Uri.parse(getExternalFilesDir(null).toString() + File.separator + Constants.contentFolder + "/Content/Video/" + name + ".mkv"))
        videoDetail.start()
    }

}
