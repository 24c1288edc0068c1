// Stand-in for com.android.identity (not served): an ECDSA signature as its r and s values.
package com.android.identity.crypto

import java.math.BigInteger
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.DERSequence

class EcSignature(
    val r: ByteArray,
    val s: ByteArray,
) {
    companion object {
        fun fromDer(der: ByteArray): EcSignature {
            val sequence = ASN1Sequence.getInstance(der)
            fun part(index: Int) = (sequence.getObjectAt(index) as ASN1Integer).positiveValue.toByteArray()
            return EcSignature(part(0), part(1))
        }
    }
}

/** DER encoding (SEQUENCE of two INTEGERs), as JCA's ECDSA signatures are written. */
fun EcSignature.toDer(): ByteArray =
    DERSequence(arrayOf(ASN1Integer(BigInteger(1, r)), ASN1Integer(BigInteger(1, s)))).encoded
