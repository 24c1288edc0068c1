package lv.sollevel.corelogic.config

import java.io.File

/**
 * How the wallet core is set up: where issued documents are kept, the credential issuer asked for
 * issuance by configuration id, and the raw certificate resources of the readers trusted before
 * any trust registry snapshot; demoVerifierTrust also accepts the known demo verifiers and demo
 * reader chains (non-production flavours).
 */
class WalletConfig(
    val documentsStorageDir: File,
    val issuerUrl: String,
    val readerTrustCertificates: List<Int>,
    val demoVerifierTrust: Boolean = false,
)
