/*
 * Wraps the app's default SharedPreferences with typed getters and setters, trimming strings on
 * write and read, and stores lists of Track or String as JSON text through Gson. Scalar setters
 * use apply, which writes in the background, while the list setters use commit, which writes
 * synchronously before returning. Each list reader returns an empty list when the key is absent or
 * holds empty text, so a list key reads back what the matching put stored.
 */
package pl.renbelio.bobrka_muzeum.Preferences

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import pl.renbelio.bobrka_muzeum.models.Track

class Preferences(context: Context) {

    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    private val TOUR_TIME = "TOUR_TIME"
    private val TAG = this::class.java.simpleName

    /**
     * A missing key yields "" after trimming, and the non-null default is what makes the !! hold.
     */
    fun getString(name: String): String = preferences.getString(name, "")!!.trim()

    /**
     * The default goes through the private toString helper, so getString("n", 5) returns "5" when
     * the key is absent.
     */
    fun <T> getString(name: String, def: T): String = preferences.getString(name, toString(def))!!.trim()

    fun getBoolean(name: String) = preferences.getBoolean(name, false)

    fun getBoolean(name: String, def: Boolean) = preferences.getBoolean(name, def)

    fun getInt(name: String) = preferences.getInt(name, 0)

    fun getInt(name: String, def: Int) = preferences.getInt(name, def)

    fun getLong(name: String) = preferences.getLong(name, 0)

    fun getLong(name: String, def: Long) = preferences.getLong(name, def)

    /**
     * Any value is stored as text: "  a " is stored as "a", and 3 is stored as "3".
     */
    fun <T> putString(name: String, value: T) {
        preferences.edit().putString(name, toString(value)).apply()
    }

    fun putBoolean(name: String, value: Boolean) {
        preferences.edit().putBoolean(name, value).apply()
    }

    fun putInt(name: String, value: Int) {
        preferences.edit().putInt(name, value).apply()
    }

    fun putLong(name: String, value: Long) {
        preferences.edit().putLong(name, value).apply()
    }

    // map
    fun putMap(name: String, tracks: List<Track>)
    {
        val editor = preferences.edit()
        val gson = Gson()
        editor.putString(name, gson.toJson(tracks))
        editor.commit()

    }

    fun getMap(name: String) : List<Track>
    {
        val gson = Gson()
        // An absent key returns the "" default, which takes the empty-list branch instead of
        // reaching Gson.
        val json = preferences.getString(name, "")!!
        if (json.isEmpty()) {
            return ArrayList()
        }
        // The anonymous TypeToken subclass keeps the generic List<Track> type, so Gson builds
        // Track elements rather than generic maps.
        val type = object : TypeToken<List<Track>>() {
        }.type

        return gson.fromJson(json, type)
    }

    fun putRetrofit(name: String, tracks: List<Track>)
    {
        val editor = preferences.edit()
        val gson = Gson()
        editor.putString(name, gson.toJson(tracks))
        editor.commit()

    }

    fun getRetrofit(name: String): ArrayList<Track> {
        val gson = Gson()
        val json = preferences.getString(name, "")!!
        if (json.isEmpty()) {
            return ArrayList()
        }
        val type = object : TypeToken<List<Track>>() {
        }.type
        return gson.fromJson<ArrayList<Track>>(json, type)
    }

    // unlock points
    fun putUnlockPoints(name: String, points: List<String>)
    {
        val editor = preferences.edit()
        val gson = Gson()
        editor.putString(name, gson.toJson(points))
        editor.commit()

    }

    fun getUnlockPoints(name: String): ArrayList<String> {
        val gson = Gson()
        val json = preferences.getString(name, "")!!
        if (json.isEmpty()) {
            return ArrayList()
        }
        val type = object : TypeToken<List<String>>() {
        }.type
        return gson.fromJson<ArrayList<String>>(json, type)
    }


    fun has(name: String) = preferences.contains(name)

    fun remove(name: String) {
        // The editor is only opened when the key exists, so removing an absent key writes nothing.
        if (has(name)) {
            preferences.edit().remove(name).apply()
        }
    }

    fun clear() = preferences.edit().clear().apply()

    /**
     * Keys are ordered by length and then alphabetically, so "b", "ab" and "aa" come out as b, aa,
     * ab, each paired with its value.
     */
    fun getAllSorted() = preferences.all.toSortedMap(compareBy<String> { it.length }.thenBy { it }).toList()

    /**
     * Only strings are trimmed; any other value, null included, goes through toString, so null
     * becomes "null".
     */
    private fun <T> toString(value: T) = if (value is String) value.trim() else value.toString()

}
