/*
 * Robolectric tests of the tour screen's QR lock. Before each test the served tour has isQrLock
 * set to 1, so the list and keypad pages show a QR wrapper in place of their content. scan() makes
 * the barcode view's preview start by reporting the fake surface's size. It then feeds a QR code,
 * drawn by frame() into a raw NV21 buffer, to the shadow camera's preview callback until the
 * scanner stops its preview. The tests check three things: pausing drops the camera, a MUZEUM-2
 * code leaves Constants.ISQRUNLOCK at 1 while MUZEUM-1 sets it to 0, and tearing the activity down
 * mid-scan or with the camera denied runs to the end without throwing.
 */
package pl.renbelio.bobrka_muzeum

import android.Manifest
import android.graphics.PixelFormat
import android.hardware.Camera
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.camera.CameraInstance
import com.journeyapps.barcodescanner.camera.CameraManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class QrUnlockTest {

    @Before
    fun setUp() {
        Museum.reset()
        Museum.serve { it.isQrLock = 1 }
        // The camera permission is granted up front so that opening the scanner goes straight to
        // the camera; the second test later revokes it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Robolectric reports no cameras unless one is registered, so camera 0 is added as
        // back-facing for the scanner to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Depth-first search of the view tree: it returns the first SurfaceView found, or null if the
     * tree has none.
     */
    private fun surfaceOf(view: View): SurfaceView? = when (view) {
        is SurfaceView -> view
        is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { surfaceOf(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    /** A camera frame (NV21) of that size showing the text as a QR code, made by zxing's encoder. */
    private fun frame(text: String, width: Int, height: Int): ByteArray {
        // The code square is half the shorter side; a 640×480 preview, for example, gets a 240×240
        // code.
        val side = minOf(width, height) / 2
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        // NV21 holds width*height luma bytes followed by width*height/2 interleaved chroma bytes
        // (460800 bytes in total for 640×480). Luma -1 (0xFF) is white and chroma -128 (0x80) is
        // neutral, so the buffer starts as a plain white image.
        val frame = ByteArray(width * height * 3 / 2) { if (it < width * height) -1 else -128 }
        for (y in 0 until side) for (x in 0 until side) {
            // Each dark module becomes luma 0 and is shifted by half the spare margin so the code
            // sits centred; for 640×480 with side 240 that is 200 px across and 120 px down.
            if (code[x, y]) frame[(y + (height - side) / 2) * width + x + (width - side) / 2] = 0
        }
        return frame
    }

    /** Shows the scanner the code through the camera, as the device's camera would, until it reads one. */
    private fun scan(scanner: DecoratedBarcodeView, text: String) {
        val preview = scanner.barcodeView
        // The preview size is only known once the camera is configured, and the SurfaceView must
        // be laid out with a nonzero width before its size can be reported.
        Museum.waitFor { preview.previewSize != null && surfaceOf(preview)!!.width > 0 }
        val surface = surfaceOf(preview)!!
        // The fake surface holder raises no surfaceChanged on its own, and the barcode view starts
        // its preview only after receiving one.
        shadowOf(surface).fakeSurfaceHolder.emitSurfaceChanged(PixelFormat.RGBA_8888, surface.width, surface.height)
        Museum.waitFor { preview.isPreviewActive }
        // The CameraManager comes from the getCameraManager method, invoked through reflection
        // with access checks off.
        val manager = CameraInstance::class.java.getDeclaredMethod("getCameraManager").apply { isAccessible = true }
            .invoke(preview.cameraInstance) as CameraManager
        // The frame is built at the camera's natural preview size, which is the layout the decoder
        // reads the raw bytes in.
        val data = frame(text, manager.naturalPreviewSize.width, manager.naturalPreviewSize.height)
        // Each pass hands the frame to the preview callback if a camera is open, then sleeps 20 ms
        // for the decoder. The loop ends once the preview goes inactive, which this test takes as
        // the sign that a code was read.
        Museum.waitFor {
            manager.camera?.let { shadowOf(it).invokePreviewCallback(data) }
            Thread.sleep(20)
            !preview.isPreviewActive
        }
    }

    @Test
    fun onlyTheToursCodeUnlocksTheListAndKeypadAndTheUnlockIsKept() {
        val activity = Museum.openTour()
        // While locked, the list page shows its QR wrapper in place of the list, and the keypad
        // page shows its own wrapper.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.list_fragment_qr_wrap).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.list_fragment_list).visibility)
        activity.findViewById<View>(R.id.tab_buttom_muzeum).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.list_number_qr_wrap).visibility)
        activity.findViewById<View>(R.id.tab_button_list).performClick()

        activity.findViewById<View>(R.id.list_fragment_qr_button).performClick()
        val scanner = activity.findViewById<DecoratedBarcodeView>(R.id.list_fragment_qr_scanner_view)
        // Pausing must drop the camera instance; resuming reopens it before the scan.
        Museum.tour.pause()
        assertNull(scanner.barcodeView.cameraInstance)
        Museum.tour.resume()
        // A readable but different code keeps the lock on.
        scan(scanner, "MUZEUM-2")
        assertEquals(1, Constants.ISQRUNLOCK)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The tour's own code clears the flag, reveals the list, and reveals the keypad's number
        // pad.
        scan(scanner, "MUZEUM-1")
        assertEquals(0, Constants.ISQRUNLOCK)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.list_fragment_list).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.list_fragment_qr_wrap).visibility)
        activity.findViewById<View>(R.id.tab_buttom_muzeum).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.list_number).visibility)

        // Even with the static flag forced back to 1, a freshly opened tour comes up unlocked, so
        // the unlock outlives the activity.
        Constants.ISQRUNLOCK = 1
        Museum.openTour()
        assertEquals(0, Constants.ISQRUNLOCK)
    }

    @Test
    fun leavingWhileScanningOrAskingForTheCameraReleasesItAndEndsTheRetries() {
        val activity = Museum.openTour()
        activity.findViewById<View>(R.id.tab_buttom_muzeum).performClick()
        // The same pause and resume check is done on the keypad page's scanner, followed by a scan
        // with a code that does not unlock.
        activity.findViewById<View>(R.id.list_number_qr_button).performClick()
        val keypad = activity.findViewById<DecoratedBarcodeView>(R.id.list_number_qr_scanner_view)
        Museum.tour.pause()
        assertNull(keypad.barcodeView.cameraInstance)
        Museum.tour.resume()
        scan(keypad, "MUZEUM-2")
        activity.findViewById<View>(R.id.tab_button_list).performClick()
        activity.findViewById<View>(R.id.list_fragment_qr_button).performClick()
        scan(activity.findViewById(R.id.list_fragment_qr_scanner_view), "MUZEUM-2")
        // The activity is torn down in lifecycle order while the list scanner is running, then the
        // looper runs for a second. The test passes only if nothing posted afterwards throws.
        Museum.tour.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // With the camera denied, tapping the QR button goes down the no-camera path. Five seconds
        // of looper time are then run after destroy, so any retries it scheduled must end without
        // error.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        Museum.openTour().findViewById<View>(R.id.list_fragment_qr_button).performClick()
        Museum.tour.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    }
}
