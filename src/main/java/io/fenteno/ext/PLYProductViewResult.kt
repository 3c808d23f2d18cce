/*
 * Outcome given to a presentation's result callback; a close without a purchase reports CANCELLED.
 */
package io.fenteno.ext

enum class PLYProductViewResult {
    PURCHASED,
    CANCELLED,
    RESTORED
}
