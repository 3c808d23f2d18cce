/*
 * Supplies the Coil image loader used by the views and warms its caches ahead of display. A lazily
 * built shared loader fetches through an OkHttp client carrying the analytics and debug
 * interceptors, and keeps a memory cache and an on-disk cache under the app cache directory. get
 * picks between that loader and the context's own Coil loader. prefetchImageAssets always enqueues
 * into the shared loader, so the cached images are the ones later reads through get find while
 * PLYManager.safeContext is set.
 */
package io.fenteno.views

import android.content.Context
import coil3.ImageLoader
import coil3.disk.DiskCache
import coil3.disk.directory
import coil3.imageLoader
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager
import io.fenteno.network.DebugInterceptor
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient

object CoilImageLoader {
    /**
     * Built on first access only, so PLYManager.requireContext must already be able to return a
     * context when get or prefetchImageAssets first touches it.
     */
    private val instance: ImageLoader by lazy {
        ImageLoader.Builder(PLYManager.requireContext())
            .components {
                add(
                    OkHttpNetworkFetcherFactory(callFactory = { //To enable network logging & debug tools
                        OkHttpClient.Builder()
                            .addInterceptor(PLYManager.getAnalyticsInterceptor())
                            .addInterceptor(DebugInterceptor())
                            .build()
                    })
                )
            }
            .memoryCache {
                // Caps memory use at a quarter of the memory Coil computes as available for this
                // app.
                MemoryCache.Builder()
                    .maxSizePercent(PLYManager.requireContext(), 0.25)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(PLYManager.requireContext().cacheDir.resolve("fenteno_image_cache"))
                    .maxSizePercent(0.02) // 2% of available disk space
                    .build()
            }
            .build()
    }

    internal fun get(from: Context): ImageLoader {
        // Without a safe context, Coil's default loader for the caller's context is returned, and
        // the shared loader is never built on this path.
        return if (PLYManager.safeContext == null) {
            from.imageLoader
        } else {
            instance
        }
    }

    suspend fun prefetchImageAssets(urls: List<String>) {
        PLYLogger.internalLog("Pre-fetching image assets: $urls")
        // The context is read once before the loop, so every request in this batch is built with
        // the same one.
        val context = PLYManager.requireContext()
        urls.forEach { url ->
            val request = ImageRequest.Builder(context)
                .data(url)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .diskCachePolicy(CachePolicy.ENABLED)
                .build()
            // enqueue does not wait for the download, so this loop only schedules work; with the
            // 100 ms pause below, ten URLs take about one second to schedule.
            instance.enqueue(request)
            delay(100) // throttle
        }
    }
}
