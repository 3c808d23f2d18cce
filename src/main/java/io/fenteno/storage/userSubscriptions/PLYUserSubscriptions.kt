/*
 * Keeps a user's active and expired subscription records in serializable lists and attaches
 * product and plan details to each. Product data comes from PLYProductsManager.
 * fetchPlansAndProducts rebuilds both lists in place: it snapshots the entries, clears the list
 * and re-adds each resolved entry with plan and product set. The lists are mutable and shared, so
 * anyone holding them sees the change.
 */
package io.fenteno.storage.userSubscriptions

import io.fenteno.managers.PLYProductsManager
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.models.findProductAndPlan

import kotlinx.serialization.Serializable

@Serializable
internal data class PLYUserSubscriptions(val expiredSubscriptions: MutableList<PLYSubscriptionData> = mutableListOf(),
                              val activeSubscriptions: MutableList<PLYSubscriptionData> = mutableListOf()) {
    internal suspend fun fetchPlansAndProducts() {
        // Ensure products are loaded before finding the plan
        val products = PLYProductsManager.allProducts(false)

        // Subscriptions whose plan cannot be found are dropped
        val actives = arrayListOf<PLYSubscriptionData>()
        // The snapshot is needed because the loop adds to activeSubscriptions, and iterating the
        // same list while adding to it would fail.
        actives.addAll(activeSubscriptions)
        activeSubscriptions.clear()
        // Original order is kept. For example, three entries with one unknown plan id leave two.
        actives
            .forEach { activeSub ->
                products.findProductAndPlan(activeSub.data.planId)?.let { (product, plan) ->
                    activeSubscriptions.add(activeSub.copy(
                        data = activeSub.data.copy(
                            plan = plan
                        ),
                        plan = plan,
                        product = product
                    ))
                }
            }

        // Expired entries are rebuilt the same way, using the already loaded products.
        val expired = arrayListOf<PLYSubscriptionData>()
        expired.addAll(expiredSubscriptions)
        expiredSubscriptions.clear()
        expired
            .forEach { expiredSub ->
                products.findProductAndPlan(expiredSub.data.planId)?.let { (product, plan) ->
                    expiredSubscriptions.add(expiredSub.copy(
                        data = expiredSub.data.copy(
                            plan = plan
                        ),
                        plan = plan,
                        product = product
                    ))
                }
            }

    }
}
