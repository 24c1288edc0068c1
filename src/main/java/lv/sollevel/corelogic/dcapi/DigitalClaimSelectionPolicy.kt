/*
 * Chooses which requested claims a response discloses and returns that list, checking limits
 * throughout. When claim sets are given, each set of ids is resolved to claims. If matcher paths
 * are present, exactly one set must match them; otherwise the first set whose paths are all
 * available wins. Without claim sets, every requested claim is returned, and any matcher paths
 * must equal the requested paths. Bad input fails through require, checkNotNull or error.
 */
package lv.sollevel.corelogic.dcapi

object DigitalClaimSelectionPolicy {
    data class Claim(
        val id: String?,
        val path: List<String>,
    )

    fun select(
        requested: List<Claim>,
        claimSets: List<List<String>>?,
        matcherPaths: List<List<String>>?,
        availablePaths: Set<List<String>>,
    ): List<Claim> {
        require(requested.isNotEmpty() && requested.size <= 32)
        /**
         * Paths must be unique, for example two claims both at ["name"] are rejected.
         */
        require(requested.map(Claim::path).toSet().size == requested.size)
        require(requested.all { it.path.isNotEmpty() && it.path.size <= 8 })
        val selected = if (claimSets != null) {
            val byId = requested.associateBy {
                require(it.id != null && it.id.isNotBlank())
                it.id
            }
            // associateBy keeps only the last claim for a repeated id, so the size check rejects
            // duplicate ids.
            require(byId.size == requested.size)
            require(claimSets.isNotEmpty() && claimSets.size <= 32)
            val options = claimSets.map { ids ->
                require(ids.isNotEmpty() && ids.size <= requested.size && ids.toSet().size == ids.size)
                ids.map { byId[it] ?: error("Unknown claim id") }
            }
            if (matcherPaths != null) {
                require(matcherPaths.isNotEmpty() && matcherPaths.toSet().size == matcherPaths.size)
                // singleOrNull also yields null when two sets share the same path set, so an
                // ambiguous match fails.
                checkNotNull(
                    options.singleOrNull { set -> set.map(Claim::path).toSet() == matcherPaths.toSet() },
                ) { "Matcher claim set mismatch" }
            } else {
                checkNotNull(options.firstOrNull { set -> set.all { it.path in availablePaths } }) {
                    "No satisfiable claim set"
                }
            }
        } else {
            matcherPaths?.let { paths ->
                require(paths.toSet() == requested.map(Claim::path).toSet())
            }
            requested
        }
        /**
         * Even a set picked by the matcher must be fully available.
         */
        require(selected.all { it.path in availablePaths })
        return selected
    }
}
