/*
 * Plays the audio file of one tour point from the app's external files directory in a foreground
 * service that both a bound activity and notification buttons can control. Notification taps
 * restart the service with an action string, and onStartCommand turns that action into a
 * play/pause toggle or a skip. playTrack resets the player and prepares the file asynchronously,
 * and onPrepared then starts playback. Play and pause repost a custom notification through
 * startForeground and broadcast the new state to the activity. onUnbind tears everything down and
 * leaves a fresh, unconfigured player behind.
 */
package pl.renbelio.bobrka_muzeum.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import java.io.File

import pl.renbelio.bobrka_muzeum.Constants
import pl.renbelio.bobrka_muzeum.MainActivity
import pl.renbelio.bobrka_muzeum.R
import pl.renbelio.bobrka_muzeum.models.PointArray

class MediaService : Service(), MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener {

    /**
     * onUnbind swaps this for a new instance that has no listeners or wake mode until the next
     * onStartCommand, so callers should not keep a reference to it.
     */
    private var mediaPlayer = MediaPlayer()
    private val mediaBinder = MediaBinder()

    private var audioManager: AudioManager? = null
    private var notificationManager: NotificationManager? = null

    private var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * Assigned only in initializeNotification, so onStartCommand must run before playTrack or
     * playPauseTrack build a notification; each start replaces it with a freshly inflated view
     * whose buttons and text are set again.
     */
    private lateinit var notificationView: RemoteViews

    private var audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener? = null

    /**
     * playTrack sets this and onUnbind clears it; while it is null, playPauseTrack does nothing
     * and onCompletion skips its pause.
     */
    var currentTrack: PointArray? = null

    val isPlaying: Boolean
        get() = mediaPlayer.isPlaying

    val isNotPlaying: Boolean
        get() = !mediaPlayer.isPlaying

    /**
     * Both values are in milliseconds, as MediaPlayer reports them.
     */
    val position: Int
        get() = mediaPlayer.currentPosition

    val trackLength: Int
        get() = mediaPlayer.duration

    /**
     * Registers the call listener and configures the player before dispatching, so a notification
     * tap that restarts the service sees a ready player; START_NOT_STICKY stops the system from
     * recreating the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        initializeMediaPlayer()
        if (intent == null) throw NullPointerException()
        initializeNotification(intent)
        return Service.START_NOT_STICKY
    }

    private fun initializeNotification(intent: Intent) {
        notificationView = RemoteViews(packageName, R.layout.notification_playing)

        // Play and pause both map to the same toggle, so the action only decides which icon was on
        // the button when it was tapped; any other action only refreshes notificationView.
        when (intent.action) {
            ACTION_PLAY_AUDIO -> playPauseTrack()
            ACTION_PAUSE_AUDIO -> playPauseTrack()
            ACTION_FORWARD -> fastForward()
            ACTION_REWIND -> fastRewind()
        }
    }

    private fun initializeMediaPlayer() {
        mediaPlayer.apply {
            // A partial wake lock keeps the CPU running during playback with the screen off; this
            // needs the WAKE_LOCK permission.
            setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
            setOnPreparedListener(this@MediaService)
            setOnCompletionListener(this@MediaService)
            setOnErrorListener(this@MediaService)
        }
    }

    fun playTrack(track: PointArray) {
        currentTrack = track

        // reset returns the player to the idle state, so setDataSource is allowed even when a
        // track is already playing or prepared.
        mediaPlayer.reset()

        val url = track.audioInstruction
        // For "a/b/intro.mp3" the last slash is at index 3, so the name is "intro.mp3"; with no
        // slash, -1 + 1 = 0 keeps the whole string, and a null audioInstruction throws at !!.
        val tmp: Int = url!!.lastIndexOf("/") + 1
        val fileName = url.substring(tmp)
        val file = File(
            getExternalFilesDir(null).toString() + File.separator + Constants.contentFolder
                    + "/" + Constants.contentFolder + "/points/" + track.idPoint + "/audio/" + fileName
        )
        Log.e("file.absolutePath", file.absolutePath)
        // A missing or unreadable file only prints the exception; the player stays unprepared
        // while the notification below still shows the pause icon.
        try {
            mediaPlayer.setDataSource(file.absolutePath)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Shows the pause icon at once because onPrepared starts playback without touching the
        // notification.
        setPauseIntent()
        showNotification()
    }

    /**
     * Toggles playback, swaps the button icon, reposts the notification and broadcasts false on
     * pause or true on start.
     */
    fun playPauseTrack() {
        val mediaPlayer = mediaPlayer
        if (currentTrack != null && mediaPlayer.isPlaying) {
            mediaPlayer.pause()
            setPlayIntent()
            showNotification()
            passMessageFromServiceToActivity(false)
        } else {
            if (currentTrack != null && !mediaPlayer.isPlaying) {
                mediaPlayer.start()
                setPauseIntent()
                showNotification()
                passMessageFromServiceToActivity(true)
            }
        }
    }

    fun fastForward() {
        // The step is TRACK_SKIP_TIME, 5000 ms; from 118 s in a 120 s track it seeks to 120 s, the
        // end.
        if (mediaPlayer.getCurrentPosition() + MainActivity.TRACK_SKIP_TIME < mediaPlayer.getDuration()) {
            seekTo(mediaPlayer.getCurrentPosition() + MainActivity.TRACK_SKIP_TIME)
        } else {
            seekTo(mediaPlayer.getDuration())
        }
    }

    /**
     * With a 5000 ms step, 3000 ms - 5000 ms is not above 0, so the player seeks to the start
     * instead of a negative position.
     */
    fun fastRewind() {
        if (mediaPlayer.getCurrentPosition() - MainActivity.TRACK_SKIP_TIME > 0) {
            seekTo(mediaPlayer.getCurrentPosition() - MainActivity.TRACK_SKIP_TIME)
        } else {
            seekTo(0)
        }
    }

    /**
     * No bounds check here; fastForward and fastRewind clamp before they call it.
     */
    fun seekTo(positionInMillis: Int) {
        mediaPlayer.seekTo(positionInMillis)
    }

    /**
     * Rebuilds the whole notification on each call and posts it under the fixed id 2, so
     * startForeground replaces the earlier one; below API 26 the empty channel id is ignored.
     */
    private fun showNotification() {
        val channel: String
        if (Build.VERSION.SDK_INT >= 26) {
            channel = createNotificationChannel()
        } else {
            channel = ""
        }
        val notificationIntent = Intent(getApplicationContext(), MainActivity::class.java)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        val pendingMainActivityIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)
        val builder = NotificationCompat.Builder(this, channel)
        builder.setContentIntent(pendingMainActivityIntent)
        builder.setContentText(getString(R.string.app_name))
        builder.setLargeIcon(
            BitmapFactory.decodeResource(
                resources,
                R.mipmap.ic_launcher
            )
        )
        builder.setSmallIcon(R.mipmap.ic_launcher)
        // Keeps repeated reposts from sounding or vibrating again.
        builder.setOnlyAlertOnce(true)
        setCustomViewIfPossible(builder)

        this.notificationBuilder = builder

        startForeground(2, builder.build())
    }

    /**
     * Takes the service out of the foreground, which removes its notification; notificationManager
     * is never assigned in this class.
     */
    fun cancelNotification() {
        stopForeground(true)
        if (notificationManager != null) {
            notificationManager!!.cancelAll()
        }
    }

    /**
     * Recreating a channel with an existing id does not make a duplicate, so calling this on every
     * showNotification is allowed; low importance posts without sound.
     */
    private fun createNotificationChannel(): String {
        val channelId = "Muzeum - Orawski Park Etnograficzny w Zubrzycy Górnej"
        val channelName = Constants.CHANNEL_NAME
        val chan = NotificationChannel(
            channelId,
            channelName, NotificationManager.IMPORTANCE_LOW
        )
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(chan)
        return channelId
    }

    /**
     * Rewind and forward targets are set on each build, while callers set the play/pause button on
     * the same view beforehand; a null name leaves the layout's text in place.
     */
    private fun setCustomViewIfPossible(builder: NotificationCompat.Builder) {
        setRewindIntent()
        setForwardIntent()

        if (currentTrack != null) {
            val name = currentTrack!!.name

            if (name != null) {
                notificationView.setTextViewText(R.id.region_name, name)
            }
        }
        builder.setCustomContentView(notificationView)
    }

    /**
     * Sends an implicit broadcast with action SEND_MESSAGE that carries true when playback started
     * and false when it paused.
     */
    private fun passMessageFromServiceToActivity(isMusicPlaying: Boolean) {
        val intent = Intent()
        intent.action = SEND_MESSAGE
        intent.putExtra(MainActivity.KEY_PLAY_PAUSE, isMusicPlaying)
        sendBroadcast(intent)
    }

    /**
     * Request code 0 is shared, but the intents differ in their action, so each button gets its
     * own PendingIntent; a tap delivers the action to onStartCommand.
     */
    private fun setIntent(serviceAction: String, view: Int, icon: Int) {
        val intent = Intent(this, MediaService::class.java)
        intent.action = serviceAction
        val pendingIntent = PendingIntent.getService(this, 0, intent, 0)
        notificationView.setOnClickPendingIntent(view, pendingIntent)
        notificationView.setImageViewResource(view, icon)
    }

    private fun setForwardIntent() {
        setIntent(ACTION_FORWARD, R.id.notification_audio_forward, R.drawable.mc_ff_selector)
    }

    private fun setPlayIntent() {
        setIntent(ACTION_PLAY_AUDIO, R.id.notification_audio_play_pause, R.drawable.ic_play)
    }

    private fun setPauseIntent() {
        setIntent(ACTION_PAUSE_AUDIO, R.id.notification_audio_play_pause, R.drawable.ic_pause)
    }

    private fun setRewindIntent() {
        setIntent(ACTION_REWIND, R.id.notification_audio_reply, R.drawable.mc_fr_selector)
    }

    override fun onBind(intent: Intent): IBinder? {
        return mediaBinder
    }

    /**
     * Gives bound clients a direct reference to the service, which works only within the same
     * process.
     */
    inner class MediaBinder : Binder() {
        internal val service: MediaService
            get() {
                return this@MediaService
            }
    }

    // Pauses playback while the phone rings or a call is active
    private val phoneStateListener = object : PhoneStateListener() {
        // Both ringing and an active call pause playback and swallow any player exception; IDLE
        // does nothing, so playback does not resume by itself after the call.
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            when (state) {
                TelephonyManager.CALL_STATE_RINGING -> {
                    try {
                        if (isPlaying) {
                            mediaPlayer.pause()
                        }
                    } catch (e: Exception) {
                    }

                }
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    try {
                        if (isPlaying) {
                            mediaPlayer.pause()
                        }
                    } catch (e: Exception) {
                    }

                }
                TelephonyManager.CALL_STATE_IDLE -> {
                }
            }
            super.onCallStateChanged(state, incomingNumber)

        }
    }

    /**
     * Returning false means onRebind is not called when a client binds again.
     */
    override fun onUnbind(intent: Intent): Boolean {
        mediaPlayer.stop()
        // The released player cannot be used again, so a new one, with no track, takes its place
        // for a later start or bind.
        mediaPlayer.release()
        mediaPlayer = MediaPlayer()
        currentTrack = null
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        cancelNotification()
        return false
    }

    /**
     * The parameter shadows the field; it is the player that just finished preparing.
     */
    override fun onPrepared(mediaPlayer: MediaPlayer) {
        mediaPlayer.start()
    }

    /**
     * After completion, a later start from playPauseTrack plays the track again from the
     * beginning.
     */
    override fun onCompletion(mp: MediaPlayer) {
        if (currentTrack != null) {
            mediaPlayer.pause()
        }
    }

    /**
     * Returning false tells MediaPlayer the error was not handled, so it also calls onCompletion.
     */
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        mediaPlayer.pause()
        cancelNotification()
        return false
    }

    override fun onDestroy() {
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        cancelNotification()
        super.onDestroy()
    }

    companion object {

        const val ACTION_PLAY_AUDIO = "ACTION_PLAY_AUDIO"
        const val ACTION_PAUSE_AUDIO = "ACTION_PAUSE_AUDIO"
        const val ACTION_FORWARD = "ACTION_FORWARD"
        /**
         * This value is only compared as an intent action by setIntent and initializeNotification,
         * so it only needs to differ from the others.
         */
        const val ACTION_REWIND = "ACTION_REPLY"
        const val SEND_MESSAGE = "passMessage"
        private val TAG = MediaService::class.java.simpleName
    }
}
