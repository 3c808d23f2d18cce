/*
 * Runs billing reconnection retries and connection-gated tasks on coroutines. Connection retries
 * share one job held in retryJob: a request made while that job is active is dropped. Cancelling
 * clears the job, so the next request starts afresh. Tasks run in the scope the caller passes
 * instead.
 */
package io.fenteno.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import io.fenteno.ext.PLYLogger
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object RetryPolicy {

    private const val MAX_RETRY = 5
    private const val BASE_DELAY_MILLIS = 1000L
    private const val TASK_DELAY_MILLIS = 2000L

    private val retryCounter = AtomicInteger(1)
    private val coroutineScope = CoroutineScope(SupervisorJob().plus(Dispatchers.IO))

    /**
     * Volatile so that a check on one thread sees a job set or cleared on another thread.
     */
    @Volatile
    private var retryJob: Job? = null

    fun resetConnectionRetryPolicyCounter() {
        retryCounter.set(1)
        PLYLogger.d("[RetryPolicy] Connection retry counter reset to 1.")
    }

    fun connectionRetryPolicy(block: () -> Unit) {
        if (retryJob?.isActive == true) {
            PLYLogger.d("[RetryPolicy] Connection retry already in progress.")
            return
        }
        // Five attempts, each after a 1000 ms wait, so block runs at about 1, 2, 3, 4 and 5
        // seconds. The loop stops early only if the job is cancelled.
        retryJob = coroutineScope.launch {
            for (attempt in 1..MAX_RETRY) {
                PLYLogger.d("[RetryPolicy] Connection retry attempt: $attempt. Waiting for $BASE_DELAY_MILLIS ms.")
                delay(BASE_DELAY_MILLIS)
                block.invoke()
            }
            PLYLogger.d("[RetryPolicy] Maximum connection retry attempts reached. Stopping.")
        }
    }

    fun cancelConnectionRetryPolicy() {
        retryJob?.cancel()
        retryJob = null
        PLYLogger.d("[RetryPolicy] Connection retry cancelled.")
    }

    internal fun taskExecutionRetryPolicy(
        billingClient: BillingClient,
        listener: BillingClientStateListener,
        scope: CoroutineScope,
        task: () -> Unit
    ) {
        // A ready client runs the task at once. Otherwise the connection is started, and the task
        // runs after 2000 ms whether or not the listener has reported a connection.
        scope.launch {
            if (billingClient.isReady) {
                task.invoke()
            } else {
                billingClient.startConnection(listener)
                delay(TASK_DELAY_MILLIS)
                task.invoke()
            }
        }
    }
}
