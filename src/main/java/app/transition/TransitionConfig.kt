/*
 * Holds an enter and an exit animation spec, optionally read from a JSON object's "enter" and
 * "exit" entries, and passes merge and default-filling calls on to each spec in turn.
 */
package app.transition

import animation.AnimationSpec
import org.json.JSONObject

class TransitionConfig(json: JSONObject? = null) {

    var enter = AnimationSpec()
    var exit = AnimationSpec()

    init {
        if (json != null) {
            readJson(json)
        }
    }

    private fun readJson(json: JSONObject?) {
        json?.run {
            // A missing or non-object key leaves the default-constructed spec in place.
            val enterJson = optJSONObject("enter")
            if (enterJson != null) {
                enter = AnimationSpec(enterJson)
            }

            val exitJson = optJSONObject("exit")
            if (exitJson != null) {
                exit = AnimationSpec(exitJson)
            }
        }
    }

    fun mergeFrom(other: TransitionConfig) {
        enter.mergeFrom(other.enter)
        exit.mergeFrom(other.exit)
    }

    fun applyDefaults(defaultOptions: TransitionConfig) {
        enter.applyDefaults(defaultOptions.enter)
        exit.applyDefaults(defaultOptions.exit)
    }
}
