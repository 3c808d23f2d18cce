package io.fenteno.ext

/**
 * Outcome of a store call; errorCode is Google Play Billing's response code.
 */
sealed class State {
    /**
     * PLYStoreManager throws it as a PLYError through toPLYError.
     */
    data class Error(val errorCode: Int) : State()
}
