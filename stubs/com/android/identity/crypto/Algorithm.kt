// Stand-in for com.android.identity (not served): signature algorithms of the identity library.
package com.android.identity.crypto

enum class Algorithm(val jcaName: String) {
    ES256("SHA256withECDSA"),
}
