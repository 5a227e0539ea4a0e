/*
 * Runs the app's main screen: it loads the chosen content's track list into Constants, hosts a
 * pager of track pages with a details fragment and a bottom player fragment, and binds to
 * MediaService for playback. When Constants.ISBEACON is 1, it creates an Estimote BeaconManager
 * and asks the user to turn on Bluetooth. It then ranges beacons whose major number matches a
 * track's lp and opens that track's details. The openDetails and isSlide flags record which layer
 * is in front and drive the back button, title and burger icon. mediaConnection must be built in
 * onCreate before onStart binds the service, and onDestroy unbinds it and disconnects beacons.
 */
package pl.renbelio.bobrka_muzeum

import android.app.AlertDialog
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.estimote.coresdk.observation.region.RegionUtils
import com.estimote.coresdk.observation.region.beacon.BeaconRegion
import com.estimote.coresdk.observation.utils.Proximity
import com.estimote.coresdk.recognition.packets.Beacon
import com.estimote.coresdk.service.BeaconManager

import java.util.UUID

import pl.renbelio.bobrka_muzeum.Adapters.ViewPagerAdapter
import pl.renbelio.bobrka_muzeum.BaseView.BaseActivity
import pl.renbelio.bobrka_muzeum.BaseView.BaseFragment
import pl.renbelio.bobrka_muzeum.fragment.BottomPlayerFragment
import pl.renbelio.bobrka_muzeum.fragment.DetailsTrackFragment
import pl.renbelio.bobrka_muzeum.landingView.SlideUpActivity
import pl.renbelio.bobrka_muzeum.models.PointArray
import pl.renbelio.bobrka_muzeum.utils.MediaService
import pl.renbelio.bobrka_muzeum.utils.MyViewPager

/**
 * Receives ranging results directly, as the listener that initBeacons hands to beaconManager.
 */
class MainActivity : BaseActivity(), BeaconManager.BeaconRangingListener {

    /**
     * Created only by setBeaconManager, so other uses either check ::beaconManager.isInitialized
     * or run on a path that began after it was set.
     */
    private lateinit var beaconManager: BeaconManager
    /**
     * Null until the first onStart; the null check there keeps later onStart calls from binding
     * and starting the service again.
     */
    private var playIntent: Intent? = null
    private lateinit var backBtn: Button
    private lateinit var closeBtn: Button
    private lateinit var langBtn: Button
    private lateinit var rateBtn: Button
    private lateinit var burger: ImageView
    private lateinit var settings: ImageView
    private lateinit var slideView: RelativeLayout
    private lateinit var topBar: RelativeLayout
    private lateinit var slideViewWrap: FrameLayout
    private lateinit var SlideButtonWrap: LinearLayout

    private lateinit var slideUpTitle: TextView
    /**
     * True from onServiceConnected until onServiceDisconnected or destroyService; destroyService
     * unbinds only while it is true.
     */
    private var mediaBound: Boolean = false
    /**
     * Holds the dialog built last by showBluetoothAlert, so the OK listeners, which are created
     * before the dialog, can still reach and dismiss it.
     */
    private var dialogBluetooth: AlertDialog? = null
    /**
     * True while the details fragment is in front; onOpenDetails sets it, onCloseDetails clears
     * it, and title clicks and back handling read it.
     */
    private var openDetails: Boolean = false
    /**
     * Null until the service connects, so every use goes through a safe call.
     */
    var mediaService: MediaService? = null
    private lateinit var mainTitle: TextView
    private lateinit var mediaConnection: ServiceConnection
    private lateinit var mainDrawerLayout: DrawerLayout
    private lateinit var playerFragment: BottomPlayerFragment
    private lateinit var trackDetailsFragment: DetailsTrackFragment
    /**
     * True while the settings panel is up; handlerSlide flips it after choosing which animation to
     * run.
     */
    private var isSlide: Boolean = false

    companion object {
        private val TAG: String = Companion::class.java.canonicalName
        private val ESTIMOTE_PROXIMITY_UUID =
            UUID.fromString("B9407F30-F5F8-466E-AFF9-25556B57FE6D")

        /**
         * Serves both as the foreground scan window and as the delay before the first Bluetooth
         * dialog, 3000 ms each.
         */
        private val SCAN_PERIOD_MILIS: Long = 3000
        private val WAIT_TIME_MILIS: Long = 0

        const val KEY_PLAY_PAUSE = "KEY_PLAY_PAUSE"
        const val TRACK_SKIP_TIME = 5000
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        trackDetailsFragment =
            supportFragmentManager.findFragmentById(R.id.details) as DetailsTrackFragment
        playerFragment = supportFragmentManager.findFragmentById(R.id.player) as BottomPlayerFragment



        // The content id becomes the folder name as text, for example id 4 gives "4".
        Constants.contentFolder = preferences.getInt(Constants.CONTENT_ID).toString()

        // Takes the stored entry whose id equals the saved content id and sorts its points by lp.
        // If several entries match, the last one wins. If none matches, listOfTracks keeps its
        // earlier value.
        preferences.getRetrofit(Constants.RETROFIT_LIST).forEach { i ->
            if (i.id == preferences.getInt(Constants.CONTENT_ID)) {
                Constants.listOfTracks = i.pointArray!!.sortedBy { pointArray -> pointArray.lp }
            }
        }
        // Positions follow the sorted order, so lp values 3, 1, 2 give the tracks with lp 1, 2, 3
        // positions 0, 1, 2. onOpenDetails relies on position being the list index.
        for (i in 0 until Constants.listOfTracks.size) {
            Constants.listOfTracks[i].position = i
        }
        // init must come before onCloseDetails and initAdapter, because both use the views it
        // looks up. onCloseDetails(false) starts the screen with details hidden and the default
        // title.
        init()
        onCloseDetails(false)
        initAdapter()

        // Only builds the ServiceConnection; binding waits for onStart, which runs after onCreate.
        setMediaPlaybackService()
        if (Constants.ISBEACON == 1) {
            setBeaconManager()
            // The dialog appears 3000 ms after creation, and ranging starts only from its OK
            // button once Bluetooth is on.
            Handler().postDelayed({
                showBluetoothAlert()
            }, SCAN_PERIOD_MILIS)
        }
    }

    private fun setBeaconManager() {
        beaconManager = BeaconManager(this)
        Log.i(TAG, "Beacon manager - setting (Scan time: $SCAN_PERIOD_MILIS, wait time: $WAIT_TIME_MILIS)")
        beaconManager.setForegroundScanPeriod(SCAN_PERIOD_MILIS, WAIT_TIME_MILIS)
    }

    fun showBluetoothAlert() {
        // On API levels above 17 the adapter comes from the BluetoothManager system service;
        // otherwise it comes from BluetoothAdapter.getDefaultAdapter.
        val bluetoothManager =
            if (Build.VERSION.SDK_INT > 17) applicationContext.getSystemService(
                Context.BLUETOOTH_SERVICE
            ) as BluetoothManager else null
        val bluetoothAdapter =
            if (Build.VERSION.SDK_INT > 17) bluetoothManager!!.adapter else BluetoothAdapter.getDefaultAdapter()
        val builder = AlertDialog.Builder(this)
        val view = this.layoutInflater.inflate(R.layout.dialog_bluetooth, null)
        builder.setView(view)
        val bluetoothButton = view.findViewById<Button>(R.id.dialog_bluetooth_button)
        bluetoothButton.text = "OK"

        // When Bluetooth is not on (off, or turning on or off), OK closes the dialog and asks again
        // after one second. The check keeps repeating until Bluetooth is on, and beacons are never
        // started before.
        if (bluetoothAdapter.state != BluetoothAdapter.STATE_ON) {
            view.findViewById<ImageView>(R.id.dialog_bluetooth_image)
                .setImageResource(R.drawable.bluetooth_off)
            val bluetoothOff = view.findViewById<TextView>(R.id.dialog_bluetooth_off)
            bluetoothOff.visibility = View.VISIBLE
            view.findViewById<Button>(R.id.dialog_bluetooth_button).setOnClickListener {
                dialogBluetooth!!.dismiss()
                Handler().postDelayed({
                    showBluetoothAlert()
                }, 1000)
            }
        } else if (bluetoothAdapter.state == BluetoothAdapter.STATE_ON) {
            view.findViewById<ImageView>(R.id.dialog_bluetooth_image)
                .setImageResource(R.drawable.bluetooth_on)
            val bluetoothOff = view.findViewById<TextView>(R.id.dialog_bluetooth_off)
            bluetoothOff.visibility = View.GONE
            view.findViewById<Button>(R.id.dialog_bluetooth_button).setOnClickListener {
                dialogBluetooth!!.dismiss()
                initBeacons()
            }
        }
        // The dialog is created only after the listeners are set, so they reach it through
        // dialogBluetooth rather than a local.
        dialogBluetooth = builder.create()
        dialogBluetooth!!.show()
    }

    /**
     * Registers the listener before connecting, so results from startRanging reach
     * onBeaconsDiscovered. Relies on setBeaconManager having run, which onCreate ensures under the
     * same ISBEACON check.
     */
    private fun initBeacons() {
        Log.e(TAG, "Beacons?")
        beaconManager.setRangingListener(this)
        beaconManager.connect(
            object : BeaconManager.ServiceReadyCallback {
                override fun onServiceReady() {
                    try {
                        // With major and minor null, the region covers every beacon with this
                        // UUID. onBYE and the close dialog rebuild the same id and UUID to stop
                        // ranging.
                        val region = BeaconRegion(
                            "rid",
                            ESTIMOTE_PROXIMITY_UUID, null, null
                        )
                        beaconManager.startRanging(region)
                        Log.i(TAG, "Beacon manager - connected (with region $region)")
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                }
            }
        )
    }

    /**
     * Each scan delivers a list; a null list is skipped, and ISBEACON is checked again before any
     * beacon is parsed.
     */
    override fun onBeaconsDiscovered(region: BeaconRegion?, beacons: MutableList<Beacon>?) {
        if (Constants.ISBEACON == 1) {
            beacons?.forEach {
                Log.e(TAG, "Beacons?.forEach@ ${it.major}")
                parseBeacon(it)
            }
        }
    }

    /**
     * Opens the details of each track whose lp equals the beacon's major, as long as proximity is
     * known. With HAVE_QUEST, the track must also have isLock 0. A playsOnce 1 track opens only
     * while isPlays is false and then sets it, so it fires once; other tracks open again on every
     * scan that sees the beacon. Example: major 7 seen NEAR opens the lp 7 track if its haveBeacon
     * is 1.
     */
    private fun parseBeacon(beacon: Beacon) {

        val proximity: Proximity? = RegionUtils.computeProximity(beacon)
        Log.e(TAG, "Beacon manager - PARSE - proximity:  " + proximity + ",  beacon: " + beacon.major)
        if (proximity != null) {
            when (proximity) {
                // UNKNOWN and any other proximity value fall into the empty else branch and are
                // ignored.
                Proximity.FAR, Proximity.IMMEDIATE, Proximity.NEAR -> {
                    Log.d(TAG, "Beacon found with proximity: $proximity")
                    for (pointArray in Constants.listOfTracks) {
                        if (pointArray.lp!!.toInt() == beacon.major) {
                            if (Constants.HAVE_QUEST) {
                                if (pointArray.isLock == 0 && pointArray.haveBeacon == 1) {
                                    if (pointArray.playsOnce == 1) {
                                        if (!pointArray.isPlays) {
                                            onOpenDetails(pointArray.position!!)
                                            pointArray.isPlays = true
                                        }
                                    } else {
                                        onOpenDetails(pointArray.position!!)
                                    }
                                }
                            } else {
                                if (pointArray.haveBeacon == 1) {
                                    if (pointArray.playsOnce == 1) {
                                        if (!pointArray.isPlays) {
                                            onOpenDetails(pointArray.position!!)
                                            pointArray.isPlays = true
                                        }
                                    } else {
                                        onOpenDetails(pointArray.position!!)
                                    }
                                }
                            }
                        }
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Looks up the views and starts with the settings panel, its backdrop and its buttons hidden.
     * Burger and title close details, while settings, back and backdrop toggle the panel. The
     * language button leaves through onBYE, and the close button asks first.
     */
    private fun init() {
        mainTitle = findViewById(R.id.main_title)
        mainTitle.text = (getString(R.string.app_full_name) + " " + getString(R.string.app_type))
        mainDrawerLayout = findViewById(R.id.main_drawer_layout)
        topBar = findViewById(R.id.topBar)
        burger = findViewById(R.id.burger)
        settings = findViewById(R.id.settings)
        slideView = findViewById(R.id.slideView)
        slideViewWrap = findViewById(R.id.slideWrap)
        rateBtn = findViewById(R.id.rateApp)
        backBtn = findViewById(R.id.backSlide)
        closeBtn = findViewById(R.id.closeApp)
        langBtn = findViewById(R.id.langSelectApp)
        SlideButtonWrap = findViewById(R.id.SlideButtonWrap)
        slideUpTitle = findViewById(R.id.slideUpTitle)
        slideView.visibility = View.GONE
        slideViewWrap.visibility = View.GONE
        SlideButtonWrap.visibility = View.GONE
        isSlide = false
        // Closes details without moving the pager, unlike the back button, which also returns to
        // page 0.
        burger.setOnClickListener {
            onCloseDetails(false)
        }
        mainTitle.setOnClickListener {
            if (openDetails) {
                onCloseDetails(false)
            }
        }
        settings.setOnClickListener {
            handlerSlide()
        }
        backBtn.setOnClickListener {
            handlerSlide()
        }
        slideViewWrap.setOnClickListener {
            handlerSlide()
        }
        langBtn.setOnClickListener {
            onBYE()
        }
        closeBtn.setOnClickListener {
            buildCloseDialog().show()
        }
        rateBtn.setOnClickListener {
            rateApp()
        }
    }

    /**
     * Opens this package's store page through a market URI; if no app handles it, a toast appears
     * instead of a crash.
     */
    fun rateApp() {
        val uri = Uri.parse("market://details?id=$packageName")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                this, "Impossible to find an application for the market",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Picks the animation from isSlide before flipping it, so a click while up slides down and a
     * click while down slides up.
     */
    private fun handlerSlide() {
        if (isSlide) {
            slideDown(slideView)
        } else {
            slideUp(slideView)
        }
        isSlide = !isSlide
    }

    /**
     * Makes the views visible first, then moves the panel from one view height below into place.
     * fillAfter keeps it at the end position.
     */
    private fun slideUp(view: View) {
        slideView.visibility = View.VISIBLE
        SlideButtonWrap.visibility = View.VISIBLE
        slideViewWrap.visibility = View.VISIBLE
        val animate = TranslateAnimation(
            0F, // fromXDelta
            0F, // toXDelta
            view.height.toFloat(), // fromYDelta
            0F
        ) // toYDelta
        animate.duration = 500
        animate.fillAfter = true
        view.startAnimation(animate)

    }

    private fun slideDown(view: View) {
        val animate = TranslateAnimation(
            0F, // fromXDelta
            0F, // toXDelta
            0F, // fromYDelta
            view.height.toFloat()
        ) // toYDelta
        animate.duration = 500
        animate.fillAfter = true
        view.startAnimation(animate)
        // Hides the views after 500 ms, matching the animation length, so they disappear only once
        // the panel has slid out.
        Handler().postDelayed({
            slideView.visibility = View.GONE
            slideViewWrap.visibility = View.GONE
            SlideButtonWrap.visibility = View.GONE
        }, 500)
    }

    private fun initAdapter() {
        try {
            // Keeps two pages on each side of the current one alive. An exception anywhere in this
            // block stops setup at that point and does not reach the caller.
            findViewById<MyViewPager>(R.id.view_pager).offscreenPageLimit = 2
            findViewById<MyViewPager>(R.id.view_pager).adapter =
                ViewPagerAdapter(applicationContext, supportFragmentManager)
            findViewById<MyViewPager>(R.id.view_pager).addOnPageChangeListener(object :
                ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                // The player hears of every page change. Open details are closed, which calls
                // onShown(0) on the current page; otherwise the page fragment gets onShown with
                // its position.
                override fun onPageSelected(position: Int) {
                    playerFragment.onPageSelected(position)
                    if (trackDetailsFragment.isVisible) {
                        onCloseDetails(false)
                    } else {
                        // Finds the page fragment by its android:switcher:<pager id>:<item> tag;
                        // the safe cast yields null, and skips onShown, when no BaseFragment has
                        // that tag.
                        val fragment = supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:${findViewById<MyViewPager>(R.id.view_pager).currentItem}") as? BaseFragment
                        fragment?.onShown(position)
                    }


                }

                override fun onPageScrollStateChanged(state: Int) {

                }
            })
        } catch (e: Throwable) {
        }
    }

    override fun onStart() {
        super.onStart()
        if (playIntent == null) {
            playIntent = Intent(this@MainActivity.applicationContext, MediaService::class.java)
            // Binding with BIND_AUTO_CREATE plus startService keeps the service running beyond the
            // binding until destroyService stops it.
            bindService(playIntent, mediaConnection, Context.BIND_AUTO_CREATE)
            startService(playIntent)
        }
    }

    private fun setMediaPlaybackService() {
        mediaConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                // The cast requires the service to return a MediaService.MediaBinder.
                val binder = service as MediaService.MediaBinder
                mediaService = binder.service
                mediaBound = true

            }

            override fun onServiceDisconnected(name: ComponentName) {
                mediaBound = false
            }
        }
    }

    fun playTracks(track: PointArray) {
        // The same track is restarted only when it is paused near its end
        if (mediaService?.currentTrack == track &&
            (!mediaService?.isNotPlaying!! || mediaService?.position!! < mediaService?.trackLength!! - 500)
        ) {
            return
        }

        // With a 60000 ms track paused at 59600, 59600 is not below 59500, so the same track plays
        // again. Paused at 30000, or while playing, the call returns early. Nothing happens before
        // the service connects.
        mediaService?.let {
            it.playTrack(track)
            playerFragment.onTrackSelected(track)
        }

    }

    /**
     * Scrolls the list and switches the top bar to back mode even for an out-of-range position,
     * which then closes details and returns to page 0. The fragment is shown and updated only when
     * hidden, so a call while it is open leaves the shown track unchanged. Exceptions are dropped.
     */
    fun onOpenDetails(position: Int) {
        try {
            findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(position)
            this.openDetails = true
            burger.setImageResource(R.drawable.icon_top_bar_back)
            mainTitle.text = getString(R.string.back_button)
            if (position < Constants.listOfTracks.size) {
                if (trackDetailsFragment.isHidden) {
                    supportFragmentManager.beginTransaction().show(trackDetailsFragment)
                        .commit()
                    trackDetailsFragment.onShown(position)
                    for (i in 0 until Constants.listOfTracks.size) {
                        // Only the track at position ends with isPlaying true.
                        Constants.listOfTracks[i].isPlaying = i == position
                    }
                }
            } else {
                onCloseDetails(true)
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Resets title and burger, optionally returns the pager to page 0, and hides details after
     * calling their onHidden. It then calls onShown(0) on whichever page is current.
     */
    fun onCloseDetails(switchToList: Boolean) {
        try {
            this.openDetails = false
            // Resource id 0 leaves the burger without an image.
            burger.setImageResource(0)
            mainTitle.text = (getString(R.string.app_full_name) + " " + getString(R.string.app_type))
            if (switchToList) {
                if (findViewById<MyViewPager>(R.id.view_pager).currentItem != 0) {
                    findViewById<MyViewPager>(R.id.view_pager).currentItem = 0
                }
            }
            trackDetailsFragment.onHidden()
            supportFragmentManager.beginTransaction().hide(trackDetailsFragment).commit()
            val fragment =
                supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:${findViewById<MyViewPager>(R.id.view_pager).currentItem}") as? BaseFragment

            fragment?.onShown(0)
        } catch (e: Throwable) {
        }
    }

    /**
     * Unbinds and stops at most once: mediaBound is cleared first, so a repeat call, or one after
     * onServiceDisconnected, does nothing.
     */
    fun destroyService() {
        if (mediaBound) {
            mediaBound = false
            unbindService(mediaConnection)
            stopService(playIntent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyService()
        // The manager exists only when ISBEACON was 1, hence the check.
        if (::beaconManager.isInitialized) beaconManager.disconnect()
    }

    fun onBYE() {
        // Leaves for SlideUpActivity. The playback notification is removed only when nothing is
        // playing, ranging for the region from initBeacons is stopped, and this activity finishes.
        mediaService?.let {
            if (it.isNotPlaying) {
                it.cancelNotification()
            }
        }
        val intent = Intent(this@MainActivity, SlideUpActivity::class.java)
        this@MainActivity.startActivity(intent)
        // beaconManager is set only when ISBEACON is 1.
        if (::beaconManager.isInitialized) beaconManager.stopRanging(BeaconRegion("rid", ESTIMOTE_PROXIMITY_UUID, null, null))
        super@MainActivity.finish()

    }

    /**
     * Exposes the custom pager under its base ViewPager type.
     */
    fun getViewPager(): ViewPager = findViewById<MyViewPager>(R.id.view_pager)

    /**
     * Back closes the top layer first: an open settings panel, then open details (returning to
     * page 0), and only then the exit question. A paused track's notification is removed on every
     * press.
     */
    override fun onBackPressed() {
        try {
            mediaService?.let {
                if (it.isNotPlaying) {
                    it.cancelNotification()
                }
            }
            if (openDetails) {
                if (isSlide){
                    handlerSlide()
                }
                else{
                    onCloseDetails(true)
                }

            }
            else{
                if (isSlide){
                    handlerSlide()
                }
                else{
                    buildCloseDialog().show()
                }
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Not cancelable, so only its buttons close it. Yes stops ranging, removes the notification
     * and finishes; no dismisses the dialog. A failed lookup is logged, and the dialog is returned
     * as far as it was set up.
     */
    private fun buildCloseDialog(): Dialog {
        val dialog = Dialog(this@MainActivity)
        dialog.setContentView(R.layout.close_app_dialog)
        dialog.setCancelable(false)
        try {
            dialog.findViewById<Button>(R.id.positive_button).let {
                it.setOnClickListener {
                    if (::beaconManager.isInitialized) beaconManager.stopRanging(
                        BeaconRegion(
                            "rid",
                            ESTIMOTE_PROXIMITY_UUID, null, null
                        )
                    )
                    mediaService?.cancelNotification()
                    super.finish()
                }
                it.text = getString(R.string.yes_button)
            }
            dialog.findViewById<Button>(R.id.negative_button).let {
                it.setOnClickListener { dialog.dismiss() }
                it.text = getString(R.string.no_button)
            }
            dialog.findViewById<TextView>(R.id.titleCloseDialog).text =
                getString(R.string.exit_title)
            dialog.findViewById<LinearLayout>(R.id.dialogBackgroung).background
        } catch (e: Throwable) {
            Log.e("Close", e.message)
        }
        return dialog
    }
}
