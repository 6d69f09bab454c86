/*
 * Encrypts and decrypts strings with libsodium's public-key box and loads the native library on
 * first use. encrypt seals with the client secret key for the server public key and appends the
 * random nonce. decrypt splits that nonce off the end and opens the box with the client public key
 * and a secret key the caller supplies. Failures are logged and become null or an empty string
 * rather than being thrown.
 */
package com.ralrovio.cryptography

import com.ralrovio.logger.Logger
import com.ionspin.kotlin.crypto.LibsodiumInitializer
import com.ionspin.kotlin.crypto.box.Box
import com.ionspin.kotlin.crypto.box.crypto_box_NONCEBYTES
import com.ionspin.kotlin.crypto.util.LibsodiumRandom
import com.ionspin.kotlin.crypto.util.decodeFromUByteArray
import com.ionspin.kotlin.crypto.util.encodeToUByteArray

object Cryptography {
    internal val logger = Logger(Cryptography::class.simpleName!!)

    fun encrypt(message: String): UByteArray? {
        if (!LibsodiumInitializer.isInitialized()) {
            fixLoadLibraryLibSodium()
        }

        return try {
            // A fresh nonce is drawn on every call. With 24-byte nonces, a 5-byte message gives 16
            // MAC bytes plus 5, so 21 ciphertext bytes and 45 bytes in all.
            val nonce = LibsodiumRandom.buf(crypto_box_NONCEBYTES)
            val c = Box.easy(
                message.encodeToUByteArray(),
                nonce,
                Keys.serverPublicKey,
                Keys.clientPrivateKey
            )
            // The nonce is appended after the ciphertext
            c + nonce
        } catch (ex: Exception) {
            logger.w(ex)
            null
        }
    }

    fun decrypt(key: UByteArray, ciphertextWithNonce: UByteArray): String {
        if (!LibsodiumInitializer.isInitialized()) {
            fixLoadLibraryLibSodium()
        }
        return try {
            // Splits the nonce off the end, matching the layout encrypt produces.
            val c = ciphertextWithNonce.dropLast(crypto_box_NONCEBYTES).toUByteArray()
            val nonce = ciphertextWithNonce.takeLast(crypto_box_NONCEBYTES).toUByteArray()
            Box.openEasy(
                c,
                nonce,
                Keys.clientPublicKey,
                key
            ).decodeFromUByteArray()
        } catch (ex: Exception) {
            // Logging here means callers get an empty string and cannot tell a failed open from an
            // empty message.
            logger.w(ex)
            ""
        }
    }
}
