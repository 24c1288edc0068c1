package lv.sollevel.corelogic.model

/**
 * A claim of a document as a tree: groups hold claims, primitives hold one value. key is the
 * claim's identifier, displayTitle its label.
 */
sealed interface DomainClaim {
    val key: String
    val displayTitle: String

    data class Group(
        override val key: String,
        override val displayTitle: String,
        val items: List<DomainClaim>,
    ) : DomainClaim

    data class Primitive(
        override val key: String,
        override val displayTitle: String,
        val value: String,
    ) : DomainClaim
}
