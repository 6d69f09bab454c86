package com.ralrovio.logger

/**
 * Writes warnings, each tagged with its source, to standard error.
 */
class Logger(private val tag: String) {
    /**
     * Logs [t] as a warning, with its stack trace.
     */
    fun w(t: Throwable) {
        System.err.print("W/$tag: ")
        t.printStackTrace()
    }
}
