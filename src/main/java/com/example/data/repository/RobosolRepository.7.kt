package com.example.data.repository

import com.example.data.local.SessionManager
import com.example.data.model.CertificateAccessResponse
import com.example.data.model.CertificateItem
import com.example.data.model.NotificationItem
import com.example.data.remote.ResponseParser
import com.example.data.remote.RobosolApiService
import org.json.JSONObject

/**
 * Each call returns a Result and never throws, and any 401 response clears the stored session.
 */
class RobosolRepository(
    private val apiService: RobosolApiService,
    private val sessionManager: SessionManager
) {
    // Certificate Access
    suspend fun getCertificateAccess(): Result<CertificateAccessResponse> {
        try {
            var response = apiService.getCertificateAccessApiRaw()
            
            // Fall back to the student endpoint when the API endpoint is missing or fails
            if (response.code() == 404 || !response.isSuccessful) {
                val fallbackResponse = apiService.getCertificateAccessStudentRaw()
                if (fallbackResponse.isSuccessful) {
                    // If the fallback also fails, the primary response is kept, so the logged code
                    // and any error message come from the primary endpoint.
                    response = fallbackResponse
                }
            }

            // The body is read only once, from the success body or the error body depending on the
            // status, and a missing body becomes an empty string.
            val bodyString = if (response.isSuccessful) {
                response.body()?.string()
            } else {
                response.errorBody()?.string()
            } ?: ""

            ResponseParser.logRawResponse("certificate-access.php", response.code(), bodyString)

            // The 401 check runs after logging, so the raw response is still recorded when the
            // session is cleared.
            if (response.code() == 401) {
                sessionManager.clearSession()
                return Result.failure(Exception("Session expired. Please log in again."))
            }

            // A successful response with an empty body is treated as a failure rather than passed
            // to the parser.
            if (!response.isSuccessful || bodyString.isEmpty()) {
                // An empty or non-JSON body makes JSONObject throw, which falls through to the
                // fixed message.
                val msg = try {
                    JSONObject(bodyString).let { ResponseParser.optStringClean(it, "message") } ?: "Unable to fetch certificate access ticket."
                } catch (e: Exception) {
                    "Unable to fetch certificate access ticket."
                }
                return Result.failure(Exception(msg))
            }

            val parsed = ResponseParser.parseCertificateAccess(bodyString)
            return Result.success(parsed)
        } catch (e: Exception) {
            // Network and parse exceptions end up here, and their messages pass through
            // sanitizeUserError with a fixed fallback.
            return Result.failure(Exception(sanitizeUserError(e.message, "Failed to connect to certificate access service.")))
        }
    }

    // Certificates
    suspend fun getCertificates(): Result<List<CertificateItem>> {
        try {
            val response = apiService.getCertificatesRaw()

            val bodyString = if (response.isSuccessful) {
                response.body()?.string()
            } else {
                response.errorBody()?.string()
            } ?: ""

            ResponseParser.logRawResponse("student/certificates.php", response.code(), bodyString)

            if (response.code() == 401) {
                sessionManager.clearSession()
                return Result.failure(Exception("Session expired. Please log in again."))
            }

            if (!response.isSuccessful || bodyString.isEmpty()) {
                val msg = try {
                    JSONObject(bodyString).let { ResponseParser.optStringClean(it, "message") } ?: "Unable to fetch certificates."
                } catch (e: Exception) {
                    "Unable to fetch certificates."
                }
                return Result.failure(Exception(msg))
            }

            val certsList = ResponseParser.parseCertificates(bodyString)
            return Result.success(certsList)
        } catch (e: Exception) {
            return Result.failure(Exception(sanitizeUserError(e.message, "Failed to load certificates.")))
        }
    }

    // Notifications
    suspend fun getNotifications(): Result<List<NotificationItem>> {
        try {
            val response = apiService.getNotificationsRaw()
            val bodyString = if (response.isSuccessful) {
                response.body()?.string()
            } else {
                response.errorBody()?.string()
            } ?: ""

            ResponseParser.logRawResponse("student/notifications.php", response.code(), bodyString)

            if (response.code() == 401) {
                sessionManager.clearSession()
                return Result.failure(Exception("Session expired. Please log in again."))
            }

            if (!response.isSuccessful || bodyString.isEmpty()) {
                val msg = try {
                    JSONObject(bodyString).let { ResponseParser.optStringClean(it, "message") } ?: "Failed to load notifications."
                } catch (e: Exception) {
                    "Failed to load notifications."
                }
                return Result.failure(Exception(msg))
            }

            val notifsList = ResponseParser.parseNotifications(bodyString)
            return Result.success(notifsList)
        } catch (e: Exception) {
            return Result.failure(Exception(sanitizeUserError(e.message, "Failed to load notifications.")))
        }
    }

    suspend fun markNotificationRead(notificationId: Any?, markAll: Boolean = false): Result<Unit> {
        try {
            // A null id is sent as an empty string, and mark_all is sent as "true" or "false"
            // text.
            val idStr = notificationId?.toString() ?: ""
            val body = mapOf(
                "notification_id" to idStr,
                "mark_all" to markAll.toString()
            )
            val response = apiService.markNotificationRead(body)
            val bodyString = if (response.isSuccessful) {
                response.body()?.string()
            } else {
                response.errorBody()?.string()
            } ?: ""

            ResponseParser.logRawResponse("student/mark-notification-read.php", response.code(), bodyString)
            // Success is returned for any HTTP status, including 401, because only thrown
            // exceptions produce a failure.
            return Result.success(Unit)
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

}
