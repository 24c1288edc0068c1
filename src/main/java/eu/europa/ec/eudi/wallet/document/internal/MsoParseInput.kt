/*
 * Holds the MSO bytes to parse and records whether the request key was patched in.
 */
package eu.europa.ec.eudi.wallet.document.internal

internal data class MsoParseInput(
    val msoBytes: ByteArray,
    val usedRequestDeviceKeyFallback: Boolean,
)
