package lv.sollevel.webbridge.core

import com.google.gson.JsonObject

/**
 * One call from the web front end. The page picks [id] and gets it back with the answer; [action]
 * names what it asks for, and [payload] carries the arguments (an empty object when it sends none).
 */
data class BridgeRequest(
    val id: String,
    val action: String,
    val payload: JsonObject = JsonObject()
)
