/*
 * Downloads a zip archive for the content id stored in preferences and unpacks it into the app's
 * external files directory, then opens MainActivity. In onCreate, a once-a-second ticker starts
 * first and then checkInternet runs. The ticker copies progressInt, fileSizeString and
 * downloadSizeString into the labels, while the background write loop updates those same fields.
 * Every failure path ends in showAlert, whose only button calls checkInternet again, so the user
 * stays here until a download succeeds. On success the archive is deleted, the content version is
 * recorded, and the ticker is disposed.
 */
package pl.renbelio.bobrka_muzeum.landingView

import android.app.AlertDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlinx.android.synthetic.main.activity_download.*
import okhttp3.ResponseBody
import pl.renbelio.bobrka_muzeum.BaseView.BaseActivity
import pl.renbelio.bobrka_muzeum.Constants
import pl.renbelio.bobrka_muzeum.MainActivity
import pl.renbelio.bobrka_muzeum.R
import pl.renbelio.bobrka_muzeum.utils.AvailableNetwork
import pl.renbelio.bobrka_muzeum.utils.RetrofitClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DownloadActivity : BaseActivity() {

    /**
     * Written by the AsyncTask during the copy loop and read by the main-thread ticker, so the
     * labels can lag by up to a second.
     */
    private var progressInt: Int = 0
    private var fileSizeString: String = ""
    private var downloadSizeString: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download)

        progresString.text = "0%"
        sizeString.text = "0 MB"

        // Started before the network check so the labels keep refreshing through the whole
        // download.
        startObservable()
        checkInternet()
    }

    private fun startObservable() {
        try {
            // Refresh the progress labels once a second
            disposable.add(Observable.interval(0, 1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).subscribe({
                    findViewById<TextView>(R.id.progresString).text = "0%"
                    // The label ends up showing the latest percentage; the earlier "0%" in this
                    // block is overwritten within the same tick.
                    findViewById<TextView>(R.id.progresString).text = "$progressInt%"
                    findViewById<TextView>(R.id.sizeString).text = "0 MB"
                    findViewById<TextView>(R.id.sizeString).text =
                            "$downloadSizeString / $fileSizeString"
                }, {

                })
            )
        } catch (e: Throwable){}
    }

    /**
     * When no network is available the download is never started; the alert's button is the only
     * way to try again.
     */
    internal fun checkInternet() {
            if (!AvailableNetwork().verifyAvailableNetwork(this)) {
                showAlert()
            }else{
                try {
                    downloadFile()
                } catch (e: IOException){
                    showAlert()
                }
            }
    }

    private fun showAlert() {
        try {
            AlertDialog.Builder(this).apply {
                setMessage(getString(R.string.connected))
                // A non-cancelable dialog with a single button means the only way to dismiss it is
                // to start another attempt.
                setCancelable(false)
                setPositiveButton("Ok") { _, _ ->
                    checkInternet()
                }
                create().show()
            }
        } catch (e: Throwable){
            e.printStackTrace()
        }
    }

    private fun downloadFile() {
        val retrofit =  Retrofit.Builder()
            .baseUrl(Constants.DOWNLOAD_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        // The URL is DOWNLOAD_URL followed by the content id and ".zip", so for id 7 it ends in
        // "/7.zip", and the zip is later saved under that same name.
        val download = retrofit.create(RetrofitClient::class.java).downloadFileWithDynamicUrlSync(Constants.DOWNLOAD_URL + (preferences.getInt(Constants.CONTENT_ID).toString() + ".zip"))

        download.enqueue(object: retrofit2.Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: retrofit2.Response<ResponseBody>?) {
                try {
                    if (response != null) {
                        if (response.isSuccessful) {
                            // Writing and unzipping are blocking file operations, so they run on
                            // an AsyncTask instead of Retrofit's Android callback thread.
                            object: AsyncTask<Void, Void, Void>() {
                                override fun doInBackground(vararg params: Void?): Void? {
                                    if (writeResponseBodyToDisk(response.body(), preferences.getInt(Constants.CONTENT_ID).toString())){
                                        val url: String = response.raw().request().url().toString()
                                        // The last URL segment, for example "7.zip", matches the
                                        // archive name that writeResponseBodyToDisk created, so
                                        // this deletes the archive once it has been extracted.
                                        val name: String = url.substring(url.lastIndexOf('/') + 1, url.length)
                                        File(applicationContext.getExternalFilesDir(null).toString() + File.separator + name).delete()
                                        // Stores the content version under the content id as the
                                        // key; for example, key "7" holds the value of CONTENT_V.
                                        preferences.putString(preferences.getInt(Constants.CONTENT_ID).toString(), preferences.getString(Constants.CONTENT_V))
                                        startActivity(Intent(applicationContext, MainActivity::class.java))
                                        // Stops the ticker so it no longer touches the views after
                                        // the activity finishes.
                                        disposable.dispose()
                                        finish()
                                    } else {
                                        // This runs on the background thread, but the dialog must
                                        // be built and shown on the UI thread.
                                        runOnUiThread { showAlert() }
                                    }
                                    return null
                                }
                            }.execute()

                        } else showAlert()
                    }
                    Log.d("onResponse", "Response came from server")
                } catch (e: IOException) {
                    Log.d("onResponse", "There is an error")
                    e.printStackTrace()
                    checkInternet()
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.d("onFailure", t.toString())
                showAlert()
            }
        })
    }

    /**
     * Returns true only after the whole body has been copied to "<id>.zip" and extracted. Any
     * IOException, including the one that unzip throws to wrap its own errors, makes it return
     * false.
     */
    internal fun writeResponseBodyToDisk(body: ResponseBody?, link: String): Boolean {
        try {
            val zipFile =
                File(getExternalFilesDir(null).toString() + File.separator + link + ".zip")
            Log.e("zipFile", zipFile.path)

            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null

            try {
                val fileReader = ByteArray(4096)
                val fileSize = body?.contentLength()
                var fileSizeDownloaded: Long = 0

                inputStream = body?.byteStream()
                outputStream = FileOutputStream(zipFile)

                while (true) {
                    val read = inputStream!!.read(fileReader)
                    if (read == -1) {
                        break
                    }
                    outputStream.write(fileReader, 0, read)
                    fileSizeDownloaded += read.toLong()
                    // Integer percentage of bytes received so far. For example, 1048576 of 4194304
                    // bytes gives 104857600 / 4194304 = 25.
                    progressBar.progress = ((fileSizeDownloaded.toInt() * 100.0f) / fileSize!!.toInt()).toInt()
                    progressInt = (fileSizeDownloaded.toInt() * 100.0f / fileSize.toInt()).toInt()
                    // Both sizes are formatted on every 4096-byte chunk so the ticker always has
                    // current text to show.
                    fileSizeString = getSize(fileSize)
                    downloadSizeString = getSize(fileSizeDownloaded)
                }

                unzip(zipFile)
                outputStream.flush()
                return true
            } catch (e: IOException) {
                return false
            } finally {
                inputStream?.close()
                outputStream?.close()
            }
        } catch (e: IOException) {
            return false
        }
    }

    fun unzip(zipFile: File, unzipLocationRoot: File? = null) {
        try {
            // By default the files are extracted next to the archive into a folder named after it,
            // so ".../7.zip" unpacks into ".../7/".
            val rootFolder = unzipLocationRoot ?: File(zipFile.parentFile.absolutePath + File.separator + zipFile.nameWithoutExtension)
            if (!rootFolder.exists()) {
                rootFolder.mkdirs()
            }
            // The trailing separator keeps the prefix check below from accepting a sibling folder
            // such as ".../7x/".
            val rootPath = rootFolder.canonicalPath + File.separator

            ZipFile(zipFile).use { zip ->
                zip
                    .entries()
                    .asSequence()
                    .map {
                        // Entry names can contain "..", so each target is resolved here, and the
                        // next filter drops any whose canonical path falls outside rootPath.
                        val outputFile = File(rootFolder.absolutePath + File.separator + it.name)
                        ZipIO(it, outputFile)
                    }
                    .filter { it.output.canonicalPath.startsWith(rootPath) }
                    .map {
                        // Parent folders are created for each kept entry so the file writes below
                        // have somewhere to go; directory entries are then skipped because they
                        // have no content to copy.
                        if (it.output.parentFile?.exists() == false) {
                            it.output.parentFile?.mkdirs()
                        }
                        it
                    }
                    .filter { !it.entry.isDirectory }
                    .forEach { (entry, output) ->
                        zip.getInputStream(entry).use { input ->
                            output.outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }
                    }
            }
        } catch (e: Throwable){
            // Every error is rethrown as an IOException so that the catch in
            // writeResponseBodyToDisk turns it into a false result.
            throw IOException(e)
        }
    }

    /**
     * Pairs a zip entry with its target file, and it is taken apart by destructuring in the
     * forEach above.
     */
    data class ZipIO (val entry: ZipEntry, val output: File)

    /**
     * Uses 1024-based units with two decimals, in the default locale's number format. For example,
     * 1572864 is 1536 KB, which is shown as "1.50 MB".
     */
    private fun getSize(size: Long): String {
        val k = size / 1024.0
        val m = k / 1024.0
        val g = m / 1024.0
        val t = g / 1024.0

        return when {
            size < 1024 -> {
                "$size Bytes"
            }
            size in 1024..1048575 -> {
                "%.2f".format(k) + " KB"
            }
            size in 1048576..1073741823 -> {
                "%.2f".format(m) + " MB"
            }
            size in 1073741824..1099511627775 -> {
                "%.2f".format(g) + " GB"
            }
            // Reached only for sizes of 1 TB or more; a negative size falls through to the empty
            // string.
            size >= 0 -> {
                "%.2f".format(t) + " TB"
            }
            else -> {
                ""
            }
        }
    }

    override fun onDestroy() {
        // Ends the ticker subscription when the activity is destroyed by any route, not just the
        // success path.
        disposable.dispose()
        super.onDestroy()
    }

    /**
     * Back presses are ignored, so the user cannot leave while the content is still missing.
     */
    override fun onBackPressed() {}
}
