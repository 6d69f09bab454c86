/*
 * Loads libsodium for the JVM. When the app.dir property is set, it picks a library file by
 * operating system and CPU through JNA, runs sodium_init and sets the initializer's private flag
 * by reflection. Otherwise it waits for the library's own initializer. Cryptography calls this
 * before each operation while the library reports itself uninitialized.
 */
package com.ralrovio.cryptography

import com.ralrovio.environment.Environment
import com.ralrovio.environment.OS
import com.ionspin.kotlin.crypto.JnaLibsodiumInterface
import com.ionspin.kotlin.crypto.LibsodiumInitializer
import com.sun.jna.Native
import kotlinx.coroutines.runBlocking

fun fixLoadLibraryLibSodium() {
    if (System.getProperty("app.dir") != null) {
        try {
            try {
                when (Environment.os) {
                    OS.WINDOWS -> {
                        LibsodiumInitializer.sodiumJna = Native.load(
                            "libdynamic-msvc-x86-64-libsodium.dll",
                            JnaLibsodiumInterface::class.java
                        )
                    }
                    OS.LINUX -> {
                        // Only the exact value aarch64 selects the arm64 file. Every other
                        // architecture loads the x86-64 build.
                        val arch = if (System.getProperty("os.arch") == "aarch64") "arm64" else "x86-64"
                        LibsodiumInitializer.sodiumJna = Native.load(
                            "libdynamic-linux-$arch-libsodium.so",
                            JnaLibsodiumInterface::class.java
                        )
                    }
                    else -> {
                        // macOS gets the macOS dylib.
                        LibsodiumInitializer.sodiumJna = Native.load(
                            "libdynamic-macos.dylib",
                            JnaLibsodiumInterface::class.java
                        )
                    }
                }

                // sodium_init has to run on the loaded library before any box call uses it.
                LibsodiumInitializer.sodiumJna.sodium_init()
                // Mark the library as initialized so it does not try to load libsodium itself
                val isPlatformInitialized = LibsodiumInitializer::class.java.getDeclaredField("isPlatformInitialized")
                isPlatformInitialized.isAccessible = true
                // The field is static, so the receiver is null. Once it is set, isInitialized
                // reports true and later calls skip this loader.
                isPlatformInitialized.set(null, true)
            } catch (e: UnsatisfiedLinkError) {
                Cryptography.logger.w(e)
            }
        } catch (t: Throwable) {
            // Load errors are only logged, so Cryptography still goes ahead, and its own catch
            // turns the resulting failure into null or an empty string.
            Cryptography.logger.w(t)
        }
    } else {
        // runBlocking stops the calling thread until the suspend initializer finishes.
        runBlocking {
            LibsodiumInitializer.initialize()
        }
    }
}
