package testsupport

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** A reader's self-signed certificate (no CA) for [name], valid from [notBefore] to [notAfter]. */
fun testReaderCertificate(
    name: String,
    notBefore: Instant = Instant.now().minus(Duration.ofDays(1)),
    notAfter: Instant = Instant.now().plus(Duration.ofDays(365)),
): X509Certificate = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().let { keys ->
    JcaX509CertificateConverter().getCertificate(
        JcaX509v3CertificateBuilder(X500Name(name), BigInteger.TEN, Date.from(notBefore), Date.from(notAfter), X500Name(name), keys.public)
            .build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private)),
    )
}
