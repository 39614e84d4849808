/*
 * Turns raw response bodies from the app's HTTP endpoints into the data.model types for the
 * student profile, dashboard, videos, quizzes, tasks, certificates, notifications, domains,
 * registration, login, password reset and payment flows. Each parser finds the payload under a
 * "data" wrapper or at the root. It then reads every field through optStringClean and its typed
 * siblings, which try several alternative key names in order and treat a missing key, JSON null,
 * blank text and the text "null" alike as absent. The object holds no mutable state between calls.
 * The dashboard, quiz, task, certificate, certificate access, notification and quiz result parsers
 * let JSON errors escape to the caller, while the others catch them and return empty or failure
 * results.
 */
package com.example.data.remote

import android.util.Log

import com.example.data.model.CertificateAccessResponse
import com.example.data.model.CertificateItem
import com.example.data.model.CreateOrderData
import com.example.data.model.CreateOrderResponse
import com.example.data.model.DashboardData
import com.example.data.model.DomainItem
import com.example.data.model.ForgotPasswordSendOtpResponse
import com.example.data.model.ForgotPasswordVerifyOtpResponse
import com.example.data.model.LoginOtpSendResponse
import com.example.data.model.LoginResponseData
import com.example.data.model.NotificationItem
import com.example.data.model.OtpResponseData
import com.example.data.model.PaymentStatusData
import com.example.data.model.PaymentStatusResponse
import com.example.data.model.QuizAttemptsDto
import com.example.data.model.QuizData
import com.example.data.model.QuizInfoDto
import com.example.data.model.QuizQuestion
import com.example.data.model.QuizResultData
import com.example.data.model.RegisterResponse
import com.example.data.model.ResetPasswordResponse
import com.example.data.model.StudentProfile
import com.example.data.model.TaskItem
import com.example.data.model.VerifyOrderData
import com.example.data.model.VerifyOrderResponse
import com.example.data.model.VerifyRegistrationOtpResponse
import com.example.data.model.VideoItem
import com.example.data.model.VideosResponse
import com.example.data.model.WebViewSessionData
import com.example.data.model.WebViewSessionResponse
import com.example.util.repairMojibake

import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object ResponseParser {

    /**
     * Tag used only by logRawResponse; other logs in this object use the "ResponseParser" and
     * "ProfileDebug" tags, so filtering Logcat on this tag shows just the endpoint dumps.
     */
    private const val TAG = "API_INSPECT"

    // Credential fields whose values are masked when a response body is written to Logcat
    private val MASKED_LOG_KEYS = setOf("access_token", "token", "login_reference", "payment_session_id")

    /**
     * Rewrites the body with credential values replaced before it is logged. Text starting with
     * "{" or "[" is parsed, masked in place and serialized again, so spacing and escaping in the
     * logged copy can differ from what the server sent; any other text, such as an HTML page, is
     * logged as received.
     */
    private fun maskCredentialsForLog(rawBody: String): String {
        val trimmed = rawBody.trim()
        return try {
            when {
                // The parsed tree is a new object, so masking it leaves rawBody itself unchanged
                // for the parsers that run on it.
                trimmed.startsWith("{") -> JSONObject(trimmed).also { maskCredentialValues(it) }.toString()
                trimmed.startsWith("[") -> JSONArray(trimmed).also { maskCredentialValues(it) }.toString()
                else -> rawBody
            }
        } catch (e: Exception) {
            // Text that starts like JSON but fails to parse is returned unchanged, without
            // masking.
            rawBody
        }
    }

    /**
     * Walks a parsed JSON tree depth first and overwrites, in place, the value of every object key
     * whose lowercased name is in MASKED_LOG_KEYS. Arrays are walked element by element; strings,
     * numbers and other leaves are left alone. For example
     * {"data":{"Token":"abc","user":{"id":5}}} becomes {"data":{"Token":"***","user":{"id":5}}}.
     */
    private fun maskCredentialValues(value: Any?) {
        when (value) {
            is JSONObject -> {
                // Keys are copied to a list first so that put() replaces values while iteration
                // runs over a fixed snapshot rather than the object's live key iterator.
                for (key in value.keys().asSequence().toList()) {
                    // Because the key is lowercased before lookup, MASKED_LOG_KEYS must hold
                    // lowercase names only. A JSON null under a masked key is kept as null, which
                    // shows in the log that no credential was sent.
                    if (key.lowercase() in MASKED_LOG_KEYS && !value.isNull(key)) {
                        // Any non-null value is replaced whatever its type, so an object or array
                        // stored under a masked key is hidden whole and not searched further.
                        value.put(key, "***")
                    } else {
                        // Other values recurse; opt returns the stored value itself, so nested
                        // JSONObject and JSONArray instances are the ones held in the tree and get
                        // masked in place.
                        maskCredentialValues(value.opt(key))
                    }
                }
            }
            is JSONArray -> for (i in 0 until value.length()) maskCredentialValues(value.opt(i))
        }
    }

    // Logs response body for every endpoint in Logcat with tag API_INSPECT, with credential values masked
    fun logRawResponse(endpointName: String, httpCode: Int, rawBody: String, parseError: Throwable? = null) {
        // Separator lines frame each dump so consecutive endpoint logs are easy to tell apart.
        Log.d(TAG, "========================================")
        Log.d(TAG, "ENDPOINT: $endpointName")
        Log.d(TAG, "HTTP STATUS: $httpCode")
        // This is the only line that prints the body, and it always prints the masked copy from
        // maskCredentialsForLog.
        Log.d(TAG, "RESPONSE JSON:\n${maskCredentialsForLog(rawBody)}")
        if (parseError != null) {
            // Logged only when the caller passes the exception it hit while parsing; the message
            // and the full stack trace go out at error level.
            Log.e(TAG, "PARSING ERROR: ${parseError.message}", parseError)
        }
        Log.d(TAG, "========================================")
    }

    // Helper to safely extract clean text values from JSONObject (handles "null" strings, nulls, JSONObject.NULL)
    fun optStringClean(obj: JSONObject?, vararg keys: String): String? {
        if (obj == null) return null
        // Keys are tried in the order given and the first usable one wins, so callers list the
        // preferred name first. Example: with {"a":null,"b":" NULL ","c":" Hi "} and keys
        // "a","b","c", "a" is skipped as JSON null, "b" trims to "null" and is skipped, and "Hi"
        // is returned.
        for (key in keys) {
            if (obj.has(key) && !obj.isNull(key)) {
                // optString turns numbers and booleans into text, so {"id":42} gives "42" and
                // {"ok":true} gives "true". A nested object or array comes back as its JSON text.
                val value = obj.optString(key, "").trim()
                if (value.isNotEmpty() && !value.equals("null", ignoreCase = true)) {
                    // Only the trimmed, non-placeholder text goes through repairMojibake, and that
                    // result is what the typed helpers parse further.
                    return value.repairMojibake()
                }
            }
        }
        // Null when obj is null, no keys are given, or every key is missing, JSON null, blank or
        // the text "null".
        return null
    }

    /**
     * Reads the first usable string among the keys and converts it; a value that is present but
     * not numeric, such as "n/a", gives null rather than falling through to the next key, because
     * optStringClean already stopped at that key.
     */
    fun optFloatClean(obj: JSONObject?, vararg keys: String): Float? {
        val str = optStringClean(obj, *keys) ?: return null
        return str.toFloatOrNull()
    }

    /**
     * Same lookup as optFloatClean, but only whole numbers in Int range parse: {"n":12} gives 12,
     * while {"n":"12.5"} or a value above 2147483647 gives null.
     */
    fun optIntClean(obj: JSONObject?, vararg keys: String): Int? {
        val str = optStringClean(obj, *keys) ?: return null
        return str.toIntOrNull()
    }

    /**
     * Unlike the other helpers, a key whose value is not recognised does not end the search: the
     * loop moves on and returns null only when no key matches. Example: {"a":"maybe","b":0} with
     * keys "a","b" gives false from "b".
     */
    fun optBooleanClean(obj: JSONObject?, vararg keys: String): Boolean? {
        if (obj == null) return null
        for (key in keys) {
            if (obj.has(key) && !obj.isNull(key)) {
                // optBoolean is true for a JSON true or the text "true" in any case, so the string
                // checks below only need to catch the other spellings and every false value.
                if (obj.optBoolean(key)) return true
                val str = obj.optString(key, "").trim().lowercase()
                // The value is trimmed and lowercased first, so "YES", " 1 " and "Verified" count
                // as true and "Unverified" as false; other numbers such as 2 match neither list.
                if (str == "true" || str == "1" || str == "yes" || str == "verified") return true
                if (str == "false" || str == "0" || str == "no" || str == "unverified") return false
            }
        }
        return null
    }

    // Builds a StudentProfile from a response object, looking inside student/profile/data wrappers
    fun parseStudentProfileFromObject(rawObj: JSONObject?): StudentProfile? {
        // Any non-null object yields a StudentProfile, even one with no recognised keys, in which
        // case every field of the result is null.
        if (rawObj == null) return null
        
        // Target the student object child if present
        var studentObj = rawObj
        // The record object is chosen by wrapper priority: "student", then "profile", then "data"
        // with its own "student" or "profile" child. Only the first present wrapper is examined,
        // and a wrapper whose value is not an object leaves the root as the record. Example:
        // {"data":{"profile":{"name":"A"}}} reads name from the inner profile.
        if (rawObj.has("student") && !rawObj.isNull("student")) {
            studentObj = rawObj.optJSONObject("student") ?: rawObj
        } else if (rawObj.has("profile") && !rawObj.isNull("profile")) {
            studentObj = rawObj.optJSONObject("profile") ?: rawObj
        } else if (rawObj.has("data") && !rawObj.isNull("data")) {
            // When "data" holds an array or a string, dataInner is null and the record stays the
            // root object.
            val dataInner = rawObj.optJSONObject("data")
            if (dataInner != null) {
                if (dataInner.has("student") && !dataInner.isNull("student")) {
                    studentObj = dataInner.optJSONObject("student") ?: dataInner
                } else if (dataInner.has("profile") && !dataInner.isNull("profile")) {
                    studentObj = dataInner.optJSONObject("profile") ?: dataInner
                } else {
                    studentObj = dataInner
                }
            }
        }

        // Section objects are searched on the chosen record first and then on the root, so
        // {"student":{...},"academic":{...}} still finds the academic block beside the student
        // object.
        val academicObj = studentObj.optJSONObject("academic") ?: rawObj.optJSONObject("academic")
        val contactObj = studentObj.optJSONObject("contact") ?: rawObj.optJSONObject("contact")
        val internshipObj = studentObj.optJSONObject("internship") ?: rawObj.optJSONObject("internship")
        
        // 1. Profile photo
        val photo = optStringClean(studentObj, "photo", "profile_photo", "profile_picture", "profile_image", "image", "avatar", "student_photo", "profile_pic", "photo_url", "image_url")
        
        // 2. Core Info mapping
        val name = optStringClean(studentObj, "name", "student_name")
        val full_name = optStringClean(studentObj, "full_name", "fullname")
        // Falls back to "student_id" and then "id", so internshipId and studentId can carry the
        // same value when the response has only one identifier; the internship section is
        // consulted only if the record has none of the three keys.
        val internship_id = optStringClean(studentObj, "internship_id", "student_id", "id") ?: optStringClean(internshipObj, "internship_id", "student_id", "id")
        val student_id = optStringClean(studentObj, "student_id", "id")
        // Each contact-style field tries the flat keys on the record before the nested contact
        // section, so a top-level value wins over a conflicting one inside "contact".
        val email = optStringClean(studentObj, "email", "email_address") ?: optStringClean(contactObj, "email")
        
        // 3. Contact info
        val phone = optStringClean(studentObj, "phone", "mobile", "contact_no", "phone_number") ?: optStringClean(contactObj, "phone", "mobile")
        // phone and mobile read the same two keys in opposite order: with
        // {"phone":"1","mobile":"2"} phone becomes "1" and mobile "2", and with only one of the
        // keys present both fields hold that value.
        val mobile = optStringClean(studentObj, "mobile", "phone") ?: optStringClean(contactObj, "mobile")
        val whatsapp = optStringClean(studentObj, "whatsapp", "whatsapp_no", "whatsapp_number") ?: optStringClean(contactObj, "whatsapp")
        
        // 4. Academic info
        val college = optStringClean(studentObj, "college", "college_name") ?: optStringClean(academicObj, "college", "college_name")
        val university = optStringClean(studentObj, "university", "university_name") ?: optStringClean(academicObj, "university")
        val course = optStringClean(studentObj, "course", "degree") ?: optStringClean(academicObj, "course")
        val semester = optStringClean(studentObj, "semester", "sem") ?: optStringClean(academicObj, "semester")
        val branch = optStringClean(studentObj, "branch", "stream", "department") ?: optStringClean(academicObj, "branch")
        val passing_year = optStringClean(studentObj, "passing_year", "pass_out_year", "year_of_passing") ?: optStringClean(academicObj, "passing_year")
        
        // 5. Address info
        val addressObj = studentObj.optJSONObject("address") ?: contactObj?.optJSONObject("address")
        // optStringClean also returns an object value as its JSON text, so when "address" is a
        // nested object the stored address is that object's JSON rather than a formatted line.
        // city, state and pin are still read only as flat keys on the record or the contact
        // section.
        val addressStr = optStringClean(studentObj, "address", "full_address") ?: optStringClean(contactObj, "address") ?: addressObj?.toString()
        val city = optStringClean(studentObj, "city") ?: optStringClean(contactObj, "city")
        val state = optStringClean(studentObj, "state") ?: optStringClean(contactObj, "state")
        val pin = optStringClean(studentObj, "pin", "pincode", "zip") ?: optStringClean(contactObj, "pin", "pincode")
        
        // Logs only whether a photo and an address were found and whether the photo starts with
        // "http", never the values themselves.
        Log.d("ProfileDebug", "photo field exists=${photo.isNullOrBlank().not()}, isAbsolute=${photo?.startsWith("http", true) == true}")
        Log.d("ProfileDebug", "address isObject=${addressObj != null}, isString=${addressStr != null}")

        // 6. Social & Extra Links
        val linkedin = optStringClean(studentObj, "linkedin", "linkedin_url")
        val github = optStringClean(studentObj, "github", "github_url")
        val portfolio = optStringClean(studentObj, "portfolio", "website", "portfolio_url")
        val bio = optStringClean(studentObj, "bio", "about", "about_me")
        
        // 7. Training Domain, Levels and Progress Status
        val domain = optStringClean(studentObj, "domain", "internship_domain", "track") ?: optStringClean(internshipObj, "domain", "internship_domain")
        val current_level = optStringClean(studentObj, "level", "current_level") ?: optStringClean(internshipObj, "level")
        val account_status = optStringClean(studentObj, "status", "account_status") ?: optStringClean(internshipObj, "status")
        val payment_status = optStringClean(studentObj, "payment", "payment_status") ?: optStringClean(internshipObj, "payment_status")
        val registration_date = optStringClean(studentObj, "registration_date", "created_at", "joined_date") ?: optStringClean(internshipObj, "registration_date")
        // Null when neither key has a value optBooleanClean recognises, which keeps unknown
        // distinct from false.
        val email_verified = optBooleanClean(studentObj, "email_verified", "is_email_verified")
        // Parsed from text, so "75", "75.5" and 75 all work, while "75%" gives null and does not
        // fall through to the later keys.
        val overall_progress = optFloatClean(studentObj, "overall_progress", "progress", "completion_percentage")

        return StudentProfile(
            photo = photo,
            name = name,
            fullName = full_name,
            internshipId = internship_id,
            studentId = student_id,
            email = email,
            phone = phone,
            mobile = mobile,
            whatsapp = whatsapp,
            college = college,
            university = university,
            course = course,
            semester = semester,
            branch = branch,
            passingYear = passing_year,
            address = addressStr,
            city = city,
            state = state,
            pin = pin,
            linkedin = linkedin,
            github = github,
            portfolio = portfolio,
            bio = bio,
            domain = domain,
            level = current_level,
            status = account_status,
            paymentStatus = payment_status,
            registrationDate = registration_date,
            emailVerified = email_verified,
            overallProgress = overall_progress
        )
    }

    // Parses the dashboard response
    fun parseDashboard(rawJson: String): DashboardData {
        // JSONObject(String) throws JSONException when the body is not a JSON object, and nothing
        // here catches it, so the caller must handle malformed bodies.
        val root = JSONObject(rawJson)
        // Counters and texts are read from "data" when it is an object and from the root
        // otherwise.
        val dataObj = root.optJSONObject("data") ?: root
        
        // Build StudentProfile from dashboard data, with fallback to root level
        val profile = parseStudentProfileFromObject(dataObj) ?: parseStudentProfileFromObject(root)

        // Numeric counters
        val pending_tasks_count = optIntClean(dataObj, "pending_tasks_count", "pending_tasks", "tasks_count")
        val completed_quizzes_count = optIntClean(dataObj, "completed_quizzes_count", "completed_quizzes", "quizzes_count")
        val certificates_count = optIntClean(dataObj, "certificates_count", "unlocked_certificates_count", "certificates")
        val unread_notifications_count = optIntClean(dataObj, "unread_notifications_count", "unread_notifications", "notifications")
        val announcement = optStringClean(dataObj, "announcement", "notice", "alert", "message")
        val rank = optStringClean(dataObj, "rank", "student_rank", "overall_rank")

        // Decorate descriptive texts based on whether numbers are available
        val pending_tasks_desc = if (pending_tasks_count != null) "$pending_tasks_count Pending" else optStringClean(dataObj, "tasks_subtitle", "tasks_status")
        // Unlike the other texts, the quiz text is null whenever a count exists; a subtitle is
        // used only when the count is missing.
        val completed_quizzes_desc = if (completed_quizzes_count != null) null else optStringClean(dataObj, "quiz_subtitle", "quiz_status")
        val certificates_desc = if (certificates_count != null) "$certificates_count Issued" else optStringClean(dataObj, "certificates_subtitle")
        // rankText equals rank whenever rank is present; "rank_subtitle" is read only when rank is
        // null.
        val rank_desc = if (!rank.isNullOrEmpty()) rank else optStringClean(dataObj, "rank_subtitle")

        // rawJsonString keeps the whole unmasked body alongside the parsed values.
        return DashboardData(
            student = profile,
            pendingTasksCount = pending_tasks_count,
            completedQuizzesCount = completed_quizzes_count,
            certificatesCount = certificates_count,
            unreadNotificationsCount = unread_notifications_count,
            announcement = announcement,
            rank = rank,
            quizProgressText = completed_quizzes_desc,
            pendingTasksText = pending_tasks_desc,
            certificatesText = certificates_desc,
            rankText = rank_desc,
            rawJsonString = rawJson
        )
    }

    // Parses the videos response, returning both metadata/summary and the list
    fun parseVideosResponse(rawJson: String): VideosResponse {
        // Every summary value starts as null and is set only when its key is present, so absent
        // counters stay null rather than zero; the whole parse runs inside one try so that text
        // which is not an object can fall back to a bare array.
        var topAvailable: Boolean? = null
        var internshipCurrentLevel: Int? = null
        var internshipDomain: String? = null
        var internshipPaymentStatus: String? = null
        var summaryTotalVideos: Int? = null
        var summaryUnlockedVideos: Int? = null
        var summaryCompletedVideos: Int? = null
        var summaryProgressPercentage: Double? = null
        var parsedCurrentVideo: VideoItem? = null
        val videos = mutableListOf<VideoItem>()

        try {
            val root = JSONObject(rawJson)

            // The root's "available" wins over its "lesson_available", and both win over the
            // copies inside "data", which are read only while topAvailable is still null.
            if (root.has("available")) {
                topAvailable = root.optBoolean("available")
            } else if (root.has("lesson_available")) {
                topAvailable = root.optBoolean("lesson_available")
            }

            // When "data" is an object, videos and metadata come from inside it; when it is
            // missing or an array, the else branch reads the video keys from the root and no
            // internship or summary values are set.
            val dataObj = root.optJSONObject("data")
            if (dataObj != null) {
                // Parse Internship metadata
                val internshipObj = dataObj.optJSONObject("internship")
                if (internshipObj != null) {
                    // current_level is set only for a present, non-null value; optInt turns a
                    // numeric string such as "3" into 3 and anything unparseable into 0.
                    if (internshipObj.has("current_level") && !internshipObj.isNull("current_level")) {
                        internshipCurrentLevel = internshipObj.optInt("current_level")
                    }
                    internshipDomain = optStringClean(internshipObj, "domain")
                    internshipPaymentStatus = optStringClean(internshipObj, "payment_status")
                }

                // Parse summary stats
                val summaryObj = dataObj.optJSONObject("summary")
                if (summaryObj != null) {
                    // has() is true for an explicit JSON null as well, and optInt then gives 0, so
                    // {"total_videos":null} yields 0 rather than null; progress_percentage in that
                    // case becomes NaN through optDouble.
                    if (summaryObj.has("total_videos")) {
                        summaryTotalVideos = summaryObj.optInt("total_videos")
                    }
                    if (summaryObj.has("unlocked_videos")) {
                        summaryUnlockedVideos = summaryObj.optInt("unlocked_videos")
                    }
                    if (summaryObj.has("completed_videos")) {
                        summaryCompletedVideos = summaryObj.optInt("completed_videos")
                    }
                    if (summaryObj.has("progress_percentage")) {
                        summaryProgressPercentage = summaryObj.optDouble("progress_percentage")
                    }
                }

                // Parse data.available (if top-level absent)
                if (topAvailable == null) {
                    if (dataObj.has("available")) {
                        topAvailable = dataObj.optBoolean("available")
                    } else if (dataObj.has("lesson_available")) {
                        topAvailable = dataObj.optBoolean("lesson_available")
                    }
                }

                // Check for single nested video object keys
                val singleVideoObj = dataObj.optJSONObject("video")
                    ?: dataObj.optJSONObject("lesson")
                    ?: dataObj.optJSONObject("current_video")
                    ?: dataObj.optJSONObject("currentVideo")

                // A single current video is parsed with fallback index 1, so one without any id
                // key gets the id "1".
                if (singleVideoObj != null) {
                    parsedCurrentVideo = parseSingleVideoItem(singleVideoObj, 1)
                }

                // Check for videos array
                var arr = dataObj.optJSONArray("videos")
                // Array names are tried in a fixed order, "videos", "video_list", "items",
                // "lessons", and the first present one is used even if it is empty.
                if (arr == null) arr = dataObj.optJSONArray("video_list")
                if (arr == null) arr = dataObj.optJSONArray("items")
                if (arr == null) arr = dataObj.optJSONArray("lessons")
                
                if (arr == null && root.has("data") && root.optJSONArray("data") != null) {
                    arr = root.optJSONArray("data")
                }

                // Non-object entries are skipped but still advance i, so fallback ids follow the
                // array position: in [{...}, "x", {...}] the second object gets "3" if it has no
                // id.
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val vObj = arr.optJSONObject(i)
                        if (vObj != null) {
                            videos.add(parseSingleVideoItem(vObj, i + 1))
                        }
                    }
                }
            } else {
                // data is not object. Check top-level properties!
                val singleVideoObj = root.optJSONObject("video")
                    ?: root.optJSONObject("lesson")
                    ?: root.optJSONObject("current_video")
                    ?: root.optJSONObject("currentVideo")

                // Same single-video lookup as inside "data", applied to the root when "data" is
                // not an object.
                if (singleVideoObj != null) {
                    parsedCurrentVideo = parseSingleVideoItem(singleVideoObj, 1)
                }

                var arr = root.optJSONArray("videos")
                if (arr == null) arr = root.optJSONArray("video_list")
                if (arr == null) arr = root.optJSONArray("items")
                if (arr == null) arr = root.optJSONArray("lessons")
                
                // This is the path for bodies such as {"success":true,"data":[...]}, where the
                // video list is the "data" array itself.
                if (arr == null && root.has("data") && root.optJSONArray("data") != null) {
                    arr = root.optJSONArray("data")
                }

                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val vObj = arr.optJSONObject(i)
                        if (vObj != null) {
                            videos.add(parseSingleVideoItem(vObj, i + 1))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Fallback for array response types
            try {
                // Reached when the text is not a JSON object, as with a body that is a bare array
                // of videos; a second failure leaves the list empty rather than throwing.
                val arr = JSONArray(rawJson)
                for (i in 0 until arr.length()) {
                    val vObj = arr.optJSONObject(i)
                    if (vObj != null) {
                        videos.add(parseSingleVideoItem(vObj, i + 1))
                    }
                }
            } catch (e2: Exception) {
                // Parsing failed completely
            }
        }

        // Merge parsedCurrentVideo into videos list if missing
        if (parsedCurrentVideo != null) {
            // Ids are compared as strings; because both the single video and the first list item
            // fall back to "1" when they lack ids, an id-less current video is treated as already
            // listed and not inserted.
            val exists = videos.any { it.id == parsedCurrentVideo.id }
            if (!exists) {
                // A current video not found in the list is inserted at index 0, so it comes first.
                videos.add(0, parsedCurrentVideo)
            }
        }

        // If top-level available is absent but parsedCurrentVideo exists, default available to true
        if (parsedCurrentVideo != null && topAvailable == null) {
            // A current video alone counts as availability when neither the root nor "data" sent a
            // flag; an explicit false is kept.
            topAvailable = true
        }

        // explicitAvailable and explicitVideo stay null when the body carried neither, which keeps
        // "not sent" distinct from false.
        return VideosResponse(
            currentLevel = internshipCurrentLevel,
            domain = internshipDomain,
            paymentStatus = internshipPaymentStatus,
            totalVideos = summaryTotalVideos,
            unlockedVideos = summaryUnlockedVideos,
            completedVideos = summaryCompletedVideos,
            progressPercentage = summaryProgressPercentage,
            explicitAvailable = topAvailable,
            explicitVideo = parsedCurrentVideo,
            videos = videos
        )
    }

    /**
     * Maps one video object to VideoItem, defaulting to unlocked, not completed and status
     * "active"; fallbackIndex supplies the id when none of the id keys has a value.
     */
    private fun parseSingleVideoItem(vObj: JSONObject, fallbackIndex: Int): VideoItem {
        // Example: {"video_id":12} gives id "12"; {} passed with fallbackIndex 3 gives "3".
        val id = optStringClean(vObj, "id", "video_id", "lesson_id") ?: fallbackIndex.toString()
        val domain = optStringClean(vObj, "domain", "internship_domain", "category")
        // level and status keep the raw JSON value, so a number stays a number and a string stays
        // a string. opt returns JSONObject.NULL, not a Kotlin null, for an explicit JSON null, so
        // the elvis chain stops at that key.
        val level = vObj.opt("level")
            ?: vObj.opt("video_level")
            ?: vObj.opt("lesson_level")
        val title = optStringClean(vObj, "title", "video_title", "name", "lesson_title")
        val youtube_url = optStringClean(vObj, "youtube_url", "video_url", "url", "link")
        val duration = optStringClean(vObj, "duration", "video_duration", "length")
        val description = optStringClean(vObj, "description", "details", "summary")
        // "active" applies only when neither status key is present at all.
        val status = vObj.opt("status")
            ?: vObj.opt("video_status")
            ?: "active"
        val created_at = optStringClean(vObj, "created_at", "date")

        // Compute is_unlocked
        var is_unlocked = true
        // is_unlocked wins when present; otherwise it is the inverse of is_locked, and with
        // neither key the video counts as unlocked. has() is also true for JSON null, which
        // optBoolean reads as false.
        if (vObj.has("is_unlocked")) {
            is_unlocked = vObj.optBoolean("is_unlocked")
        } else if (vObj.has("is_locked")) {
            is_unlocked = !vObj.optBoolean("is_locked")
        }

        // Compute is_locked
        var is_locked = !is_unlocked
        // is_locked is read on its own when present, so {"is_unlocked":false,"is_locked":false}
        // gives both flags false; without is_locked it mirrors is_unlocked.
        if (vObj.has("is_locked")) {
            is_locked = vObj.optBoolean("is_locked")
        }

        // Compute completed
        var completed = false
        // "completed" wins over "is_completed"; optBoolean accepts only true or the text "true",
        // so 1 or "yes" count as not completed here, unlike in optBooleanClean.
        if (vObj.has("completed")) {
            completed = vObj.optBoolean("completed")
        } else if (vObj.has("is_completed")) {
            completed = vObj.optBoolean("is_completed")
        }

        // Compute completed_at
        val completed_at = optStringClean(vObj, "completed_at", "completedAt")

        return VideoItem(
            id = id,
            domain = domain,
            level = level,
            title = title,
            youtubeUrl = youtube_url,
            duration = duration,
            description = description,
            isUnlocked = is_unlocked,
            isLocked = is_locked,
            completed = completed,
            completedAt = completed_at,
            status = status,
            createdAt = created_at
        )
    }

    // Returns only the video list from the videos response
    fun parseVideos(rawJson: String): List<VideoItem> {
        // Runs the full parse and keeps only the list, which is empty when the body parses neither
        // as an object nor as an array.
        return parseVideosResponse(rawJson).videos
    }

    // Parses the quiz response
    fun parseQuizData(rawJson: String): QuizData {
        // Throws JSONException for a body that is not a JSON object; quiz fields are then read
        // from "data" when it is an object, else from the root.
        val root = JSONObject(rawJson)
        val dataObj = root.optJSONObject("data") ?: root

        // Parse Quiz block
        val quizObj = dataObj.optJSONObject("quiz")
        // QuizInfoDto is built only when a "quiz" object exists; its id, title, level and time
        // limit then take precedence over the flat fields on the data object.
        val quizInfoDto = if (quizObj != null) {
            QuizInfoDto(
                id = optStringClean(quizObj, "id"),
                title = optStringClean(quizObj, "title"),
                domain = optStringClean(quizObj, "domain"),
                level = quizObj.opt("level"),
                totalQuestions = optIntClean(quizObj, "total_questions"),
                configuredTotalQuestions = optIntClean(quizObj, "configured_total_questions"),
                passMarks = optIntClean(quizObj, "pass_marks"),
                timeLimitMinutes = optIntClean(quizObj, "time_limit_minutes")
            )
        } else null

        // Parse Attempts block
        val attemptsObj = dataObj.optJSONObject("attempts")
        // optInt and optBoolean default to 0 and false, so an attempts block missing a key reports
        // zero attempts or not passed rather than null; best_score keeps the raw JSON value.
        val attemptsDto = if (attemptsObj != null) {
            QuizAttemptsDto(
                attemptCount = attemptsObj.optInt("attempt_count"),
                bestScore = attemptsObj.opt("best_score"),
                hasPassed = attemptsObj.optBoolean("has_passed")
            )
        } else null

        // Fallback module attributes
        val id = quizInfoDto?.id?.toString() ?: optStringClean(dataObj, "quiz_id", "id")
        val title = quizInfoDto?.title ?: optStringClean(dataObj, "title", "quiz_title", "name")
        val description = optStringClean(dataObj, "description", "instructions")
        val level = quizInfoDto?.level?.toString() ?: optStringClean(dataObj, "level", "quiz_level")
        // Time limit precedence is quiz.time_limit_minutes, then the flat "time_limit_minutes",
        // "time_limit" and "duration", and finally 15; a flat value that is not a whole number,
        // such as "15 min", also ends at 15.
        val timeLimit = quizInfoDto?.timeLimitMinutes ?: optIntClean(dataObj, "time_limit_minutes", "time_limit", "duration") ?: 15

        // Questions may be listed under "questions" or "quiz_questions", or the root "data" may
        // itself be the question array.
        var questionsArray = dataObj.optJSONArray("questions") ?: dataObj.optJSONArray("quiz_questions")
        if (questionsArray == null) questionsArray = root.optJSONArray("data")

        val questions = mutableListOf<QuizQuestion>()
        if (questionsArray != null) {
            for (i in 0 until questionsArray.length()) {
                val qObj = questionsArray.optJSONObject(i)
                if (qObj != null) {
                    // Missing ids and texts fall back to the 1-based position, so the third
                    // question without fields becomes id "3" with text "Question 3".
                    val qId = optStringClean(qObj, "id", "question_id") ?: (i + 1).toString()
                    val qText = optStringClean(qObj, "question", "question_text", "title") ?: "Question ${i + 1}"

                    // Options are collected as key to text. An object keeps the server's own keys;
                    // an array is keyed by each item's "key", "option" or "label" or, failing
                    // that, by position as A to D and then the index as text, so a fifth option
                    // becomes "4".
                    val optionsMap = mutableMapOf<String, String>()
                    if (qObj.has("options") && !qObj.isNull("options")) {
                        // optJSONObject is null when "options" is an array, which sends the array
                        // case to the else branch.
                        val optsObj = qObj.optJSONObject("options")
                        if (optsObj != null) {
                            val keys = optsObj.keys()
                            while (keys.hasNext()) {
                                val k = keys.next()
                                // Object options are read with plain optString, so they are not
                                // passed through repairMojibake; blank and "null" entries are
                                // dropped.
                                val v = optsObj.optString(k, "").trim()
                                if (v.isNotEmpty() && !v.equals("null", ignoreCase = true)) {
                                    optionsMap[k] = v
                                }
                            }
                        } else {
                            val optsArr = qObj.optJSONArray("options")
                            if (optsArr != null) {
                                for (j in 0 until optsArr.length()) {
                                    val optObj = optsArr.optJSONObject(j)
                                    if (optObj != null) {
                                        // Example: [{"label":"X","text":"Yes"},{"text":"No"}]
                                        // gives X=Yes and B=No, because the second item has no
                                        // label and sits at index 1.
                                        val k = optStringClean(optObj, "key", "option", "label") ?: when(j) {
                                            0 -> "A"
                                            1 -> "B"
                                            2 -> "C"
                                            3 -> "D"
                                            else -> j.toString()
                                        }
                                        val v = optStringClean(optObj, "text", "value", "option_text") ?: ""
                                        if (v.isNotEmpty()) optionsMap[k] = v
                                    } else {
                                        // Plain string entries get positional keys:
                                        // ["Red","","Blue"] gives A=Red and C=Blue, since the
                                        // blank entry is dropped but still uses up the letter B.
                                        val v = optsArr.optString(j, "").trim()
                                        if (v.isNotEmpty() && !v.equals("null", ignoreCase = true)) {
                                            val k = when(j) {
                                                0 -> "A"
                                                1 -> "B"
                                                2 -> "C"
                                                3 -> "D"
                                                else -> j.toString()
                                            }
                                            optionsMap[k] = v
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Flat option_a to option_d fields are read only when "options" produced no
                    // entry, so the two styles are never mixed in one question.
                    if (optionsMap.isEmpty()) {
                        val optAVal = optStringClean(qObj, "option_a", "optionA", "a")
                        val optBVal = optStringClean(qObj, "option_b", "optionB", "b")
                        val optCVal = optStringClean(qObj, "option_c", "optionC", "c")
                        val optDVal = optStringClean(qObj, "option_d", "optionD", "d")
                        if (!optAVal.isNullOrEmpty()) optionsMap["A"] = optAVal
                        if (!optBVal.isNullOrEmpty()) optionsMap["B"] = optBVal
                        if (!optCVal.isNullOrEmpty()) optionsMap["C"] = optCVal
                        if (!optDVal.isNullOrEmpty()) optionsMap["D"] = optDVal
                    }

                    // Answer, marks, level and status are kept as text; a numeric "marks" such as
                    // 2 becomes "2".
                    val selectedAnswer = optStringClean(qObj, "selected_answer", "user_answer")
                    val correctAnswer = optStringClean(qObj, "correct_answer", "answer")
                    val marks = optStringClean(qObj, "marks", "score", "points")
                    val qLevel = optStringClean(qObj, "level")
                    val qStatus = optStringClean(qObj, "status")

                    questions.add(
                        QuizQuestion(
                            id = qId,
                            question = qText,
                            options = optionsMap,
                            selectedAnswer = selectedAnswer,
                            correctAnswer = correctAnswer,
                            marks = marks,
                            level = qLevel,
                            status = qStatus
                        )
                    )
                }
            }
        }

        // timeLimitMinutes is never null here because of the 15 default.
        return QuizData(
            quizId = id,
            title = title,
            description = description,
            level = level,
            timeLimitMinutes = timeLimit,
            questions = questions,
            rawJsonString = rawJson,
            quizInfo = quizInfoDto,
            attempts = attemptsDto
        )
    }

    // Parses the tasks response
    fun parseTasks(rawJson: String): List<TaskItem> {
        // Throws JSONException when the body is not a JSON object. The task array is searched as
        // data.tasks, data.task_list, data.items, the "data" array itself, then root "tasks".
        val root = JSONObject(rawJson)
        var dataArr = if (root.has("data") && !root.isNull("data")) {
            root.optJSONObject("data")?.optJSONArray("tasks") 
                ?: root.optJSONObject("data")?.optJSONArray("task_list")
                ?: root.optJSONObject("data")?.optJSONArray("items")
                ?: root.optJSONArray("data")
        } else null
        
        // Also reached when "data" is present but none of its lookups found an array.
        if (dataArr == null) dataArr = root.optJSONArray("tasks")

        val tasks = mutableListOf<TaskItem>()
        if (dataArr != null) {
            for (i in 0 until dataArr.length()) {
                // Entries that are not objects are skipped while the counter still advances, so
                // fallback ids and titles use the array position.
                val tObj = dataArr.optJSONObject(i) ?: continue
                // An item may wrap its task in a "task" object next to submission data; fields are
                // read from that inner task first and from the outer item second.
                val taskObj = if (tObj.has("task") && !tObj.isNull("task")) tObj.optJSONObject("task") else null
                // Submission objects are searched under four names on the outer item before two on
                // the inner task, so an outer "submission" wins over the task's own
                // "latest_submission".
                val latestSubmissionObj = tObj.optJSONObject("latest_submission")
                    ?: tObj.optJSONObject("latestSubmission")
                    ?: tObj.optJSONObject("submission")
                    ?: tObj.optJSONObject("last_submission")
                    ?: taskObj?.optJSONObject("latest_submission")
                    ?: taskObj?.optJSONObject("submission")
                
                val activeTaskObj = taskObj ?: tObj

                // id prefers "id" while taskId prefers "task_id": {"id":7,"task_id":"T3"} gives id
                // "7" and taskId "T3". Only id has the position fallback, so taskId may be null.
                val id = optStringClean(activeTaskObj, "id", "task_id") ?: optStringClean(tObj, "id", "task_id") ?: i.plus(1).toString()
                val taskId = optStringClean(activeTaskObj, "task_id", "id") ?: optStringClean(tObj, "task_id", "id")
                val title = optStringClean(activeTaskObj, "title", "task_title", "name") ?: optStringClean(tObj, "title", "task_title", "name") ?: "Task #${i.plus(1)}"
                val description = optStringClean(activeTaskObj, "description", "details") ?: optStringClean(tObj, "description", "details")
                val instructions = optStringClean(activeTaskObj, "instructions", "notes") ?: optStringClean(tObj, "instructions", "notes")
                val dueDate = optStringClean(activeTaskObj, "due_date", "deadline", "due") ?: optStringClean(tObj, "due_date", "deadline", "due")
                val fileUrl = optStringClean(activeTaskObj, "file_url", "attachment_url", "download_url") ?: optStringClean(tObj, "file_url", "attachment_url", "download_url")
                val level = optStringClean(activeTaskObj, "level") ?: optStringClean(tObj, "level")
                
                // Status precedence is any status-like key on the submission, then review-type
                // keys on the task and the item, and only then a plain "status" or "state". A task
                // marked "active" whose submission says "approved" therefore reports "approved".
                val taskStatus = latestSubmissionObj?.let { submissionObj ->
                    optStringClean(submissionObj,
                        "status",
                        "submission_status",
                        "review_status",
                        "approval_status",
                        "state"
                    )
                } ?: optStringClean(activeTaskObj,
                    "review_status",
                    "approval_status",
                    "latest_submission_status",
                    "submission_status"
                ) ?: optStringClean(tObj,
                    "review_status",
                    "approval_status",
                    "latest_submission_status",
                    "submission_status"
                ) ?: optStringClean(activeTaskObj, "status", "state") ?: optStringClean(tObj, "status", "state")
                
                // Each submission field follows the same order, submission object, inner task,
                // outer item, with fewer alternative keys outside the submission.
                val submittedAt = latestSubmissionObj?.let { submissionObj ->
                    optStringClean(submissionObj, "submitted_at", "submission_date", "created_at", "date")
                } ?: optStringClean(activeTaskObj, "submitted_at", "submission_date") ?: optStringClean(tObj, "submitted_at", "submission_date")

                val marks = latestSubmissionObj?.let { submissionObj ->
                    optStringClean(submissionObj, "marks", "score", "obtained_marks", "earned_marks")
                } ?: optStringClean(activeTaskObj, "marks", "score", "obtained_marks", "earned_marks") ?: optStringClean(tObj, "marks", "score", "obtained_marks", "earned_marks")

                val maximumMarks = latestSubmissionObj?.let { submissionObj ->
                    optStringClean(submissionObj, "maximum_marks", "max_marks", "total_marks")
                } ?: optStringClean(activeTaskObj, "maximum_marks", "max_marks", "total_marks") ?: optStringClean(tObj, "maximum_marks", "max_marks", "total_marks")

                val remarks = latestSubmissionObj?.let { submissionObj ->
                    optStringClean(submissionObj, "remarks", "feedback", "comment", "admin_remarks", "review_remarks")
                } ?: optStringClean(activeTaskObj, "remarks", "feedback", "comment", "admin_remarks", "review_remarks") ?: optStringClean(tObj, "remarks", "feedback", "comment", "admin_remarks", "review_remarks")

                val submissionText = latestSubmissionObj?.let { submissionObj ->
                    optStringClean(submissionObj, "submission_text", "student_notes", "text", "notes")
                } ?: optStringClean(activeTaskObj, "submission_text", "student_notes") ?: optStringClean(tObj, "submission_text", "student_notes")

                val submissionFile = latestSubmissionObj?.let { submissionObj ->
                    optStringClean(submissionObj, "submission_file", "submitted_file", "file", "file_url")
                } ?: optStringClean(activeTaskObj, "submission_file", "submitted_file") ?: optStringClean(tObj, "submission_file", "submitted_file")

                // Derive display status with priority
                val hasSubmission = latestSubmissionObj != null || 
                    !submittedAt.isNullOrBlank() || 
                    !submissionText.isNullOrBlank() || 
                    !submissionFile.isNullOrBlank()
                // displayStatus is derived separately from status, which keeps the raw
                // text or "Not Submitted".
                val displayStatus = deriveTaskDisplayStatus(taskStatus, hasSubmission)

                // status falls back to "Not Submitted" when no key produced a value, while
                // parsedNormalizedStatus always holds one of the fixed labels from
                // deriveTaskDisplayStatus.
                tasks.add(TaskItem(
                    id = id,
                    taskId = taskId,
                    title = title,
                    description = description,
                    instructions = instructions,
                    dueDate = dueDate,
                    submissionDate = submittedAt,
                    status = taskStatus ?: "Not Submitted",
                    marks = marks,
                    maximumMarks = maximumMarks,
                    remarks = remarks,
                    submissionText = submissionText,
                    submissionFile = submissionFile,
                    fileUrl = fileUrl,
                    level = level,
                    parsedNormalizedStatus = displayStatus
                ))
            }
        }
        return tasks
    }

    /**
     * Matching is by substring on the trimmed, lowercased text, so branch order matters. For
     * example, "resubmitted" contains "submitted" but reaches the resubmission branch first, and
     * "not_submitted" reaches its own branch before the pending-review one. Any unrecognised
     * value, and an empty status, falls back to hasSubmission: "Pending Review" with a
     * submission, "Not Submitted" without.
     */
    private fun deriveTaskDisplayStatus(rawStatus: String?, hasSubmission: Boolean): String {
        // A null status becomes the empty string, which the pending branch maps through
        // hasSubmission.
        val st = rawStatus?.trim()?.lowercase() ?: ""
        return when {
            // The lookbehind keeps "unapproved", "not_approved" and "not approved" out of this
            // branch; those values match none of the later keywords and fall back to
            // hasSubmission. "accept" is a substring test, while "completed", "passed" and "pass"
            // must match exactly.
            st.contains(Regex("(?<!un|not[_ ])approve")) || st.contains("accept") || st == "completed" || st == "passed" || st == "pass" -> "Approved"
            st.contains("resubmit") || st.contains("revision") || st.contains("changes_required") -> "Resubmission Required"
            st.contains("reject") || st.contains("decline") || st == "failed" -> "Rejected"
            st == "not_submitted" || st == "unsubmitted" -> "Not Submitted"
            st.contains("pending_review") || st.contains("pending review") || st.contains("submitted") || st.contains("under_review") || st.contains("under review") -> "Pending Review"
            // Example: "pending" with a submitted file gives "Pending Review"; with nothing
            // submitted it gives "Not Submitted".
            st == "pending" || st.isEmpty() -> if (hasSubmission) "Pending Review" else "Not Submitted"
            else -> if (hasSubmission) "Pending Review" else "Not Submitted"
        }
    }

    // Parses the certificates list response
    fun parseCertificates(rawJson: String): List<CertificateItem> {
        // Throws JSONException for a body that is not a JSON object. The list comes from
        // data.certificates, data.certificate_list, data.items, a single data.certificate, the
        // "data" array, then root "certificates".
        val root = JSONObject(rawJson)
        var dataArr = if (root.has("data") && !root.isNull("data")) {
            val dataObj = root.optJSONObject("data")
            if (dataObj != null) {
                dataObj.optJSONArray("certificates") 
                    ?: dataObj.optJSONArray("certificate_list")
                    ?: dataObj.optJSONArray("items")
                    ?: if (dataObj.has("certificate") && !dataObj.isNull("certificate")) {
                        // A lone certificate object is wrapped in a one-element array so it goes
                        // through the same loop as a list.
                        val singleObj = dataObj.optJSONObject("certificate")
                        if (singleObj != null) {
                            org.json.JSONArray().apply { put(singleObj) }
                        } else null
                    } else null
            } else {
                root.optJSONArray("data")
            }
        } else null

        if (dataArr == null) dataArr = root.optJSONArray("certificates")

        val certificates = mutableListOf<CertificateItem>()
        if (dataArr != null) {
            for (i in 0 until dataArr.length()) {
                // Non-object entries are skipped; ids and titles default to the 1-based position
                // and "Internship Certificate".
                val cObj = dataArr.optJSONObject(i) ?: continue
                val id = optStringClean(cObj, "id", "certificate_id") ?: i.plus(1).toString()
                val title = optStringClean(cObj, "title", "certificate_title", "name") ?: "Internship Certificate"
                val certNum = optStringClean(cObj, "certificate_number", "certificate_no", "cert_no", "number")
                val issueDate = optStringClean(cObj, "issue_date", "issued_at", "date")
                // Eligibility stays text, so a boolean true arrives as "true" and a number as its
                // digits.
                val eligibility = optStringClean(cObj, "eligibility", "is_eligible")
                // A certificate without any status key is reported as "Eligible".
                val status = optStringClean(cObj, "status", "state") ?: "Eligible"
                val downloadUrl = optStringClean(cObj, "download_url", "pdf_url", "file_url", "download")
                val verifyUrl = optStringClean(cObj, "verify_url", "verification_url", "verify")

                certificates.add(CertificateItem(
                    id = id,
                    title = title,
                    certificateNumber = certNum,
                    issueDate = issueDate,
                    eligibility = eligibility,
                    status = status,
                    downloadUrl = downloadUrl,
                    verifyUrl = verifyUrl
                ))
            }
        }
        return certificates
    }

    // Parses the certificate access response
    fun parseCertificateAccess(rawJson: String): CertificateAccessResponse {
        // Throws JSONException for a body that is not a JSON object. success defaults to true when
        // the key is absent or unrecognised, while eligible defaults to false.
        val root = JSONObject(rawJson)
        val success = optBooleanClean(root, "success") ?: true
        val dataObj = root.optJSONObject("data") ?: root

        val eligible = optBooleanClean(dataObj, "eligible", "is_eligible") ?: false
        val certificateNo = optStringClean(dataObj, "certificate_no", "certificate_number", "cert_no", "number")
        val certificateUrl = optStringClean(dataObj, "certificate_url", "cert_url", "url", "download_url")
        val verificationUrl = optStringClean(dataObj, "verification_url", "verify_url", "verificationUrl")
        // Either key is read as a whole number, so an expires_at sent as a date string does not
        // parse and leaves expiresIn null.
        val expiresIn = optIntClean(dataObj, "expires_in", "expires_at")
        
        val currentLevel = optIntClean(dataObj, "current_level", "level")
        // A missing or non-numeric required_level becomes 10.
        val requiredLevel = optIntClean(dataObj, "required_level") ?: 10

        // The root message wins over one inside "data".
        val message = optStringClean(root, "message") ?: optStringClean(dataObj, "message")

        return CertificateAccessResponse(
            success = success,
            eligible = eligible,
            certificateNo = certificateNo,
            certificateUrl = certificateUrl,
            verificationUrl = verificationUrl,
            expiresIn = expiresIn,
            currentLevel = currentLevel,
            requiredLevel = requiredLevel,
            message = message
        )
    }

    // Parses the notifications response
    fun parseNotifications(rawJson: String): List<NotificationItem> {
        // Throws JSONException for a body that is not a JSON object. Items come from
        // data.notifications, data.items, the "data" array, then root "notifications".
        val root = JSONObject(rawJson)
        var dataArr = if (root.has("data") && !root.isNull("data")) {
            root.optJSONObject("data")?.optJSONArray("notifications") 
                ?: root.optJSONObject("data")?.optJSONArray("items")
                ?: root.optJSONArray("data")
        } else null

        if (dataArr == null) dataArr = root.optJSONArray("notifications")

        val notifications = mutableListOf<NotificationItem>()
        if (dataArr != null) {
            for (i in 0 until dataArr.length()) {
                val nObj = dataArr.optJSONObject(i) ?: continue
                val id = optStringClean(nObj, "id", "notification_id") ?: i.plus(1).toString()
                val title = optStringClean(nObj, "title", "subject") ?: "Notification"
                val message = optStringClean(nObj, "message", "body", "description") ?: ""
                val sender = optStringClean(nObj, "sender", "from", "author")
                val footer = optStringClean(nObj, "footer", "subtext", "note")
                // Any value optBooleanClean does not recognise, or a missing key, counts as
                // unread.
                val isRead = optBooleanClean(nObj, "is_read", "read", "read_status") ?: false
                // The same value fills both date and createdAt.
                val date = optStringClean(nObj, "date", "created_at", "timestamp")

                // Checks the already repaired title and message for the listed marker sequences
                // and logs only the boolean, never the notification text.
                val hasMojibake = title.contains("â") || message.contains("â") || title.contains("ðŸ") || message.contains("ðŸ")
                Log.d("ProfileDebug", "notification hasMojibake=$hasMojibake")

                notifications.add(NotificationItem(
                    id = id,
                    title = title,
                    message = message,
                    isRead = isRead,
                    date = date,
                    createdAt = date,
                    sender = sender,
                    footer = footer
                ))
            }
        }
        return notifications
    }

    // Parses the quiz submission result
    fun parseQuizResult(rawJson: String): QuizResultData {
        // Throws JSONException for a body that is not a JSON object. Values are searched from the
        // innermost block outward: "result", then "data", then in places the root.
        val root = JSONObject(rawJson)
        
        val dataObj = root.optJSONObject("data") ?: root
        // When there is no "result" object, resultObj and dataObj are the same object, so each
        // fallback pair reads the same place twice.
        val resultObj = dataObj.optJSONObject("result") ?: dataObj
        // answer_summary and progress may sit in "data" or at the root; when neither has them the
        // counters below use their defaults.
        val answerSummaryObj = dataObj.optJSONObject("answer_summary") ?: root.optJSONObject("answer_summary")
        val progressObj = dataObj.optJSONObject("progress") ?: root.optJSONObject("progress")

        // Numeric score, total, and pass marks
        val scoreNum = optIntClean(resultObj, "score", "marks", "obtained_marks")
            ?: optIntClean(dataObj, "score", "marks", "obtained_marks")
        // totalQuestionsNum may hold total or maximum marks, because those keys share this lookup
        // with "total_questions".
        val totalQuestionsNum = optIntClean(resultObj, "total_questions", "total_marks", "max_marks")
            ?: optIntClean(dataObj, "total_questions", "total_marks", "max_marks")
        val passMarksNum = optIntClean(resultObj, "pass_marks", "passing_marks")
            ?: optIntClean(dataObj, "pass_marks")

        // marks is the numeric score as text when one parsed, otherwise the first raw text under
        // the score keys, so a score of "7/10" is kept as "7/10"; totalMarksText follows the same
        // pattern.
        val marks = if (scoreNum != null) scoreNum.toString() else optStringClean(resultObj, "marks", "score", "obtained_marks")
            ?: optStringClean(dataObj, "marks", "score", "obtained_marks")
            
        val totalMarksText = if (totalQuestionsNum != null) totalQuestionsNum.toString() else optStringClean(resultObj, "total_marks", "max_marks", "total_questions")
            ?: optStringClean(dataObj, "total_marks", "max_marks", "total_questions")
            
        val rawStatus = optStringClean(resultObj, "status", "result") ?: optStringClean(dataObj, "status", "result")
        // pass and passed are separate fields: rawPass reads only "pass" or "is_pass", while
        // passed prefers "passed" or "is_passed", then rawPass, then a status equal to "pass" in
        // any case. A status of "Passed" alone therefore gives passed false.
        val rawPass = optBooleanClean(resultObj, "pass", "is_pass") ?: optBooleanClean(dataObj, "pass", "is_pass") ?: optBooleanClean(root, "pass", "is_pass")
        val passed = optBooleanClean(resultObj, "passed", "is_passed") ?: optBooleanClean(dataObj, "passed", "is_passed") ?: optBooleanClean(root, "passed", "is_passed")
            ?: rawPass
            ?: (rawStatus?.trim()?.lowercase() == "pass")
        
        // Level advancement and progress
        val levelAdvanced = optBooleanClean(progressObj, "level_advanced", "advanced", "is_level_advanced")
            ?: optBooleanClean(dataObj, "level_advanced", "advanced")
            ?: optBooleanClean(root, "level_advanced")
            ?: false
            
        // Progress flags default to false when the progress block and "data" both lack them.
        val nextLevelUnlocked = optBooleanClean(progressObj, "next_level_unlocked", "unlocked")
            ?: optBooleanClean(dataObj, "next_level_unlocked")
            ?: false
            
        val internshipCompleted = optBooleanClean(progressObj, "internship_completed")
            ?: optBooleanClean(dataObj, "internship_completed")
            ?: false
            
        // currentLevel keeps the raw JSON value; opt returns JSONObject.NULL for an explicit null,
        // which ends the chain at that level.
        val currentLevel = progressObj?.opt("current_level")
            ?: dataObj.opt("current_level")
            ?: root.opt("current_level")
            
        // Inside the progress block "level" is also accepted as the unlocked level; the result
        // block is consulted last.
        val unlockedLevel = optStringClean(progressObj, "unlocked_level", "next_level", "level")
            ?: optStringClean(dataObj, "unlocked_level", "next_level")
            ?: optStringClean(resultObj, "unlocked_level")

        // optDouble returns the -1.0 fallback for a missing or non-numeric value, and takeIf turns
        // any negative into null, so only values of zero or more count as numeric.
        val percentageDouble = resultObj.optDouble("percentage", -1.0).takeIf { it >= 0 } 
            ?: dataObj.optDouble("percentage", -1.0).takeIf { it >= 0 }
            
        val percentage = when {
            // Formatted with one decimal under Locale.ROOT, so the separator is always a dot, and
            // a trailing ".0" is dropped: 80.0 gives "80", 66.666 gives "66.7". Without a numeric
            // value the raw text, such as "80%", is used instead.
            percentageDouble != null -> String.format(Locale.ROOT, "%.1f", percentageDouble).removeSuffix(".0")
            else -> optStringClean(resultObj, "percentage", "percent") ?: optStringClean(dataObj, "percentage", "percent")
        }
        
        // The root "message" takes priority over any remarks or feedback inside the result.
        val remarks = optStringClean(root, "message") 
            ?: optStringClean(resultObj, "remarks", "message", "feedback")
            ?: optStringClean(dataObj, "remarks", "message", "feedback")
        
        val answered = optIntClean(answerSummaryObj, "answered") ?: 0
        // Without an answer summary, correct falls back to the score; answered and unanswered fall
        // back to 0.
        val correct = optIntClean(answerSummaryObj, "correct") ?: scoreNum ?: 0
        // Derived as total minus score, floored at 0: total 10 and score 7 give 3, while score 12
        // against total 10 gives 0.
        val incorrect = optIntClean(answerSummaryObj, "incorrect") ?: ((totalQuestionsNum ?: 0) - (scoreNum ?: 0)).coerceAtLeast(0)
        val unanswered = optIntClean(answerSummaryObj, "unanswered") ?: 0
        
        // When no number parsed, the text forms are retried, so a marks text such as "7/10" ends
        // as 0.
        val scoreInt = scoreNum ?: marks?.toIntOrNull() ?: 0
        val totalInt = totalQuestionsNum ?: totalMarksText?.toIntOrNull() ?: 0
        val passMarksInt = passMarksNum ?: 0

        // Missing text fields become "0" or "", and status falls back to "Pass" or "Fail" from
        // passed only when the server sent none.
        return QuizResultData(
            marks = marks ?: "0",
            totalMarks = totalMarksText ?: "0",
            status = rawStatus ?: (if (passed) "Pass" else "Fail"),
            pass = rawPass,
            passed = passed,
            levelAdvanced = levelAdvanced,
            currentLevel = currentLevel,
            unlockedLevel = unlockedLevel,
            percentage = percentage ?: "0",
            remarks = remarks ?: "",
            score = scoreInt,
            totalQuestions = totalInt,
            passMarks = passMarksInt,
            correct = correct,
            incorrect = incorrect,
            unanswered = unanswered,
            answered = answered,
            nextLevelUnlocked = nextLevelUnlocked,
            internshipCompleted = internshipCompleted
        )
    }

    // Parses the domains list; items may be objects or plain names, with a bare-array fallback
    fun parseDomains(rawJson: String): List<DomainItem> {
        // Blank input returns an empty list at once. An object body yields domains from
        // data.domains, the "data" array or root "domains"; a body that is not an object is
        // retried as a bare array below.
        val domains = mutableListOf<DomainItem>()
        if (rawJson.isBlank()) return domains

        try {
            // Once the text parses as an object, the method returns from inside this block even
            // with no domains found, so the array fallback runs only for text that is not a JSON
            // object or when reading the items throws.
            val root = JSONObject(rawJson)
            var domainsArray: JSONArray? = null
            if (root.has("data") && !root.isNull("data")) {
                val dataObj = root.optJSONObject("data")
                domainsArray = if (dataObj != null && dataObj.has("domains") && !dataObj.isNull("domains")) {
                    dataObj.optJSONArray("domains")
                } else {
                    root.optJSONArray("data")
                }
            }
            if (domainsArray == null && root.has("domains") && !root.isNull("domains")) {
                domainsArray = root.optJSONArray("domains")
            }
            if (domainsArray == null) return domains

            for (i in 0 until domainsArray.length()) {
                // Items may be objects or plain strings; numbers, nested arrays and nulls are
                // skipped.
                val item = domainsArray.get(i)
                if (item is JSONObject) {
                    val id = optStringClean(item, "id")
                    val name = optStringClean(item, "name", "domain_name", "title", "domain") ?: ""
                    val price = optStringClean(item, "offer_price", "price", "fee", "cost")
                    // Objects without a usable name are dropped; id and price may be null, and the
                    // price is kept as text with "offer_price" preferred over "price".
                    if (name.isNotEmpty()) domains.add(DomainItem(id, name, price))
                } else if (item is String && item.trim().isNotEmpty()) {
                    // Plain strings become name-only items; they are trimmed here but not passed
                    // through repairMojibake.
                    domains.add(DomainItem(name = item.trim()))
                }
            }
            return domains
        } catch (e: Exception) {
            // Fall back to parsing a bare array below
        }

        try {
            // Same item rules as above, applied to a body that is a top-level array such as
            // ["Web","Android"].
            val arr = JSONArray(rawJson)
            for (i in 0 until arr.length()) {
                val item = arr.get(i)
                if (item is JSONObject) {
                    val id = optStringClean(item, "id")
                    val name = optStringClean(item, "name", "domain_name", "title", "domain") ?: ""
                    val price = optStringClean(item, "offer_price", "price", "fee", "cost")
                    if (name.isNotEmpty()) domains.add(DomainItem(id, name, price))
                } else if (item is String && item.trim().isNotEmpty()) {
                    domains.add(DomainItem(name = item.trim()))
                }
            }
        } catch (e: Exception) {
            // Parsing failed completely
        }
        return domains
    }

    // True when the body looks like JSON rather than an HTML error page
    fun isJsonResponse(raw: String): Boolean {
        // True only when the trimmed text starts with "{" or "["; blank text and HTML pages give
        // false. A body such as "{oops" still counts, so JSON parsing can fail later.
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return false
        return (trimmed.startsWith("{") || trimmed.startsWith("[")) &&
            !trimmed.startsWith("<!DOCTYPE", ignoreCase = true) &&
            !trimmed.startsWith("<html", ignoreCase = true) &&
            !trimmed.startsWith("<head", ignoreCase = true) &&
            !trimmed.startsWith("<body", ignoreCase = true)
    }

    // Parses the registration response
    fun parseRegisterResponse(rawJson: String): RegisterResponse {
        // Blank, non-JSON and unparseable bodies each produce success false with their own
        // user-facing message.
        if (rawJson.isBlank()) {
            return RegisterResponse(
                success = false,
                message = "Empty response from server."
            )
        }

        val isJson = isJsonResponse(rawJson.trim())
        if (!isJson) {
            // Only the first 300 characters of the rejected body are logged.
            Log.e("ResponseParser", "Non-JSON registration response received: ${rawJson.trim().take(300)}")
            return RegisterResponse(
                success = false,
                message = "The registration server returned an invalid response. Please check your inputs and try again."
            )
        }

        return try {
            val root = JSONObject(rawJson.trim())
            // success defaults to true when the key is absent or not recognisable, so a body with
            // only data is treated as success.
            val success = optBooleanClean(root, "success") ?: true
            
            val dataObj = root.optJSONObject("data") ?: root
            
            // The reference also accepts "id" or "student_id", and each value is read from "data"
            // before the root.
            val reg_ref = optStringClean(dataObj, "registration_reference", "reference", "reg_ref", "id", "student_id") 
                ?: optStringClean(root, "registration_reference", "reference", "reg_ref", "id", "student_id")
                
            val email = optStringClean(dataObj, "email", "masked_email") 
                ?: optStringClean(root, "email", "masked_email")
                
            val expiry = optIntClean(dataObj, "expires_in", "expiry", "expires_at") 
                ?: optIntClean(root, "expires_in", "expiry")
                
            val resendAfter = optIntClean(dataObj, "resend_after", "resendAfter") 
                ?: optIntClean(root, "resend_after", "resendAfter")
                
            val retryAfter = optIntClean(dataObj, "retry_after", "retryAfter") 
                ?: optIntClean(root, "retry_after", "retryAfter")
                
            // Message lookup runs the other way, root before "data".
            val message = optStringClean(root, "message") 
                ?: optStringClean(dataObj, "message")
                
            // The same reference and timing values are placed both on the response and in its
            // nested OtpResponseData.
            RegisterResponse(
                success = success,
                registrationReference = reg_ref,
                email = email,
                expiresIn = expiry,
                resendAfter = resendAfter,
                retryAfter = retryAfter,
                message = message,
                data = com.example.data.model.OtpResponseData(
                    registrationReference = reg_ref,
                    expiresIn = expiry,
                    resendAfter = resendAfter,
                    retryAfter = retryAfter
                )
            )
        } catch (e: Exception) {
            // Also reached for a body that passed isJsonResponse by starting with "[", since
            // JSONObject cannot parse an array.
            RegisterResponse(
                success = false,
                message = "Unable to process registration response."
            )
        }
    }

    // Parses the registration OTP verification response
    fun parseVerifyRegistrationOtpResponse(rawJson: String, httpStatusCode: Int = 200): VerifyRegistrationOtpResponse {
        // httpStatusCode is used only in log lines here; success depends on the "success" key and
        // defaults to true.
        if (rawJson.isBlank()) {
            Log.w("ResponseParser", "Empty OTP response from server (HTTP $httpStatusCode)")
            return VerifyRegistrationOtpResponse(
                success = false,
                message = "Server returned an empty response. Please check the OTP API."
            )
        }

        // Handle non-JSON or HTML responses (e.g., HTML error pages)
        val isJson = rawJson.trim().let { it.startsWith("{") || it.startsWith("[") } && !rawJson.trim().startsWith("<!DOCTYPE", ignoreCase = true) && !rawJson.trim().startsWith("<html", ignoreCase = true) && !rawJson.trim().startsWith("<head", ignoreCase = true) && !rawJson.trim().startsWith("<body", ignoreCase = true)
        // Applies the same start checks as isJsonResponse, written inline; the log records the
        // body length and a 300-character preview.
        if (!isJson) {
            Log.e("ResponseParser", "Non-JSON OTP response received (HTTP $httpStatusCode). Content length: ${rawJson.trim().length}. Content preview: ${rawJson.trim().take(300)}")
            return VerifyRegistrationOtpResponse(
                success = false,
                message = "Server returned an invalid response. Please check the OTP API."
            )
        }

        return try {
            val root = JSONObject(rawJson.trim())
            val success = optBooleanClean(root, "success") ?: true
            
            val dataObj = root.optJSONObject("data") ?: root
            
            // student_id can be string or number inside JSON, optStringClean handles both
            val studentId = optStringClean(dataObj, "student_id", "internship_id", "id") 
                ?: optStringClean(root, "student_id", "internship_id")
                
            // "status" counts as account status here, so a generic status inside "data" fills
            // accountStatus.
            val accountStatus = optStringClean(dataObj, "account_status", "status") 
                ?: optStringClean(root, "account_status")
                
            val paymentStatus = optStringClean(dataObj, "payment_status") 
                ?: optStringClean(root, "payment_status")
                
            val message = optStringClean(root, "message") 
                ?: optStringClean(dataObj, "message")
                
            VerifyRegistrationOtpResponse(
                success = success,
                studentId = studentId,
                accountStatus = accountStatus,
                paymentStatus = paymentStatus,
                message = message
            )
        } catch (e: Exception) {
            Log.e("ResponseParser", "Failed to parse OTP response JSON (HTTP $httpStatusCode): ${e.message}")
            VerifyRegistrationOtpResponse(
                success = false,
                message = "Server returned an invalid response. Please check the OTP API."
            )
        }
    }

    /**
     * Example: "499.00" gives 499.0, while "499 INR" gives null without trying later keys.
     */
    fun optDoubleClean(obj: JSONObject?, vararg keys: String): Double? {
        return optStringClean(obj, *keys)?.toDoubleOrNull()
    }

    // --- Payment and account parsers ---

    fun parseCreateOrderResponse(rawJson: String, httpStatusCode: Int = 200): CreateOrderResponse {
        // Blank and non-JSON bodies return success false with a fixed message and no data.
        if (rawJson.isBlank()) {
            return CreateOrderResponse(
                success = false,
                message = "Empty response from server when creating payment order."
            )
        }

        val trimmedJson = rawJson.trim()
        // Only the start of the text is checked; a body starting with "[" passes here but fails in
        // JSONObject and reaches the catch.
        val isJson = (trimmedJson.startsWith("{") || trimmedJson.startsWith("[")) && 
                     !trimmedJson.startsWith("<!DOCTYPE", ignoreCase = true) && 
                     !trimmedJson.startsWith("<html", ignoreCase = true)

        if (!isJson) {
            return CreateOrderResponse(
                success = false,
                message = "Server returned an invalid response during payment order creation."
            )
        }

        return try {
            val root = JSONObject(trimmedJson)
            // Without a "success" key only HTTP 200 counts as success, so 201 or 204 give false.
            val success = optBooleanClean(root, "success") ?: (httpStatusCode == 200)
            // Message is read from the root, then from "data"; optStringClean accepts the null
            // that optJSONObject returns when there is no data object.
            val message = optStringClean(root, "message") ?: optStringClean(root.optJSONObject("data"), "message")

            val dataObj = root.optJSONObject("data") ?: root

            // Each payment field is read from "data" first and the root second, and stays null
            // when both lack it, except environment and currency.
            val paymentRequired = optBooleanClean(dataObj, "payment_required") ?: optBooleanClean(root, "payment_required")
            val dashboardUnlocked = optBooleanClean(dataObj, "dashboard_unlocked") ?: optBooleanClean(root, "dashboard_unlocked")

            val orderId = optStringClean(dataObj, "order_id") ?: optStringClean(root, "order_id")
            val paymentSessionId = optStringClean(dataObj, "payment_session_id") ?: optStringClean(root, "payment_session_id")
            // Missing environment and currency become "production" and "INR".
            val environment = optStringClean(dataObj, "environment") ?: optStringClean(root, "environment") ?: "production"
            val currency = optStringClean(dataObj, "currency") ?: optStringClean(root, "currency") ?: "INR"

            // amount and offerPrice fall back to each other: with only {"amount":499}, both become
            // 499.0; with only an offer_price of 399, both become 399.0.
            val amount = optDoubleClean(dataObj, "amount") ?: optDoubleClean(dataObj, "offer_price") ?: optDoubleClean(root, "amount")

            val domain = optStringClean(dataObj, "domain", "internship_domain") ?: optStringClean(root, "domain", "internship_domain")
            val originalPrice = optDoubleClean(dataObj, "original_price") ?: optDoubleClean(root, "original_price")
            val offerPrice = optDoubleClean(dataObj, "offer_price") ?: optDoubleClean(dataObj, "amount") ?: optDoubleClean(root, "offer_price")
            val savings = optDoubleClean(dataObj, "savings") ?: optDoubleClean(root, "savings")

            val accountStatus = optStringClean(dataObj, "account_status") ?: optStringClean(root, "account_status")
            val paymentStatus = optStringClean(dataObj, "payment_status") ?: optStringClean(root, "payment_status")
            val nextScreen = optStringClean(dataObj, "next_screen") ?: optStringClean(root, "next_screen")
            val canAttemptPayment = optBooleanClean(dataObj, "can_attempt_payment") ?: optBooleanClean(root, "can_attempt_payment")
            val paymentAction = optStringClean(dataObj, "payment_action") ?: optStringClean(root, "payment_action")
            val paymentMessage = optStringClean(dataObj, "payment_message") ?: optStringClean(root, "payment_message")

            val data = CreateOrderData(
                paymentRequired = paymentRequired,
                dashboardUnlocked = dashboardUnlocked,
                orderId = orderId,
                paymentSessionId = paymentSessionId,
                environment = environment,
                currency = currency,
                amount = amount,
                domain = domain,
                originalPrice = originalPrice,
                offerPrice = offerPrice,
                savings = savings,
                accountStatus = accountStatus,
                paymentStatus = paymentStatus,
                nextScreen = nextScreen,
                canAttemptPayment = canAttemptPayment,
                paymentAction = paymentAction,
                paymentMessage = paymentMessage
            )

            // Positional arguments follow the order success, message, data.
            CreateOrderResponse(success, message, data)
        } catch (e: Exception) {
            Log.e("ResponseParser", "Failed to parse create order response: ${e.message}")
            CreateOrderResponse(
                success = false,
                message = "Could not parse payment order response."
            )
        }
    }

    /**
     * Unlike the other payment parsers this one has no JSON start check; any body JSONObject
     * cannot parse returns the catch result.
     */
    fun parseWebviewSessionResponse(rawJson: String, httpStatusCode: Int = 200): WebViewSessionResponse {
        if (rawJson.isBlank()) {
            return WebViewSessionResponse(
                success = false,
                message = "Empty response"
            )
        }

        return try {
            val root = JSONObject(rawJson.trim())
            val success = optBooleanClean(root, "success") ?: (httpStatusCode == 200)
            val message = optStringClean(root, "message") ?: optStringClean(root.optJSONObject("data"), "message")

            val dataObj = root.optJSONObject("data") ?: root
            // URL lookup prefers "payment_url" at either level before a generic "url".
            val paymentUrl = optStringClean(dataObj, "payment_url") ?: optStringClean(root, "payment_url") ?: optStringClean(dataObj, "url") ?: optStringClean(root, "url")
            // optInt gives -1 both for a non-numeric value and for -1 itself, and takeIf maps
            // either to null, so "600" gives 600; expires_in is read only from "data", or from the
            // root when there is no data object.
            val expiresIn = if (dataObj.has("expires_in")) dataObj.optInt("expires_in", -1).takeIf { it != -1 } else null

            // data is null when no URL was found, even on success.
            WebViewSessionResponse(
                success = success,
                message = message,
                data = if (!paymentUrl.isNullOrBlank()) WebViewSessionData(paymentUrl, expiresIn) else null
            )
        } catch (e: Exception) {
            Log.e("ResponseParser", "Failed to parse webview session response: ${e.message}")
            WebViewSessionResponse(
                success = false,
                message = "Could not parse webview session response."
            )
        }
    }

    /**
     * Blank and non-JSON bodies return success false with fixed messages; otherwise fields are
     * read from "data" first and the root second.
     */
    fun parseVerifyOrderResponse(rawJson: String, httpStatusCode: Int = 200): VerifyOrderResponse {
        if (rawJson.isBlank()) {
            return VerifyOrderResponse(
                success = false,
                message = "Empty response from server when verifying payment."
            )
        }

        val trimmedJson = rawJson.trim()
        val isJson = (trimmedJson.startsWith("{") || trimmedJson.startsWith("[")) && 
                     !trimmedJson.startsWith("<!DOCTYPE", ignoreCase = true) && 
                     !trimmedJson.startsWith("<html", ignoreCase = true)

        if (!isJson) {
            return VerifyOrderResponse(
                success = false,
                message = "Server returned an invalid response during payment verification."
            )
        }

        return try {
            val root = JSONObject(trimmedJson)
            // Success defaults from the HTTP code exactly as in parseCreateOrderResponse.
            val success = optBooleanClean(root, "success") ?: (httpStatusCode == 200)
            val message = optStringClean(root, "message") ?: optStringClean(root.optJSONObject("data"), "message")

            val dataObj = root.optJSONObject("data") ?: root
            // verified stays null when neither level sends a recognisable value, which keeps it
            // apart from false.
            val verified = optBooleanClean(dataObj, "verified") ?: optBooleanClean(root, "verified")
            val paymentStatus = optStringClean(dataObj, "payment_status") ?: optStringClean(root, "payment_status")
            val accountStatus = optStringClean(dataObj, "account_status") ?: optStringClean(root, "account_status")
            val dashboardUnlocked = optBooleanClean(dataObj, "dashboard_unlocked") ?: optBooleanClean(root, "dashboard_unlocked")
            val orderId = optStringClean(dataObj, "order_id") ?: optStringClean(root, "order_id")
            val amount = optDoubleClean(dataObj, "amount") ?: optDoubleClean(root, "amount")
            val currency = optStringClean(dataObj, "currency") ?: optStringClean(root, "currency") ?: "INR"
            // The order status is kept as raw text, read from "data" and then the root.
            val cashfreeOrderStatus = optStringClean(dataObj, "cashfree_order_status") ?: optStringClean(root, "cashfree_order_status")
            val nextScreen = optStringClean(dataObj, "next_screen") ?: optStringClean(root, "next_screen")
            val canAttemptPayment = optBooleanClean(dataObj, "can_attempt_payment") ?: optBooleanClean(root, "can_attempt_payment")
            val paymentAction = optStringClean(dataObj, "payment_action") ?: optStringClean(root, "payment_action")
            val paymentMessage = optStringClean(dataObj, "payment_message") ?: optStringClean(root, "payment_message")

            val data = VerifyOrderData(
                verified = verified,
                paymentStatus = paymentStatus,
                accountStatus = accountStatus,
                dashboardUnlocked = dashboardUnlocked,
                orderId = orderId,
                amount = amount,
                currency = currency,
                cashfreeOrderStatus = cashfreeOrderStatus,
                nextScreen = nextScreen,
                canAttemptPayment = canAttemptPayment,
                paymentAction = paymentAction,
                paymentMessage = paymentMessage
            )

            VerifyOrderResponse(success, message, data)
        } catch (e: Exception) {
            Log.e("ResponseParser", "Failed to parse verify order response: ${e.message}")
            VerifyOrderResponse(
                success = false,
                message = "Could not parse payment verification response."
            )
        }
    }

    /**
     * Same guards and defaults as the other payment parsers; in addition, a "student" object
     * inside "data" is consulted for statuses and the domain.
     */
    fun parsePaymentStatusResponse(rawJson: String, httpStatusCode: Int = 200): PaymentStatusResponse {
        if (rawJson.isBlank()) {
            return PaymentStatusResponse(
                success = false,
                message = "Empty response from server when checking payment status."
            )
        }

        val trimmedJson = rawJson.trim()
        val isJson = (trimmedJson.startsWith("{") || trimmedJson.startsWith("[")) && 
                     !trimmedJson.startsWith("<!DOCTYPE", ignoreCase = true) && 
                     !trimmedJson.startsWith("<html", ignoreCase = true)

        if (!isJson) {
            return PaymentStatusResponse(
                success = false,
                message = "Server returned an invalid response during payment status check."
            )
        }

        return try {
            val root = JSONObject(trimmedJson)
            val success = optBooleanClean(root, "success") ?: (httpStatusCode == 200)
            val message = optStringClean(root, "message") ?: optStringClean(root.optJSONObject("data"), "message")

            val dataObj = root.optJSONObject("data") ?: root
            // Null when "data" has no student object; optStringClean then returns null and the
            // root is used.
            val studentObj = dataObj.optJSONObject("student")

            val dashboardUnlocked = optBooleanClean(dataObj, "dashboard_unlocked") ?: optBooleanClean(root, "dashboard_unlocked")
            val paymentRequired = optBooleanClean(dataObj, "payment_required") ?: optBooleanClean(root, "payment_required")
            val nextScreen = optStringClean(dataObj, "next_screen") ?: optStringClean(root, "next_screen")
            val canAttemptPayment = optBooleanClean(dataObj, "can_attempt_payment") ?: optBooleanClean(root, "can_attempt_payment")
            val paymentAction = optStringClean(dataObj, "payment_action") ?: optStringClean(root, "payment_action")
            val paymentMessage = optStringClean(dataObj, "payment_message") ?: optStringClean(root, "payment_message")

            // Order is data.account_status, then the student's "account_status" or "status", then
            // the root.
            var accountStatus = optStringClean(dataObj, "account_status") ?: optStringClean(studentObj, "account_status", "status") ?: optStringClean(root, "account_status")
            var paymentStatus = optStringClean(dataObj, "payment_status") ?: optStringClean(studentObj, "payment_status") ?: optStringClean(root, "payment_status")
            // Also accepts the order status key as the payment status when the payment key is
            // absent.
            val cashfreePaymentStatus = optStringClean(dataObj, "cashfree_payment_status", "cashfree_order_status") ?: optStringClean(root, "cashfree_payment_status")
            val domain = optStringClean(dataObj, "domain", "internship_domain") ?: optStringClean(studentObj, "domain", "internship_domain") ?: optStringClean(root, "domain")

            // Same mutual fallback between amount and offer_price as in order creation.
            val amount = optDoubleClean(dataObj, "amount") ?: optDoubleClean(dataObj, "offer_price") ?: optDoubleClean(root, "amount")
            val offerPrice = optDoubleClean(dataObj, "offer_price") ?: optDoubleClean(dataObj, "amount") ?: optDoubleClean(root, "offer_price")
            val originalPrice = optDoubleClean(dataObj, "original_price") ?: optDoubleClean(root, "original_price")
            val savings = optDoubleClean(dataObj, "savings") ?: optDoubleClean(root, "savings")
            val currency = optStringClean(dataObj, "currency") ?: optStringClean(root, "currency") ?: "INR"

            val orderId = optStringClean(dataObj, "order_id") ?: optStringClean(root, "order_id")
            val paymentSessionId = optStringClean(dataObj, "payment_session_id") ?: optStringClean(root, "payment_session_id")
            val environment = optStringClean(dataObj, "environment") ?: optStringClean(root, "environment") ?: "production"

            val data = PaymentStatusData(
                dashboardUnlocked = dashboardUnlocked,
                paymentRequired = paymentRequired,
                nextScreen = nextScreen,
                canAttemptPayment = canAttemptPayment,
                paymentAction = paymentAction,
                paymentMessage = paymentMessage,
                accountStatus = accountStatus,
                paymentStatus = paymentStatus,
                cashfreePaymentStatus = cashfreePaymentStatus,
                domain = domain,
                amount = amount,
                offerPrice = offerPrice,
                originalPrice = originalPrice,
                savings = savings,
                currency = currency,
                orderId = orderId,
                paymentSessionId = paymentSessionId,
                environment = environment
            )

            PaymentStatusResponse(success, message, data)
        } catch (e: Exception) {
            Log.e("ResponseParser", "Failed to parse payment status response: ${e.message}")
            PaymentStatusResponse(
                success = false,
                message = "Could not parse payment status response."
            )
        }
    }

    /**
     * Blank bodies fail at once; any body JSONObject cannot parse goes to the catch, with no
     * separate JSON start check.
     */
    fun parseForgotPasswordSendOtpResponse(rawJson: String, httpStatusCode: Int = 200): ForgotPasswordSendOtpResponse {
        if (rawJson.isBlank()) {
            return ForgotPasswordSendOtpResponse(false, "Empty response")
        }

        return try {
            val root = JSONObject(rawJson.trim())
            val success = optBooleanClean(root, "success") ?: (httpStatusCode == 200)
            val message = optStringClean(root, "message") ?: optStringClean(root.optJSONObject("data"), "message")

            val dataObj = root.optJSONObject("data") ?: root
            // "id" is accepted as the request id. The string form goes on the response, while
            // OtpResponseData gets it as a Long: "42" gives 42, "req-42" gives null.
            val requestId = optStringClean(dataObj, "request_id", "requestId", "id") ?: optStringClean(root, "request_id", "requestId", "id")
            val maskedEmail = optStringClean(dataObj, "masked_email", "email") ?: optStringClean(root, "masked_email", "email")
            val maskedMobile = optStringClean(dataObj, "masked_mobile", "mobile") ?: optStringClean(root, "masked_mobile", "mobile")
            // A missing or non-numeric expiry becomes 300; retry and resend delays stay null.
            val expiresIn = optIntClean(dataObj, "expires_in", "expiresIn") ?: optIntClean(root, "expires_in", "expiresIn") ?: 300
            val resendAfter = optIntClean(dataObj, "resend_after", "resendAfter") ?: optIntClean(root, "resend_after", "resendAfter")
            val retryAfter = optIntClean(dataObj, "retry_after", "retryAfter") ?: optIntClean(root, "retry_after", "retryAfter")

            // Only the request id and timing go into OtpResponseData; the masked contacts stay on
            // the outer response.
            val otpData = OtpResponseData(
                requestId = requestId?.toLongOrNull(),
                expiresIn = expiresIn,
                resendAfter = resendAfter,
                retryAfter = retryAfter
            )

            ForgotPasswordSendOtpResponse(success, message, requestId, maskedEmail, maskedMobile, expiresIn, resendAfter, retryAfter, otpData)
        } catch (e: Exception) {
            Log.e("ResponseParser", "Failed to parse forgot password send OTP response: ${e.message}")
            ForgotPasswordSendOtpResponse(false, "Could not parse send OTP response.")
        }
    }

    /**
     * Same structure as the forgot-password sender, with a login reference in place of the request
     * id.
     */
    fun parseLoginOtpSendResponse(rawJson: String, httpStatusCode: Int = 200): LoginOtpSendResponse {
        if (rawJson.isBlank()) {
            return LoginOtpSendResponse(false, "Empty response")
        }

        return try {
            val root = JSONObject(rawJson.trim())
            val success = optBooleanClean(root, "success") ?: (httpStatusCode == 200)
            val message = optStringClean(root, "message") ?: optStringClean(root.optJSONObject("data"), "message")

            val dataObj = root.optJSONObject("data") ?: root
            // Accepts "reference" or "token" as the login reference, each read from "data" before
            // the root.
            val loginReference = optStringClean(dataObj, "login_reference", "reference", "token") ?: optStringClean(root, "login_reference", "reference", "token")
            // The contact falls back to plain "email" or "mobile" keys when "masked_contact" and
            // "contact" are absent.
            val maskedContact = optStringClean(dataObj, "masked_contact", "contact", "email", "mobile") ?: optStringClean(root, "masked_contact", "contact", "email", "mobile")
            val expiresIn = optIntClean(dataObj, "expires_in", "expiresIn") ?: optIntClean(root, "expires_in", "expiresIn") ?: 300
            val resendAfter = optIntClean(dataObj, "resend_after", "resendAfter") ?: optIntClean(root, "resend_after", "resendAfter")
            val retryAfter = optIntClean(dataObj, "retry_after", "retryAfter") ?: optIntClean(root, "retry_after", "retryAfter")

            val otpData = OtpResponseData(
                loginReference = loginReference,
                expiresIn = expiresIn,
                resendAfter = resendAfter,
                retryAfter = retryAfter
            )

            LoginOtpSendResponse(success, message, loginReference, maskedContact, expiresIn, resendAfter, retryAfter, otpData)
        } catch (e: Exception) {
            Log.e("ResponseParser", "Failed to parse login OTP send response: ${e.message}")
            LoginOtpSendResponse(false, "Could not parse send OTP response.")
        }
    }

    fun parseForgotPasswordVerifyOtpResponse(rawJson: String, httpStatusCode: Int = 200): ForgotPasswordVerifyOtpResponse {
        if (rawJson.isBlank()) {
            return ForgotPasswordVerifyOtpResponse(false, "Empty response")
        }

        return try {
            val root = JSONObject(rawJson.trim())
            val success = optBooleanClean(root, "success") ?: (httpStatusCode == 200)
            val message = optStringClean(root, "message") ?: optStringClean(root.optJSONObject("data"), "message")

            // No root fallback for the data object here; optStringClean and optBooleanClean accept
            // null, so a missing "data" sends each lookup on to the root.
            val dataObj = root.optJSONObject("data")
            val requestId = optStringClean(dataObj, "request_id", "requestId") ?: optStringClean(root, "request_id", "requestId")
            // Without a verification flag, isVerified copies success, so a body of just
            // {"success":true} counts as verified.
            val isVerified = optBooleanClean(dataObj, "verified", "is_verified") ?: optBooleanClean(root, "verified", "is_verified") ?: success

            ForgotPasswordVerifyOtpResponse(success, message, requestId, isVerified)
        } catch (e: Exception) {
            Log.e("ResponseParser", "Failed to parse forgot password verify OTP response: ${e.message}")
            ForgotPasswordVerifyOtpResponse(false, "Could not parse verify OTP response.")
        }
    }

    /**
     * Only success and message are read; success falls back to HTTP 200 when the key is missing.
     */
    fun parseResetPasswordResponse(rawJson: String, httpStatusCode: Int = 200): ResetPasswordResponse {
        if (rawJson.isBlank()) {
            return ResetPasswordResponse(false, "Empty response")
        }

        return try {
            val root = JSONObject(rawJson.trim())
            val success = optBooleanClean(root, "success") ?: (httpStatusCode == 200)
            val message = optStringClean(root, "message") ?: optStringClean(root.optJSONObject("data"), "message")

            ResetPasswordResponse(success, message)
        } catch (e: Exception) {
            Log.e("ResponseParser", "Failed to parse reset password response: ${e.message}")
            ResetPasswordResponse(false, "Could not parse reset password response.")
        }
    }

    /**
     * Result of parseLoginResponse; data is null only when the body was blank or could not be
     * parsed.
     */
    data class ParsedLoginResult(
        val success: Boolean,
        val message: String?,
        val data: LoginResponseData?
    )

    fun parseLoginResponse(rawJson: String, httpStatusCode: Int = 200): ParsedLoginResult {
        if (rawJson.isBlank()) {
            return ParsedLoginResult(
                success = false,
                message = "Empty response",
                data = null
            )
        }

        return try {
            val root = JSONObject(rawJson.trim())
            // Backends may return success/message at root level OR inside data object!
            val dataObj = root.optJSONObject("data") ?: root
            // success may sit at the root or inside "data"; the root wins, and HTTP 200 decides
            // only when neither level has a recognisable value.
            val success = optBooleanClean(root, "success") ?: optBooleanClean(dataObj, "success") ?: (httpStatusCode == 200)
            val message = optStringClean(root, "message") ?: optStringClean(dataObj, "message")

            // Try multiple levels and names of the access token
            var accessToken = optStringClean(dataObj, "access_token", "token")
            // Token search order is data.access_token, data.token, root.token, root.access_token,
            // then an "authorization" object inside "data"; each later step runs only while no
            // token has been found.
            if (accessToken.isNullOrEmpty()) {
                accessToken = optStringClean(root, "token", "access_token")
            }
            if (accessToken.isNullOrEmpty()) {
                // has() is true even for a JSON null; optJSONObject then returns null and the
                // token stays null.
                if (dataObj.has("authorization")) {
                    val authObj = dataObj.optJSONObject("authorization")
                    accessToken = optStringClean(authObj, "access_token", "token")
                }
            }
            
            // Re-use the profile parser which searches for the nested student object
            val studentProfile = parseStudentProfileFromObject(dataObj) ?: parseStudentProfileFromObject(root)

            // Each gating flag reads "data" first and the root second, staying null when neither
            // level sends it.
            val dashboardUnlocked = optBooleanClean(dataObj, "dashboard_unlocked") ?: optBooleanClean(root, "dashboard_unlocked")
            val paymentRequired = optBooleanClean(dataObj, "payment_required") ?: optBooleanClean(root, "payment_required")
            val nextScreen = optStringClean(dataObj, "next_screen") ?: optStringClean(root, "next_screen")
            val canAttemptPayment = optBooleanClean(dataObj, "can_attempt_payment") ?: optBooleanClean(root, "can_attempt_payment")
            val paymentAction = optStringClean(dataObj, "payment_action") ?: optStringClean(root, "payment_action")
            val paymentMessage = optStringClean(dataObj, "payment_message") ?: optStringClean(root, "payment_message")

            // student is never null for a parsed body, since parseStudentProfileFromObject builds
            // a profile from any non-null object.
            val loginData = LoginResponseData(
                accessToken = accessToken,
                student = studentProfile,
                dashboardUnlocked = dashboardUnlocked,
                paymentRequired = paymentRequired,
                nextScreen = nextScreen,
                canAttemptPayment = canAttemptPayment,
                paymentAction = paymentAction,
                paymentMessage = paymentMessage
            )

            ParsedLoginResult(
                success = success,
                message = message,
                data = loginData
            )
        } catch (e: Exception) {
            // Only the exception message is logged here; the body itself is not.
            Log.e("ResponseParser", "Failed to parse login response: ${e.message}")
            ParsedLoginResult(
                success = false,
                message = "Could not parse login response.",
                data = null
            )
        }
    }
}
