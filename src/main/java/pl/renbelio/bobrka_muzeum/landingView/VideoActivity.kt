/*
 * Plays a tour point's video with its title and description and lets the user step to the previous
 * or next point in Constants.listOfTracks. The "name" extra is the point's index as text and
 * doubles as the video file name. Every start, initial or from the arrows, goes through
 * startVideo, which records currentID; startNeighbour finds neighbours relative to that id.
 */
package pl.renbelio.bobrka_muzeum.landingView

import android.net.Uri
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.core.text.HtmlCompat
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
     * Stays -1 until the first startVideo; startNeighbour looks the current position up by this
     * index.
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
            startNeighbour(-1)
        }

        next = findViewById(R.id.newt_view)
        next.setOnClickListener {
            startNeighbour(1)
        }

        videoDetail = findViewById(R.id.video_detail_activity)
        title = findViewById(R.id.title_view)
        desc = findViewById(R.id.desc_view)
        controller = findViewById(R.id.controll_view)

        // hide() does nothing, so once shown the playback controls stay on screen instead of
        // hiding themselves.
        mediaController = object : MediaController(this) {
            override fun hide() {
            }
        }
        // Throws if the extra is missing or not a number.
        startVideo(name!!, name.toInt())
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Plays the video of the point before (-1) or after (1) the current one in the tour's list; at
     * either end of the list nothing changes.
     */
    private fun startNeighbour(step: Int) {
        // indexOfFirst gives -1 when currentID is not in the list; next then resolves to position
        // 0, the first point, and previous to -2, which getOrNull turns into no action.
        val position = Constants.listOfTracks.indexOfFirst { it.index == currentID }
        // The neighbour's index serves as both file name and id, so its video must be named after
        // its index.
        Constants.listOfTracks.getOrNull(position + step)?.let { startVideo(it.index.toString(), it.index!!) }
    }

    /**
     * Shows the point whose index is id, titled "index. name" as the details page titles it, and
     * plays <externalFiles>/<contentFolder>/Content/Video/<name>.mkv, the file that the details
     * page plays, with the controller.
     */
    private fun startVideo(name: String, id: Int) {
        currentID = id
        // If no point has this index, title and description keep their previous text while the
        // video still changes.
        Constants.listOfTracks.find { it.index == id }?.let {
            title.text = "${it.index}. ${it.name}"
            desc.text = HtmlCompat.fromHtml(it.description ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
        }
        mediaController.setAnchorView(videoDetail)
        videoDetail.setMediaController(mediaController)
        videoDetail.setVideoURI(Uri.parse(getExternalFilesDir(null).toString() + File.separator + Constants.contentFolder + "/Content/Video/" + name + ".mkv"))
        videoDetail.start()
    }

}
