package io.fenteno

import android.app.Application
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYError
import io.fenteno.providers.InitializerProvider
import io.fenteno.storage.userData.PLYUserData
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.views.flows.PLYFlowManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Collections
import kotlinx.coroutines.launch

/**
 * The backend stand-in, started once per test run as the README starts it.
 */
object StubBackend {
    /**
     * Synchronized because the reader thread adds to it while tests count.
     */
    val events: MutableList<String> = Collections.synchronizedList(mutableListOf())

    val url: String by lazy {
        val process = ProcessBuilder("java", "stubs/backend/FentenoStubServer.java", "stubs/backend/data", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val lines = process.inputStream.bufferedReader()
        // The server's first output line gives the address, and readLine blocks until that line
        // appears.
        val address = lines.readLine().substringAfter("listening on ")
        // Reading every line keeps the server's output pipe from filling. Only EVENT lines are
        // kept.
        Thread { lines.forEachLine { if (it.startsWith("EVENT ")) events.add(it) } }.apply { isDaemon = true }.start()
        address
    }

    /**
     * Matches the event's JSON name field as text.
     */
    fun eventCount(name: String) = events.count { "\"name\":\"$name\"" in it }
}

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * Runs the main looper until condition holds, as the host would while the SDK works.
 */
fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Idling the main looper before each check lets work posted by the SDK run on this thread.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in ${timeoutMs}ms")
        // Sleeping gives background threads time between checks.
        Thread.sleep(20)
    }
}

/**
 * Lets the main looper's clock and tasks run, so posted layout work happens.
 */
fun idleMain(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

/**
 * The host marking the process visible or not, as ProcessLifecycleOwner reports it.
 */
fun setAppVisible(visible: Boolean) {
    (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry)
        .handleLifecycleEvent(if (visible) Lifecycle.Event.ON_START else Lifecycle.Event.ON_STOP)
}

/**
 * Where PLYUserDataStorage keeps its file: set once per process, so the first test's cache folder.
 */
fun userDataFolder(): File {
    // Reads the static backing field Kotlin generates for a by-lazy property named folder.
    // Renaming that property breaks this.
    val field = PLYUserDataStorage::class.java.getDeclaredField("folder\$delegate").apply { isAccessible = true }
    return (field.get(null) as Lazy<*>).value as File
}

/**
 * What a new process starts with: nothing in memory, the app's files kept unless cleared.
 */
fun newProcess(clearFiles: Boolean = false) {
    PLYSessionManager.sdkStarted = false
    PLYSessionManager.sdkStartDuration = null
    PLYSessionManager.sdkStartError = null
    PLYUserDataStorage.userData = PLYUserData()
    if (PLYFlowManager.isRunning) PLYFlowManager.stop()
    // The folder is looked up only once the SDK has been initialized.
    if (clearFiles && PLYManager.isInitialized()) userDataFolder().deleteRecursively()
    // The app stays hidden until startSdk marks it visible.
    setAppVisible(false)
}

/**
 * An app's start: the host creates InitializerProvider, the app builds and starts the SDK.
 * Returns what the start callback received first.
 */
fun startSdk(apiKey: String = "sample_api_key", apiUrl: String = StubBackend.url, visible: Boolean = true, wait: Boolean = true): () -> Pair<Boolean, PLYError?>? {
    // Stands in for the system creating the provider at app launch.
    Robolectric.setupContentProvider(InitializerProvider::class.java)
    if (visible) setAppVisible(true)
    var result: Pair<Boolean, PLYError?>? = null
    val sessions = PLYManager.storage.numberOfAppSessions
    Fenteno.Builder(app).apiKey(apiKey).apiUrl(apiUrl).build()
    // Only the first callback is kept.
    Fenteno.start { configured, error -> if (result == null) result = configured to error }
    // The configuration always ends by starting a session, whatever its outcome.
    if (wait) waitUntil { PLYManager.storage.numberOfAppSessions > sessions }
    return { result }
}

/**
 * Runs block in a main-thread coroutine, as an app's lifecycleScope would, and returns its result.
 */
fun <T> onMain(block: suspend () -> T): T {
    var result: Result<T>? = null
    // Failures are caught and rethrown on the test thread, and waitUntil idles the main looper so
    // the coroutine runs.
    kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.Main) { result = runCatching { block() } }
    waitUntil { result != null }
    return result!!.getOrThrow()
}

/**
 * The activities the app asked to start since the last call, oldest first.
 */
fun startedActivities(): List<android.content.Intent> =
    generateSequence { shadowOf(app).nextStartedActivity }.toList()
