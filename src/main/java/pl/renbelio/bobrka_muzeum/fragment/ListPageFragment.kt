/*
 * Shows the shared track list from Constants.listOfTracks in a searchable RecyclerView or, while
 * Constants.ISQRUNLOCK is 1, a gate panel whose button starts a camera QR scan. onCreate builds
 * the adapter, and onViewCreated wires the RecyclerView and calls onShown. onShown picks the
 * visible panel, clears isLock on tracks matching stored unlock points when a quest is active, and
 * refills the adapter. A scan equal to Constants.QRCODE records the tour start time, sets
 * ISQRUNLOCK to 0 and calls onShown again so the list appears. Search text filters the same shared
 * list, and onPause/onResume pause and restart the scanner.
 */
package pl.renbelio.bobrka_muzeum.fragment

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SearchView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.camera.CameraSettings

import java.io.IOException

import pl.renbelio.bobrka_muzeum.Adapters.RecyclerTrackAdapter
import pl.renbelio.bobrka_muzeum.BaseView.BaseFragment
import pl.renbelio.bobrka_muzeum.Constants
import pl.renbelio.bobrka_muzeum.R
import pl.renbelio.bobrka_muzeum.Preferences.TourTimePreferences
import pl.renbelio.bobrka_muzeum.models.PointArray
import pl.renbelio.bobrka_muzeum.utils.ManagePermissions

class ListPageFragment : BaseFragment() {
    override val layout: Int
        get() = R.layout.fragment_list
    /**
     * Created in onCreate, before any view exists, so the same instance outlives view recreation
     * and is reattached in onViewCreated; initAdapter needs it to be set.
     */
    private lateinit var adapter: RecyclerTrackAdapter
    /**
     * Assigned again on every openCamera call, so it is set only once the QR button has been
     * pressed.
     */
    private lateinit var managePermissions: ManagePermissions

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a selection the query is cleared, which also restores the full list: SearchView
        // reports the empty text to onQueryTextChange, and every name contains "", so all tracks
        // match.
        adapter = RecyclerTrackAdapter(object : RecyclerTrackAdapter.TrackListener {
            override fun onTrackSelected(pos: Int) {
                mainActivity?.onOpenDetails(pos)
                this@ListPageFragment.hideKeyboard()
                requireView().findViewById<SearchView>(R.id.searchView).setQuery("", false)
                requireView().findViewById<SearchView>(R.id.searchView).clearFocus()
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initialize recyclerView
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(requireContext().applicationContext)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // Called here rather than in onCreate because onShown looks up views through requireView.
        onShown(0)

        // searchview initialization
        initSearchView()

    }

    private fun initSearchView() {
        // A tap anywhere on the widget expands it, not only a tap on the search icon.
        requireView().findViewById<SearchView>(R.id.searchView).setOnClickListener {
            requireView().findViewById<SearchView>(R.id.searchView).isIconified = false
        }
        requireView().findViewById<SearchView>(R.id.searchView)
            .setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Runs the same filter as onQueryTextChange; returning false leaves SearchView's
                // own submit handling in place.
                override fun onQueryTextSubmit(str: String): Boolean {
                    val filteredList = ArrayList<PointArray>()
                    // running a for loop to compare elements.
                    for (item in Constants.listOfTracks) {
                        // The match ignores case, so "KOP" matches a track named "Kopalnia"; the
                        // !! means every track is expected to have a non-null name.
                        if (item.name!!.contains(str, true)) {
                            filteredList.add(item)
                        }
                    }
                    initAdapter(filteredList)
                    // to close our keyboard.
                    this@ListPageFragment.hideKeyboard()
                    return false
                }

                // Runs on each keystroke and rebuilds the filtered list from the full shared list,
                // so deleting characters widens the result again.
                override fun onQueryTextChange(str: String): Boolean {
                    // inside on query text change method we are
                    // calling a method to filter our recycler view.
                    val filteredList = ArrayList<PointArray>()

                    // running a for loop to compare elements.
                    for (item in Constants.listOfTracks) {
                        // checking if the entered string matched with any item of our recycler view.
                        if (item.name!!.contains(str, true)) {
                            // if the item is matched we are
                            // adding it to our filtered list.
                            filteredList.add(item)
                        }
                    }
                        // Replaces the adapter contents wholesale instead of filtering in place.
                        initAdapter(filteredList)
                    return false
                }
            })
    }

    /**
     * Every path, normal or caught, ends in initAdapter with the full list, so calling this also
     * discards any active search filter. The position argument is not read here.
     */
    override fun onShown(position: Int) {
        try {
            // 1 means the QR gate is still closed: the gate panel is shown and the list panel is
            // hidden.
            if (Constants.ISQRUNLOCK == 1) {
                this@ListPageFragment.requireView().findViewById<LinearLayout>(R.id.list_fragment_qr_wrap).visibility =
                    View.VISIBLE
                this@ListPageFragment.requireView().findViewById<LinearLayout>(R.id.list_fragment_list).visibility =
                    View.GONE
                // The button shows the spinner and hides the image before the scanner opens;
                // initBarCodeScan reverses this if setup fails.
                this@ListPageFragment.requireView().findViewById<Button>(R.id.list_fragment_qr_button).setOnClickListener {

                    this@ListPageFragment.requireView().findViewById<ProgressBar>(R.id.list_fragment_progress_bar).visibility = View.VISIBLE
                    this@ListPageFragment.requireView().findViewById<ImageView>(R.id.list_fragment_img).visibility = View.GONE

                    openCamera()

                }
            } else {
                this@ListPageFragment.requireView().findViewById<LinearLayout>(R.id.list_fragment_qr_wrap).visibility =
                    View.GONE
                this@ListPageFragment.requireView().findViewById<LinearLayout>(R.id.list_fragment_list).visibility =
                    View.VISIBLE
                // Unlock points are stored under a key that includes contentFolder, so each
                // content folder keeps its own set.
                if (Constants.HAVE_QUEST) {
                    Log.e(
                        "unlock_point",
                        preferences.has("unlock_point${Constants.contentFolder}").toString()
                    )
                    val list =
                        preferences.getUnlockPoints("unlock_point${Constants.contentFolder}")
                    if (preferences.has("unlock_point${Constants.contentFolder}")) {
                        // Marks a track unlocked when its lp equals a stored point as an Int; for
                        // example, lp 4 with stored point 4 sets isLock to 0. A null lp never
                        // matches. Tracks are only ever unlocked here, and the change lives on the
                        // shared objects in Constants.listOfTracks.
                        for (track in Constants.listOfTracks) {
                            for (point in list) {
                                if (track.lp?.toInt() == point.toInt()) {
                                    track.isLock = 0
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: IllegalStateException) {
            // When a lookup fails, for example because requireView finds no view, the list is
            // still filled so the screen is not left empty.
            initAdapter(Constants.listOfTracks)
            return
        } catch (e: IOException) {
            initAdapter(Constants.listOfTracks)
            return
        } catch (e: IllegalArgumentException) {
            initAdapter(Constants.listOfTracks)
            return
        } catch (e: SecurityException) {
            initAdapter(Constants.listOfTracks)
            return
        } catch (e: Exception) {
            initAdapter(Constants.listOfTracks)
            return
        } catch (e: Error) {
            initAdapter(Constants.listOfTracks)
            return
        }
        initAdapter(Constants.listOfTracks)
    }

    /**
     * Returns without doing anything when the fragment has no activity, because the permission
     * manager needs one; 123 is the request code passed along with the camera permission.
     */
    private fun openCamera() {
        // Initialize Permission Manager
        // pass container Activity and list of permission
        managePermissions = ManagePermissions(
            mainActivity ?: return, listOf(Manifest.permission.CAMERA), 123
        )
        // Call checkPermissions method
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (managePermissions.checkPermissions()) {
                initBarCodeScan()
            } else {
                // Without camera permission, this re-checks every 5000 ms until permission is
                // granted, or the fragment is detached. Below API 23 the permission is granted at
                // install.
                android.os.Handler().postDelayed({ openCamera() }, 5000)
            }
        } else initBarCodeScan()
    }

    /**
     * Shows the scanner view, asks for camera id 0, starts the preview with resume, and waits for
     * one result through decodeSingle. After that result decoding stops, so each retry calls this
     * method again.
     */
    fun initBarCodeScan(){
        try {
            this@ListPageFragment.requireView()
                .findViewById<DecoratedBarcodeView>(R.id.list_fragment_qr_scanner_view)
                .visibility = View.VISIBLE

            // back camera
            val cameraSettings = CameraSettings()
            cameraSettings.requestedCameraId = 0

            this@ListPageFragment.requireView()
                .findViewById<DecoratedBarcodeView>(R.id.list_fragment_qr_scanner_view)
                .barcodeView.cameraSettings = cameraSettings
            this@ListPageFragment.requireView()
                .findViewById<DecoratedBarcodeView>(R.id.list_fragment_qr_scanner_view).resume()
            this@ListPageFragment.requireView()
                .findViewById<DecoratedBarcodeView>(R.id.list_fragment_qr_scanner_view)
                .decodeSingle(object : BarcodeCallback {
                    override fun barcodeResult(result: BarcodeResult) {

                        // Only an exact, case-sensitive match with Constants.QRCODE opens the
                        // gate; the scanner is paused first so the camera is released.
                        if (result.text == Constants.QRCODE) {
                            this@ListPageFragment.requireView()
                                .findViewById<DecoratedBarcodeView>(R.id.list_fragment_qr_scanner_view)
                                .pause()
                            // Stores the current time as the tour start for the active content
                            // folder.
                            with(TourTimePreferences) {
                                defaultPrefs(requireContext()).writeTourTime(
                                    System.currentTimeMillis(),
                                    Constants.contentFolder
                                )
                            }
                            // This must be set before onShown runs, or onShown would show the gate
                            // panel again.
                            Constants.ISQRUNLOCK = 0
                            onShown(0)
                        } else {
                            // For a wrong code the preview is paused, and after 1000 ms
                            // initBarCodeScan resumes it and waits for another single result.
                            this@ListPageFragment.requireView()
                                .findViewById<DecoratedBarcodeView>(R.id.list_fragment_qr_scanner_view)
                                .pause()
                            // retry scanning after a short delay
                            android.os.Handler().postDelayed({
                                initBarCodeScan()
                            }, 1000)
                        }
                    }

                    // Intermediate detection points are ignored; only a full decode matters.
                    override fun possibleResultPoints(resultPoints: List<ResultPoint>) {

                    }

                })

        } catch (e: IllegalStateException) {
            // On any failure the spinner shown by the QR button is hidden and the image is shown
            // again, so the user can retry; without a view (it was destroyed) nothing is left to show.
            this@ListPageFragment.view?.findViewById<ProgressBar>(R.id.list_fragment_progress_bar)?.visibility = View.GONE
            this@ListPageFragment.view?.findViewById<ImageView>(R.id.list_fragment_img)?.visibility = View.VISIBLE

        } catch (e: IOException) {
            // The remaining catches apply the same recovery as the IllegalStateException branch.
            this@ListPageFragment.requireView().findViewById<ProgressBar>(R.id.list_fragment_progress_bar).visibility = View.GONE
            this@ListPageFragment.requireView().findViewById<ImageView>(R.id.list_fragment_img).visibility = View.VISIBLE

        } catch (e: IllegalArgumentException) {
            this@ListPageFragment.requireView().findViewById<ProgressBar>(R.id.list_fragment_progress_bar).visibility = View.GONE
            this@ListPageFragment.requireView().findViewById<ImageView>(R.id.list_fragment_img).visibility = View.VISIBLE

        } catch (e: SecurityException) {
            this@ListPageFragment.requireView().findViewById<ProgressBar>(R.id.list_fragment_progress_bar).visibility = View.GONE
            this@ListPageFragment.requireView().findViewById<ImageView>(R.id.list_fragment_img).visibility = View.VISIBLE

        } catch (e: Exception) {
            this@ListPageFragment.requireView().findViewById<ProgressBar>(R.id.list_fragment_progress_bar).visibility = View.GONE
            this@ListPageFragment.requireView().findViewById<ImageView>(R.id.list_fragment_img).visibility = View.VISIBLE

        } catch (e: Error) {
            this@ListPageFragment.requireView().findViewById<ProgressBar>(R.id.list_fragment_progress_bar).visibility = View.GONE
            this@ListPageFragment.requireView().findViewById<ImageView>(R.id.list_fragment_img).visibility = View.VISIBLE

        }
    }

    /** The camera is held only while the screen shows; a scan that was started goes on on resume. */
    override fun onPause() {
        super.onPause()
        // Pausing releases the camera whether or not a scan was running; with no view nothing is
        // paused.
        view?.findViewById<DecoratedBarcodeView>(R.id.list_fragment_qr_scanner_view)?.pause()
    }

    override fun onResume() {
        super.onResume()
        val scanner = view?.findViewById<DecoratedBarcodeView>(R.id.list_fragment_qr_scanner_view)
        // Resumes only while the gate is still closed and the scanner has been shown, so the
        // camera does not open before the QR button is pressed or after the unlock.
        if (Constants.ISQRUNLOCK == 1 && scanner?.visibility == View.VISIBLE) scanner.resume()
    }

    /**
     * Clears the adapter's items and copies in the given list, then rebinds every row; passing
     * Constants.listOfTracks copies references, so the adapter list and the shared list stay
     * separate collections.
     */
    private fun initAdapter(list: List<PointArray>) {
        adapter.items.clear()
        adapter.items.addAll(list)
        adapter.notifyDataSetChanged()
    }
}
