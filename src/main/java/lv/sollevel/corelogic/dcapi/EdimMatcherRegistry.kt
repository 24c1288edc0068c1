/*
 * Registers a credential blob and a matcher WASM binary with the Android registry under the fixed
 * id "edim-dcapi-v1".
 */
package lv.sollevel.corelogic.dcapi

import androidx.credentials.registry.provider.digitalcredentials.DigitalCredentialRegistry

internal class EdimMatcherRegistry(
    blob: ByteArray,
    wasm: ByteArray,
) : DigitalCredentialRegistry(
        "edim-dcapi-v1",
        blob,
        wasm,
    )
