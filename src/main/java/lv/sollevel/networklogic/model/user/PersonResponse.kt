/*
 * Holds a person's id, code, given and family names, and a Contact list.
 */
package lv.sollevel.networklogic.model.user

data class PersonResponse(
    val id: String,
    val code: String,
    val givenName: String,
    val familyName: String,
    val contacts: List<Contact>
)
