/*
 * Holds whether a session is active, plus two separate counts in seconds.
 */
package lv.sollevel.networklogic.model.session

data class SessionStatus(
    val active: Boolean,
    val secondsToLive: Int,
    val secondsToCountdown: Int
)
