/*
 * Tidy nested claim trees before display: one pass drops groups that end up without items, and the
 * other sorts every level, children before their parent list.
 */
package lv.sollevel.corelogic.extension

import lv.sollevel.corelogic.model.DomainClaim

fun List<DomainClaim>.removeEmptyGroups(): List<DomainClaim> =
    buildList {
        this@removeEmptyGroups.forEach { claim ->
            val finalClaim = when (claim) {
                is DomainClaim.Group -> {
                    val filteredItems = claim.items.removeEmptyGroups()

                    // A group is kept only if something survives below it, so Group[Group[]]
                    // vanishes entirely, because emptiness propagates upward.
                    if (filteredItems.isNotEmpty()) {
                        claim.copy(items = filteredItems)
                    } else {
                        null
                    }
                }

                is DomainClaim.Primitive -> claim
            }

            finalClaim?.let { add(it) }
        }
    }

fun <T : Comparable<T>> List<DomainClaim>.sortRecursivelyBy(selector: (DomainClaim) -> T?): List<DomainClaim> {
    val sortedClaims = this.map { claim ->
        when (claim) {
            is DomainClaim.Group -> {
                claim.copy(items = claim.items.sortRecursivelyBy(selector))
            }
            is DomainClaim.Primitive -> claim
        }
    }

    // sortedBy is stable and places claims whose selector returns null first.
    return sortedClaims.sortedBy(selector)
}
