/*
 * Sends SDK messages to logcat under one tag, choosing the Log call by level.
 */
package io.fenteno.ext

import android.util.Log

object PLYLogger {
    private const val TAG = "Fenteno"

    fun d(message: String) = internalLog(message, null, LogLevel.DEBUG)

    fun i(message: String) = internalLog(message, null, LogLevel.INFO)

    fun e(message: String, throwable: Throwable? = null) = internalLog(message, throwable, LogLevel.ERROR)

    /**
     * Every level is logged with no filtering; a null throwable just leaves out the stack trace.
     */
    fun internalLog(message: String, throwable: Throwable? = null, level: LogLevel = LogLevel.DEBUG) {
        when (level) {
            LogLevel.DEBUG -> Log.d(TAG, message, throwable)
            LogLevel.INFO -> Log.i(TAG, message, throwable)
            LogLevel.ERROR -> Log.e(TAG, message, throwable)
        }
    }
}
