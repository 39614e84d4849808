package com.example.data.repository

import android.util.Log
import com.example.data.local.SessionManager
import com.example.data.model.LoginResponseData
import com.example.data.model.StudentProfile
import com.example.data.remote.ResponseParser
import com.example.data.remote.RobosolApiService
import com.example.util.ErrorUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class RobosolRepository(
    val apiService: RobosolApiService,
    private val sessionManager: SessionManager
) {
    private val _studentProfile = MutableStateFlow<StudentProfile?>(null)
    val studentProfileFlow: StateFlow<StudentProfile?> = _studentProfile.asStateFlow()

    /**
     * Returns [defaultMsg] for blank text, and a generic message instead of raw
     * JSON parser error details.
     */
    private fun sanitizeUserError(rawError: String?, defaultMsg: String): String {
        if (rawError.isNullOrBlank()) return defaultMsg
        // The match is a case-insensitive substring check, so "Expected BEGIN_OBJECT but was
        // STRING" is replaced with the generic text.
        val isTechnical = rawError.contains("BEGIN_ARRAY", true) ||
                rawError.contains("BEGIN_OBJECT", true) ||
                rawError.contains("JsonDataException", true) ||
                rawError.contains("SyntaxError", true)
        return if (isTechnical) {
            "We could not load this information. Please try again."
        } else {
            rawError
        }
    }

    // Login against auth/login.php
    suspend fun login(loginInput: String, passwordInput: String, rememberMe: Boolean): Result<LoginResponseData> {
        // Trim inputs before validation
        val cleanInput = loginInput.trim()
        // Surrounding whitespace is removed from the password as well, so a password sent with
        // leading or trailing spaces arrives without them.
        val cleanPassword = passwordInput.trim()

        if (cleanInput.isEmpty()) {
            val userMsg = "Please enter your email or Internship ID."
            Log.e("Login", "Login validation error: email/ID input is empty")
            return Result.failure(Exception(userMsg))
        }
        if (cleanPassword.isEmpty()) {
            val userMsg = "Please enter your password."
            Log.e("Login", "Login validation error: password input is empty")
            return Result.failure(Exception(userMsg))
        }

        return try {
            // First try FormUrlEncoded
            val fieldsMap = mapOf(
                "login" to cleanInput,
                "email" to cleanInput,
                "internship_id" to cleanInput,
                "student_id" to cleanInput,
                "username" to cleanInput,
                "password" to cleanPassword
            )

            // The same identifier goes under five key names, and this same map is reused for the
            // JSON fallback.
            var response = apiService.loginForm(fieldsMap)
            // Each body can be read only once, so this string is kept and reused for logging,
            // fallback checks and parsing.
            var rawResponseBody = if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            ResponseParser.logRawResponse("auth/login.php (FormUrlEncoded)", response.code(), rawResponseBody ?: "")

            // Fall back to a JSON payload if the form request failed or returned an empty body
            if (!response.isSuccessful || rawResponseBody.isNullOrBlank()) {
                // Try JSON fallback payload
                val fallbackResponse = apiService.loginJsonRaw(fieldsMap)
                val fallbackBody = if (fallbackResponse.isSuccessful) fallbackResponse.body()?.string() else fallbackResponse.errorBody()?.string()
                ResponseParser.logRawResponse("auth/login.php (JSON)", fallbackResponse.code(), fallbackBody ?: "")

                // Keep the form response only if the fallback failed with an empty body
                if (fallbackResponse.isSuccessful || !fallbackBody.isNullOrBlank()) {
                    // The JSON result replaces the form result unless the JSON call also failed
                    // with a blank body.
                    response = fallbackResponse
                    rawResponseBody = fallbackBody
                }
            }

            val httpCode = response.code()
            val bodyString = rawResponseBody ?: ""

            // Handle HTTP error codes (authorization/validation/server)
            if (httpCode == 401 || httpCode == 403) {
                // A 401 or 403 clears any stored session before failing, even one saved by an
                // earlier login.
                sessionManager.clearSession()
                val friendlyMsg = ErrorUtils.sanitizeLoginError(null, bodyString, httpCode)
                return Result.failure(Exception(friendlyMsg))
            }

            // Anything but a 200 with a body is treated as an error
            if (httpCode != 200 || bodyString.isEmpty()) {
                // Codes such as 201 or 204 also land in this branch. For 5xx the raw body goes to
                // the sanitizer without any attempt to pull out "message".
                if (httpCode >= 500) {
                    val friendlyMsg = ErrorUtils.sanitizeLoginError(null, bodyString, httpCode)
                    return Result.failure(Exception(friendlyMsg))
                }
                // Prefer the server's "message" field over the raw body
                val root = try { JSONObject(bodyString) } catch (e: Exception) { null }
                val serverMsg = ResponseParser.optStringClean(root, "message") ?: bodyString
                val friendlyMsg = ErrorUtils.sanitizeLoginError(null, serverMsg, httpCode)
                return Result.failure(Exception(friendlyMsg))
            }

            // Parse the successful response
            val root = try { JSONObject(bodyString) } catch (e: Exception) { null }
            
            // Payload may sit under "data" or at the root
            val dataObj = root?.optJSONObject("data") ?: root

            // Extract token flexibly
            var token = ResponseParser.optStringClean(dataObj, "access_token", "token")
                ?: ResponseParser.optStringClean(root, "token", "access_token")
            // Lookup order is data.access_token, data.token, root.token, root.access_token, then
            // the "authorization" object inside data. The last step runs only when all the others
            // gave nothing.
            if (token.isNullOrEmpty() && dataObj?.has("authorization") == true) {
                val authObj = dataObj.optJSONObject("authorization")
                token = ResponseParser.optStringClean(authObj, "access_token", "token")
            }

            // When there is no "data" object, dataObj is root, so both lookups read the same
            // object.
            val studentProfile = ResponseParser.parseStudentProfileFromObject(dataObj) 
                ?: ResponseParser.parseStudentProfileFromObject(root)

            // Cache student profile responses in memory
            if (studentProfile != null) {
                // The cached profile is only ever replaced, never cleared. A login whose response
                // has no profile keeps the previous value.
                _studentProfile.value = studentProfile
            }

            // Extract gating flags
            val dashboardUnlocked = ResponseParser.optBooleanClean(dataObj, "dashboard_unlocked")
                ?: ResponseParser.optBooleanClean(root, "dashboard_unlocked")
            // Each flag prefers the "data" object over the root and stays null when neither has
            // it.
            val paymentRequired = ResponseParser.optBooleanClean(dataObj, "payment_required")
                ?: ResponseParser.optBooleanClean(root, "payment_required")
            val nextScreen = ResponseParser.optStringClean(dataObj, "next_screen")
                ?: ResponseParser.optStringClean(root, "next_screen")
            val canAttemptPayment = ResponseParser.optBooleanClean(dataObj, "can_attempt_payment")
                ?: ResponseParser.optBooleanClean(root, "can_attempt_payment")
            val paymentAction = ResponseParser.optStringClean(dataObj, "payment_action")
                ?: ResponseParser.optStringClean(root, "payment_action")
            val paymentMessage = ResponseParser.optStringClean(dataObj, "payment_message")
                ?: ResponseParser.optStringClean(root, "payment_message")

            val loginData = LoginResponseData(
                accessToken = token,
                student = studentProfile,
                dashboardUnlocked = dashboardUnlocked,
                paymentRequired = paymentRequired,
                nextScreen = nextScreen,
                canAttemptPayment = canAttemptPayment,
                paymentAction = paymentAction,
                paymentMessage = paymentMessage
            )

            if (token.isNullOrEmpty()) {
                // A tokenless response counts as success only through success == true or status ==
                // "success". Nothing is saved to the session in that case.
                if (root?.optBoolean("success") == true || root?.optString("status") == "success") {
                    // Success without an access token: return the gating flags
                    Result.success(loginData)
                } else {
                    val msg = ResponseParser.optStringClean(root, "message")
                    val friendlyMsg = ErrorUtils.sanitizeLoginError(null, msg, httpCode)
                    Result.failure(Exception(friendlyMsg))
                }
            } else {
                // Save session locally
                val stuEmail = studentProfile?.email ?: cleanInput
                // When the profile is missing, the typed identifier is stored as both email and
                // ID, and the name is stored as an empty string.
                val stuId = studentProfile?.displayId ?: cleanInput
                val stuName = studentProfile?.displayName ?: ""
                sessionManager.saveSession(token, stuEmail, stuId, stuName, rememberMe)
                Result.success(loginData)
            }
        } catch (e: Exception) {
            // Network, HTTP-client and parsing exceptions all end here and are turned into a
            // user-facing message.
            val friendlyMsg = ErrorUtils.sanitizeLoginError(e)
            Result.failure(Exception(friendlyMsg))
        }
    }

}
