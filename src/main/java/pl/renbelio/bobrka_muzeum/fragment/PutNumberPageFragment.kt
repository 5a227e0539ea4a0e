/*
 * Lets a visitor type a track number of up to three digits on an on-screen keypad and open that
 * track's details. While ISQRUNLOCK is 1, it shows a QR panel in place of the keypad. The keypad
 * buttons build up the text of edit_lable through addToLable and clear, and play searches
 * listOfTracks for that number. onShown chooses which panel is visible, and the QR button starts
 * openCamera, which waits for camera permission before initBarCodeScan begins a single decode. A
 * code equal to QRCODE stores the tour time, sets ISQRUNLOCK to 0 and calls onShown again so the
 * keypad appears; onPause and onResume stop and restart the scanner.
 */
package pl.renbelio.bobrka_muzeum.fragment

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.camera.CameraSettings

import java.io.IOException

import pl.renbelio.bobrka_muzeum.BaseView.BaseFragment
import pl.renbelio.bobrka_muzeum.Constants.ISQRUNLOCK
import pl.renbelio.bobrka_muzeum.Constants.QRCODE
import pl.renbelio.bobrka_muzeum.Constants.contentFolder
import pl.renbelio.bobrka_muzeum.Constants.listOfTracks
import pl.renbelio.bobrka_muzeum.Preferences.TourTimePreferences
import pl.renbelio.bobrka_muzeum.R
import pl.renbelio.bobrka_muzeum.utils.ManagePermissions

class PutNumberPageFragment : BaseFragment() {

    /**
     * Rebuilt on each openCamera call for the CAMERA permission with request code 123, so it is
     * set only once the QR button has been tapped.
     */
    private lateinit var managePermissions: ManagePermissions
    /**
     * Its text holds the typed digits and is the only state that the digit buttons, clear and play
     * share.
     */
    private lateinit var edit_lable: TextView
    private lateinit var clear: ImageButton
    private lateinit var play: ImageButton
    private lateinit var number_1: Button
    private lateinit var number_2: Button
    private lateinit var number_3: Button
    private lateinit var number_4: Button
    private lateinit var number_5: Button
    private lateinit var number_6: Button
    private lateinit var number_7: Button
    private lateinit var number_8: Button
    private lateinit var number_9: Button
    private lateinit var number_zero: Button



    /**
     * Layout that holds the keypad, the QR panel, the progress bar and the scanner view looked up
     * below.
     */
    override val layout: Int = R.layout.fragment_number


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        edit_lable = view.findViewById(R.id.editLable)
        // Starts empty each time the view is created, so any earlier entry is dropped.
        edit_lable.text = ""
        number_1 = view.findViewById(R.id.nr1)
        number_2 = view.findViewById(R.id.nr2)
        number_3 = view.findViewById(R.id.nr3)
        number_4 = view.findViewById(R.id.nr4)
        number_5 = view.findViewById(R.id.nr5)
        number_6 = view.findViewById(R.id.nr6)
        number_7 = view.findViewById(R.id.nr7)
        number_8 = view.findViewById(R.id.nr8)
        number_9 = view.findViewById(R.id.nr9)
        number_zero = view.findViewById(R.id.zero)
        clear = view.findViewById(R.id.clear)
        play = view.findViewById(R.id.play)

        // Each digit button passes its own value to addToLable, which enforces the three-digit
        // limit.
        number_1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                addToLable(1)
            }
        })
        number_2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                addToLable(2)
            }
        })
        number_3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                addToLable(3)
            }
        })
        number_4.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                addToLable(4)
            }
        })
        number_5.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                addToLable(5)
            }
        })
        number_6.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                addToLable(6)
            }
        })
        number_7.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                addToLable(7)
            }
        })
        number_8.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                addToLable(8)
            }
        })
        number_9.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                addToLable(9)
            }
        })
        number_zero.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                addToLable(0)
            }
        })





        // Removes only the last digit per tap, so "123" becomes "12".
        clear.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view:View){
                edit_lable.text = clear(edit_lable.text.toString())
            }

        })
        play.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // This check keeps toInt from being called on an empty string, which would throw
                // NumberFormatException.
                if (edit_lable.text.isEmpty()) {
                    Toast.makeText(context!!, "Wpisz numer nagrania", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    // The label holds only digits and at most three of them, so toInt cannot
                    // overflow, and leading zeros drop away: "007" gives 7.
                    val intLabel = edit_lable.text.toString().toInt()
                    val listSize = listOfTracks.size
                    for (i in 0 until listSize) {

                        // Tracks are matched by their index field, not by their position in the
                        // list, and tracks whose index is null are passed over.
                        if (listOfTracks[i].index != null && listOfTracks[i].index!! == intLabel) {
                            // A matching but disabled track keeps the search going
                            if (listOfTracks[i].isEnabled) {
                                // Passes the list position i, not the typed number: typing 5 when
                                // listOfTracks[2].index is 5 opens position 2. Only the first
                                // enabled match is opened.
                                mainActivity?.onOpenDetails(i)
                                break
                            }
                        } else if (i == listOfTracks.size - 1) {
                            Toast.makeText(context!!, "Nie ma takiego numeru",
                                    Toast.LENGTH_SHORT).show()
                            break
                        }
                    }
                }
            }
        })
    }

    private fun clear(label: String): String{
        // Drops the last character: "42" gives "4", and an empty label stays empty instead of
        // making substring throw.
        return if(label.isEmpty()) "" else label.substring(0, label.length - 1)
    }
    private fun addToLable(value: Int) {
        val input = edit_lable.text
        // Digits past the third are ignored: "12" plus 3 gives "123", and any later press leaves
        // it unchanged.
        if (input.length < 3) {
            edit_lable.text = "$input$value"
        }

    }

    /**
     * The position argument is not read. This also runs again from the scan callback after
     * unlocking, and then the else branch shows the keypad.
     */
    override fun onShown(position: Int){
        if (ISQRUNLOCK == 1) {
            val qrBtn = requireView().findViewById<Button>(R.id.list_number_qr_button)
            val qrWrap = requireView().findViewById<LinearLayout>(R.id.list_number_qr_wrap)
            val listWrap = requireView().findViewById<LinearLayout>(R.id.list_number)
            qrWrap.visibility = View.VISIBLE
            listWrap.visibility = View.GONE
            // The listener is set again on each call while locked, and the new one replaces the
            // one before it.
            qrBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val qrPB = requireView().findViewById<ProgressBar>(R.id.list_number_progress_bar)
                    // Shows the progress bar and hides the QR image until the scanner appears or
                    // an error in initBarCodeScan puts them back.
                    qrPB.visibility = View.VISIBLE
                    val qrImg = requireView().findViewById<ImageView>(R.id.list_number_img)
                    qrImg.visibility = View.GONE
                    openCamera()
                }
            })
        } else {
            val qrWrap = requireView().findViewById<LinearLayout>(R.id.list_number_qr_wrap)
            val listWrap = requireView().findViewById<LinearLayout>(R.id.list_number)
            qrWrap.visibility = View.GONE
            listWrap.visibility = View.VISIBLE
        }
    }

    /**
     * The permission check runs only on SDK 23 and above; below that, the permission is granted at
     * install. Without it, the check repeats until it is granted or the fragment is detached.
     */
    private fun openCamera() {
        // Returns at once when mainActivity is null, before any permission check.
        managePermissions = ManagePermissions(mainActivity ?: return, listOf(Manifest.permission.CAMERA),
            123)

        if (Build.VERSION.SDK_INT >= 23) {
            if (managePermissions.checkPermissions()) {
                initBarCodeScan()
            } else {
                // Check again later until the camera permission is granted
                Handler().postDelayed({
                    openCamera()
                }, 5000)
            }
        } else initBarCodeScan()
    }

    /**
     * Shows the scanner, opens the camera and waits for one code. Each failure branch below
     * returns the panel to its idle state, with the progress bar hidden and the QR image shown, so
     * the button can be tapped again.
     */
    fun initBarCodeScan(){
        try {
            requireView().findViewById<DecoratedBarcodeView>(R.id.list_number_qr_scanner_view).visibility =
                View.VISIBLE
            val cameraSettings = CameraSettings()
            // Asks for camera 0. The settings must be applied before resume opens the camera.
            cameraSettings.requestedCameraId = 0
            requireView().findViewById<DecoratedBarcodeView>(R.id.list_number_qr_scanner_view).barcodeView.setCameraSettings(
                cameraSettings
            )
            // resume starts the preview, and decodeSingle then delivers at most one result per
            // call, which is why a wrong code has to start the scan again.
            requireView().findViewById<DecoratedBarcodeView>(R.id.list_number_qr_scanner_view).resume()
            requireView().findViewById<DecoratedBarcodeView>(R.id.list_number_qr_scanner_view)
                .decodeSingle(object : BarcodeCallback {
                    override fun barcodeResult(result: BarcodeResult) {
                        // Compares the scanned text exactly with QRCODE, so any other content
                        // counts as a wrong code.
                        if (result.text == QRCODE) {
                            requireView().findViewById<DecoratedBarcodeView>(R.id.list_number_qr_scanner_view)
                                .pause()
                            // Stores the current time in milliseconds as the tour time under
                            // contentFolder, through the TourTimePreferences helper.
                            val preferences = TourTimePreferences.defaultPrefs(context!!)
                            with(TourTimePreferences) { preferences.writeTourTime(System.currentTimeMillis(), contentFolder) }
                            // The flag is cleared before onShown runs so that it takes the
                            // unlocked branch and swaps the QR panel for the keypad; onResume also
                            // reads it and stops resuming the scanner.
                            ISQRUNLOCK = 0
                            onShown(0)
                        } else {
                            requireView().findViewById<DecoratedBarcodeView>(R.id.list_number_qr_scanner_view)
                                .pause()
                            // Pauses, then scans again after 1000 ms, and keeps doing so until a
                            // code equal to QRCODE is read.
                            Handler().postDelayed({
                                initBarCodeScan()
                            }, 1000)
                        }
                    }

                    // Candidate points are not used; only the decoded text matters.
                    override fun possibleResultPoints(resultPoints: List<ResultPoint>) {}
                })
        }catch (e: IllegalStateException){
            // Also thrown when the view is gone; then nothing is left to show.
            val qrPB = view?.findViewById<ProgressBar>(R.id.list_number_progress_bar)
            qrPB?.visibility = View.GONE
            val qrImg = view?.findViewById<ImageView>(R.id.list_number_img)
            qrImg?.visibility = View.VISIBLE
            return
        }catch (e: IOException){
            // Unlike the first handler, this one and those below use requireView, so they assume
            // the view still exists.
            val qrPB = requireView().findViewById<ProgressBar>(R.id.list_number_progress_bar)
            qrPB.visibility = View.GONE
            val qrImg = requireView().findViewById<ImageView>(R.id.list_number_img)
            qrImg.visibility = View.VISIBLE
            return
        }catch (e: IllegalArgumentException){
            val qrPB = requireView().findViewById<ProgressBar>(R.id.list_number_progress_bar)
            qrPB.visibility = View.GONE
            val qrImg = requireView().findViewById<ImageView>(R.id.list_number_img)
            qrImg.visibility = View.VISIBLE
            return
        }catch (e: SecurityException){
            val qrPB = requireView().findViewById<ProgressBar>(R.id.list_number_progress_bar)
            qrPB.visibility = View.GONE
            val qrImg = requireView().findViewById<ImageView>(R.id.list_number_img)
            qrImg.visibility = View.VISIBLE
            return
        }catch (e: Exception){
            val qrPB = requireView().findViewById<ProgressBar>(R.id.list_number_progress_bar)
            qrPB.visibility = View.GONE
            val qrImg = requireView().findViewById<ImageView>(R.id.list_number_img)
            qrImg.visibility = View.VISIBLE
            return
        }catch (e: Error){
            val qrPB = requireView().findViewById<ProgressBar>(R.id.list_number_progress_bar)
            qrPB.visibility = View.GONE
            val qrImg = requireView().findViewById<ImageView>(R.id.list_number_img)
            qrImg.visibility = View.VISIBLE
            return
        }
    }

    /** The camera is held only while the screen shows; a scan that was started goes on on resume. */
    override fun onPause() {
        super.onPause()
        // view can be null here, so the safe calls make this a no-op when the view is gone.
        view?.findViewById<DecoratedBarcodeView>(R.id.list_number_qr_scanner_view)?.pause()
    }

    override fun onResume() {
        super.onResume()
        val scanner = view?.findViewById<DecoratedBarcodeView>(R.id.list_number_qr_scanner_view)
        // Resumes only while still locked and after initBarCodeScan has made the scanner visible,
        // so the camera is not opened before the QR button is tapped.
        if (ISQRUNLOCK == 1 && scanner?.visibility == View.VISIBLE) scanner.resume()
    }
}
