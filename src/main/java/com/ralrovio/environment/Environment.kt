package com.ralrovio.environment

/**
 * The operating systems the library tells apart.
 */
enum class OS { WINDOWS, MACOS, LINUX }

/**
 * Facts about the machine the JVM runs on.
 */
object Environment {
    /**
     * The running OS, read from the os.name system property; any other system counts as Linux.
     */
    val os: OS = System.getProperty("os.name").lowercase().let {
        when {
            it.startsWith("windows") -> OS.WINDOWS
            it.startsWith("mac") -> OS.MACOS
            else -> OS.LINUX
        }
    }
}
