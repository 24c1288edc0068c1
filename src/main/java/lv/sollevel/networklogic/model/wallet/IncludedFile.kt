/*
 * Names one included file by its filename alone.
 */
package lv.sollevel.networklogic.model.wallet

data class IncludedFile(val filename: String)
