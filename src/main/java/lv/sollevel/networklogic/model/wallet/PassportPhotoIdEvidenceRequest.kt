/*
 * Bundles four string fields, dg1, dg2, sod and pidProof, into one request.
 */
package lv.sollevel.networklogic.model.wallet

data class PassportPhotoIdEvidenceRequest(
    val dg1: String,
    val dg2: String,
    val sod: String,
    val pidProof: String
)
