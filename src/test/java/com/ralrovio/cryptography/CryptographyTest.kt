/*
 * Tests Cryptography by copying freshly generated box keypairs into the Keys arrays before each
 * test and copying the original bytes back after it. The tests check the sealed length and that
 * each call uses a fresh nonce, that encrypt returns null under unusable keys, and that decrypt
 * round-trips or returns an empty string on tampering. The last test checks that a native load
 * failing under a wrong os.arch is logged and then retried.
 */
package com.ralrovio.cryptography

import com.ionspin.kotlin.crypto.LibsodiumInitializer
import com.ionspin.kotlin.crypto.box.Box
import com.ionspin.kotlin.crypto.box.BoxKeyPair
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.*

/**
 * Runs encrypt, decrypt and the loading of libsodium through [Cryptography], with generated keys.
 */
class CryptographyTest {
    private val keys = listOf(Keys.clientPublicKey, Keys.clientPrivateKey, Keys.serverPublicKey)
    // Copies are taken at construction, before useGeneratedKeys overwrites the arrays in place, so
    // restoreKeys can zip them back in the same order.
    private val shipped = keys.map { it.copyOf() }
    private lateinit var server: BoxKeyPair

    @BeforeTest
    fun useGeneratedKeys() {
        fixLoadLibraryLibSodium()
        val client = Box.keypair()
        server = Box.keypair()
        client.publicKey.copyInto(Keys.clientPublicKey)
        client.secretKey.copyInto(Keys.clientPrivateKey)
        // The server secret key stays in the field because decrypt takes it as an argument.
        server.publicKey.copyInto(Keys.serverPublicKey)
    }

    @AfterTest
    fun restoreKeys() = keys.zip(shipped).forEach { (key, old) -> old.copyInto(key) }

    @Test
    fun encryptAppendsAFreshNonce() {
        val first = Cryptography.encrypt("hello")!!
        // Five plaintext bytes plus the box's 16-byte tag and 24-byte nonce give 45.
        assertEquals(45, first.size)
        assertNotEquals(first.toList(), Cryptography.encrypt("hello")!!.toList())
    }

    @Test
    fun encryptWithUnusableKeysReturnsNull() {
        // Putting the shipped keys back mid-test must make encrypt return null, not throw.
        restoreKeys()
        assertNull(Cryptography.encrypt("hello"))
    }

    @Test
    fun decryptOpensWhatEncryptSealed() {
        val message = "héllo, wörld ✓"
        val sealed = Cryptography.encrypt(message)!!
        assertEquals(message, Cryptography.decrypt(server.secretKey, sealed))
        // Flipping one bit must make decrypt fail to an empty string.
        sealed[0] = sealed[0] xor 1u
        assertEquals("", Cryptography.decrypt(server.secretKey, sealed))
    }

    @Test
    fun appDirLoadsTheBundledLibraryByFileNameAndRetriesAFailedLoad() {
        val saved = listOf("app.dir", "os.arch").associateWith { System.getProperty(it) }
        val arch = saved.getValue("os.arch")
        System.setProperty("app.dir", ".")
        // Clearing this private flag forces the next encrypt to load the native library again.
        val flag = LibsodiumInitializer::class.java.getDeclaredField("isPlatformInitialized")
        flag.isAccessible = true
        flag.set(null, false)
        val err = System.err
        val log = ByteArrayOutputStream()
        try {
            // Logger and printStackTrace write to System.err at call time, so the captured stream
            // receives the load error.
            System.setErr(PrintStream(log, true))
            // The other architecture's library fails to load.
            System.setProperty("os.arch", if (arch == "aarch64") "amd64" else "aarch64")
            Cryptography.encrypt("hello")
            assertTrue("UnsatisfiedLinkError" in log.toString())
            assertFalse(LibsodiumInitializer.isInitialized())

            System.setProperty("os.arch", arch)
            val sealed = Cryptography.encrypt("hello")!!
            assertTrue(LibsodiumInitializer.isInitialized())
            assertEquals("hello", Cryptography.decrypt(server.secretKey, sealed))
        } finally {
            System.setErr(err)
            saved.forEach { (name, old) -> if (old == null) System.clearProperty(name) else System.setProperty(name, old) }
        }
    }
}
