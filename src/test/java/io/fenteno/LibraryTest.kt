/*
 * Tests small library helpers one at a time: the billing connection retry loop, JSON value
 * mapping, minified offering JSON, image prefetch into the disk cache, transition config merging,
 * the ValueMap values view and store error mapping. Only the prefetch and error tests start the
 * SDK.
 */
package io.fenteno

import animation.AnimationSpec
import app.transition.TransitionConfig
import app.view.ValueMap
import io.fenteno.common.mapJsonValue
import io.fenteno.common.toJsonElement
import io.fenteno.ext.State
import io.fenteno.google.RetryPolicy
import io.fenteno.google.toPLYError
import io.fenteno.models.PLYError
import io.fenteno.storage.userData.PLYDynamicOffering
import io.fenteno.storage.userData.toMinifiedJson
import io.fenteno.views.CoilImageLoader
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class LibraryTest {

    @Test
    fun retryPolicyRunsOneLoopOfFiveAttempts() {
        // A loop the billing client's lost connection may have started is stopped first.
        RetryPolicy.cancelConnectionRetryPolicy()
        val attempts = AtomicInteger()
        RetryPolicy.connectionRetryPolicy { attempts.incrementAndGet() }
        // While a loop is running, a second call is ignored; otherwise the count would jump by
        // 100. None of the five attempts happens within 500 ms, and all five happen within about
        // 5.5 s.
        RetryPolicy.connectionRetryPolicy { attempts.addAndGet(100) }
        Thread.sleep(500)
        assertEquals(0, attempts.get())
        Thread.sleep(5_000)
        assertEquals(5, attempts.get())

        // A loop cancelled right after it starts makes no attempt in the next 1.2 s.
        RetryPolicy.connectionRetryPolicy { attempts.incrementAndGet() }
        RetryPolicy.cancelConnectionRetryPolicy()
        Thread.sleep(1_200)
        assertEquals(5, attempts.get())
    }

    @Test
    fun jsonValuesKeepSupportedTypesOnly() {
        val values = mapOf<String, Any?>(
            "date" to Date(0), "text" to "a", "flag" to true, "count" to 1, "ratio" to 0.5f,
            "long" to 2L, "none" to null, "mixed" to arrayOf("a", 1), "ints" to arrayOf(1, 2),
            "list" to listOf("a", null, 3L, mapOf("k" to 1, 2 to "skipped"))
        ).entries.associate { it.key to it.mapJsonValue()?.toString() }

        // Dates become ISO-8601 UTC strings with milliseconds. A top-level Long, a null and a
        // mixed-type array each give null, but an Int array is kept. Inside the list, the null,
        // the Long and the map entry with a non-String key are dropped.
        assertEquals("\"1970-01-01T00:00:00.000Z\"", values["date"])
        assertEquals("0.5", values["ratio"])
        assertNull(values["long"])
        assertNull(values["none"])
        assertNull(values["mixed"])
        assertEquals("[1,2]", values["ints"])
        assertEquals("[\"a\",{\"k\":1}]", values["list"])
        // toJsonElement drops map entries whose value is null and keeps empty lists.
        assertEquals("{\"b\":[]}", mapOf("a" to null, "b" to emptyList<Any>()).toJsonElement().toString())
    }

    @Test
    fun minifiedOfferingsIgnoreOrder() {
        val home = PLYDynamicOffering("off", "pln_1", "home")
        val about = PLYDynamicOffering(null, "pln_2", "about")
        val json = listOf(home, about).toMinifiedJson()
        // Keys are shortened to o, p and r, and a null offer id drops its key. Entries come out in
        // the same order whatever order they go in.
        assertEquals("[{\"p\":\"pln_2\",\"r\":\"about\"},{\"o\":\"off\",\"p\":\"pln_1\",\"r\":\"home\"}]", json)
        assertEquals(json, listOf(about, home).toMinifiedJson())
    }

    @Test
    fun prefetchedImagesReachTheDiskCache() {
        newProcess(clearFiles = true)
        startSdk()
        val url = StubBackend.url + "images/logo.png?prefetch"
        runBlocking { CoilImageLoader.prefetchImageAssets(listOf(url)) }
        // openSnapshot gives null until the image is written, and use closes the snapshot it
        // returns.
        waitUntil { CoilImageLoader.get(app).diskCache!!.openSnapshot(url)?.use { true } == true }
    }

    @Test
    fun transitionsMergeAndTakeDefaults() {
        val config = TransitionConfig(JSONObject("""{"enter": {"type": "slide", "duration": 300}, "exit": "none"}"""))
        val enter = config.enter
        assertEquals("slide", enter.type)
        // An exit given as the string "none" has no type.
        assertNull(config.exit.type)

        config.mergeFrom(TransitionConfig(JSONObject("""{"enter": {"duration": 150}, "exit": {"type": "fade"}}""")))
        // The merge changes the existing enter spec in place and takes the other spec's duration.
        assertSame(enter, config.enter)
        assertEquals(150L, config.enter.duration)
        assertEquals("fade", config.exit.type)

        config.applyDefaults(TransitionConfig().apply { exit = AnimationSpec(JSONObject("""{"type": "slide", "duration": 200}""")) })
        // applyDefaults fills only what is unset, so exit keeps type fade and takes duration 200.
        assertEquals("fade", config.exit.type)
        assertEquals(200L, config.exit.duration)
    }

    @Test
    fun mapValuesGoThroughToTheMap() {
        val map = ValueMap<String, Int>().apply { put("a", 1); put("b", 2); put("c", 2) }
        val values = map.values
        // Removing a value through the view deletes the first entry that holds it, b and not c.
        // Adding through the view is refused.
        assertTrue(values.remove(2))
        assertEquals(mapOf("a" to 1, "c" to 2), map.toMap())
        assertThrows(UnsupportedOperationException::class.java) { values.add(3) }

        map.makeReadOnly()
        assertEquals(listOf(1, 2), values.toList())
        // A view taken before makeReadOnly still reads the map but now refuses every removal, even
        // of a value that is not there.
        assertThrows(UnsupportedOperationException::class.java) { values.remove(1) }
        assertThrows(UnsupportedOperationException::class.java) { values.removeAll(listOf(9)) }
    }

    @Test
    fun storeErrorsMapToSdkErrors() {
        newProcess()
        startSdk()
        // Code 1 maps to PaymentCancelled and -1 to a network failure. Any other code gives a
        // generic error whose message carries the code.
        assertSame(PLYError.PaymentCancelled, State.Error(1).toPLYError())
        assertSame(PLYError.CloudServiceNetworkConnectionFailed, State.Error(-1).toPLYError())
        assertEquals("An unknown error occurred with the store\nError Code: 99", State.Error(99).toPLYError().message)
    }
}
