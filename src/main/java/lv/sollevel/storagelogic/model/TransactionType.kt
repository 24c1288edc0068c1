/*
 * Lists five document event kinds: issued, deleted, presented, signed and payment.
 */
package lv.sollevel.storagelogic.model

enum class TransactionType {
    DOCUMENT_ISSUED,
    DOCUMENT_DELETED,
    DOCUMENT_PRESENTED,
    DOCUMENT_SIGNED,
    DOCUMENT_PAYMENT
}
