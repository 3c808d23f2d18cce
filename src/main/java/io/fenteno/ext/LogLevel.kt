/*
 * Severity passed to PLYLogger.internalLog, mapped one-to-one onto android.util.Log calls.
 */
package io.fenteno.ext

enum class LogLevel {
    DEBUG,
    INFO,
    ERROR
}
