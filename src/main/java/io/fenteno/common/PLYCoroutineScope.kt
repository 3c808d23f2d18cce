package io.fenteno.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/**
 * A scope whose coroutines all run under its job on the main thread, in the order they are
 * launched; blocking work switches to Dispatchers.IO.
 */
interface PLYCoroutineScope : CoroutineScope {
    val job: Job

    /**
     * Cancelling job cancels every coroutine launched from the scope.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
}

/**
 * The SDK's own scope; one failed coroutine does not cancel the others.
 */
internal val fentenoScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
