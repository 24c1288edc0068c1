// Stand-in for androidx.credentials.registry (not served): builds the OpenID4VP registry payload,
// a JSON document of the entries (their display data, icons as base64 PNG, and fields) that a
// matcher reads to offer the wallet's credentials in the system picker.
package androidx.credentials.registry.digitalcredentials.openid4vp

import android.graphics.Bitmap
import android.util.Base64
import androidx.credentials.registry.digitalcredentials.mdoc.MdocEntry
import androidx.credentials.registry.digitalcredentials.sdjwt.SdJwtEntry
import androidx.credentials.registry.provider.digitalcredentials.DigitalCredentialEntry
import androidx.credentials.registry.provider.digitalcredentials.VerificationFieldDisplayProperties
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject

class OpenId4VpRegistry(
    val entries: List<DigitalCredentialEntry>,
    val id: String,
    val supportedAlgorithms: List<String> = emptyList(),
) {
    val credentials: ByteArray by lazy {
        JSONObject()
            .put("id", id)
            .put("supported_algorithms", JSONArray(supportedAlgorithms))
            .put("credentials", JSONArray(entries.map(::entryJson)))
            .toString()
            .toByteArray(Charsets.UTF_8)
    }

    private fun entryJson(entry: DigitalCredentialEntry): JSONObject {
        val json = JSONObject().put("id", entry.id)
        entry.entryDisplayPropertySet.firstOrNull()?.let { display ->
            json.put("title", display.displayName.toString())
                .put("subtitle", display.displaySubtitle?.toString())
                .put("icon", pngBase64(display.icon))
        }
        when (entry) {
            is MdocEntry -> json.put("format", "mso_mdoc").put("doctype", entry.docType).put(
                "fields",
                JSONArray(entry.fields.map { field ->
                    fieldJson(field.resultSetKey, field.displayProperties)
                        .put("namespace", field.namespace)
                        .put("name", field.name)
                }),
            )
            is SdJwtEntry -> json.put("format", "dc+sd-jwt").put("vct", entry.verifiableCredentialType).put(
                "claims",
                JSONArray(entry.claims.map { claim ->
                    fieldJson(claim.resultSetKey, claim.displayProperties)
                        .put("path", JSONArray(claim.path))
                        .put("selectively_disclosable", claim.selectivelyDisclosable)
                }),
            )
        }
        return json
    }

    private fun fieldJson(value: Any?, display: Set<VerificationFieldDisplayProperties>): JSONObject =
        JSONObject()
            .put("value", value)
            .put("display", display.firstOrNull()?.displayName?.toString())
            .put("display_value", display.firstOrNull()?.displayValue?.toString())

    private fun pngBase64(icon: Bitmap): String = ByteArrayOutputStream().use { out ->
        icon.compress(Bitmap.CompressFormat.PNG, 100, out)
        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
