package lv.sollevel.networklogic.api.wallet

/**
 * Documents the wallet backend offers; the name in lower case is the path value.
 */
enum class DocumentType {
    PID,
}
