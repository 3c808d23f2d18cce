/*
 * Persists SDK state in a private shared preferences file named "fenteno", with each property
 * reading and writing its own key. Writes use apply, so they reach disk asynchronously but are
 * visible to later reads at once. The configuration is also held in memory after its first read or
 * write. clear empties both that cache and every stored key.
 */
package io.fenteno.storage

import android.content.Context
import io.fenteno.models.PLYConfiguration
import io.fenteno.network.PLYJsonProvider

/**
 * Values kept across launches in the SDK's shared preferences.
 */
internal class PLYStorage(context: Context) {
    private val preferences = context.getSharedPreferences("fenteno", Context.MODE_PRIVATE)
    private var cachedConfiguration: PLYConfiguration? = null

    /**
     * The value is stored as a long with no null marker, so the presence of the key stands for
     * non-null, and setting null removes the key.
     */
    var clientVersionCode: Long?
        get() = if (preferences.contains(CLIENT_VERSION_CODE)) preferences.getLong(CLIENT_VERSION_CODE, 0) else null
        set(value) = preferences.edit().apply { if (value == null) remove(CLIENT_VERSION_CODE) else putLong(CLIENT_VERSION_CODE, value) }.apply()

    var appInstalledAt: String?
        get() = preferences.getString(APP_INSTALLED_AT, null)
        set(value) = preferences.edit().putString(APP_INSTALLED_AT, value).apply()

    var lastCallSubscription: String?
        get() = preferences.getString(LAST_CALL_SUBSCRIPTION, null)
        set(value) = preferences.edit().putString(LAST_CALL_SUBSCRIPTION, value).apply()

    var contentId: String?
        get() = preferences.getString(CONTENT_ID, null)
        set(value) = preferences.edit().putString(CONTENT_ID, value).apply()

    var numberOfAppSessions: Int
        get() = preferences.getInt(NUMBER_OF_APP_SESSIONS, 0)
        set(value) = preferences.edit().putInt(NUMBER_OF_APP_SESSIONS, value).apply()

    /**
     * The last configuration the backend served, or an empty one before the first.
     */
    var configuration: PLYConfiguration
        get() = cachedConfiguration
            ?: (preferences.getString(CONFIGURATION, null)?.let { PLYJsonProvider.json.decodeFromString(PLYConfiguration.serializer(), it) }
                ?: PLYConfiguration()).also { cachedConfiguration = it }
        set(value) {
            // Without updating the cache here, the getter would keep returning the previous
            // configuration, because it reads preferences only while the cache is null.
            cachedConfiguration = value
            preferences.edit().putString(CONFIGURATION, PLYJsonProvider.json.encodeToString(PLYConfiguration.serializer(), value)).apply()
        }

    /**
     * Returns the stored set as it is; SharedPreferences does not allow changing a set it returns,
     * so callers must not modify it.
     */
    val trackedEvents: Set<String>
        get() = preferences.getStringSet(TRACKED_EVENTS, null) ?: emptySet()

    /**
     * Replaces the whole stored set, and duplicates in events collapse.
     */
    fun saveTrackedEvents(events: List<String>) {
        preferences.edit().putStringSet(TRACKED_EVENTS, events.toSet()).apply()
    }

    fun clear() {
        cachedConfiguration = null
        preferences.edit().clear().apply()
    }

    private companion object {
        const val CLIENT_VERSION_CODE = "client_version_code"
        const val APP_INSTALLED_AT = "app_installed_at"
        const val LAST_CALL_SUBSCRIPTION = "last_call_subscription"
        const val CONTENT_ID = "content_id"
        const val NUMBER_OF_APP_SESSIONS = "number_of_app_sessions"
        const val CONFIGURATION = "configuration"
        const val TRACKED_EVENTS = "tracked_events"
    }
}
