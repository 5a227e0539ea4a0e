/*
 * Reads and writes a per-language tour time as a long, under a key made of "qrUnlock" plus the
 * language ID, using extensions on SharedPreferences; defaultPrefs supplies the default instance.
 */
package pl.renbelio.bobrka_muzeum.Preferences

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

object TourTimePreferences {
    private val TAG = this::class.java.simpleName

    /**
     * An absent key reads as 0, which is the Unix epoch in UTC.
     */
    fun SharedPreferences.readTourTime(langID: String) =
        DateTime(getLong("qrUnlock" + langID, 0), DateTimeZone.UTC)

    fun SharedPreferences.writeTourTime(time: Long, langID: String) {
        edit().putLong("qrUnlock" + langID, time).apply()
    }

    inline fun defaultPrefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
}
