package lv.sollevel.businesslogic.controller

/**
 * Typed preference entries over PrefsController, for the storage, secure-area and bridge code.
 */
class PrefKeys(private val prefsController: PrefsController) {

    /** This wallet instance's key, as a JWK with its private part. */
    fun getWalletInstanceKey(): String? = prefsController.getString(WALLET_INSTANCE_KEY, null)

    fun setWalletInstanceKey(jwk: String) = prefsController.setString(WALLET_INSTANCE_KEY, jwk)

    fun isWalletInstanceRegistered(): Boolean = prefsController.getBool(WALLET_INSTANCE_REGISTERED, false)

    fun setWalletInstanceRegistered(registered: Boolean) = prefsController.setBool(WALLET_INSTANCE_REGISTERED, registered)

    /** The backend's latest wallet unit attestation of this instance. */
    fun getWalletUnitAttestation(): String? = prefsController.getString(WALLET_UNIT_ATTESTATION, null)

    fun setWalletUnitAttestation(jwt: String) = prefsController.setString(WALLET_UNIT_ATTESTATION, jwt)

    private companion object {
        const val WALLET_INSTANCE_KEY = "wallet_instance_key"
        const val WALLET_INSTANCE_REGISTERED = "wallet_instance_registered"
        const val WALLET_UNIT_ATTESTATION = "wallet_unit_attestation"
    }
}
