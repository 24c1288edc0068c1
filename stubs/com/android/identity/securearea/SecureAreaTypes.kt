// Stand-in for com.android.identity (not served): how a key is made and what is known of it.
package com.android.identity.securearea

import com.android.identity.crypto.EcPublicKey

/** Settings of a new key; keys here are P-256 signing keys. */
open class CreateKeySettings

class KeyInfo(val publicKey: EcPublicKey)
