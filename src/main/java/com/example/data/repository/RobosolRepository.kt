/*
 * Wraps the student backend's HTTP API for an Android client. Each suspend method calls the
 * Retrofit service, reads the raw body text once, logs it through ResponseParser and turns it into
 * a Result whose failure carries a user-facing message. Many calls try more than one route: form
 * then JSON, or a primary path then a second path on 404 or on failure. Each method has its own
 * rule for which reply it keeps. Two pieces of state are shared. SessionManager is filled by login
 * and login-OTP verification, and several reads clear it on HTTP 401. An in-memory StateFlow of
 * the student profile is overwritten or patched by login, dashboard, profile and payment calls.
 * getWebviewSession always calls createPaymentOrder before it asks for the payment URL.
 */
package com.example.data.repository

import android.util.Log
import com.example.data.local.SessionManager
import com.example.data.model.CertificateAccessResponse
import com.example.data.model.CertificateItem
import com.example.data.model.CreateOrderData
import com.example.data.model.DashboardData
import com.example.data.model.DomainItem
import com.example.data.model.ForgotPasswordSendOtpResponse
import com.example.data.model.ForgotPasswordVerifyOtpResponse
import com.example.data.model.LoginOtpSendResponse
import com.example.data.model.LoginResponseData
import com.example.data.model.NotificationItem
import com.example.data.model.PaymentStatusData
import com.example.data.model.QuizData
import com.example.data.model.QuizResultData
import com.example.data.model.RegisterResponse
import com.example.data.model.RegistrationPhotoData
import com.example.data.model.ResetPasswordResponse
import com.example.data.model.StudentProfile
import com.example.data.model.SubmitQuizRequest
import com.example.data.model.TaskItem
import com.example.data.model.VerifyOrderData
import com.example.data.model.VerifyRegistrationOtpResponse
import com.example.data.model.VideoItem
import com.example.data.model.VideosResponse
import com.example.data.remote.OtpApiException
import com.example.data.remote.ResponseParser
import com.example.data.remote.RobosolApiService
import com.example.util.ErrorUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response
import java.io.File
import java.io.IOException

/**
 * apiService is a public property, so callers can reach the raw service directly, while
 * sessionManager is only touched through the methods below.
 */
class RobosolRepository(
    val apiService: RobosolApiService,
    private val sessionManager: SessionManager
) {
    /**
     * Last known student profile, null until a login, dashboard or profile response supplies one.
     * Writers either replace it outright or copy it with changed status, payment or domain fields.
     * No method here sets it back to null, not logout and not a 401.
     */
    private val _studentProfile = MutableStateFlow<StudentProfile?>(null)
    /**
     * Read-only view for observers. StateFlow compares by equality, so assigning a profile equal
     * to the current one emits nothing new.
     */
    val studentProfileFlow: StateFlow<StudentProfile?> = _studentProfile.asStateFlow()

    /**
     * Returns [defaultMsg] for blank text, and a generic message instead of raw
     * JSON parser error details.
     */
    private fun sanitizeUserError(rawError: String?, defaultMsg: String): String {
        // A null or blank input, such as an exception whose message is null, yields defaultMsg
        // unchanged.
        if (rawError.isNullOrBlank()) return defaultMsg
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
        // The password is trimmed too, so "  secret " is sent as "secret". Spaces at either end of
        // a real password are dropped before the request.
        val cleanPassword = passwordInput.trim()

        // Both checks return before any network call, so a validation failure never touches the
        // stored session.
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

        // Everything from here on runs inside one try. An exception from either request or from a
        // parser ends in ErrorUtils.sanitizeLoginError(e) at the bottom.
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

            // The same map goes to both attempts. The trimmed input travels under five identifier
            // keys next to the password.
            var response = apiService.loginForm(fieldsMap)
            // An OkHttp ResponseBody can be read only once. The text is therefore captured here
            // and reused for logging, parsing and error messages instead of reading the body
            // again.
            var rawResponseBody = if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            ResponseParser.logRawResponse("auth/login.php (FormUrlEncoded)", response.code(), rawResponseBody ?: "")

            // Fall back to a JSON payload if the form request failed or returned an empty body
            if (!response.isSuccessful || rawResponseBody.isNullOrBlank()) {
                // Try JSON fallback payload
                val fallbackResponse = apiService.loginJsonRaw(fieldsMap)
                // The fallback body is read from the success or error body depending on its own
                // status, just like the first attempt.
                val fallbackBody = if (fallbackResponse.isSuccessful) fallbackResponse.body()?.string() else fallbackResponse.errorBody()?.string()
                ResponseParser.logRawResponse("auth/login.php (JSON)", fallbackResponse.code(), fallbackBody ?: "")

                // Keep the form response only if the fallback failed with an empty body
                if (fallbackResponse.isSuccessful || !fallbackBody.isNullOrBlank()) {
                    // Swap rule, for example: the form call returns 500 with HTML. If the JSON
                    // call then returns 404 with an empty body, the 500 and its HTML stay. If it
                    // returns 422 with {"message":...}, that reply replaces the first one.
                    response = fallbackResponse
                    rawResponseBody = fallbackBody
                }
            }

            // From here on httpCode and bodyString describe whichever of the two replies was kept.
            val httpCode = response.code()
            val bodyString = rawResponseBody ?: ""

            // Handle HTTP error codes (authorization/validation/server)
            if (httpCode == 401 || httpCode == 403) {
                // Both 401 and 403 drop the stored session before returning, so a rejected login
                // leaves no token behind.
                sessionManager.clearSession()
                val friendlyMsg = ErrorUtils.sanitizeLoginError(null, bodyString, httpCode)
                return Result.failure(Exception(friendlyMsg))
            }

            // Anything but a 200 with a body is treated as an error
            if (httpCode != 200 || bodyString.isEmpty()) {
                // For 5xx the raw body goes straight to ErrorUtils without looking for a message
                // field, for example a 503 with an HTML error page.
                if (httpCode >= 500) {
                    val friendlyMsg = ErrorUtils.sanitizeLoginError(null, bodyString, httpCode)
                    return Result.failure(Exception(friendlyMsg))
                }
                // Prefer the server's "message" field over the raw body
                val root = try { JSONObject(bodyString) } catch (e: Exception) { null }
                // When the body is not JSON, root is null and the whole body becomes the message.
                // A 422 whose body is plain "Invalid password" passes that text on.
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
            // Third place to look for the token. For example
            // {"data":{"authorization":{"access_token":"x"}}} yields "x" after the data-level and
            // root-level lookups have found nothing.
            if (token.isNullOrEmpty() && dataObj?.has("authorization") == true) {
                val authObj = dataObj.optJSONObject("authorization")
                token = ResponseParser.optStringClean(authObj, "access_token", "token")
            }

            // The profile is read from the data object first and from the root second, matching
            // the token lookup.
            val studentProfile = ResponseParser.parseStudentProfileFromObject(dataObj) 
                ?: ResponseParser.parseStudentProfileFromObject(root)

            // Cache student profile responses in memory
            if (studentProfile != null) {
                // Only a parsed profile overwrites the cache. A login reply without one leaves
                // whatever profile was cached before.
                _studentProfile.value = studentProfile
            }

            // Extract gating flags
            val dashboardUnlocked = ResponseParser.optBooleanClean(dataObj, "dashboard_unlocked")
                ?: ResponseParser.optBooleanClean(root, "dashboard_unlocked")
            // Each gating value prefers the data object and falls back to the root. It stays null
            // when neither has the key, so callers cannot tell an absent flag from one the server
            // left out.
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

            // The result object is built before the token check, so both success paths below
            // return the same gating flags.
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

            // Without a token, success depends only on a JSON "success" of true or a "status" of
            // exactly "success" (case-sensitive). For example
            // {"status":"success","data":{"payment_required":true}} succeeds, but no session is
            // saved.
            if (token.isNullOrEmpty()) {
                if (root?.optBoolean("success") == true || root?.optString("status") == "success") {
                    // Success without an access token: return the gating flags
                    Result.success(loginData)
                } else {
                    // The message may be null here, for example for a 200 whose body is not JSON.
                    // ErrorUtils then receives null alongside the HTTP code.
                    val msg = ResponseParser.optStringClean(root, "message")
                    val friendlyMsg = ErrorUtils.sanitizeLoginError(null, msg, httpCode)
                    Result.failure(Exception(friendlyMsg))
                }
            } else {
                // Save session locally
                val stuEmail = studentProfile?.email ?: cleanInput
                val stuId = studentProfile?.displayId ?: cleanInput
                val stuName = studentProfile?.displayName ?: ""
                // rememberMe is passed through exactly as the caller gave it.
                sessionManager.saveSession(token, stuEmail, stuId, stuName, rememberMe)
                Result.success(loginData)
            }
        } catch (e: Exception) {
            // Network failures and any other thrown exception are turned into a login-specific
            // message by ErrorUtils, not by sanitizeUserError.
            val friendlyMsg = ErrorUtils.sanitizeLoginError(e)
            Result.failure(Exception(friendlyMsg))
        }
    }

    suspend fun logout(): Result<Unit> {
        return try {
            // The logout reply is not examined. Any HTTP status, including an error, still leads
            // to clearing the local session.
            apiService.logout()
            sessionManager.clearSession()
            Result.success(Unit)
        } catch (e: Exception) {
            // Even when the request throws, the session is cleared and success is returned, so
            // logout never reports failure.
            sessionManager.clearSession()
            Result.success(Unit)
        }
    }

    // Calls every endpoint in turn; any failure is only logged.
    suspend fun inspectAllEndpoints() {
        // Each call returns a Result whose value is discarded. Side effects still happen: a 401
        // from any of them clears the session, and the dashboard and profile calls rewrite the
        // cached profile. getQuiz runs with a null level.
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
        // All dashboard work is inside this try. Any exception, including parser errors, ends as a
        // sanitized message with the dashboard default.
        return try {
            val response = apiService.getDashboardRaw()
            // orEmpty turns a missing body into "", so the later emptiness check and JSON parse
            // work on a non-null string.
            val rawBody = if (response.isSuccessful) {
                response.body()?.string().orEmpty()
            } else {
                response.errorBody()?.string().orEmpty()
            }
            ResponseParser.logRawResponse("student/dashboard.php", response.code(), rawBody)

            // Only 401 ends the session. A 403 is handled further down as a locked account.
            if (response.code() == 401) {
                sessionManager.clearSession()
                return Result.failure(Exception("Session expired. Please log in again."))
            }

            // A body that is not JSON gives a null root and a null dataObj, and both lookups below
            // then start from null.
            val root = try { JSONObject(rawBody) } catch (e: Exception) { null }
            val dataObj = root?.let { it.optJSONObject("data") ?: it }

            // Key order is redirect_to then redirect inside data, then the same two keys at the
            // root. Account status follows the same order with account_status then status.
            val redirectTo = ResponseParser.optStringClean(dataObj, "redirect_to", "redirect")
                ?: ResponseParser.optStringClean(root, "redirect_to", "redirect")
            val accountStatus = ResponseParser.optStringClean(dataObj, "account_status", "status")
                ?: ResponseParser.optStringClean(root, "account_status", "status")

            // A rejected account, a payment redirect or HTTP 403 locks access.
            val isRejected = accountStatus.equals("Rejected", ignoreCase = true) ||
                    redirectTo.equals("payment", ignoreCase = true) ||
                    response.code() == 403

            // The lock check runs before the success check, so a 403 body is still read. For
            // example, a 403 whose body is only {"message":"..."} counts as rejected even without
            // any status field.
            if (isRejected) {
                // An existing cached profile keeps all its fields and only its status becomes
                // "Rejected".
                val cur = _studentProfile.value
                if (cur != null) {
                    _studentProfile.value = cur.copy(status = "Rejected")
                } else {
                    // With nothing cached, the profile is parsed from the locked reply. If that
                    // parse yields null, the flow stays null and only the failure is returned.
                    val parsed = ResponseParser.parseStudentProfileFromObject(dataObj)
                        ?: ResponseParser.parseStudentProfileFromObject(root)
                    parsed?.let { _studentProfile.value = it.copy(status = "Rejected") }
                }
                return Result.failure(Exception("Your account access has been locked. Complete the payment to continue."))
            }

            // Reached only when the account is not locked. Other non-2xx codes, such as 500, or an
            // empty 2xx body report the server's message or the default.
            if (!response.isSuccessful || rawBody.isEmpty()) {
                val msg = ResponseParser.optStringClean(root, "message") ?: "Unable to load dashboard data."
                return Result.failure(Exception(msg))
            }

            // parseDashboard reads the raw text again instead of reusing root, so it sees the
            // whole body and not just the data object.
            val parsedData = ResponseParser.parseDashboard(rawBody)
            val parsedProfile = parsedData.student
            if (parsedProfile != null) {
                _studentProfile.value = parsedProfile
                // The session's stored name, ID and email follow the freshest dashboard profile. A
                // missing email is stored as "".
                sessionManager.updateStudentInfo(
                    parsedProfile.displayName,
                    parsedProfile.displayId,
                    parsedProfile.email ?: ""
                )
            }

            // String?.equals is null-safe: a missing profile or status compares false. This
            // catches a "Rejected" status that only the parsed profile carries and that the root
            // lookup above missed.
            if (parsedProfile?.status.equals("Rejected", ignoreCase = true)) {
                return Result.failure(Exception("Your account access has been locked. Complete the payment to continue."))
            }

            Result.success(parsedData)
        } catch (e: Exception) {
            // Exceptions, including ones thrown by parseDashboard, become the dashboard default or
            // a passed-through exception text.
            Result.failure(Exception(sanitizeUserError(e.message, "Failed to connect to dashboard service.")))
        }
    }

    suspend fun getProfile(): Result<StudentProfile> {
        // Shared fallback for both error branches below. The outer catch uses its own wording
        // instead.
        val defaultMsg = "Failed to load student profile."
        return try {
            val response = apiService.getProfileRaw()
            // The elvis operator turns a missing body into "", so every later check sees a
            // non-null string.
            val bodyStr = if (response.isSuccessful) {
                response.body()?.string() ?: ""
            } else {
                response.errorBody()?.string() ?: ""
            }
            ResponseParser.logRawResponse("student/profile.php", response.code(), bodyStr)

            // The session is cleared before any parsing, so even a 401 with an unreadable body
            // logs the user out.
            if (response.code() == 401) {
                sessionManager.clearSession()
                return Result.failure(Exception("Session expired. Please log in again."))
            }

            // Success needs both a 2xx code and a non-empty body. A 204 with no content falls to
            // the error branch and yields defaultMsg.
            if (response.isSuccessful && bodyStr.isNotEmpty()) {
                // This parse is not guarded. A 2xx body that is not JSON throws into the outer
                // catch, and the exception text then goes through sanitizeUserError.
                val root = JSONObject(bodyStr)
                // The profile may be wrapped in "data" or sit at the top level.
                val dataObj = root.optJSONObject("data") ?: root
                // The data-wrapped object is tried first. If it gives no profile, the root itself
                // is parsed.
                var prof = ResponseParser.parseStudentProfileFromObject(dataObj)
                if (prof == null) {
                    prof = ResponseParser.parseStudentProfileFromObject(root)
                }
                if (prof != null) {
                    _studentProfile.value = prof
                    // The cache and the session's name, ID and email are updated together on every
                    // successful profile read.
                    sessionManager.updateStudentInfo(prof.displayName, prof.displayId, prof.email ?: "")
                    Result.success(prof)
                } else {
                    Result.failure(Exception("Profile information is not available."))
                }
            } else {
                // Starts from the default and only replaces it when the error body is JSON with a
                // message.
                var errorMsg = defaultMsg
                try {
                    // An empty error body makes JSONObject throw. The empty catch then keeps
                    // defaultMsg, for example for a 500 with no content.
                    val root = JSONObject(bodyStr)
                    errorMsg = ResponseParser.optStringClean(root, "message") ?: defaultMsg
                } catch (e: Exception) {
                    // Ignore
                }
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Result.failure(Exception(sanitizeUserError(e.message, "Unable to load profile data.")))
        }
    }

    suspend fun getVideosResponse(): Result<VideosResponse> {
        val defaultMsg = "Unable to fetch lessons."
        // Audit log that marks the request. The response is logged separately below.
        Log.d("QuizSubmitAudit", "GET videos")
        return try {
            val response = apiService.getVideosRaw()
            val bodyStr = if (response.isSuccessful) {
                // The bytes are decoded as UTF-8 explicitly. OkHttp's string() would follow the
                // charset declared in Content-Type instead.
                response.body()?.bytes()?.let { String(it, Charsets.UTF_8) } ?: ""
            } else {
                response.errorBody()?.bytes()?.let { String(it, Charsets.UTF_8) } ?: ""
            }
            ResponseParser.logRawResponse("student/videos.php", response.code(), bodyStr)

            // Same session-expiry rule as the other student reads: any 401 clears the session
            // before the body is looked at.
            if (response.code() == 401) {
                sessionManager.clearSession()
                return Result.failure(Exception("Session expired. Please log in again."))
            }

            if (response.isSuccessful && bodyStr.isNotEmpty()) {
                // The whole VideosResponse is returned, including the separate explicit video,
                // which getVideos later drops.
                val videosResp = ResponseParser.parseVideosResponse(bodyStr)
                Log.d("RobosolRepo", "GET /student/videos.php HTTP Status: ${response.code()}")
                Log.d("RobosolRepo", "Raw Videos JSON: $bodyStr")
                
                // Logging only: explicitVideo and each listed video are written field by field,
                // and the result is unchanged.
                videosResp.explicitVideo?.let { v ->
                    Log.d("RobosolRepo", "Explicit Video -> id: ${v.id}, domain: ${v.domain}, level: ${v.level}, title: ${v.title}, status: ${v.status}")
                }
                videosResp.videos.forEach { v ->
                    Log.d("RobosolRepo", "Video -> id: ${v.id}, domain: ${v.domain}, level: ${v.level}, title: ${v.title}, status: ${v.status}")
                }
                
                Result.success(videosResp)
            } else {
                // Error message: the JSON "message" when present, otherwise defaultMsg. Non-JSON
                // and empty bodies are swallowed by the empty catch.
                var errorMsg = defaultMsg
                try {
                    val root = JSONObject(bodyStr)
                    errorMsg = ResponseParser.optStringClean(root, "message") ?: defaultMsg
                } catch (e: Exception) {}
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            // Parser or network exceptions land here with the lessons default.
            Result.failure(Exception(sanitizeUserError(e.message, "Could not fetch lessons.")))
        }
    }

    suspend fun getVideos(): Result<List<VideoItem>> {
        // Result.map changes only a success into the plain video list. A failure passes through
        // with its original exception, including the "Session expired" one.
        return getVideosResponse().map { it.videos }
    }

    suspend fun getQuiz(level: Int? = null): Result<QuizData> {
        // A null level is passed to getQuizRaw unchanged, and the log line then shows
        // "level=null".
        Log.d("QuizSubmitAudit", "GET quiz level=$level")
        return try {
            val response: Response<ResponseBody> = apiService.getQuizRaw(level)

            // The body is picked from the success or error side and read once. A missing body
            // becomes "".
            val responseBody =
                (if (response.isSuccessful) response.body() else response.errorBody())
                    ?.string().orEmpty()

            ResponseParser.logRawResponse("student/quiz.php?level=$level", response.code(), responseBody)

            // A 401 fails with the typed QuizAuthException, not a plain Exception, so callers can
            // tell expiry apart from other quiz errors.
            if (response.code() == 401) {
                sessionManager.clearSession()
                return Result.failure(QuizAuthException("Session expired. Please log in again."))
            }

            // Any non-empty 2xx body goes to parseQuizData. A parse failure there drops into the
            // generic catch at the bottom.
            if (response.isSuccessful && responseBody.isNotEmpty()) {
                return Result.success(ResponseParser.parseQuizData(responseBody))
            }

            // An empty or non-JSON body gives null, and the message then falls back to "Unable to
            // load active quiz.".
            val errJson = try {
                responseBody.let { JSONObject(it) }
            } catch (_: Exception) {
                null
            }
            val msg = ResponseParser.optStringClean(errJson, "message") ?: "Unable to load active quiz."

            // Map the server's message to a typed quiz failure by status code and keywords.
            when (response.code()) {
                // Matching is case-insensitive. "Please complete the video first" gives
                // QuizVideoIncompleteException, while "Quiz locked until payment" gives
                // QuizLockedException.
                403 -> when {
                    msg.contains("complete", ignoreCase = true) ||
                        msg.contains("video", ignoreCase = true) ||
                        msg.contains("lesson", ignoreCase = true) ->
                        Result.failure(QuizVideoIncompleteException(msg))
                    else -> Result.failure(QuizLockedException(msg))
                }
                // Order matters here. "No questions found for level 2" hits "level" first and
                // gives QuizNotAvailableException. Only a text such as "Questions missing" reaches
                // the QuizNoQuestionsException branch.
                404 -> when {
                    msg.contains("no quiz", ignoreCase = true) ||
                        msg.contains("not available", ignoreCase = true) ||
                        msg.contains("level", ignoreCase = true) ->
                        Result.failure(QuizNotAvailableException(msg))
                    // Reached only when none of the three phrases above matched. Every other 404
                    // also ends as QuizNotAvailableException.
                    msg.contains("question", ignoreCase = true) ->
                        Result.failure(QuizNoQuestionsException(msg))
                    else -> Result.failure(QuizNotAvailableException(msg))
                }
                else -> Result.failure(Exception(msg))
            }
        } catch (e: QuizVideoIncompleteException) {
            // Typed quiz exceptions that escape the try are returned unchanged, so their type
            // survives. These catches must stay above the general Exception catch, which would
            // otherwise take them.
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
            // Every other exception keeps no type and gets a sanitized message with the quiz
            // default.
            Result.failure(Exception(sanitizeUserError(e.message, "Could not fetch quiz questions.")))
        }
    }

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
        // In the JSON map a null videoId or domain becomes an empty string, and completed is
        // always "1". The form attempts pass the nullable values to the service as they are.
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
            // The body is read once, and the same success-or-blank test guards each following
            // attempt.
            var responseBody = if (response.isSuccessful)
                response.body()?.string() else response.errorBody()?.string()
            ResponseParser.logRawResponse(
                "student/complete-video.php (Form)",
                response.code(), responseBody ?: ""
            )

            // ATTEMPT 2: complete-video.php — JSON body (fallback if form fails)
            if (!response.isSuccessful || responseBody.isNullOrBlank()) {
                // Example trace: form returns 404 and the JSON call returns 200 with an empty
                // body. video-progress then returns 500, and complete-lecture returns 200 with
                // {"success":true}. The method reports success from that fourth reply.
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
                // The trailing 1 is passed positionally to updateVideoProgressForm along with the
                // id, level and domain.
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
                // Last route. Whatever it returns is judged below even if it failed too.
                response = apiService.completeLectureForm(videoId, level, domain)
                responseBody = if (response.isSuccessful)
                    response.body()?.string() else response.errorBody()?.string()
                ResponseParser.logRawResponse(
                    "student/complete-lecture.php (Form)",
                    response.code(), responseBody ?: ""
                )
            }

            // Only the last response is judged. An earlier success stops the chain, so this is the
            // first reply that was successful and non-blank.
            if (response.isSuccessful && !responseBody.isNullOrBlank()) {
                // A body that is not JSON counts as success
                val json = try { JSONObject(responseBody) } catch (e: Exception) { null }
                // optBoolean defaults to true, so JSON without a success key counts as done.
                // {"success":false,"message":"Already done"} gives a failure carrying "Already
                // done".
                val success = json?.optBoolean("success", true) ?: true
                if (success) {
                    Result.success(true)
                } else {
                    val msg = ResponseParser.optStringClean(json, "message")
                        ?: "Failed to mark video completed."
                    Result.failure(Exception(msg))
                }
            } else {
                // A failed or blank final reply and any thrown exception, including a network
                // error, end with the same fixed message.
                Result.failure(
                    Exception("A backend API endpoint is required to mark a video as completed.")
                )
            }
        } catch (e: Exception) {
            Result.failure(
                Exception("A backend API endpoint is required to mark a video as completed.")
            )
        }
    }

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
            // The quiz id goes through its string form. "12" and 12 give 12, while "abc", null and
            // 3.0 (text "3.0") all give 1. Each answer value is upper-cased, so "b" is sent as
            // "B", and keys are kept.
            val request = SubmitQuizRequest(
                parsedQuizId,
                answers.mapValues { it.value.uppercase() }
            )
            // The request has no 401 handling. An expired session appears only as the error
            // message below, and the stored session is kept.
            val response = apiService.submitQuizRaw(request)
            val bodyString = if (response.isSuccessful) {
                response.body()?.string().orEmpty()
            } else {
                response.errorBody()?.string().orEmpty()
            }
            ResponseParser.logRawResponse("student/submit-quiz.php", response.code(), bodyString)

            // A non-empty 2xx body is parsed as the quiz result. A parse exception goes to the
            // catch below.
            if (response.isSuccessful && bodyString.isNotEmpty()) {
                val parsed = ResponseParser.parseQuizResult(bodyString)
                Result.success(parsed)
            } else {
                // A JSON error without a message gives "Quiz submission failed.". An empty or
                // non-JSON body makes JSONObject throw and gives the save-failure text instead.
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
            // Connection-like failures get their own wording. An IOException does, and so does any
            // message that contains "network" or "connect" in any case, such as "Failed to connect
            // to host".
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
            // orEmpty applies to the result of the whole if, so both branches end as a non-null
            // string.
            val rawBody = if (response.isSuccessful) {
                response.body()?.string()
            } else {
                response.errorBody()?.string()
            }.orEmpty()

            ResponseParser.logRawResponse("student/tasks.php", response.code(), rawBody)

            // A 401 clears the session before any parsing or error-message lookup.
            if (response.code() == 401) {
                sessionManager.clearSession()
                return Result.failure(Exception("Session expired. Please log in again."))
            }

            // An empty 2xx body is treated like an HTTP error, and for an empty body the
            // JSONObject parse throws and the default message is used.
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

            // The full body goes to parseTasks. The log loop below only prints the parsed fields
            // and changes nothing.
            val tasks = ResponseParser.parseTasks(rawBody)
            tasks.forEach { task: TaskItem ->
                Log.d(
                    "RobosolRepo",
                    "Task -> id: ${task.id}, title: ${task.title}, rawStatus: ${task.status}, normStatus: ${task.normalizedStatus}, marks: ${task.marks}/${task.maximumMarks}, remarks: ${task.remarks}, submittedAt: ${task.submissionDate}"
                )
            }
            // An empty task list is still a success. Only HTTP errors, empty bodies and exceptions
            // fail.
            Result.success(tasks)
        } catch (e: Exception) {
            // Parser exceptions from parseTasks end here with the tasks default.
            Result.failure(Exception(sanitizeUserError(e.message, "Could not fetch tasks.")))
        }
    }

    suspend fun submitTask(
        taskId: String,
        submissionText: String,
        file: File? = null
    ): Result<Unit> {
        return try {
            // The multipart route is used only for a non-null file that exists on disk. A missing
            // file silently falls back to the text-only form.
            val response = if (file != null && file.exists()) {
                // The task id and text travel as text/plain parts. The file is sent under the part
                // name "file" with its own name and application/octet-stream, whatever its
                // extension.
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

            // The body is read only for logging and for an error message. A successful body is
            // never parsed.
            val bodyString = if (response.isSuccessful) {
                response.body()?.string().orEmpty()
            } else {
                response.errorBody()?.string().orEmpty()
            }
            ResponseParser.logRawResponse("student/submit-task.php", response.code(), bodyString)
            // Any 2xx counts as submitted, whatever the body says. There is no special 401
            // handling, so an expired session only yields a failure message.
            if (response.isSuccessful) Result.success(Unit)
            else {
                // A JSON error body supplies its message. A JSON body without one, and a non-JSON
                // or empty body, give "Task submission failed.".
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
            // Network and other thrown errors share the same default through sanitizeUserError.
            Result.failure(Exception(sanitizeUserError(e.message, "Task submission failed.")))
        }
    }

    /**
     * Each call returns a Result and never throws, and any 401 response clears the stored session.
     */
    // Certificate Access
    suspend fun getCertificateAccess(): Result<CertificateAccessResponse> {
        try {
            var response = apiService.getCertificateAccessApiRaw()
            
            // Fall back to the student endpoint when the API endpoint is missing or fails
            if (response.code() == 404 || !response.isSuccessful) {
                // A non-2xx primary reply triggers the student route, but that reply is kept only
                // if it succeeds. For example, a primary 401 with a failing fallback keeps the
                // 401, and the session is cleared below.
                val fallbackResponse = apiService.getCertificateAccessStudentRaw()
                if (fallbackResponse.isSuccessful) {
                    response = fallbackResponse
                }
            }

            // The elvis applies after the if, so a missing success or error body both end as "".
            val bodyString = if (response.isSuccessful) {
                response.body()?.string()
            } else {
                response.errorBody()?.string()
            } ?: ""

            // The same label is logged whichever of the two endpoints actually answered.
            ResponseParser.logRawResponse("certificate-access.php", response.code(), bodyString)

            if (response.code() == 401) {
                sessionManager.clearSession()
                return Result.failure(Exception("Session expired. Please log in again."))
            }

            // An empty body makes JSONObject throw, so the fixed default is used. The same applies
            // to a JSON body without a message.
            if (!response.isSuccessful || bodyString.isEmpty()) {
                val msg = try {
                    JSONObject(bodyString).let { ResponseParser.optStringClean(it, "message") } ?: "Unable to fetch certificate access ticket."
                } catch (e: Exception) {
                    "Unable to fetch certificate access ticket."
                }
                return Result.failure(Exception(msg))
            }

            // Any body that reaches the parser is passed to it whole. Parser exceptions go to the
            // catch with the access-service default.
            val parsed = ResponseParser.parseCertificateAccess(bodyString)
            return Result.success(parsed)
        } catch (e: Exception) {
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
                    // The let runs only after a successful parse. The elvis then covers a JSON
                    // error that has no message field.
                    JSONObject(bodyString).let { ResponseParser.optStringClean(it, "message") } ?: "Unable to fetch certificates."
                } catch (e: Exception) {
                    "Unable to fetch certificates."
                }
                return Result.failure(Exception(msg))
            }

            // A successful body is parsed into the list, and parser exceptions fall into the catch
            // below.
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
                    // Example: a 500 with {"message":"Maintenance"} gives "Maintenance", and a 500
                    // with an empty body gives "Failed to load notifications.".
                    JSONObject(bodyString).let { ResponseParser.optStringClean(it, "message") } ?: "Failed to load notifications."
                } catch (e: Exception) {
                    "Failed to load notifications."
                }
                return Result.failure(Exception(msg))
            }

            // Parsed list returned as is. An empty list is a valid success.
            val notifsList = ResponseParser.parseNotifications(bodyString)
            return Result.success(notifsList)
        } catch (e: Exception) {
            return Result.failure(Exception(sanitizeUserError(e.message, "Failed to load notifications.")))
        }
    }

    suspend fun markNotificationRead(notificationId: Any?, markAll: Boolean = false): Result<Unit> {
        try {
            // A null id is sent as "". markAll goes out as the text "true" or "false".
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
            // Success does not depend on the HTTP status. Only a thrown exception, such as a
            // network failure, gives a failure, and it keeps its original exception rather than a
            // sanitized message.
            return Result.success(Unit)
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    suspend fun getInternshipDetails(): Result<String> {
        return try {
            val response = apiService.getInternshipRaw()
            val rawResponse = if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            val rawOut = rawResponse ?: ""
            ResponseParser.logRawResponse("student/internship.php", response.code(), rawOut)
            // The raw text is returned as success even when it came from an error body. A 500 page
            // is therefore returned as a success value.
            Result.success(rawOut)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getProgressDetails(): Result<String> {
        return try {
            val response = apiService.getProgressRaw()
            val rawResponse = if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            val rawOut = rawResponse ?: ""
            ResponseParser.logRawResponse("student/progress.php", response.code(), rawOut)
            // Same contract as getInternshipDetails: whatever body arrived, success or error, is
            // the success value.
            Result.success(rawOut)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun checkHealth(): Boolean {
        return try {
            val response = apiService.checkHealth()
            // A reply that arrives is judged only by its status: 2xx is true and any other code,
            // such as 503, is false.
            response.isSuccessful
        } catch (e: Exception) {
            // A request that throws is still reported as healthy
            true
        }
    }

    suspend fun getDomains(): Result<List<DomainItem>> {
        return try {
            val primaryResponse = apiService.getDomainsApiRaw()
            // Fall back to the second endpoint when the first is missing or fails
            val response = if (primaryResponse.code() == 404 || !primaryResponse.isSuccessful) {
                // The second route is tried only after a non-2xx primary reply, and it is kept
                // only if it succeeds. Otherwise the primary error, for example a 404, supplies
                // the message.
                val fallbackResponse = apiService.getDomainsRaw()
                if (fallbackResponse.isSuccessful) fallbackResponse else primaryResponse
            } else {
                primaryResponse
            }
            val code = response.code()
            val rawResponse = if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            val rawOut = rawResponse ?: ""
            // The log label stays the same whichever route answered.
            ResponseParser.logRawResponse("auth/domains.php", code, rawOut)

            // A non-empty 2xx body is parsed into domain items. An empty success body counts as a
            // failure with the default message.
            if (response.isSuccessful && rawOut.isNotEmpty()) {
                val items = ResponseParser.parseDomains(rawOut)
                Result.success(items)
            } else {
                val errorMsg = try {
                    val root = JSONObject(rawOut)
                    ResponseParser.optStringClean(root, "message") ?: "Unable to load internship domains."
                } catch (e: Exception) {
                    "Unable to load internship domains."
                }
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Result.failure(Exception(sanitizeUserError(e.message, "Failed to connect to domain service.")))
        }
    }

    // Submits a student registration, trying each endpoint variant in turn until one succeeds.
    suspend fun registerStudent(
        params: Map<String, String>,
        photoData: RegistrationPhotoData
    ): Result<RegisterResponse> {
        return try {
            // Attempt 1: Multipart key 'profile_photo'
            val parts = mutableListOf<MultipartBody.Part>()
            // With no photo bytes no file part is added at all. With bytes, both parts share one
            // ByteArray request body, which can be written more than once.
            if (photoData.bytes.isNotEmpty()) {
                val requestFile = photoData.bytes.toRequestBody(photoData.mimeType.toMediaTypeOrNull())
                parts.add(MultipartBody.Part.createFormData("profile_photo", photoData.fileName, requestFile))
                // Also add key 'photo'
                parts.add(MultipartBody.Part.createFormData("photo", photoData.fileName, requestFile))
            }

            // Each text field is trimmed and added as a plain form part after the photo parts.
            for ((key, value) in params) {
                parts.add(MultipartBody.Part.createFormData(key, value.trim()))
            }

            // Try the fallback routes in turn until one succeeds; a fallback that fails without
            // a JSON answer keeps the previous response, one with a JSON answer replaces it
            var response = apiService.registerApiMultipart(parts)
            // rawCode is kept alongside response and rawBody, so all three always describe the
            // same adopted reply.
            var rawCode = response.code()
            var rawBody = if (response.isSuccessful) response.body()?.string() ?: "" else response.errorBody()?.string() ?: ""
            ResponseParser.logRawResponse("api/auth/register.php (Multipart)", rawCode, rawBody)
            // The first route counts as done only for a 2xx whose body is JSON. A 200 HTML page
            // still sends the request on to the next route.
            var isSuccess = response.isSuccessful && ResponseParser.isJsonResponse(rawBody)
            
            if (!isSuccess) {
                // The same parts list is sent again to the non-api path. The byte-array bodies let
                // it be written a second time.
                val fb = apiService.registerMultipart(parts)
                val fbCode = fb.code()
                val fbBody = if (fb.isSuccessful) fb.body()?.string() ?: "" else fb.errorBody()?.string() ?: ""
                ResponseParser.logRawResponse("auth/register.php (Multipart)", fbCode, fbBody)
                // A fallback replaces the kept reply when it succeeded or answered with JSON. For
                // example, a 422 with {"message":...} is adopted, but a 500 HTML page is not, and
                // the previous reply stays.
                if (fb.isSuccessful || ResponseParser.isJsonResponse(fbBody)) {
                    response = fb
                    rawCode = fbCode
                    rawBody = fbBody
                    // From the second route on, success needs only a 2xx code and no longer a JSON
                    // body. A failed but adopted JSON reply leaves isSuccess false, so the next
                    // route still runs.
                    isSuccess = fb.isSuccessful
                }
            }
            
            if (!isSuccess) {
                val fb = apiService.registerApiForm(params)
                val fbCode = fb.code()
                val fbBody = if (fb.isSuccessful) fb.body()?.string() ?: "" else fb.errorBody()?.string() ?: ""
                ResponseParser.logRawResponse("api/auth/register.php (FormUrlEncoded)", fbCode, fbBody)
                if (fb.isSuccessful || ResponseParser.isJsonResponse(fbBody)) {
                    response = fb
                    rawCode = fbCode
                    rawBody = fbBody
                    isSuccess = fb.isSuccessful
                }
            }
            
            if (!isSuccess) {
                val fb = apiService.registerForm(params)
                val fbCode = fb.code()
                val fbBody = if (fb.isSuccessful) fb.body()?.string() ?: "" else fb.errorBody()?.string() ?: ""
                ResponseParser.logRawResponse("auth/register.php (FormUrlEncoded)", fbCode, fbBody)
                if (fb.isSuccessful || ResponseParser.isJsonResponse(fbBody)) {
                    response = fb
                    rawCode = fbCode
                    rawBody = fbBody
                    isSuccess = fb.isSuccessful
                }
            }
            
            if (!isSuccess) {
                val fb = apiService.registerApiJson(params)
                val fbCode = fb.code()
                val fbBody = if (fb.isSuccessful) fb.body()?.string() ?: "" else fb.errorBody()?.string() ?: ""
                ResponseParser.logRawResponse("api/auth/register.php (JSON)", fbCode, fbBody)
                if (fb.isSuccessful || ResponseParser.isJsonResponse(fbBody)) {
                    response = fb
                    rawCode = fbCode
                    rawBody = fbBody
                    isSuccess = fb.isSuccessful
                }
            }
            
            if (!isSuccess) {
                val fb = apiService.registerJson(params)
                val fbCode = fb.code()
                val fbBody = if (fb.isSuccessful) fb.body()?.string() ?: "" else fb.errorBody()?.string() ?: ""
                ResponseParser.logRawResponse("auth/register.php (JSON)", fbCode, fbBody)
                if (fb.isSuccessful || ResponseParser.isJsonResponse(fbBody)) {
                    response = fb
                    // Nothing follows this last route, so neither rawCode nor isSuccess is
                    // updated. The final check reads response.isSuccessful directly.
                    rawBody = fbBody
                }
            }

            // The kept body is parsed once, whichever route supplied it.
            val parsed = ResponseParser.parseRegisterResponse(rawBody)
            // Both the HTTP status and the parsed success flag must agree. A 200 whose JSON says
            // success false still fails with its message.
            if (response.isSuccessful && parsed.success) {
                Result.success(parsed)
            } else {
                // A missing or blank server message falls back to the generic inputs text.
                val errMessage = parsed.message?.takeIf { it.isNotBlank() } ?: "Registration failed. Please check your inputs and try again."
                Result.failure(Exception(errMessage))
            }
        } catch (e: Exception) {
            Result.failure(Exception(sanitizeUserError(e.message, "Failed to submit registration. Please try again.")))
        }
    }

    suspend fun verifyRegistrationOtp(registrationReference: String, otp: String): Result<VerifyRegistrationOtpResponse> {
        return try {
            val safeRef = registrationReference.trim()
            val safeOtp = otp.trim()
            val payload = mapOf(
                "registration_reference" to safeRef,
                "otp" to safeOtp
            )
            
            // Both the reference and the OTP are trimmed before sending, so " 123456 " is sent as
            // "123456".
            var httpResponse = apiService.verifyRegistrationOtpApiRaw(payload)
            if (httpResponse.code() == 404) {
                // Fall back to the legacy endpoint, but keep the first response if that one is missing too
                val fallbackResponse = apiService.verifyRegistrationOtpRaw(payload)
                // The second route is used only after a 404. If it also gives a failed 404, the
                // first reply stays. Any other code from it, such as a 400, replaces the first.
                if (fallbackResponse.isSuccessful || fallbackResponse.code() != 404) {
                    httpResponse = fallbackResponse
                }
            }
            val statusCode = httpResponse.code()
            // The body is trimmed before parsing and logging, so surrounding whitespace or
            // newlines do not reach the parser.
            val rawBodyString: String = if (httpResponse.isSuccessful) {
                httpResponse.body()?.string()?.trim() ?: ""
            } else {
                httpResponse.errorBody()?.string()?.trim() ?: ""
            }

            Log.d("RobosolRepository", "verifyRegistrationOtp HTTP Status: $statusCode")
            ResponseParser.logRawResponse("auth/verify-registration-otp.php", statusCode, rawBodyString)

            // The status code is passed to the parser as well, so it can shape the result for
            // non-2xx replies.
            val parsed = ResponseParser.parseVerifyRegistrationOtpResponse(rawBodyString, statusCode)

            // Success needs a 2xx and a parsed success. Everything else becomes "Invalid OTP.
            // Please try again." unless the server sent a non-blank message.
            if (httpResponse.isSuccessful && parsed.success) {
                Result.success(parsed)
            } else {
                Result.failure(Exception(parsed.message?.takeIf { it.isNotBlank() } ?: "Invalid OTP. Please try again."))
            }
        } catch (e: Exception) {
            Log.e("RobosolRepository", "verifyRegistrationOtp failed: ${e.message}", e)
            val userError = sanitizeUserError(e.message, "OTP verification failed. Please try again.")
            Result.failure(Exception(userError))
        }
    }

    suspend fun createPaymentOrder(): Result<CreateOrderData> {
        return try {
            Log.d("RobosolRepository", "create-order request started")
            // The order request carries no body from this method. Its failures are mapped by HTTP
            // status below.
            val httpResponse = apiService.createPaymentOrderRaw()
            val statusCode = httpResponse.code()
            Log.d("RobosolRepository", "create-order HTTP response code: $statusCode")

            val rawBodyString: String = if (httpResponse.isSuccessful) {
                httpResponse.body()?.string()?.trim() ?: ""
            } else {
                httpResponse.errorBody()?.string()?.trim() ?: ""
            }

            ResponseParser.logRawResponse("payment/create-order.php", statusCode, rawBodyString)

            // Parsing gets the status code too. parsed.data may be present even when the status is
            // not 200.
            val parsed = ResponseParser.parseCreateOrderResponse(rawBodyString, statusCode)
            if (parsed.data != null) {
                // Only the order id and whether a payment session id exists are logged, not the
                // session id itself.
                Log.d("RobosolRepository", "order ID received: ${parsed.data.orderId}, payment_session_id non-empty: ${!parsed.data.paymentSessionId.isNullOrBlank()}")
            }

            // Success needs exactly 200 here, so a 201 with valid data falls to the final else
            // branch and fails.
            if (statusCode == 200 && parsed.success && parsed.data != null) {
                // If unlocked, update student profile status
                if (parsed.data.dashboardUnlocked == true) {
                    // The profile is patched only if one is cached. paymentStatus becomes "Paid",
                    // and status takes the server's account status or keeps its old value.
                    val cur = _studentProfile.value
                    if (cur != null) {
                        _studentProfile.value = cur.copy(
                            paymentStatus = "Paid",
                            status = parsed.data.accountStatus ?: cur.status
                        )
                    }
                }
                Result.success(parsed.data)
            } else if (statusCode == 401) {
                // A 401 here returns a failure but does not clear the stored session, unlike the
                // student read methods.
                Result.failure(Exception("401: Authentication expired. Please log in again."))
            } else if (statusCode == 403) {
                // For 403 and 422 the server message is used whenever it is non-null. Only the
                // final branch also skips blank messages.
                Result.failure(Exception(parsed.message ?: "Access forbidden for payment creation."))
            } else if (statusCode == 422) {
                Result.failure(Exception(parsed.message ?: "Invalid request for order creation."))
            } else {
                // Other codes fall back to a message that includes the status, for example "Failed
                // to create payment order (HTTP 500).".
                Result.failure(Exception(parsed.message?.takeIf { it.isNotBlank() } ?: "Failed to create payment order (HTTP $statusCode)."))
            }
        } catch (e: Exception) {
            Log.e("RobosolRepository", "createPaymentOrder failed: ${e.message}", e)
            val userError = sanitizeUserError(e.message, "Failed to create payment order. Please check your connection.")
            Result.failure(Exception(userError))
        }
    }

    suspend fun getWebviewSession(): Result<String> {
        return try {
            Log.d("RobosolRepository", "webview-session request started")
            Log.d("RobosolRepository", "create-order request started before webview session")
            // The order call always runs first and its Result is ignored. A failed order does not
            // stop the session request, while a successful unlock can still patch the cached
            // profile.
            createPaymentOrder()
            
            Log.d("RobosolRepository", "Requesting POST /api/payment/webview-session.php")
            var httpResponse = apiService.getWebviewSessionApiRaw()
            // Only a 404 triggers the second route, and its reply is kept whatever it returns.
            if (!httpResponse.isSuccessful && httpResponse.code() == 404) {
                Log.d("RobosolRepository", "Fallback to POST payment/webview-session.php")
                httpResponse = apiService.getWebviewSessionRaw()
            }
            
            val statusCode = httpResponse.code()
            Log.d("RobosolRepository", "HTTP response code: $statusCode")

            val rawBodyString: String = if (httpResponse.isSuccessful) {
                httpResponse.body()?.string()?.trim() ?: ""
            } else {
                httpResponse.errorBody()?.string()?.trim() ?: ""
            }
            
            ResponseParser.logRawResponse("payment/webview-session.php", statusCode, rawBodyString)
            
            // The parser receives the status code. The URL is read from its data object, and
            // missing data gives a null URL.
            val parsed = ResponseParser.parseWebviewSessionResponse(rawBodyString, statusCode)
            val paymentUrl = parsed.data?.paymentUrl
            
            // Leave the session token out of the log
            Log.d("RobosolRepository", "raw payment_url returned: ${paymentUrl?.substringBefore("?token=")}")

            // Both a parsed success and a non-blank URL are needed. The full, unmasked URL is what
            // gets returned.
            if (parsed.success && !paymentUrl.isNullOrBlank()) {
                val maskedUrl = if (paymentUrl.contains("?token=")) {
                    val parts = paymentUrl.split("?token=")
                    val tokenPart = parts.getOrNull(1) ?: ""
                    // Tokens longer than 8 characters keep only their first and last four for the
                    // log, so "abcdefghijkl" logs as "abcd...ijkl". Tokens of 8 characters or
                    // fewer are logged in full.
                    val maskedToken = if (tokenPart.length > 8) {
                        "${tokenPart.take(4)}...${tokenPart.takeLast(4)}"
                    } else {
                        tokenPart
                    }
                    "${parts[0]}?token=$maskedToken"
                } else {
                    paymentUrl
                }
                Log.d("PaymentWebView", "Opening complete payment URL: $maskedUrl")
                Result.success(paymentUrl)
            } else {
                val errorMsg = parsed.message ?: "Payment URL was not returned."
                Log.e("RobosolRepository", "getWebviewSession failed: $errorMsg")
                // The failure here is an IllegalStateException, not a plain Exception. The catch
                // below passes exceptions on unchanged without sanitizing their messages.
                Result.failure(IllegalStateException(errorMsg))
            }
        } catch (e: Exception) {
            Log.e("RobosolRepository", "getWebviewSession failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    suspend fun verifyPaymentOrder(orderId: String): Result<VerifyOrderData> =
        try {
            // Only the trimmed order id is sent, under the key order_id.
            val requestBody = mapOf("order_id" to orderId.trim())
            val response = apiService.verifyPaymentOrderRaw(requestBody)
            val bodyString = (if (response.isSuccessful) response.body() else response.errorBody())?.string()?.trim() ?: ""
            ResponseParser.logRawResponse("payment/verify-order.php", response.code(), bodyString)

            val parsed = ResponseParser.parseVerifyOrderResponse(bodyString, response.code())
            val data = parsed.data

            if (response.isSuccessful && data != null) {
                // The profile is patched only when the payment is both verified and unlocks the
                // dashboard. Missing values default to "Paid" and "Approved", and with no cached
                // profile the safe call leaves the flow null.
                if (data.verified == true && data.dashboardUnlocked == true) {
                    _studentProfile.value = _studentProfile.value?.copy(
                        paymentStatus = data.paymentStatus ?: "Paid",
                        status = data.accountStatus ?: "Approved"
                    )
                }
                Result.success(data)
            } else if (response.code() == 401) {
                // This branch is reached only for a 401 without usable data. It fails with a fixed
                // message and leaves the stored session alone.
                Result.failure(Exception("401: Session expired."))
            } else {
                val errorMsg = parsed.message?.takeIf { it.isNotBlank() } ?: "Payment verification failed."
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Log.e("RobosolRepository", "verifyPaymentOrder failed: ${e.message}", e)
            Result.failure(
                Exception(sanitizeUserError(e.message, "Payment verification could not be completed."))
            )
        }

    suspend fun getPaymentStatus(): Result<PaymentStatusData> =
        try {
            val response = apiService.getPaymentStatusRaw()
            val bodyString = (if (response.isSuccessful) response.body() else response.errorBody())?.string()?.trim() ?: ""
            ResponseParser.logRawResponse("payment/payment-status.php", response.code(), bodyString)

            val parsed = ResponseParser.parsePaymentStatusResponse(bodyString, response.code())
            val data = parsed.data

            if (response.isSuccessful && data != null) {
                val current = _studentProfile.value
                if (current != null) {
                    // Each field that is null in the reply keeps its cached value. For example, a
                    // reply with only paymentStatus "Paid" leaves status and domain unchanged.
                    _studentProfile.value = current.copy(
                        paymentStatus = data.paymentStatus ?: current.paymentStatus,
                        status = data.accountStatus ?: current.status,
                        domain = data.domain ?: current.domain
                    )
                }
                Result.success(data)
            } else {
                val errorMsg = parsed.message?.takeIf { it.isNotBlank() } ?: "Failed to fetch payment status."
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Log.e("RobosolRepository", "getPaymentStatus failed: ${e.message}", e)
            Result.failure(Exception(sanitizeUserError(e.message, "Could not fetch payment status.")))
        }

    suspend fun forgotPasswordSendOtp(identity: String): Result<ForgotPasswordSendOtpResponse> =
        try {
            val trimmedIdentity = identity.trim()
            // Send the identity under several keys
            val body = mapOf(
                "identity" to trimmedIdentity,
                "email" to trimmedIdentity,
                "mobile" to trimmedIdentity,
                "email_or_mobile" to trimmedIdentity,
                "identifier" to trimmedIdentity,
                "username" to trimmedIdentity
            )
            
            Log.d("RobosolRepository", "Requesting POST /api/auth/forgot-password-send-otp.php")
            // The trimmed identity is sent under six keys, covering email, mobile and username
            // forms in one request.
            var response = apiService.forgotPasswordSendOtpApiRaw(body)
            
            // Only a 404 triggers the second path. A failed 404 from it keeps the first reply, and
            // any other code replaces it.
            if (response.code() == 404) {
                Log.d("RobosolRepository", "Fallback to POST auth/forgot-password-send-otp.php")
                val fallback = apiService.forgotPasswordSendOtpRaw(body)
                // Keep the first response if the fallback is also a 404
                if (fallback.isSuccessful || fallback.code() != 404) {
                    response = fallback
                }
            }

            val bodyString = (if (response.isSuccessful) response.body() else response.errorBody())?.string()?.trim() ?: ""
            ResponseParser.logRawResponse("auth/forgot-password-send-otp.php", response.code(), bodyString)

            val parsed = ResponseParser.parseForgotPasswordSendOtpResponse(bodyString, response.code())

            // A 2xx with a parsed success is returned. Any other reply becomes an OtpApiException
            // carrying the status code.
            if (response.isSuccessful && parsed.success) {
                Result.success(parsed)
            } else {
                val errorMsg = parsed.message?.takeIf { it.isNotBlank() } ?: "Failed to send OTP. Please check your details."
                // Timing hints prefer top-level fields and fall back to the same fields inside
                // data, so either layout reaches the caller.
                val retryAfter = parsed.retryAfter ?: parsed.data?.retryAfter
                val resendAfter = parsed.resendAfter ?: parsed.data?.resendAfter
                
                // The failure keeps the HTTP code, the retry and resend hints and the parsed data,
                // so callers can read cooldowns from it instead of from the message.
                Result.failure(
                    OtpApiException(
                        errorMsg,
                        response.code(),
                        retryAfter,
                        resendAfter,
                        parsed.data
                    )
                )
            }
        } catch (e: Exception) {
            Log.e("RobosolRepository", "forgotPasswordSendOtp failed: ${e.message}", e)
            // An OtpApiException that escapes the try is returned as is. Other exceptions lose
            // their type and get a sanitized message.
            if (e is OtpApiException) {
                Result.failure(e)
            } else {
                Result.failure(Exception(sanitizeUserError(e.message, "Failed to send OTP. Please try again.")))
            }
        }

    /**
     * Log tag used by the forgot-password verify, reset and later methods. Earlier methods write
     * the same text as a literal.
     */
    private val TAG = "RobosolRepository"

    /**
     * Verify a forgot-password OTP by POST to [RobosolApiService.forgotPasswordVerifyOtpApiRaw],
     * falling back to [RobosolApiService.forgotPasswordVerifyOtpRaw] when the first endpoint returns 404.
     */
    suspend fun forgotPasswordVerifyOtp(
        requestId: String,
        otp: String,
        identity: String
    ): Result<ForgotPasswordVerifyOtpResponse> {
        return try {
            val cleanReqId = requestId.trim()
            val cleanOtp = otp.trim()
            val cleanIdentity = identity.trim()
            // The OTP request carries the request id, the OTP and the identity, with the identity
            // repeated as email and mobile.
            val bodyMap = mapOf(
                "request_id" to cleanReqId,
                "otp" to cleanOtp,
                "identity" to cleanIdentity,
                "email" to cleanIdentity,
                "mobile" to cleanIdentity
            )

            Log.d(TAG, "Requesting POST /api/auth/forgot-password-verify-otp.php")
            var response = apiService.forgotPasswordVerifyOtpApiRaw(bodyMap)

            if (response.code() == 404) {
                Log.d(TAG, "Fallback to POST auth/forgot-password-verify-otp.php")
                val fallback = apiService.forgotPasswordVerifyOtpRaw(bodyMap)
                // The second route's reply is kept unless it is itself a failed 404. For example,
                // a 400 from it replaces the first 404.
                if (fallback.isSuccessful || fallback.code() != 404) {
                    response = fallback
                }
            }

            val statusCode = response.code()
            val rawBody = if (response.isSuccessful) {
                response.body()?.string()
            } else {
                response.errorBody()?.string()
            } ?: ""

            // The body is trimmed before logging and parsing, so stray whitespace or newlines
            // around the JSON are removed.
            val bodyString = rawBody.trim()
            ResponseParser.logRawResponse("auth/forgot-password-verify-otp.php", statusCode, bodyString)

            val verifyOtpResponse = ResponseParser.parseForgotPasswordVerifyOtpResponse(bodyString, statusCode)

            // Success needs both a 2xx and a parsed success flag. A blank or missing message falls
            // back to the invalid-OTP text.
            if (response.isSuccessful && verifyOtpResponse.success) {
                Result.success(verifyOtpResponse)
            } else {
                Result.failure(Exception(verifyOtpResponse.message?.takeIf { it.isNotBlank() } ?: "Invalid OTP. Please try again."))
            }
        } catch (e: Exception) {
            Log.e(TAG, "forgotPasswordVerifyOtp failed: ${e.message}", e)
            Result.failure(Exception(sanitizeUserError(e.message, "OTP verification failed. Please try again.")))
        }
    }

    /**
     * Reset password by POST to [RobosolApiService.resetPasswordApiRaw], falling back to
     * [RobosolApiService.resetPasswordRaw] when the first endpoint returns 404.
     * Body includes `request_id`, `otp`, dual password keys, and `identity` (also mapped to `email`/`mobile`).
     */
    suspend fun resetPassword(
        requestId: String,
        otp: String,
        password: String,
        confirmPassword: String,
        identity: String = ""
    ): Result<ResetPasswordResponse> {
        return try {
            val cleanReqId = requestId.trim()
            val cleanOtp = otp.trim()
            // Both password values are trimmed, so " pass1 " is sent as "pass1". The two are not
            // compared here.
            val cleanPassword = password.trim()
            val cleanConfirm = confirmPassword.trim()
            val cleanIdentity = identity.trim()
            // Each password value goes under two keys, and the identity under three. An empty
            // identity, the default, is sent as "".
            val bodyMap = mapOf(
                "request_id" to cleanReqId,
                "otp" to cleanOtp,
                "password" to cleanPassword,
                "new_password" to cleanPassword,
                "password_confirmation" to cleanConfirm,
                "confirm_password" to cleanConfirm,
                "identity" to cleanIdentity,
                "email" to cleanIdentity,
                "mobile" to cleanIdentity
            )

            Log.d(TAG, "Requesting POST /api/auth/reset-password.php")
            var response = apiService.resetPasswordApiRaw(bodyMap)

            if (response.code() == 404) {
                Log.d(TAG, "Fallback to POST auth/reset-password.php")
                val fallback = apiService.resetPasswordRaw(bodyMap)
                // Same fallback rule as the OTP calls: the second route's reply replaces the first
                // unless it is also a failed 404.
                if (fallback.isSuccessful || fallback.code() != 404) {
                    response = fallback
                }
            }

            val statusCode = response.code()
            val rawBody = if (response.isSuccessful) {
                response.body()?.string()
            } else {
                response.errorBody()?.string()
            } ?: ""

            val bodyString = rawBody.trim()
            ResponseParser.logRawResponse("auth/reset-password.php", statusCode, bodyString)

            val resetResponse = ResponseParser.parseResetPasswordResponse(bodyString, statusCode)

            // A 2xx with a parsed success is returned. Otherwise the server's non-blank message or
            // a fixed reset text is used.
            if (response.isSuccessful && resetResponse.success) {
                Result.success(resetResponse)
            } else {
                Result.failure(Exception(resetResponse.message?.takeIf { it.isNotBlank() } ?: "Failed to reset password. Please try again."))
            }
        } catch (e: Exception) {
            Log.e(TAG, "resetPassword failed: ${e.message}", e)
            Result.failure(Exception(sanitizeUserError(e.message, "Password reset failed. Please try again.")))
        }
    }

    // OTP resend and login OTP send requests: each tries the primary endpoint, falls back
    // to a legacy one on a 404, parses the reply and maps failures to errors.
    suspend fun resendRegistrationOtp(registrationReference: String, email: String = ""): Result<RegisterResponse> {
        return try {
            val cleanRef = registrationReference.trim()
            val cleanEmail = email.trim()

            // The trimmed reference goes under three keys. An empty email, the default, is sent as
            // "".
            val payload = mapOf(
                "registration_reference" to cleanRef,
                "reference" to cleanRef,
                "reg_ref" to cleanRef,
                "email" to cleanEmail
            )

            Log.d("RobosolRepository", "Requesting POST /api/auth/resend-registration-otp.php")
            var response = apiService.resendRegistrationOtpApiRaw(payload)
            if (response.code() == 404) {
                val legacyResponse = apiService.resendRegistrationOtpRaw(payload)
                // The empty branch keeps the first 404 when the legacy route also fails with 404.
                // Every other legacy reply is adopted.
                if (!legacyResponse.isSuccessful && legacyResponse.code() == 404) {
                    // Keep the original response if the legacy fallback also misses.
                } else {
                    response = legacyResponse
                }
            }
            val statusCode = response.code()
            val rawBody = if (response.isSuccessful) {
                response.body()?.string().orEmpty()
            } else {
                response.errorBody()?.string().orEmpty()
            }.trim()

            ResponseParser.logRawResponse("auth/resend-registration-otp.php", statusCode, rawBody)
            // The reply is parsed with the registration-response parser, so the success value has
            // the same type as registerStudent's.
            val parsed = ResponseParser.parseRegisterResponse(rawBody)
            if (response.isSuccessful && parsed.success) {
                Result.success(parsed)
            } else {
                val message = parsed.message?.takeIf { it.isNotBlank() } ?: "Failed to resend registration OTP."
                // Named arguments build the OTP failure with the status code and the timing hints,
                // taken from the top level first and from data second.
                Result.failure(
                    OtpApiException(
                        message = message,
                        statusCode = statusCode,
                        retryAfter = parsed.retryAfter ?: parsed.data?.retryAfter,
                        resendAfter = parsed.resendAfter ?: parsed.data?.resendAfter,
                        data = parsed.data
                    )
                )
            }
        } catch (e: Exception) {
            // An escaped OtpApiException keeps its type. Other exceptions are wrapped with a
            // sanitized message.
            if (e is OtpApiException) {
                Result.failure(e)
            } else {
                Result.failure(Exception(sanitizeUserError(e.message, "Failed to resend OTP. Please try again.")))
            }
        }
    }

    suspend fun sendLoginOtp(identity: String): Result<LoginOtpSendResponse> {
        return try {
            val cleanIdentity = identity.trim()
            // The trimmed identity is sent under four keys. This method does not log the raw
            // reply, unlike the calls above.
            val payload = mapOf(
                "identity" to cleanIdentity,
                "login" to cleanIdentity,
                "email" to cleanIdentity,
                "mobile" to cleanIdentity
            )

            var response = apiService.sendLoginOtpApiRaw(payload)
            if (response.code() == 404) {
                val legacyResponse = apiService.sendLoginOtpRaw(payload)
                if (!legacyResponse.isSuccessful && legacyResponse.code() == 404) {
                    // Keep the original response if the legacy fallback also misses.
                } else {
                    response = legacyResponse
                }
            }
            val statusCode = response.code()
            val rawBody = if (response.isSuccessful) {
                response.body()?.string().orEmpty()
            } else {
                response.errorBody()?.string().orEmpty()
            }.trim()

            // The reply is parsed together with its status code, and the same parse result feeds
            // both the success value and the failure details.
            val parsed = ResponseParser.parseLoginOtpSendResponse(rawBody, statusCode)
            if (response.isSuccessful && parsed.success) {
                Result.success(parsed)
            } else {
                // Failures carry an OtpApiException with status and cooldown hints, taking the
                // hint fields from the top level first and from data second.
                val errorMsg = parsed.message?.takeIf { it.isNotBlank() } ?: "Failed to send Login OTP."
                Result.failure(
                    OtpApiException(
                        message = errorMsg,
                        statusCode = statusCode,
                        retryAfter = parsed.retryAfter ?: parsed.data?.retryAfter,
                        resendAfter = parsed.resendAfter ?: parsed.data?.resendAfter,
                        data = parsed.data
                    )
                )
            }
        } catch (e: Exception) {
            if (e is OtpApiException) {
                Result.failure(e)
            } else {
                Result.failure(Exception(sanitizeUserError(e.message, "Failed to send Login OTP.")))
            }
        }
    }

    // Login OTP handling: resends and verifies login OTPs. Each call goes to the API,
    // falls back to a second endpoint on a 404, parses the response, and saves the
    // session on success.
    suspend fun resendLoginOtp(
        loginReference: String,
        identity: String
    ): Result<LoginOtpSendResponse> {
        try {
            // Each value is trimmed when the map is built. The reference goes under two keys and
            // the identity under three.
            val payload = mapOf(
                "login_reference" to loginReference.trim(),
                "reference" to loginReference.trim(),
                "identity" to identity.trim(),
                "email" to identity.trim(),
                "mobile" to identity.trim()
            )

            var response = apiService.resendLoginOtpApiRaw(payload)

            if (response.code() == 404) {
                val fallbackResponse = apiService.resendLoginOtpRaw(payload)
                // The fallback reply replaces the first one unless it is a failed 404 as well.
                if (fallbackResponse.isSuccessful || fallbackResponse.code() != 404) {
                    response = fallbackResponse
                }
            }

            val statusCode = response.code()
            val rawBody = if (response.isSuccessful) {
                response.body()?.string()
            } else {
                response.errorBody()?.string()
            }
            val cleanBody = rawBody.orEmpty().trim()

            val parsed = ResponseParser.parseLoginOtpSendResponse(cleanBody, statusCode)

            if (response.isSuccessful && parsed.success) {
                return Result.success(parsed)
            }

            // takeUnless drops a null or blank message, and the fixed resend text is used instead.
            val errorMsg = parsed.message.takeUnless { it.isNullOrBlank() }
                ?: "Failed to resend Login OTP."

            return Result.failure(
                OtpApiException(
                    message = errorMsg,
                    statusCode = statusCode,
                    retryAfter = parsed.retryAfter ?: parsed.data?.retryAfter,
                    resendAfter = parsed.resendAfter ?: parsed.data?.resendAfter,
                    data = parsed.data
                )
            )
        } catch (e: Exception) {
            val safeMsg = sanitizeUserError(e.message, "Failed to resend Login OTP.")
            // The sanitized message is built in every case but is used only for exceptions other
            // than OtpApiException.
            return if (e is OtpApiException) Result.failure(e) else Result.failure(Exception(safeMsg))
        }
    }

    suspend fun verifyLoginOtp(
        loginReference: String,
        otp: String,
        identity: String = ""
    ): Result<LoginResponseData> {
        try {
            // The trimmed reference, OTP and identity are each sent under exactly one key. An
            // empty identity is sent as "".
            val payload = mapOf(
                "login_reference" to loginReference.trim(),
                "otp" to otp.trim(),
                "identity" to identity.trim()
            )

            var response = apiService.verifyLoginOtpApiRaw(payload)

            // Only a 404 leads to the second route. A second failed 404 keeps the first reply.
            if (response.code() == 404) {
                val fallbackResponse = apiService.verifyLoginOtpRaw(payload)
                if (fallbackResponse.isSuccessful || fallbackResponse.code() != 404) {
                    response = fallbackResponse
                }
            }

            val statusCode = response.code()
            val rawBody = if (response.isSuccessful) {
                response.body()?.string()
            } else {
                response.errorBody()?.string()
            }

            val cleanBody = rawBody.orEmpty().trim()

            // The reply goes through the same login parser used for login responses, which gives
            // the token and student fields.
            val parsed = ResponseParser.parseLoginResponse(cleanBody, statusCode)

            if (response.isSuccessful && parsed.success) {
                val data = parsed.data
                val accessToken = data?.accessToken
                // The session is only stored when the server returned a token
                if (data != null && !accessToken.isNullOrEmpty()) {
                    // The session takes email, internshipId and fullName from the student, each
                    // defaulting to "". Remember-me is always true here.
                    val email = data.student?.email ?: ""
                    val internshipId = data.student?.internshipId ?: ""
                    val fullName = data.student?.fullName ?: ""
                    sessionManager.saveSession(accessToken, email, internshipId, fullName, true)
                }
                // A successful reply without data still succeeds, with an empty LoginResponseData.
                // No session is stored in that case.
                return Result.success(data ?: LoginResponseData())
            }

            val errorMsg = parsed.message.takeUnless { it.isNullOrBlank() }
                ?: "Login OTP verification failed."
            // Failures here are plain Exceptions, not OtpApiException, so no retry or resend hints
            // reach the caller.
            return Result.failure(Exception(errorMsg))
        } catch (e: Exception) {
            val safeMsg = sanitizeUserError(e.message, "Failed to verify Login OTP.")
            return Result.failure(Exception(safeMsg))
        }
    }

}
