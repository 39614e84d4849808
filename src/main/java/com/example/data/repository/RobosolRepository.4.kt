package com.example.data.repository

import android.util.Log
import com.example.data.local.SessionManager
import com.example.data.model.QuizData
import com.example.data.remote.ResponseParser
import com.example.data.remote.RobosolApiService
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response

class RobosolRepository(
    private val apiService: RobosolApiService,
    private val sessionManager: SessionManager,
) {
    suspend fun getQuiz(level: Int?): Result<QuizData> {
        Log.d("QuizSubmitAudit", "GET quiz level=$level")
        return try {
            val response: Response<ResponseBody> = apiService.getQuizRaw(level)

            // The body stream can be read only once, so it is read here and reused for logging,
            // parsing and error mapping; a missing body becomes "".
            val responseBody =
                (if (response.isSuccessful) response.body() else response.errorBody())
                    ?.string().orEmpty()

            ResponseParser.logRawResponse("student/quiz.php?level=$level", response.code(), responseBody)

            // A 401 clears the session and returns before any parsing or message mapping.
            if (response.code() == 401) {
                sessionManager.clearSession()
                return Result.failure(QuizAuthException("Session expired. Please log in again."))
            }

            // A successful but empty response falls through to the error mapping and ends as a
            // plain Exception with the default message.
            if (response.isSuccessful && responseBody.isNotEmpty()) {
                return Result.success(ResponseParser.parseQuizData(responseBody))
            }

            // A body that is not JSON leaves errJson null, so the default message is used.
            val errJson = try {
                responseBody.let { JSONObject(it) }
            } catch (_: Exception) {
                null
            }
            val msg = ResponseParser.optStringClean(errJson, "message") ?: "Unable to load active quiz."

            // Map the server's message to a typed quiz failure by status code and keywords.
            when (response.code()) {
                403 -> when {
                    msg.contains("complete", ignoreCase = true) ||
                        msg.contains("video", ignoreCase = true) ||
                        msg.contains("lesson", ignoreCase = true) ->
                        Result.failure(QuizVideoIncompleteException(msg))
                    else -> Result.failure(QuizLockedException(msg))
                }
                404 -> when {
                    msg.contains("no quiz", ignoreCase = true) ||
                        msg.contains("not available", ignoreCase = true) ||
                        msg.contains("level", ignoreCase = true) ->
                        Result.failure(QuizNotAvailableException(msg))
                    // "level" is tested first, so a message naming both a level and questions maps
                    // to QuizNotAvailableException.
                    msg.contains("question", ignoreCase = true) ->
                        Result.failure(QuizNoQuestionsException(msg))
                    else -> Result.failure(QuizNotAvailableException(msg))
                }
                else -> Result.failure(Exception(msg))
            }
        } catch (e: QuizVideoIncompleteException) {
            // Typed quiz failures keep their type here; only other exceptions are replaced by a
            // sanitized message.
            Result.failure(e)
        } catch (e: QuizLockedException) {
            Result.failure(e)
        } catch (e: QuizNotAvailableException) {
            Result.failure(e)
        } catch (e: QuizNoQuestionsException) {
            Result.failure(e)
        } catch (e: QuizAuthException) {
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(Exception(sanitizeUserError(e.message, "Could not fetch quiz questions.")))
        }
    }
}
