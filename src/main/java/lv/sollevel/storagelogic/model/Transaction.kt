/*
 * Defines the plain transaction record, exposed through the StoredObject contract.
 */
package lv.sollevel.storagelogic.model

import java.util.UUID

import lv.sollevel.storagelogic.model.type.StoredObject

/**
 * Each instance gets a random UUID id and the creation time in epoch milliseconds unless these are
 * given.
 */
data class Transaction (
    val id: String = UUID.randomUUID().toString(),
    val documentId : String,
    val docType : String,
    val nameSpace : String,
    var timestamp : Long = System.currentTimeMillis(),
    val status : String = "",
    var authority : String? = null,
    val eventType : String = ""
) : StoredObject
