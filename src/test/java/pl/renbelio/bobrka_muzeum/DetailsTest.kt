/*
 * Drives a downloaded tour's detail screen under Robolectric, with the test moving the main
 * looper's clock by hand. The audio test opens the first point through Museum.openTour and checks
 * the bound media service: playback state, time labels, skip buttons, seek bar dragging,
 * notification actions, track stepping, pausing on a ringing call and unbinding. The video test
 * opens a point of the third flag's tour and follows it into the full-screen player, stepping
 * through its videos. It then opens the audio tour again to check that it shows its image.
 */
package pl.renbelio.bobrka_muzeum

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.renbelio.bobrka_muzeum.landingView.VideoActivity
import pl.renbelio.bobrka_muzeum.utils.MediaService
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DetailsTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Constants are static and outlive each test, so before every test they are reset and pointed
     * at the local server.
     */
    @Before
    fun setUp() = Museum.reset()

    /**
     * Advances the main looper's clock by the given time and runs whatever became due; zero runs
     * only the tasks already due.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Clicks a row of the point list, then gives the screen 100 ms to open the details.
     */
    private fun open(activity: MainActivity, position: Int) {
        Museum.row(activity.findViewById<RecyclerView>(R.id.recyclerView), position).performClick()
        idle(100)
    }

    private fun click(activity: MainActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle(0)
    }

    /**
     * Sends an action to the service the way its notification buttons would, through
     * onStartCommand with start id 2.
     */
    private fun notificationButton(service: MediaService, action: String) {
        service.onStartCommand(Intent(app, MediaService::class.java).setAction(action), 0, 2)
        idle(0)
    }

    @Test
    fun detailsShowThePointAndPlayItsAudioThroughThePlayer() {
        val activity = Museum.openTour()
        val service = activity.mediaService!!
        open(activity, 0)
        assertEquals("Kopalnia", activity.findViewById<TextView>(R.id.nameTitle).text)
        assertNotNull(activity.findViewById<ImageView>(R.id.image_detail).drawable)
        assertTrue(service.isPlaying)
        assertEquals("1. Kopalnia", activity.findViewById<TextView>(R.id.tv_current_track).text)
        // After 10.5 s of playback, the seek bar's maximum must be the 120000 ms length that
        // Museum.openTour gives each mp3. The end label "2:00" is that same length. The elapsed
        // label is only checked against a range of 0:01 to 0:10.
        idle(10500)
        assertEquals(120000, activity.findViewById<SeekBar>(R.id.seek_bar).max)
        assertTrue(activity.findViewById<TextView>(R.id.currentTime).text.matches(Regex("0:(0[1-9]|10)")))
        assertEquals("2:00", activity.findViewById<TextView>(R.id.endTime).text)

        // Rewind must move the position back by 5000 ms, and forward must move it on by the same
        // amount, so one press of each returns to the start.
        val position = service.position
        click(activity, R.id.rewind_button)
        assertEquals(position - 5000, service.position)
        click(activity, R.id.forward_button)
        assertEquals(position, service.position)
        val seekBar = activity.findViewById<SeekBar>(R.id.seek_bar)
        // Touches are dispatched at the bar's vertical middle, with x given as a fraction of its
        // width.
        fun touch(action: Int, x: Float) = seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, seekBar.height / 2f, 0))
        touch(MotionEvent.ACTION_DOWN, seekBar.width * 0.7f)
        touch(MotionEvent.ACTION_MOVE, seekBar.width * 0.8f)
        val dragged = seekBar.progress
        // While the finger is still down, the progress must stay where the drag left it, even with
        // 2 s of playback passing.
        idle(2000)
        assertEquals(dragged, seekBar.progress)
        // Only on release does the service seek to the dragged position.
        touch(MotionEvent.ACTION_UP, seekBar.width * 0.8f)
        idle(0)
        assertEquals(dragged, service.position)
        // Setting the progress and calling onStopTrackingTouch directly checks the listener's own
        // seek, here to 60000 ms.
        seekBar.progress = 60000
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        idle(0)
        assertEquals(60000, service.position)
        click(activity, R.id.play_pause_toggle)
        assertFalse(service.isPlaying)

        // Starting from 60000 ms, the notification's rewind must give 55000 and its forward must
        // bring the position back to 60000.
        notificationButton(service, MediaService.ACTION_PLAY_AUDIO)
        assertTrue(service.isPlaying)
        notificationButton(service, MediaService.ACTION_REWIND)
        assertEquals(55000, service.position)
        notificationButton(service, MediaService.ACTION_FORWARD)
        assertEquals(60000, service.position)
        notificationButton(service, MediaService.ACTION_PAUSE_AUDIO)
        assertFalse(service.isPlaying)

        // Each step waits 600 ms. The second next must stay on Szyb with the details still shown,
        // and prev must return to Kopalnia.
        click(activity, R.id.next_button)
        idle(600)
        assertEquals("Szyb", service.currentTrack!!.name)
        click(activity, R.id.next_button)
        idle(600)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.details).visibility)
        assertEquals("Szyb", service.currentTrack!!.name)
        click(activity, R.id.prev_button)
        idle(600)
        assertEquals("Kopalnia", service.currentTrack!!.name)

        assertTrue(service.isPlaying)
        // A ringing call, set on the telephony shadow, must pause playback at once, with no
        // idling.
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING, "600100200")
        assertFalse(service.isPlaying)
        // single() requires exactly one notification channel, and that channel must not be
        // silenced to IMPORTANCE_NONE.
        val notifications = app.getSystemService(NotificationManager::class.java)
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, notifications.notificationChannels.single().importance)

        // After unbinding, a play action from the notification must no longer start playback.
        service.onUnbind(Intent())
        notificationButton(service, MediaService.ACTION_PLAY_AUDIO)
        assertFalse(service.isPlaying)
    }

    @Test
    fun theSiFlagTurnsOnVideoModeAlsoInFullScreenAndAnotherFlagTurnsItOff() {
        // Flag 2 is the third in the menu. Its content is expected under folder 4 of external
        // files, with each video named after its point's number.
        val activity = Museum.openTour(2)
        open(activity, 1)
        fun video(index: Int) = File(app.getExternalFilesDir(null), "4/Content/Video/$index.mkv").path
        val details = activity.findViewById<VideoView>(R.id.video_detail)
        assertEquals(View.VISIBLE, details.visibility)
        assertEquals(video(2), shadowOf(details).videoURIString)
        assertTrue(details.isPlaying)

        // The full-screen button passes the point's number as the name extra. Robolectric only
        // records started activities, so the recorded intent is used to build VideoActivity.
        activity.findViewById<Button>(R.id.fullScreen).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("2", started.getStringExtra("name"))
        val full = Robolectric.buildActivity(VideoActivity::class.java, started).setup().get()
        fun playing() = shadowOf(full.findViewById<VideoView>(R.id.video_detail_activity)).videoURIString
        assertEquals(video(2), playing())
        assertEquals("2. Jašek", full.findViewById<TextView>(R.id.title_view).text.toString())
        assertEquals("Ročno izkopan jašek.", full.findViewById<TextView>(R.id.desc_view).text.toString().trim())
        // Next and previous step through the videos; a second next from video 3 must stay on video
        // 3.
        full.findViewById<View>(R.id.newt_view).performClick()
        assertEquals(video(3), playing())
        assertEquals("3. Delavnica", full.findViewById<TextView>(R.id.title_view).text.toString())
        full.findViewById<View>(R.id.newt_view).performClick()
        assertEquals(video(3), playing())
        full.findViewById<View>(R.id.prew_view).performClick()
        assertEquals(video(2), playing())

        // Opening the first flag's tour afterwards must show its audio point with an image again.
        val audio = Museum.openTour()
        open(audio, 0)
        assertEquals("Kopalnia", audio.findViewById<TextView>(R.id.nameTitle).text)
        assertNotNull(audio.findViewById<ImageView>(R.id.image_detail).drawable)
    }
}
