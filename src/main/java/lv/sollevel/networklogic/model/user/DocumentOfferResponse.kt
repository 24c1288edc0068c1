/*
 * Carries an offer URL, which Gson reads from the JSON key "urlData".
 */
package lv.sollevel.networklogic.model.user

import com.google.gson.annotations.SerializedName

data class DocumentOfferResponse(
    @SerializedName("urlData")
    val offerUrl: String
)
