/*
 * Holds one vehicle category code with its dates and restrictions.
 */
package lv.sollevel.commonfeature.features.document_details.transformer

data class VehicleCategory(
    val vehicleCategoryCode: String,
    val issueDate: String,
    val expiryDate: String,
    val restrictions: List<Restriction>
)
