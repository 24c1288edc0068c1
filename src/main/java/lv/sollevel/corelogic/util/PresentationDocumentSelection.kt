/*
 * Returns the candidate ids to present, and throws IllegalArgumentException when a selection
 * cannot be honoured.
 */
package lv.sollevel.corelogic.util

/** Resolves and validates a submitted document selection against the candidate ids. */
object PresentationDocumentSelection {
    fun resolve(candidateIds: List<String>, submitted: Any?): Set<String> {
        val candidates = candidateIds.toSet()
        // A null selection is accepted only when there is exactly one candidate. For example,
        // ["a"] returns {"a"}, while zero or two candidates throw.
        if (submitted == null) {
            require(candidates.size == 1) { "Explicit document selection required" }
            return candidates
        }
        require(submitted is List<*>) { "Invalid document selection" }
        require(submitted.isNotEmpty() && submitted.all { it is String }) {
            "Empty or invalid selection"
        }
        @Suppress("UNCHECKED_CAST") val selected = (submitted as List<String>).toSet()
        // Comparing sizes catches duplicates: ["a","a"] becomes a set of 1 against a list of 2.
        require(selected.size == submitted.size && candidates.containsAll(selected)) {
            "Unknown or duplicate document"
        }
        return selected
    }
}
