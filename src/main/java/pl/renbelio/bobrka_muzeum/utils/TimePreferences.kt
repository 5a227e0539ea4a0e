/*
 * Stores a tour time in SharedPreferences as epoch milliseconds under a key the caller chooses,
 * and reads it back as a UTC DateTime.
 */
package pl.renbelio.bobrka_muzeum.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

object TimePreferences {

    /**
     * A missing key reads as 0, which gives the epoch start 1970-01-01T00:00Z.
     */
    fun SharedPreferences.readTourTime(myTime: String): DateTime {
        val tourTimeLong = getLong(myTime, 0)
        return DateTime(tourTimeLong, DateTimeZone.UTC)
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk asynchronously.
     */
    fun SharedPreferences.writeTourTime(time: Long, myTime: String) {
        val editor = edit()
        editor.putLong(myTime, time).apply()
    }

    /**
     * Gets the default [SharedPreferences] instance
     */
    fun defaultPrefs(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)
}
