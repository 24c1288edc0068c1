// Stand-in for the EU wallet's sample documents: the app's sample data (JSON: each document's docType,
// name and elements by name space) become issued mdocs, each with a device key of its own, signed by a
// sample issuer key made here.
package eu.europa.ec.eudi.wallet.document.sample

import com.android.identity.mdoc.mso.generateIssuerSigned
import com.upokecenter.cbor.CBORObject
import eu.europa.ec.eudi.wallet.document.DocumentId
import eu.europa.ec.eudi.wallet.document.DocumentManager
import eu.europa.ec.eudi.wallet.document.format.MsoMdocFormat
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec

/** Stores the documents of [sampleData]; their ids. */
fun DocumentManager.loadMdocSampleDocuments(sampleData: ByteArray): List<DocumentId> {
    val issuerKey = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    return CBORObject.FromJSONBytes(sampleData)["documents"].values.map { document ->
        val docType = document["docType"].AsString()
        val unsigned = createDocument(MsoMdocFormat(docType), document["name"].AsString())
        val nameSpaces = document["nameSpaces"].entries.associate { (nameSpace, elements) ->
            nameSpace.AsString() to elements.entries.associate { (name, value) -> name.AsString() to value }
        }
        storeIssuedDocument(unsigned, generateIssuerSigned(docType, nameSpaces, unsigned.keyInfo.publicKey, issuerKey, SAMPLE_VALIDITY_DAYS)).id
    }
}

private const val SAMPLE_VALIDITY_DAYS = 365L
