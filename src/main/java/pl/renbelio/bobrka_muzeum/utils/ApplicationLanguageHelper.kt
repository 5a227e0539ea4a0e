/*
 * Builds a context whose resources use a chosen language and wraps it in the app theme. The caller
 * passes a context and a language code, and wrap changes the default JVM locale and the resources
 * configuration. It then returns the themed wrapper around either the new configuration context or
 * the original one. The two locale setters pick the API call that the running Android version
 * supports.
 */
package pl.renbelio.bobrka_muzeum.utils

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.appcompat.view.ContextThemeWrapper
import java.util.Locale
import pl.renbelio.bobrka_muzeum.R

class ApplicationLanguageHelper
/**
 * @param base Context
 */
constructor(base: Context) : ContextThemeWrapper(base, R.style.AppTheme) {

    companion object {

        /**
         * Wrap current application context.
         *
         * @param context Base context
         * @param language Language param
         * @return Wrapped context
         */
        fun wrap(context: Context, language: String): ContextThemeWrapper {
            var ctx = context
            val res = ctx.resources
            val configuration = res.configuration
            // With an empty code nothing is changed and the original context is wrapped as it is.
            if (language != "") {
                val newLocale = Locale(language)
                // Sets the process-wide default, so Locale.getDefault() elsewhere in the app also
                // returns the new language.
                Locale.setDefault(newLocale)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setSystemLocale(configuration, newLocale)
                } else {
                    setSystemLocaleLegacy(configuration, newLocale)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    configuration.setLayoutDirection(newLocale)
                    // Builds a new context from the changed configuration instead of pushing the
                    // change into the shared resources, as the older branch below does.
                    ctx = context.createConfigurationContext(configuration)
                } else {
                    context.resources.updateConfiguration(
                        configuration,
                        context.resources.displayMetrics
                    )
                }
            }
            return ApplicationLanguageHelper(ctx)
        }

        @SuppressWarnings("deprecation")
        fun setSystemLocaleLegacy(config: Configuration, locale: Locale) {
            config.locale = locale
        }

        @TargetApi(Build.VERSION_CODES.N)
        fun setSystemLocale(config: Configuration, locale: Locale) {
            config.setLocale(locale)
        }
    }
}
