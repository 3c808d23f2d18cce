package animation

import org.json.JSONObject

/**
 * One side of a transition: the animation's type (e.g. "fade", "slide") and its duration in ms.
 * A null field is unset.
 */
class AnimationSpec() {
    var type: String? = null
    var duration: Long? = null

    constructor(json: JSONObject) : this() {
        // optString and optLong return a fallback for a missing key, so has() keeps a missing key
        // null and therefore unset.
        type = json.optString("type").takeIf { json.has("type") }
        duration = json.optLong("duration").takeIf { json.has("duration") }
    }

    /**
     * Takes every field that other sets.
     */
    fun mergeFrom(other: AnimationSpec) {
        // A null in other never clears a field here.
        other.type?.let { type = it }
        other.duration?.let { duration = it }
    }

    /**
     * Fills only the fields left unset.
     */
    fun applyDefaults(defaults: AnimationSpec) {
        type = type ?: defaults.type
        duration = duration ?: defaults.duration
    }
}
