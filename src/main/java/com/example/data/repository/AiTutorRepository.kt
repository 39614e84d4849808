/*
 * Sends a question to the tutor API and turns every outcome into a Result, never throwing except
 * to pass on coroutine cancellation. A success needs a 2xx response whose body reports success
 * with a non-blank reply. HTTP errors map to fixed messages, or to the message parsed from the
 * error body. Network exceptions map by their type to user-facing text.
 */
package com.example.data.repository

import android.util.Log
import com.example.data.local.SessionManager
import com.example.data.model.AiTutorRequest
import com.example.data.model.AiTutorResponse
import com.example.data.remote.RobosolApiService
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.Response

/**
 * Repository for the Intern X Mentor.
 *
 * Logs only a masked form of the session token.
 */
class AiTutorRepository(
    private val apiService: RobosolApiService,
    private val sessionManager: SessionManager? = null
) {

    // Moshi adapter for parsing structured error bodies
    private val moshiAdapter: JsonAdapter<AiTutorResponse> by lazy {
        // Built on first use, so calls that never hit an error body never construct Moshi;
        // KotlinJsonAdapterFactory lets reflection bind Kotlin classes.
        Moshi.Builder()
            .addLast(KotlinJsonAdapterFactory())
            .build()
            .adapter(AiTutorResponse::class.java)
    }

    /**
     * Every failure carries a message meant for display to the user, not a technical cause.
     */
    suspend fun askAiTutor(request: AiTutorRequest): Result<AiTutorResponse> {
        val token = sessionManager?.getToken()
        // A 12-character token "abcdefghijkl" logs as "abcd...ijkl"; tokens of 8 or fewer
        // characters log as "***", since first and last four would expose all of them.
        val maskedToken = if (token.isNullOrEmpty()) "NONE"
        else if (token.length > 8) token.take(4) + "..." + token.takeLast(4)
        else "***"

        Log.d("AI_TUTOR", "Sending askAiTutor request")
        Log.d("AI_TUTOR", "Token present: ${!token.isNullOrBlank()} ($maskedToken)")
        Log.d("AI_TUTOR", "Lesson: ${request.lessonTitle ?: "None"}")

        return try {
            val response = apiService.askAiTutor(request)
            val httpCode = response.code()
            // Taken from the raw OkHttp response, so it shows the request that actually produced
            // this response.
            val actualUrl = response.raw().request.url.toString()
            Log.d("AI_TUTOR", "URL: $actualUrl")
            Log.d("AI_TUTOR", "HTTP: $httpCode")

            if (response.isSuccessful) {
                val body = response.body()
                Log.d("AI_TUTOR", "HTTP $httpCode Successful response received")
                val data = body?.data
                // All three must hold; a 2xx with success=true but a blank reply falls to the
                // message branch or the generic failure below.
                if (body?.success == true && data != null && !data.reply.isNullOrBlank()) {
                    Log.d("AI_TUTOR", "AI reply generated (${data.reply.length} chars)")
                    Result.success(body)
                } else if (!body?.message.isNullOrBlank()) {
                    Log.w("AI_TUTOR", "Backend returned success=false with message: ${body?.message}")
                    // The backend's own message becomes the failure text shown to the user.
                    Result.failure(Exception(body?.message!!))
                } else {
                    Log.w("AI_TUTOR", "Backend returned empty reply or null body")
                    Result.failure(Exception("Intern X Mentor could not generate a response. Please try again."))
                }
            } else {
                // A missing error body becomes "", which Moshi cannot parse; runCatching then
                // yields null and backendMessage stays null.
                val rawError = response.errorBody()?.string() ?: ""
                Log.e("AI_TUTOR", "HTTP error code: $httpCode")
                Log.e("AI_TUTOR", "Raw response: $rawError")

                // Parse structured error body
                val parsedError = runCatching { moshiAdapter.fromJson(rawError) }.getOrNull()
                val backendMessage = parsedError?.message

                // 401, 403, 500, 502 and 503 always use fixed text; 429, 422 and unlisted codes
                // prefer the backend message, so a 404 with an unparsable body gives "Intern X
                // Mentor is temporarily unavailable (Error 404)."
                val userFriendlyMessage = when (httpCode) {
                    401 -> "Your session has expired. Please log in again."
                    403 -> "You do not have access to the Intern X Mentor."
                    429 -> backendMessage
                        ?: "You have reached today's Intern X Mentor limit (30 requests/day). Please try again tomorrow."
                    422 -> backendMessage
                        ?: "Invalid request. Please rephrase your question."
                    500, 502, 503 -> "Intern X Mentor is temporarily unavailable. Please try again later."
                    else -> backendMessage
                        ?: "Intern X Mentor is temporarily unavailable (Error $httpCode)."
                }

                Result.failure(Exception(userFriendlyMessage))
            }
        } catch (e: Exception) {
            // A cancelled caller is not a failure: the cancellation goes on up.
            if (e is CancellationException) throw e
            Log.e("AI_TUTOR_API", "Exception calling askAiTutor", e)
            // UnknownHostException, ConnectException and SocketTimeoutException are all
            // IOExceptions, so they are tested first; otherwise a timeout would get the
            // no-connection text.
            val networkMessage = when {
                e is UnknownHostException || e is ConnectException ->
                    "No internet connection. Please check your connection and try again."
                e is SocketTimeoutException ->
                    "Intern X Mentor is taking longer than expected. Please try again later."
                // Any other I/O failure, such as a connection dropped mid-read, gets the
                // no-connection text.
                e is IOException ->
                    "No internet connection. Please check your connection and try again."
                else -> e.message
                    ?: "Intern X Mentor is temporarily unavailable. Please try again later."
            }
            // Every other failure is returned as a plain Exception, so callers get only the message.
            Result.failure(Exception(networkMessage))
        }
    }

    // True when the string is null or empty after trimming whitespace
    private fun String?.isNullOrEmptyTrimmed(): Boolean =
        this == null || this.trim().isEmpty()
}
