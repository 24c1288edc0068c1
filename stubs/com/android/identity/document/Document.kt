// Stand-in for com.android.identity (not served): an identity document with its credentials and
// the name-spaced data the issuer provided.
package com.android.identity.document

import com.android.identity.credential.Credential

class Document(val name: String) {
    /** Every credential of the document, pending or certified. */
    val credentials = mutableListOf<Credential>()

    /** Copies, so certifying while going through them is safe. */
    val pendingCredentials: List<Credential> get() = credentials.filter { !it.isCertified }
    val certifiedCredentials: List<Credential> get() = credentials.filter { it.isCertified }

    private var data: NameSpacedData? = null

    val nameSpacedData: NameSpacedData? get() = data

    fun setNameSpacedData(nameSpacedData: NameSpacedData) {
        data = nameSpacedData
    }
}

/** Data elements by name space and element name, each value as its encoded CBOR. */
class NameSpacedData(private val elements: Map<String, Map<String, ByteArray>>) {
    fun getDataElement(nameSpace: String, dataElement: String): ByteArray =
        elements[nameSpace]?.get(dataElement) ?: throw IllegalArgumentException("No element $nameSpace/$dataElement")
}
