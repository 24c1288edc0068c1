/*
 * Pairs a restriction sign with its value as plain strings.
 */
package lv.sollevel.commonfeature.features.document_details.transformer

data class Restriction(val sign: String, val value: String)
