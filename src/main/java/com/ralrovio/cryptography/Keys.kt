package com.ralrovio.cryptography

/**
 * Box needs 32-byte keys; encrypt and decrypt read these directly.
 */
object Keys {
    // 32-byte key; supply the real value
    val clientPublicKey: UByteArray = UByteArray(32)

    // 32-byte key; supply the real value
    val clientPrivateKey: UByteArray = UByteArray(32)

    // 32-byte key; supply the real value
    val serverPublicKey: UByteArray = UByteArray(32)
}
