package com.example.data.repository

import com.example.data.remote.ResponseParser
import com.example.data.remote.RobosolApiService
import org.json.JSONObject

class RobosolRepository(private val apiService: RobosolApiService) {

    // ==================== VIDEO COMPLETION ====================

    /**
     * Mark a lesson video as completed on the backend.
     *
     * Tries up to 4 endpoints in order, moving on to the next one while the
     * response is unsuccessful or its body is blank.
     */
    suspend fun completeVideo(
        videoId: String?,
        level: Int,
        domain: String?
    ): Result<Boolean> {
        return try {
            // Payload for JSON-based endpoints
            val jsonPayload = mapOf(
                "video_id" to (videoId ?: ""),
                "id" to (videoId ?: ""),
                "level" to level.toString(),
                "domain" to (domain ?: ""),
                "completed" to "1"
            )

            // ATTEMPT 1: complete-video.php — Form-data, sends the id as both 'video_id' and 'id'
            var response = apiService.completeVideoForm(videoId, videoId, level, domain)
            // Each body is read once into responseBody and reused for logging and parsing, since
            // an OkHttp body stream can be consumed only once. On error the error body is read
            // instead, so only isSuccessful tells the two apart.
            var responseBody = if (response.isSuccessful)
                response.body()?.string() else response.errorBody()?.string()
            ResponseParser.logRawResponse(
                "student/complete-video.php (Form)",
                response.code(), responseBody ?: ""
            )

            // ATTEMPT 2: complete-video.php — JSON body (fallback if form fails)
            if (!response.isSuccessful || responseBody.isNullOrBlank()) {
                // Null videoId or domain goes out as "" here, while the form attempts pass them
                // unchanged.
                response = apiService.completeVideoJson(jsonPayload)
                responseBody = if (response.isSuccessful)
                    response.body()?.string() else response.errorBody()?.string()
                ResponseParser.logRawResponse(
                    "student/complete-video.php (JSON)",
                    response.code(), responseBody ?: ""
                )
            }

            // ATTEMPT 3: video-progress.php — Form-data
            if (!response.isSuccessful || responseBody.isNullOrBlank()) {
                response = apiService.updateVideoProgressForm(
                    videoId, level, domain, 1
                )
                responseBody = if (response.isSuccessful)
                    response.body()?.string() else response.errorBody()?.string()
                ResponseParser.logRawResponse(
                    "student/video-progress.php (Form)",
                    response.code(), responseBody ?: ""
                )
            }

            // ATTEMPT 4: complete-lecture.php — Form-data last resort
            if (!response.isSuccessful || responseBody.isNullOrBlank()) {
                response = apiService.completeLectureForm(videoId, level, domain)
                responseBody = if (response.isSuccessful)
                    response.body()?.string() else response.errorBody()?.string()
                ResponseParser.logRawResponse(
                    "student/complete-lecture.php (Form)",
                    response.code(), responseBody ?: ""
                )
            }

            // Only the last attempt's response decides the result. A non-blank error body still
            // fails.
            if (response.isSuccessful && !responseBody.isNullOrBlank()) {
                // A body that is not JSON counts as success
                val json = try { JSONObject(responseBody) } catch (e: Exception) { null }
                // A JSON body without a "success" key also counts as success; only an explicit
                // false fails.
                val success = json?.optBoolean("success", true) ?: true
                if (success) {
                    Result.success(true)
                } else {
                    // json is never null here, because a failure can only come from a parsed body.
                    val msg = ResponseParser.optStringClean(json, "message")
                        ?: "Failed to mark video completed."
                    Result.failure(Exception(msg))
                }
            } else {
                Result.failure(
                    Exception("A backend API endpoint is required to mark a video as completed.")
                )
            }
        } catch (e: Exception) {
            // An exception in any attempt skips the remaining ones and gives the same message as
            // running out of attempts.
            Result.failure(
                Exception("A backend API endpoint is required to mark a video as completed.")
            )
        }
    }

}
