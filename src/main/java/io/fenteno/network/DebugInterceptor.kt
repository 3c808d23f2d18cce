/*
 * OkHttp interceptor that times each call through the rest of the chain and logs its method, URL,
 * status code and elapsed milliseconds.
 */
package io.fenteno.network

import io.fenteno.ext.PLYLogger
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each request with its response code and duration.
 */
internal class DebugInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val start = System.currentTimeMillis()
        val response = chain.proceed(request)
        PLYLogger.d("${request.method} ${request.url} -> ${response.code} (${System.currentTimeMillis() - start}ms)")
        return response
    }
}
