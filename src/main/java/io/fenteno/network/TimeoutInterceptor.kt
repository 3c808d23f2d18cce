/*
 * Overrides the connect, read and write timeouts of each OkHttp call that passes through this
 * interceptor with one configured value, in seconds.
 */
package io.fenteno.network

import io.fenteno.ext.Fenteno
import okhttp3.Interceptor
import okhttp3.Response
import java.util.concurrent.TimeUnit

internal class TimeoutInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The value is read on each request, so a changed setting applies to later calls.
        return chain.withConnectTimeout(Fenteno.networkTimeOut.toInt(),TimeUnit.SECONDS)
            .withReadTimeout(Fenteno.networkTimeOut.toInt(),TimeUnit.SECONDS)
            .withWriteTimeout(Fenteno.networkTimeOut.toInt(),TimeUnit.SECONDS)
            .proceed(request)
    }
}
