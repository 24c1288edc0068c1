package lv.sollevel.networklogic.model.user

/**
 * One contact of a person, such as an e-mail address or a phone number.
 */
data class Contact(
    val type: String,
    val value: String
)
