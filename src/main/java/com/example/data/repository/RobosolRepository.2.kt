package com.example.data.repository

import android.util.Log
import com.example.data.local.SessionManager
import com.example.data.model.DashboardData
import com.example.data.model.StudentProfile
import com.example.data.remote.ResponseParser
import com.example.data.remote.RobosolApiService
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class RobosolRepository(
    private val apiService: RobosolApiService,
    private val sessionManager: SessionManager
) {
    private val _studentProfile = MutableStateFlow<StudentProfile?>(null)

    suspend fun logout(): Result<Unit> {
        // The local session is cleared and success is returned even if the server call throws.
        return try {
            apiService.logout()
            sessionManager.clearSession()
            Result.success(Unit)
        } catch (e: Exception) {
            sessionManager.clearSession()
            Result.success(Unit)
        }
    }

    // Calls every endpoint in turn; any failure is only logged.
    suspend fun inspectAllEndpoints() {
        // An exception thrown by one call skips all the calls after it.
        try {
            getDashboard()
            getProfile()
            getQuiz()
            getTasks()
            getCertificates()
            getNotifications()
            getInternshipDetails()
            getProgressDetails()
        } catch (e: Exception) {
            Log.e("API_INSPECT", "Error during complete API inspection", e)
        }
    }

    suspend fun getDashboard(): Result<DashboardData> {
        return try {
            val response = apiService.getDashboardRaw()
            // A non-2xx response still supplies its error body, so a status, redirect or message
            // sent with a failure can be read. The body is read only once here.
            val rawBody = if (response.isSuccessful) {
                response.body()?.string().orEmpty()
            } else {
                response.errorBody()?.string().orEmpty()
            }
            ResponseParser.logRawResponse("student/dashboard.php", response.code(), rawBody)

            // Checked before any parsing. A 401 drops the local session and skips the lock
            // handling below.
            if (response.code() == 401) {
                sessionManager.clearSession()
                return Result.failure(Exception("Session expired. Please log in again."))
            }

            // A body that is not JSON gives a null root. dataObj falls back to the root when there
            // is no "data" object.
            val root = try { JSONObject(rawBody) } catch (e: Exception) { null }
            val dataObj = root?.let { it.optJSONObject("data") ?: it }

            // Each field is looked up in "data" first, then at the top level. A null result
            // compares unequal below.
            val redirectTo = ResponseParser.optStringClean(dataObj, "redirect_to", "redirect")
                ?: ResponseParser.optStringClean(root, "redirect_to", "redirect")
            val accountStatus = ResponseParser.optStringClean(dataObj, "account_status", "status")
                ?: ResponseParser.optStringClean(root, "account_status", "status")

            // A rejected account, a payment redirect or HTTP 403 locks access.
            val isRejected = accountStatus.equals("Rejected", ignoreCase = true) ||
                    redirectTo.equals("payment", ignoreCase = true) ||
                    response.code() == 403

            // Checked before the success test so that an HTTP 403 or an error body still marks the
            // profile as Rejected. An existing profile keeps its fields; otherwise one is parsed
            // from the body.
            if (isRejected) {
                val cur = _studentProfile.value
                if (cur != null) {
                    _studentProfile.value = cur.copy(status = "Rejected")
                } else {
                    val parsed = ResponseParser.parseStudentProfileFromObject(dataObj)
                        ?: ResponseParser.parseStudentProfileFromObject(root)
                    parsed?.let { _studentProfile.value = it.copy(status = "Rejected") }
                }
                return Result.failure(Exception("Your account access has been locked. Complete the payment to continue."))
            }

            if (!response.isSuccessful || rawBody.isEmpty()) {
                val msg = ResponseParser.optStringClean(root, "message") ?: "Unable to load dashboard data."
                return Result.failure(Exception(msg))
            }

            val parsedData = ResponseParser.parseDashboard(rawBody)
            val parsedProfile = parsedData.student
            if (parsedProfile != null) {
                _studentProfile.value = parsedProfile
                sessionManager.updateStudentInfo(
                    parsedProfile.displayName,
                    parsedProfile.displayId,
                    parsedProfile.email ?: ""
                )
            }

            // A successful response can still carry a rejected profile. The profile is stored
            // before the failure is returned.
            if (parsedProfile?.status.equals("Rejected", ignoreCase = true)) {
                return Result.failure(Exception("Your account access has been locked. Complete the payment to continue."))
            }

            Result.success(parsedData)
        } catch (e: Exception) {
            Result.failure(Exception(sanitizeUserError(e.message, "Failed to connect to dashboard service.")))
        }
    }

}
