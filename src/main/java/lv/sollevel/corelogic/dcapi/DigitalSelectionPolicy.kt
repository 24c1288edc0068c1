/*
 * Accepts a selection only when the requested set, the options and the selection are non-empty and
 * every option lies within the requested set. The selection must also equal one option exactly.
 */
package lv.sollevel.corelogic.dcapi

object DigitalSelectionPolicy {
    fun accepts(
        requested: Set<String>,
        options: List<Set<String>>,
        selected: Set<String>,
    ): Boolean =
        requested.isNotEmpty() &&
            selected.isNotEmpty() &&
            requested.containsAll(selected) &&
            options.isNotEmpty() &&
            options.all { it.isNotEmpty() && requested.containsAll(it) } &&
            selected in options
}
