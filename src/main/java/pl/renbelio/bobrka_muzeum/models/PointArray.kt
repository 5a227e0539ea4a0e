/*
 * Holds one stop of a track as parsed by Gson, where each annotated field takes the JSON key named
 * in its @SerializedName and stays null when that key is absent. The last five fields carry no
 * annotation and hold on-screen state such as selection and playback. Because the class has a
 * no-argument constructor, Gson runs the field initializers, so parsed objects start with
 * isEnabled true and the other flags false.
 */
package pl.renbelio.bobrka_muzeum.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PointArray {

    @SerializedName("id_Track")
    @Expose
    var idTrack: Int? = null

    @SerializedName("id_Point")
    @Expose
    var idPoint: Int? = null

    @SerializedName("index")
    @Expose
    var index: Int? = null

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("description")
    @Expose
    var description: String? = null

    @SerializedName("latitude")
    @Expose
    var latitude: Double? = null

    @SerializedName("longitude")
    @Expose
    var longitude: Double? = null

    @SerializedName("banner")
    @Expose
    var banner: String? = null

    @SerializedName("radius")
    @Expose
    var radius: Int? = null

    /**
     * Lock, puzzle, beacon and plays-once flags arrive as Int values, not Boolean, so callers
     * compare numbers.
     */
    @SerializedName("is_lock")
    @Expose
    var isLock: Int? = null

    @SerializedName("question")
    @Expose
    var question: String? = null

    @SerializedName("answerA")
    @Expose
    var answerA: String? = null

    @SerializedName("answerB")
    @Expose
    var answerB: String? = null

    @SerializedName("answerC")
    @Expose
    var answerC: String? = null

    @SerializedName("correct_answer")
    @Expose
    var correctAnswer: Int? = null

    @SerializedName("audio_instruction")
    @Expose
    var audioInstruction: String? = null

    @SerializedName("unlock_Point")
    @Expose
    var unlock_Point: String? =null

    @SerializedName("have_puzzle")
    @Expose
    var havePuzzle: Int? =null

    @SerializedName("have_beacon")
    @Expose
    var haveBeacon: Int? = null

    @SerializedName("plays_once")
    @Expose
    var playsOnce: Int? = null

    @SerializedName("lp")
    @Expose
    var lp: Double? = null

    var position: Int? = null

    var isPlays: Boolean = false

    var isPlaying: Boolean = false

    var isChosen: Boolean = false

    var isEnabled: Boolean = true
}
