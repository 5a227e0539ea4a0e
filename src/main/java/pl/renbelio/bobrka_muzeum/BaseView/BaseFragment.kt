/*
 * Supplies a common base for the app's fragments: each subclass provides a layout resource that is
 * inflated as its view. Each subclass also gets a Preferences instance built in onCreate, two
 * CompositeDisposable containers released in onDestroy, and lookups that reach the hosting
 * MainActivity through the context chain. Extension helpers hide the soft keyboard and store quiz
 * answers per position in Preferences, under keys with the position appended. initWebView
 * configures a WebView, loads an HTML string and recolours its text once the page finishes.
 */
package pl.renbelio.bobrka_muzeum.BaseView

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import io.reactivex.disposables.CompositeDisposable
import pl.renbelio.bobrka_muzeum.Constants
import pl.renbelio.bobrka_muzeum.MainActivity
import pl.renbelio.bobrka_muzeum.Preferences.Preferences
import pl.renbelio.bobrka_muzeum.models.PointArray
import pl.renbelio.bobrka_muzeum.utils.MediaService

abstract class BaseFragment : Fragment() {
    protected val disposable = CompositeDisposable()
    protected val disposableMap = CompositeDisposable()
    protected lateinit var preferences: Preferences

    abstract val layout: Int

    /**
     * Subclasses react here when they are shown at the given position.
     */
    abstract fun onShown(position: Int)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // activity!! throws if the fragment is not attached; preferences is lateinit, so the
        // Preferences extension helpers below may only be used after this has run.
        preferences = Preferences(activity!!.applicationContext)
    }

    /**
     * Inflate view
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(layout, container, false)


    /**
     * Reads the track list held in Constants on every access.
     */
    val tracks: List<PointArray>
        get() = Constants.listOfTracks

    /**
     * Null whenever mainActivity is null, that is when the fragment is not hosted inside a
     * MainActivity.
     */
    val viewPager: ViewPager?
        get() = mainActivity?.getViewPager()

    val mediaService: MediaService?
        get() = mainActivity?.mediaService

    val mainActivity: MainActivity?
        get() {
            // Walks down the ContextWrapper chain until a MainActivity is found; a null context
            // (fragment detached) is not a ContextWrapper, so the loop is skipped and null is
            // returned.
            var context = context
            while (context is ContextWrapper) {
                if (context is MainActivity) return context
                context = context.baseContext
            }
            return null
        }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing the composites cancels every subscription subclasses added; anything added
        // afterwards is disposed at once, so subscriptions must not be started after onDestroy.
        disposable.dispose()
        disposableMap.dispose()
    }

    fun Fragment.hideKeyboard() {
        view?.let {
            activity?.hideKeyboard(it)
        }
    }

    fun Activity.hideKeyboard() {
        // When nothing has focus, a new blank View is passed so there is still a view to take the
        // window token from.
        hideKeyboard(currentFocus ?: View(this))
    }

    fun Context.hideKeyboard(view: View) {
        val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun Preferences.setCorrectAnswer(position: Int) {
        // Keys carry the position, e.g. position 3 is stored as correct_3, so each question keeps
        // its own flag.
        putBoolean("correct_$position", true)
    }

    fun Preferences.isCorrectAnswer(position: Int): Boolean {
        return getBoolean("correct_$position")
    }

    fun Preferences.removeCorrectAnswer(position: Int) {
        remove("correct_$position")
    }

    fun Preferences.setAnswer1(position: Int, answer: Int) {
        putInt("answer1_$position", answer)
    }

    fun Preferences.getAnswer1(position: Int): Int {
        // Returns -1 when no answer has been stored for the position, e.g. before answer1_2 is
        // ever written.
        return getInt("answer1_$position", -1)
    }

    fun Preferences.removeAnswer1(position: Int) {
        remove("answer1_$position")
    }

    fun Preferences.setAnswer2(position: Int, answer: Int) {
        putInt("answer2_$position", answer)
    }

    fun Preferences.getAnswer2(position: Int): Int {
        return getInt("answer2_$position", -1)
    }

    fun Preferences.removeAnswer2(position: Int) {
        remove("answer2_$position")
    }

    fun initWebView(webView: WebView, ctx: Context,data:String) {
        val settings = webView.settings
        settings.defaultFontSize = 50
        settings.javaScriptEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true

        webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        webView.isScrollbarFadingEnabled = false
        webView.setScrollContainer(false)
        // The content comes straight from the data string as UTF-8 HTML with no base URL; some
        // settings are applied before this call and some after it.
        webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null)

        settings.setAppCacheEnabled(true)
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        val cacheDirPath = ctx.cacheDir
        settings.setAppCachePath(cacheDirPath.path)
        settings.blockNetworkImage = false
        settings.loadsImagesAutomatically = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.safeBrowsingEnabled = true  // api 26
        }
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.domStorageEnabled = true
        settings.setSupportMultipleWindows(true)
        settings.loadWithOverviewMode=true
        settings.allowContentAccess=true

        settings.setGeolocationEnabled(true)
        settings.allowUniversalAccessFromFileURLs = true
        settings.allowFileAccess=true
        webView.fitsSystemWindows = true

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                // Returning true keeps the WebView from navigating to any link, so the loaded HTML
                // stays on screen.
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Injects a style element that forces a fixed text colour on every element with
                // !important, overriding the page's own colours; if evaluation throws, the method
                // returns before super.onPageFinished is called.
                try {
                    // Force the text colour of the loaded page
                    var  css =
                            "var style = document.createElement('style'); style.innerHTML = '"+"*{color:#463424!important;}"+"'; document.head.appendChild(style);";
                    webView.evaluateJavascript(css, null)
                } catch (e: Throwable) {
                    return
                }
                super.onPageFinished(view, url)
            }
        }
    }
}
