package pl.renbelio.bobrka_muzeum.BaseView

import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.disposables.CompositeDisposable
import pl.renbelio.bobrka_muzeum.Constants
import pl.renbelio.bobrka_muzeum.Preferences.Preferences
import pl.renbelio.bobrka_muzeum.utils.ApplicationLanguageHelper

/**
 * Base for the app's activities; it holds the preferences and the subscriptions, as BaseFragment
 * does, and shows every screen in the language chosen on the menu.
 */
abstract class BaseActivity : AppCompatActivity() {
    /**
     * Subscriptions of subclasses are gathered here so they can be cleared together.
     */
    protected val disposable = CompositeDisposable()
    protected lateinit var preferences: Preferences

    /**
     * The plain ContextWrapper around the language context lets AppCompat carry its locale over, as
     * the difference to the application's configuration.
     */
    override fun attachBaseContext(newBase: Context) {
        // This runs before onCreate, so Constants.currentLang must be set before the activity is
        // created. A language chosen later applies only to activities created afterwards.
        super.attachBaseContext(ContextWrapper(ApplicationLanguageHelper.wrap(newBase, Constants.currentLang)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is lateinit, so subclasses must call super.onCreate before touching preferences, or
        // the access throws.
        preferences = Preferences(applicationContext)
    }
}
