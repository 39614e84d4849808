/*
 * Builds the Retrofit implementation of RobosolApiService. It uses an OkHttp client that adds the
 * stored session token to every request as a Bearer header, and can add one more interceptor after
 * it. Moshi handles JSON, with Kotlin reflection.
 */
package com.example.data.remote

import com.example.data.local.SessionManager
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object ApiClient {
    // Must end in "/"; every path in RobosolApiService is relative to it.
    var baseUrl: String = System.getProperty("robosol.api.base_url") ?: "http://127.0.0.1:8080/"

    /**
     * Call this again after changing baseUrl, because a built service keeps the base URL it was
     * created with.
     */
    fun createApiService(sessionManager: SessionManager, extraInterceptor: Interceptor? = null): RobosolApiService {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = runBlocking { sessionManager.getToken() }
                // The request is rebuilt so that a header can be added; the original chain request
                // is left untouched.
                val requestBuilder = chain.request().newBuilder()
                // With no stored token, the request goes out with no Authorization header at all.
                if (token != null) requestBuilder.header("Authorization", "Bearer $token")
                chain.proceed(requestBuilder.build())
            }
            .apply { if (extraInterceptor != null) addInterceptor(extraInterceptor) }
            .build()
        // addLast lets built-in and other registered adapters take precedence over the reflective
        // Kotlin adapter.
        val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(RobosolApiService::class.java)
    }
}
