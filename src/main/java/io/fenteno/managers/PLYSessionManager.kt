package io.fenteno.managers

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.fenteno.ext.PLYEvent
import io.fenteno.models.PLYSubscriptionData

/**
 * Observes the process lifecycle: a configuration waiting for the app to be visible starts when
 * it comes to the foreground.
 */
internal object PLYSessionManager : DefaultLifecycleObserver {
    var sdkStarted = false
    var sdkStartDuration: Long? = null
    var sdkStartError: String? = null

    var activeSubscriptions: List<PLYSubscriptionData> = emptyList()
        private set
    var expiredSubscriptions: List<PLYSubscriptionData> = emptyList()
        private set

    /**
     * STARTED or RESUMED counts as visible.
     */
    val isApplicationVisible: Boolean
        get() = ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    /**
     * Counted across launches, so frequency caps in app sessions survive a restart.
     */
    fun getNumberOfAppSessions(): Int = PLYManager.storage.numberOfAppSessions

    fun startNewSession() {
        // Counted before AppStarted, so campaigns see the new session number.
        PLYManager.storage.numberOfAppSessions += 1
        PLYEventManager.newEvent(PLYEvent.AppStarted)
    }

    fun updateActiveSubscriptionsStorage(subscriptions: List<PLYSubscriptionData>) {
        activeSubscriptions = subscriptions
    }

    fun updateExpiredSubscriptionsStorage(subscriptions: List<PLYSubscriptionData>) {
        expiredSubscriptions = subscriptions
    }

    override fun onStart(owner: LifecycleOwner) {
        // Before build there is nothing to start.
        val manager = PLYManager.configurationManager ?: return
        // onStart runs on every return to the foreground; only a waiting configuration starts.
        if (manager.waitingToConfigure) {
            manager.startConfiguration()
        }
    }
}
