package io.fenteno.google

import Da.K
import Da.L_2
import Da.P0_2
import Da.V_2
import Da.Z_2
import Da.i_2
import Da.w0_2
import H1.e_2
import com.android.billingclient.api.a_2
import io.fenteno.ext.PLYLogger
import java.util.concurrent.atomic.AtomicInteger

object RetryPolicy {

    private const val MAX_RETRY = 5
    private const val BASE_DELAY_MILLIS = 1000L
    private const val TASK_DELAY_MILLIS = 2000L

    /**
     * Starts at 1, and resetting sets it back to 1.
     */
    private val retryCounter = AtomicInteger(1)
    private val coroutineScope = L_2.a(P0_2(null).plus(Z_2.b()))

    @Volatile
    private var retryJob: w0_2? = null

    fun resetConnectionRetryPolicyCounter() {
        retryCounter.set(1)
        PLYLogger.d("[RetryPolicy] Connection retry counter reset to 1.")
    }

    fun connectionRetryPolicy(block: () -> Unit) {
        // Only one retry loop runs at a time; further calls are ignored while it is active.
        if (retryJob?.isActive == true) {
            PLYLogger.d("[RetryPolicy] Connection retry already in progress.")
            return
        }
        retryJob = i_2.d(coroutineScope) {
            // Waits one second before each of the five attempts and runs the block each time, with
            // no break once a connection succeeds.
            for (attempt in 1..MAX_RETRY) {
                PLYLogger.d("[RetryPolicy] Connection retry attempt: $attempt. Waiting for $BASE_DELAY_MILLIS ms.")
                V_2.a(BASE_DELAY_MILLIS)
                block.invoke()
            }
            PLYLogger.d("[RetryPolicy] Maximum connection retry attempts reached. Stopping.")
        }
    }

    fun cancelConnectionRetryPolicy() {
        retryJob?.cancel()
        // Clearing the job lets the next call start a fresh loop.
        retryJob = null
        PLYLogger.d("[RetryPolicy] Connection retry cancelled.")
    }

    internal fun taskExecutionRetryPolicy(
        billingClient: a_2,
        listener: e_2,
        scope: K,
        task: () -> Unit
    ) {
        i_2.d(scope) {
            // When not ready, it starts a connection, waits two seconds and runs the task anyway,
            // whether or not the connection has completed.
            if (billingClient.e()) {
                task.invoke()
            } else {
                billingClient.k(listener)
                V_2.a(TASK_DELAY_MILLIS)
                task.invoke()
            }
        }
    }
}
