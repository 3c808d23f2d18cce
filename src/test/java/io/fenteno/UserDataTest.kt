/*
 * Tests user attributes, dynamic offerings and subscription storage with the SDK started. A
 * listener records every attribute change as "set key type source" or "removed key source".
 * Attributes are checked in memory, in user_data.json and across a relaunch. Offerings are checked
 * against the configured products and limit, and subscriptions against reads made while the list
 * is replaced.
 */
package io.fenteno

import io.fenteno.ext.Fenteno
import io.fenteno.ext.UserAttributeListener
import io.fenteno.models.PLYSubscription
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.storage.userData.PLYUserAttributeSource
import io.fenteno.storage.userData.PLYUserAttributeType
import io.fenteno.storage.userData.PLYUserAttributeValue
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class UserDataTest {
    /**
     * Synchronized so that listener calls and the test's reads can safely come from different
     * threads.
     */
    private val changes = Collections.synchronizedList(mutableListOf<String>())

    @Before
    fun setUp() {
        newProcess(clearFiles = true)
        Fenteno.userAttributeListener = object : UserAttributeListener {
            override fun onUserAttributeSet(key: String, type: PLYUserAttributeType, value: Any, source: PLYUserAttributeSource) {
                changes.add("set $key $type $source")
            }

            override fun onUserAttributeRemoved(key: String, source: PLYUserAttributeSource) {
                changes.add("removed $key $source")
            }
        }
        startSdk()
    }

    private fun userDataFile() = File(userDataFolder(), "user_data.json")

    @Test
    fun attributesAreSetReadRemovedAndKeptAcrossStarts() {
        // The backend's own attribute arrives once the start ends.
        waitUntil { Fenteno.getUserAttribute("plan_tier") == "free" }
        Fenteno.setUserAttribute("name", PLYUserAttributeValue.StringValue("Ada"))
        Fenteno.setUserAttribute("age", PLYUserAttributeValue.IntValue(36))
        Fenteno.setUserAttribute("scores", PLYUserAttributeValue.IntArrayValue(listOf(1, 2)))
        Fenteno.setUserAttribute("age", PLYUserAttributeValue.IntValue(37))
        // Five changes: plan_tier from the backend and four client sets. The second age set is
        // reported again even though the key already exists.
        waitUntil { changes.size == 5 }

        assertEquals(37, Fenteno.getUserAttribute("age"))
        // An Int array attribute reads back as an Array.
        assertArrayEquals(arrayOf(1, 2), Fenteno.getUserAttribute("scores") as Array<*>)
        assertEquals(setOf("plan_tier", "name", "age", "scores"), Fenteno.getUserAttributes().keys)
        assertEquals("set plan_tier STRING FENTENO", changes[0])
        // Backend attributes report source FENTENO and client attributes CLIENT. changes[4] is the
        // second age set.
        assertEquals("set age INT CLIENT", changes[4])

        Fenteno.removeUserAttribute("name")
        waitUntil { "removed name CLIENT" in changes }
        // Waits until the file holds the remaining attributes and no longer holds the removed
        // value.
        waitUntil { userDataFile().readText().let { "scores" in it && "Ada" !in it } }

        // After the relaunch, stored attributes are read back and the backend sets its attribute
        // again, so that change appears twice.
        newProcess()
        startSdk()
        assertEquals(37, Fenteno.getUserAttribute("age"))
        assertNull(Fenteno.getUserAttribute("name"))
        waitUntil { changes.count { it == "set plan_tier STRING FENTENO" } == 2 }

        Fenteno.clearUserAttributes()
        // Clearing reports each removed attribute to the listener.
        waitUntil { Fenteno.getUserAttributes().isEmpty() && "removed scores CLIENT" in changes }
    }

    @Test
    fun dynamicOfferingsAreLookedUpInTheProducts() = runBlocking {
        // Plans and offers are given by product id, and the offer is optional. true means the
        // offering was stored.
        assertTrue(Fenteno.setDynamicOffering("home", "premium_monthly", "free_trial"))
        assertTrue(Fenteno.setDynamicOffering("settings", "premium_yearly"))

        val offerings = Fenteno.getDynamicOfferings().sortedBy { it.reference }
        assertEquals(listOf("premium_monthly", "premium_yearly"), offerings.map { it.planId })
        assertEquals(listOf("free_trial", null), offerings.map { it.offerId })
        // Stored with the backend's public ids.
        assertEquals("pln_monthly", PLYUserDataStorage.getInternalDynamicOfferings().first { it.reference == "home" }.planId)

        Fenteno.removeDynamicOffering("home")
        assertEquals(listOf("settings"), Fenteno.getDynamicOfferings().map { it.reference })
        Fenteno.clearDynamicOfferings()
        assertTrue(Fenteno.getDynamicOfferings().isEmpty())
    }

    @Test
    fun dynamicOfferingsRefuseWhatCannotBeStored() = runBlocking {
        // Refused: a blank reference, an unknown plan, and an offer accepted for premium_monthly
        // given with premium_yearly.
        assertFalse(Fenteno.setDynamicOffering(" ", "premium_monthly"))
        assertFalse(Fenteno.setDynamicOffering("home", "unknown_plan"))
        assertFalse(Fenteno.setDynamicOffering("home", "premium_yearly", "free_trial"))

        // The configuration allows two; a third reference is refused, replacing one is not.
        assertTrue(Fenteno.setDynamicOffering("a", "premium_monthly"))
        assertTrue(Fenteno.setDynamicOffering("b", "premium_monthly"))
        // The limit counts references rather than calls, so replacing b's plan still succeeds.
        assertFalse(Fenteno.setDynamicOffering("c", "premium_monthly"))
        assertTrue(Fenteno.setDynamicOffering("b", "premium_yearly"))
        assertEquals(listOf("a", "b"), Fenteno.getDynamicOfferings().map { it.reference }.sorted())
    }

    @Test
    fun subscriptionsAreNeverReadHalfReplaced() {
        // Fifty subscriptions, so a partly replaced list would show a size other than 50.
        val subscriptions = List(50) { PLYSubscriptionData(PLYSubscription("plan_$it")) }
        PLYUserSubscriptionsStorage.setActiveSubscriptions(subscriptions)
        val sizes = Collections.synchronizedSet(mutableSetOf<Int>())
        val writing = AtomicBoolean(true)
        // The reader samples the size until the 2,000 replacements end. Only 50 may appear, never
        // an empty or partial list.
        val reader = thread { while (writing.get()) sizes.add(PLYUserSubscriptionsStorage.activeSubscriptions.size) }
        repeat(2_000) { PLYUserSubscriptionsStorage.setActiveSubscriptions(subscriptions.toList()) }
        writing.set(false)
        reader.join()
        assertEquals(setOf(50), sizes)
    }
}
