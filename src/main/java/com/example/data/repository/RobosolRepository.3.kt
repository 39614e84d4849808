package com.example.data.repository

import android.util.Log
import com.example.data.local.SessionManager
import com.example.data.model.StudentProfile
import com.example.data.model.VideoItem
import com.example.data.model.VideosResponse
import com.example.data.remote.ResponseParser
import com.example.data.remote.RobosolApiService
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class RobosolRepository(
    private val apiService: RobosolApiService,
    private val sessionManager: SessionManager
) {

    private val _studentProfile = MutableStateFlow<StudentProfile?>(null)

    suspend fun getProfile(): Result<StudentProfile> {
        val defaultMsg = "Failed to load student profile."
        return try {
            val response = apiService.getProfileRaw()
            // The error body is read as well so its "message" can be shown.
            val bodyStr = if (response.isSuccessful) {
                response.body()?.string() ?: ""
            } else {
                response.errorBody()?.string() ?: ""
            }
            ResponseParser.logRawResponse("student/profile.php", response.code(), bodyStr)

            // This check comes after logging so a 401 body is still recorded. It clears the stored
            // session and returns a fixed message instead of the server's.
            if (response.code() == 401) {
                sessionManager.clearSession()
                return Result.failure(Exception("Session expired. Please log in again."))
            }

            // A successful but empty body falls to the error branch. JSONObject("") throws there,
            // so defaultMsg is kept.
            if (response.isSuccessful && bodyStr.isNotEmpty()) {
                val root = JSONObject(bodyStr)
                // The profile may be wrapped in "data" or sit at the top level.
                val dataObj = root.optJSONObject("data") ?: root
                // When the body has no "data" object, dataObj is root itself, so this retry parses
                // the same object again. It differs only when "data" exists but lacks a usable
                // profile.
                var prof = ResponseParser.parseStudentProfileFromObject(dataObj)
                if (prof == null) {
                    prof = ResponseParser.parseStudentProfileFromObject(root)
                }
                if (prof != null) {
                    _studentProfile.value = prof
                    // A null email is stored as "".
                    sessionManager.updateStudentInfo(prof.displayName, prof.displayId, prof.email ?: "")
                    Result.success(prof)
                } else {
                    Result.failure(Exception("Profile information is not available."))
                }
            } else {
                // The server's "message" field is used when present. Otherwise, or when the body
                // is not JSON, defaultMsg stays.
                var errorMsg = defaultMsg
                try {
                    val root = JSONObject(bodyStr)
                    errorMsg = ResponseParser.optStringClean(root, "message") ?: defaultMsg
                } catch (e: Exception) {
                    // Ignore
                }
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            // Any exception, including malformed JSON in a successful body, ends here as a
            // failure.
            Result.failure(Exception(sanitizeUserError(e.message, "Unable to load profile data.")))
        }
    }

    suspend fun getVideosResponse(): Result<VideosResponse> {
        val defaultMsg = "Unable to fetch lessons."
        Log.d("QuizSubmitAudit", "GET videos")
        return try {
            val response = apiService.getVideosRaw()
            val bodyStr = if (response.isSuccessful) {
                // The bytes are always decoded as UTF-8, whatever charset the response declares.
                response.body()?.bytes()?.let { String(it, Charsets.UTF_8) } ?: ""
            } else {
                response.errorBody()?.bytes()?.let { String(it, Charsets.UTF_8) } ?: ""
            }
            ResponseParser.logRawResponse("student/videos.php", response.code(), bodyStr)

            if (response.code() == 401) {
                sessionManager.clearSession()
                return Result.failure(Exception("Session expired. Please log in again."))
            }

            if (response.isSuccessful && bodyStr.isNotEmpty()) {
                val videosResp = ResponseParser.parseVideosResponse(bodyStr)
                Log.d("RobosolRepo", "GET /student/videos.php HTTP Status: ${response.code()}")
                Log.d("RobosolRepo", "Raw Videos JSON: $bodyStr")
                
                videosResp.explicitVideo?.let { v ->
                    Log.d("RobosolRepo", "Explicit Video -> id: ${v.id}, domain: ${v.domain}, level: ${v.level}, title: ${v.title}, status: ${v.status}")
                }
                videosResp.videos.forEach { v ->
                    Log.d("RobosolRepo", "Video -> id: ${v.id}, domain: ${v.domain}, level: ${v.level}, title: ${v.title}, status: ${v.status}")
                }
                
                Result.success(videosResp)
            } else {
                var errorMsg = defaultMsg
                try {
                    val root = JSONObject(bodyStr)
                    errorMsg = ResponseParser.optStringClean(root, "message") ?: defaultMsg
                } catch (e: Exception) {}
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Result.failure(Exception(sanitizeUserError(e.message, "Could not fetch lessons.")))
        }
    }

    suspend fun getVideos(): Result<List<VideoItem>> {
        // Failures pass through unchanged, and explicitVideo is dropped.
        return getVideosResponse().map { it.videos }
    }

}
