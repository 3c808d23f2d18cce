/*
 * Tests how the SDK starts against the backend that StubBackend runs: a normal start and a
 * relaunch, a blank key, a forbidden key, a failed configuration call served by MockWebServer, and
 * a start made while the app is hidden. setUp clears files, so each test begins as a first
 * install.
 */
package io.fenteno

import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYError
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import io.fenteno.providers.InitializerProvider
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun setUp() = newProcess(clearFiles = true)

    @Test
    fun startFetchesConfigurationAndReportsFirstLaunchOnce() {
        val installed = StubBackend.eventCount("APP_INSTALLED")
        val result = startSdk()

        assertTrue(PLYManager.isConfigured)
        // No Play Store here: the billing library's answer reaches the callback, and start goes on.
        assertEquals(false to PLYError.BillingUnavailable, result())
        assertEquals(listOf("cmp_welcome", "cmp_expired"), PLYManager.storage.configuration.campaigns.map { it.publicId })
        assertEquals(1, PLYSessionManager.getNumberOfAppSessions())
        waitUntil { StubBackend.eventCount("APP_INSTALLED") == installed + 1 && StubBackend.eventCount("APP_CONFIGURED") > 0 }

        // A second launch of the same version reports neither an install nor an update.
        val updated = StubBackend.eventCount("APP_UPDATED")
        // The relaunch keeps files, so the session count rises to 2 and no install or update event
        // is sent.
        newProcess()
        startSdk()
        assertTrue(PLYManager.isConfigured)
        assertEquals(2, PLYSessionManager.getNumberOfAppSessions())
        assertEquals(installed + 1, StubBackend.eventCount("APP_INSTALLED"))
        assertEquals(updated, StubBackend.eventCount("APP_UPDATED"))
    }

    @Test
    fun blankApiKeyStopsTheStart() {
        // A key made only of whitespace counts as blank.
        startSdk(apiKey = " ")
        assertFalse(PLYManager.isConfigured)
        assertEquals("API key not set", PLYSessionManager.sdkStartError)
    }

    @Test
    fun forbiddenKeyClearsStorage() {
        // Creates the provider before the storage write below, ahead of the one startSdk creates.
        Robolectric.setupContentProvider(InitializerProvider::class.java)
        PLYManager.storage.appInstalledAt = "2026-01-01T00:00:00.000Z"
        startSdk(apiKey = "revoked_key")
        assertFalse(PLYManager.isConfigured)
        assertTrue(PLYSessionManager.sdkStartError!!.startsWith("Network error 403"))
        // A 403 leaves the SDK unconfigured and clears stored data, including the install date set
        // above.
        assertNull(PLYManager.storage.appInstalledAt)
    }

    @Test
    fun tooManyCallsStillStartsWithoutFirstLaunchCheck() {
        val server = MockWebServer()
        // The configuration call gets a 521 and the products call an empty list. The SDK still
        // configures but leaves clientVersionCode unset, so no first-launch check ran.
        server.enqueue(MockResponse().setResponseCode(521))
        server.enqueue(MockResponse().setBody("[]"))
        server.start()
        try {
            startSdk(apiUrl = server.url("/").toString())
            assertTrue(PLYManager.isConfigured)
            assertEquals("/configuration", server.takeRequest().path)
            assertEquals("/products", server.takeRequest().path)
            assertNull(PLYManager.storage.clientVersionCode)
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun backgroundStartWaitsUntilTheAppIsShown() {
        // Starts with the app hidden and without waiting for a session to begin.
        val result = startSdk(visible = false, wait = false)
        waitUntil { PLYManager.configurationManager!!.waitingToConfigure }
        assertFalse(PLYManager.isConfigured)

        // Once the app is shown, configuration runs and the callback gets its result.
        setAppVisible(true)
        waitUntil { PLYManager.isConfigured && result() != null }
        assertFalse(PLYManager.configurationManager!!.waitingToConfigure)
    }
}
