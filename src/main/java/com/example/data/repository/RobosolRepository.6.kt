package com.example.data.repository

import android.util.Log
import com.example.data.local.SessionManager
import com.example.data.model.QuizResultData
import com.example.data.model.SubmitQuizRequest
import com.example.data.model.TaskItem
import com.example.data.remote.ResponseParser
import com.example.data.remote.RobosolApiService
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.File
import java.io.IOException

class RobosolRepository(
    private val apiService: RobosolApiService,
    private val sessionManager: SessionManager
) {
    // --- QUIZ ---
    suspend fun submitQuiz(
        quizId: Any?,
        level: Int?,
        answers: Map<String, String>
    ): Result<QuizResultData> {
        Log.d("QuizSubmitAudit", "POST submit quiz")
        return try {
            // Non-numeric or missing quiz ids fall back to 1
            val parsedQuizId = quizId?.toString()?.toIntOrNull() ?: 1
            val request = SubmitQuizRequest(
                parsedQuizId,
                answers.mapKeys { it.key.toString() }.mapValues { it.value.uppercase() }
            )
            val response = apiService.submitQuizRaw(request)
            // The body is read into a string once, because an OkHttp response body can only be
            // consumed once and it is needed both for logging and for parsing.
            val bodyString = if (response.isSuccessful) {
                response.body()?.string().orEmpty()
            } else {
                response.errorBody()?.string().orEmpty()
            }
            ResponseParser.logRawResponse("student/submit-quiz.php", response.code(), bodyString)

            // A successful status with an empty body still counts as a failure; JSONObject("")
            // then throws, so the generic retry message is used.
            if (response.isSuccessful && bodyString.isNotEmpty()) {
                val parsed = ResponseParser.parseQuizResult(bodyString)
                Result.success(parsed)
            } else {
                // A non-JSON error body makes JSONObject throw, which falls back to the fixed
                // message.
                val errorMsg = try {
                    val root = JSONObject(bodyString)
                    ResponseParser.optStringClean(root, "message")
                        ?: "Quiz submission failed."
                } catch (ex: Exception) {
                    "Unable to save the quiz result. Please try again."
                }
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            // Only IOException or a message containing "network" or "connect" (any case) gets the
            // connectivity text; every other exception goes through sanitizeUserError.
            val errorMsg = if (e is IOException || e.message?.lowercase()?.contains("network") == true || e.message?.lowercase()?.contains("connect") == true) {
                "Unable to submit the quiz. Check your internet connection and try again."
            } else {
                sanitizeUserError(e.message, "Unable to save the quiz result. Please try again.")
            }
            Result.failure(Exception(errorMsg))
        }
    }

    // --- TASKS ---
    suspend fun getTasks(): Result<List<TaskItem>> {
        return try {
            val response = apiService.getTasksRaw()
            val rawBody = if (response.isSuccessful) {
                response.body()?.string()
            } else {
                response.errorBody()?.string()
            }.orEmpty()

            ResponseParser.logRawResponse("student/tasks.php", response.code(), rawBody)

            // The 401 check runs before the generic failure branch so an expired session is
            // cleared, rather than reported as a plain load failure.
            if (response.code() == 401) {
                sessionManager.clearSession()
                return Result.failure(Exception("Session expired. Please log in again."))
            }

            if (!response.isSuccessful || rawBody.isEmpty()) {
                val errorMsg = try {
                    val root = JSONObject(rawBody)
                    ResponseParser.optStringClean(root, "message") ?: "Failed to load assigned tasks."
                } catch (ex: Exception) {
                    "Failed to load assigned tasks."
                }
                return Result.failure(Exception(errorMsg))
            }

            Log.d("RobosolRepo", "GET /student/tasks.php HTTP Status: ${response.code()}")
            Log.d("RobosolRepo", "Raw Tasks JSON: $rawBody")

            val tasks = ResponseParser.parseTasks(rawBody)
            tasks.forEach { task: TaskItem ->
                Log.d(
                    "RobosolRepo",
                    "Task -> id: ${task.id}, title: ${task.title}, rawStatus: ${task.status}, normStatus: ${task.normalizedStatus}, marks: ${task.marks}/${task.maximumMarks}, remarks: ${task.remarks}, submittedAt: ${task.submissionDate}"
                )
            }
            Result.success(tasks)
        } catch (e: Exception) {
            Result.failure(Exception(sanitizeUserError(e.message, "Could not fetch tasks.")))
        }
    }

    suspend fun submitTask(
        taskId: String,
        submissionText: String,
        file: File? = null
    ): Result<Unit> {
        return try {
            // A file that is given but no longer exists is dropped silently, and the text goes as
            // a plain form post.
            val response = if (file != null && file.exists()) {
                val submissionTextBody = submissionText.toRequestBody("text/plain".toMediaTypeOrNull())
                val requestFile = file.asRequestBody("application/octet-stream".toMediaTypeOrNull())
                val filePart = MultipartBody.Part.createFormData("file", file.name, requestFile)
                val uploadTaskId = taskId.toRequestBody("text/plain".toMediaTypeOrNull())

                apiService.submitTaskMultipart(uploadTaskId, submissionTextBody, filePart)
            } else {
                apiService.submitTaskForm(
                    taskId = taskId,
                    submissionText = submissionText
                )
            }

            val bodyString = if (response.isSuccessful) {
                response.body()?.string().orEmpty()
            } else {
                response.errorBody()?.string().orEmpty()
            }
            ResponseParser.logRawResponse("student/submit-task.php", response.code(), bodyString)
            // Success here depends only on the HTTP status; the response body is logged but never
            // parsed.
            if (response.isSuccessful) Result.success(Unit)
            else {
                val errorMsg = try {
                    val root = JSONObject(bodyString)
                    ResponseParser.optStringClean(root, "message")
                        ?: "Task submission failed."
                } catch (ex: Exception) {
                    "Task submission failed."
                }
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Result.failure(Exception(sanitizeUserError(e.message, "Task submission failed.")))
        }
    }

}
