/*
 * A bottom player bar and tab strip for a media service. A 50 ms interval on the main thread polls
 * mediaService and copies its position and track length into the seek bar and time labels. It also
 * swaps the play/pause icon, using the button's tag to remember which icon is showing. Control
 * buttons pass commands to mediaService, and prev/next close the details view, then reopen it for
 * the neighbouring track after 500 ms. Tab buttons switch viewPager, while onPageSelected and
 * onTrackSelected are called from outside to restyle the tabs and reset the player display.
 */
package pl.renbelio.bobrka_muzeum.fragment

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.SeekBar

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_player.*

import pl.renbelio.bobrka_muzeum.BaseView.BaseFragment
import pl.renbelio.bobrka_muzeum.Constants
import pl.renbelio.bobrka_muzeum.R
import pl.renbelio.bobrka_muzeum.models.PointArray

class BottomPlayerFragment : BaseFragment() {
    override val layout: Int get() = R.layout.fragment_player

    override fun onShown(position: Int) {
    }

    /**
     * The polling subscription is made here, once per fragment instance, so it starts before any
     * view exists and keeps running if the view is destroyed and rebuilt.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Refresh the progress and the play/pause icon every 50 ms
        disposable.add(
            Observable.interval(0L, 50L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    {
                        // The interval emits on its own main-thread scheduler, so views can be
                        // touched directly; ticks with no view are skipped because the synthetic
                        // widget lookups need one.
                        if (view == null) return@subscribe
                        mediaService?.apply {
                            // While paused or stopped, the bar and time labels keep their last
                            // values and only the icon is switched.
                            if (isPlaying) {
                                seek_bar?.apply {
                                    // Max is set before progress on each tick so the position is
                                    // never clamped against the length of a previous track; while
                                    // the user drags the bar, it keeps the dragged progress.
                                    max = trackLength
                                    if (!isPressed) progress = position
                                }
                                currentTime.text = Constants.timeFormatter.format(position)
                                // Both labels are reformatted on every tick, even when the track
                                // length has not changed.
                                endTime.text = Constants.timeFormatter.format(trackLength)

                                // The tag starts unset, so the first playing tick always sets the
                                // icon; later ticks reload the drawable only when the state flips,
                                // not twenty times a second.
                                if (play_pause_toggle.tag != R.drawable.mc_pause_selector) {
                                    play_pause_toggle.apply {
                                        tag = R.drawable.mc_pause_selector
                                        setImageResource(tag as Int)
                                    }
                                }
                            } else {
                                // The same tag check is used for the play icon, so a paused bar
                                // does not reload its drawable on every tick either.
                                if (play_pause_toggle.tag != R.drawable.mc_play_selector) {
                                    play_pause_toggle.apply {
                                        tag = R.drawable.mc_play_selector
                                        setImageResource(tag as Int)
                                    }
                                }
                            }

                        }
                    },
                    {
                        // errors are ignored
                    }
                )
        )
    }

    /**
     * Listeners are attached to each newly created view; each init touches only its own widgets,
     * so their order is free.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.apply {
            initSeekBar()
            initRewindButton()
            initPlayPauseButton()
            initForwardButton()
            initTabButtons()
            initPrevButton()
            initNextButton()
        }
    }

    private fun initRewindButton() {
        rewind_button.setOnClickListener {
            // The safe call makes this a no-op when no service is available.
            mediaService?.fastRewind()
        }
    }

    private fun initPlayPauseButton() {
        play_pause_toggle.setOnClickListener {
            // The icon is not changed here; the refresh loop shows the new state on its next tick.
            mediaService!!.playPauseTrack()
        }
    }

    private fun initForwardButton() {
        forward_button.setOnClickListener {
            mediaService!!.fastForward()
        }
    }

    private fun initPrevButton() {
        prev_button.setOnClickListener {
            try {
                val track = mediaService?.currentTrack
                // Example: a track at position 3 leads to opening position 2, while position 0 is
                // the first track and nothing happens; a null service, track or position throws
                // and is swallowed by the catch.
                if (track?.position!! >= 1) {
                    mainActivity!!.onCloseDetails(true)

                    // The delayed block runs after this try has exited, so the catch does not
                    // cover it; it reads the current track again when the delay ends rather than
                    // using track.
                    Handler().postDelayed(
                        {
                            mainActivity!!.onOpenDetails(mediaService?.currentTrack!!.position!! - 1)
                        },
                        500
                    )
                }
            } catch (e: Throwable) {

            }
        }
    }

    private fun initNextButton() {
        next_button.setOnClickListener {
            try {
                val track = mediaService?.currentTrack
                // Example: with 10 tracks, positions 0 to 8 advance and position 9, the last,
                // stays; with an empty list the bound is -1, so nothing ever advances.
                if (track?.position!! < Constants.listOfTracks.size - 1) {
                    mainActivity!!.onCloseDetails(true)

                    Handler().postDelayed(
                        {
                            mainActivity!!.onOpenDetails(mediaService?.currentTrack!!.position!! + 1)
                        },
                        500
                    )
                }
            } catch (e: Throwable) {

            }
        }
    }

    private fun initSeekBar() {
        seek_bar.apply {
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // The seek is sent only when the finger lifts, so a drag issues one seek; during
                // the drag, the loop leaves progress alone because the bar is pressed.
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    mediaService?.apply {
                        seekTo(seekBar.progress)
                    }
                }

                override fun onProgressChanged(seekBar: SeekBar, progress: Int, isUser: Boolean) {}

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }
            })
        }
    }

    /**
     * Each tab closes the details view, moves the pager and hides the keyboard; icons and colours
     * are updated by onPageSelected, not by these listeners.
     */
    private fun initTabButtons() {
        // Black, read from colorBlack, is the colour of the active tab.
        val black = resources.getColor(R.color.colorBlack)
        // Green, read from colorAccent, is the colour of an inactive tab.
        val green = resources.getColor(R.color.colorAccent)

        tab_button_list.setOnClickListener {
            mainActivity!!.onCloseDetails(false)
            // Pager indexes 0 to 3 map to list, map, muzeum and informations, and must match the
            // branches of onPageSelected.
            viewPager!!.currentItem = 0
            hideKeyboard()
        }

        tab_buttom_map.setOnClickListener {
            mainActivity!!.onCloseDetails(false)
            viewPager!!.currentItem = 1
            hideKeyboard()
        }

        tab_buttom_muzeum.setOnClickListener {
            mainActivity!!.onCloseDetails(false)
            viewPager!!.currentItem = 2
            hideKeyboard()
        }

        tab_button_informations.setOnClickListener {
            mainActivity!!.onCloseDetails(false)
            viewPager!!.currentItem = 3

            hideKeyboard()
        }

        // Initial colours: the list tab is marked active (black) and the muzeum and informations
        // tabs inactive (green); the map tab's colour is left to the layout.
        tab_button_list.setTextColor(black)

        tab_buttom_muzeum.setTextColor(green)
        tab_button_informations.setTextColor(green)
    }

    /**
     * Marks the tab at this pager position as active: its "_active" icon and black text, while the
     * other three get the plain icon and green text. Positions outside 0..3 change nothing.
     */
    fun onPageSelected(position: Int) {
        // Reading resources needs the fragment to be attached to a context, so this must not be
        // called before attach or after detach.
        val black = resources.getColor(R.color.colorBlack)
        val green = resources.getColor(R.color.colorAccent)

        when (position) {
            0 -> {
                // Each branch sets the top icon and text colour of all four buttons, so the result
                // does not depend on which tab was active before.
                tab_button_list.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    resources.getDrawable(R.mipmap.list_active),
                    null,
                    null
                )
                tab_button_list.setTextColor(black)

                tab_buttom_map.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    resources.getDrawable(R.mipmap.map),
                    null,
                    null
                )
                tab_buttom_map.setTextColor(green)

                tab_buttom_muzeum.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    resources.getDrawable(R.mipmap.key),
                    null,
                    null
                )
                tab_buttom_muzeum.setTextColor(green)

                tab_button_informations.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    resources.getDrawable(R.mipmap.info),
                    null,
                    null
                )
                tab_button_informations.setTextColor(green)
            }
            1 -> {
                tab_button_list.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    resources.getDrawable(R.mipmap.list),
                    null,
                    null
                )
                tab_button_list.setTextColor(green)

                tab_buttom_map.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    resources.getDrawable(R.mipmap.map_active),
                    null,
                    null
                )
                tab_buttom_map.setTextColor(black)

                tab_buttom_muzeum.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    resources.getDrawable(R.mipmap.key),
                    null,
                    null
                )
                tab_buttom_muzeum.setTextColor(green)

                tab_button_informations.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    resources.getDrawable(R.mipmap.info),
                    null,
                    null
                )
                tab_button_informations.setTextColor(green)
            }
            2 -> {
                tab_button_list.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    resources.getDrawable(R.mipmap.list),
                    null,
                    null
                )
                tab_button_list.setTextColor(green)

                tab_buttom_map.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    resources.getDrawable(R.mipmap.map),
                    null,
                    null
                )
                tab_buttom_map.setTextColor(green)

                tab_buttom_muzeum.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    resources.getDrawable(R.mipmap.key_active),
                    null,
                    null
                )
                tab_buttom_muzeum.setTextColor(black)

                tab_button_informations.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    resources.getDrawable(R.mipmap.info),
                    null,
                    null
                )
                tab_button_informations.setTextColor(green)
            }
            3 -> {
                tab_button_list.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    resources.getDrawable(R.mipmap.list),
                    null,
                    null
                )
                tab_button_list.setTextColor(green)

                tab_buttom_map.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    resources.getDrawable(R.mipmap.map),
                    null,
                    null
                )
                tab_buttom_map.setTextColor(green)

                tab_buttom_muzeum.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    resources.getDrawable(R.mipmap.key),
                    null,
                    null
                )
                tab_buttom_muzeum.setTextColor(green)

                tab_button_informations.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    resources.getDrawable(R.mipmap.info_active),
                    null,
                    null
                )
                tab_button_informations.setTextColor(black)
            }
        }
    }

    /**
     * Resets the bar for a newly chosen track without starting playback; the loop fills in the
     * real length and position once the service reports that it is playing.
     */
    fun onTrackSelected(track: PointArray) {
        // Example: index 3 with name "Gate" shows "3. Gate".
        tv_current_track.text = "${track.index}. ${track.name}"
        seek_bar.apply {
            // With max and progress at 0, the bar shows empty until a playing tick sets max to the
            // new track length.
            max = 0
            progress = 0
        }

        // These are literal strings, not produced by Constants.timeFormatter, so they match the
        // formatter only if it prints zero the same way.
        currentTime.text = "0:00"
        endTime.text = "0:00"
        // The tag is set with the icon, so the refresh loop shows the pause icon once the track plays.
        play_pause_toggle.tag = R.drawable.mc_play_selector
        play_pause_toggle.setImageResource(R.drawable.mc_play_selector)
    }
}
