/*
 * Declares the Retrofit endpoints the app uses to reach its backend, covering auth, OTP, student
 * content, quizzes, tasks, notifications, payment and AI tutor calls. Paths have no leading slash,
 * so each resolves against the base URL's path. Every function is a suspend call returning a
 * Retrofit Response, so HTTP error codes come back as values for callers to inspect. Most return a
 * raw ResponseBody and leave parsing to the caller; askAiTutor is the one typed response. Many
 * operations exist in several encodings (JSON, form, multipart) and under both an unprefixed and
 * an "api/" path, and the caller picks which one to try.
 */
package com.example.data.remote

import com.example.data.model.AiTutorRequest
import com.example.data.model.AiTutorResponse
import com.example.data.model.SubmitQuizRequest
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Retrofit builds the implementation at runtime from these annotations; the Map and model bodies
 * are serialized by whatever converter that Retrofit instance is configured with.
 */
interface RobosolApiService {

    // ===== Auth Endpoints =====

    @POST("auth/login.php")
    suspend fun loginJsonRaw(@Body fields: Map<String, String>): Response<ResponseBody>

    /**
     * Same path as loginJsonRaw, but each map entry is sent as a URL-encoded form field instead of
     * a JSON body.
     */
    @FormUrlEncoded
    @POST("auth/login.php")
    suspend fun loginForm(@FieldMap fields: Map<String, String>): Response<ResponseBody>

    /**
     * Each part carries its own name and content, so the caller builds the full part list; parts
     * appear in the request in list order.
     */
    @Multipart
    @POST("auth/register.php")
    suspend fun registerMultipart(@Part parts: List<MultipartBody.Part>): Response<ResponseBody>

    /**
     * Unlike loginJsonRaw, this JSON variant sets Content-Type and Accept headers explicitly on
     * the request.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("auth/register.php")
    suspend fun registerJson(@Body fields: Map<String, String>): Response<ResponseBody>

    /**
     * Form-encoded registration; the caller's map keys become the field names unchanged.
     */
    @FormUrlEncoded
    @POST("auth/register.php")
    suspend fun registerForm(@FieldMap fields: Map<String, String>): Response<ResponseBody>

    // ===== Domains =====

    @GET("auth/domains.php")
    suspend fun getDomainsRaw(): Response<ResponseBody>

    // ===== Student Profile =====
    @GET("student/profile.php")
    suspend fun getProfileRaw(): Response<ResponseBody>

    // ===== Dashboard =====
    @GET("student/dashboard.php")
    suspend fun getDashboardRaw(): Response<ResponseBody>

    // ===== Videos =====
    @GET("student/videos.php")
    suspend fun getVideosRaw(): Response<ResponseBody>

    /**
     * Retrofit leaves out any field whose value is null, so callers send only the identifiers they
     * have. For example, videoId "12" and level 2 with the rest left as defaults produce
     * video_id=12&level=2. Int values are sent as their decimal text.
     */
    @FormUrlEncoded
    @POST("student/complete-video.php")
    suspend fun completeVideoForm(
        @Field("video_id") videoId: String? = null,
        @Field("id") id: String? = null,
        @Field("level") level: Int? = null,
        @Field("domain") domain: String? = null
    ): Response<ResponseBody>

    /**
     * JSON alternative for the same completion path; the key names are entirely up to the caller's
     * map.
     */
    @POST("student/complete-video.php")
    suspend fun completeVideoJson(@Body payload: Map<String, String>): Response<ResponseBody>

    @GET("student/progress.php")
    suspend fun getProgressRaw(): Response<ResponseBody>

    /**
     * JSON body for video progress; its form counterpart below adds a completed flag
     * automatically, while this one sends only what the map holds.
     */
    @POST("student/video-progress.php")
    suspend fun updateVideoProgressJson(@Body payload: Map<String, String>): Response<ResponseBody>

    /**
     * completed is non-null with a default of 1, so it is always sent. Calling with no arguments
     * gives a body of just completed=1, while the null-default fields are dropped.
     */
    @FormUrlEncoded
    @POST("student/video-progress.php")
    suspend fun updateVideoProgressForm(
        @Field("video_id") videoId: String? = null,
        @Field("level") level: Int? = null,
        @Field("domain") domain: String? = null,
        @Field("completed") completed: Int = 1
    ): Response<ResponseBody>

    /**
     * Mirrors completeVideoForm without the "id" field and posts to a separate lecture path.
     */
    @FormUrlEncoded
    @POST("student/complete-lecture.php")
    suspend fun completeLectureForm(
        @Field("video_id") videoId: String? = null,
        @Field("level") level: Int? = null,
        @Field("domain") domain: String? = null
    ): Response<ResponseBody>

    // ===== Quiz =====
    @GET("student/quiz.php")
    suspend fun getQuizRaw(@Query("level") level: Int? = null): Response<ResponseBody>

    /**
     * No explicit headers here, so the content type comes from the converter that serializes
     * SubmitQuizRequest.
     */
    @POST("student/submit-quiz.php")
    suspend fun submitQuizRaw(@Body request: SubmitQuizRequest): Response<ResponseBody>

    // ===== Tasks =====
    @GET("student/tasks.php")
    suspend fun getTasksRaw(): Response<ResponseBody>

    /**
     * The two named parts must be non-null RequestBody values. The file part has no name in its
     * annotation, so the MultipartBody.Part itself must carry the form-data name and filename.
     * Passing null for file omits the part entirely.
     */
    @Multipart
    @POST("student/submit-task.php")
    suspend fun submitTaskMultipart(
        @Part("task_id") taskId: RequestBody,
        @Part("submission_text") submissionText: RequestBody,
        @Part file: MultipartBody.Part? = null
    ): Response<ResponseBody>

    /**
     * Text-only task submission; both fields are non-null, so they are always included.
     */
    @FormUrlEncoded
    @POST("student/submit-task.php")
    suspend fun submitTaskForm(
        @Field("task_id") taskId: String,
        @Field("submission_text") submissionText: String
    ): Response<ResponseBody>

    // ===== Internship =====
    @GET("student/internship.php")
    suspend fun getInternshipRaw(): Response<ResponseBody>

    // ===== Certificates =====
    @GET("student/certificates.php")
    suspend fun getCertificatesRaw(): Response<ResponseBody>

    // ===== Notifications =====
    @GET("student/notifications.php")
    suspend fun getNotificationsRaw(): Response<ResponseBody>

    /**
     * The map is sent as the body with no explicit headers, so the converter decides how it is
     * encoded.
     */
    @POST("student/mark-notification-read.php")
    suspend fun markNotificationRead(@Body request: Map<String, String>): Response<ResponseBody>

    // ===== Payment =====
    @GET("payment/payment-status.php")
    suspend fun getPaymentStatusRaw(): Response<ResponseBody>

    // ===== AI Tutor =====
    @POST("student/ai-tutor.php")
    @Headers("Content-Type: application/json", "Accept: application/json")
    suspend fun askAiTutor(@Body request: AiTutorRequest): Response<AiTutorResponse>

    // ===== Auth Endpoints (api/auth/) =====

    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("api/auth/forgot-password-send-otp.php")
    suspend fun forgotPasswordSendOtpApiRaw(@Body body: Map<String, String>): Response<ResponseBody>

    /**
     * The "api/"-prefixed counterpart of forgotPasswordVerifyOtpRaw, using the same JSON map body.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("api/auth/forgot-password-verify-otp.php")
    suspend fun forgotPasswordVerifyOtpApiRaw(@Body body: Map<String, String>): Response<ResponseBody>

    /**
     * The "api/"-prefixed counterpart of resetPasswordRaw.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("api/auth/reset-password.php")
    suspend fun resetPasswordApiRaw(@Body body: Map<String, String>): Response<ResponseBody>

    /**
     * The "api/"-prefixed counterpart of getDomainsRaw.
     */
    @GET("api/auth/domains.php")
    suspend fun getDomainsApiRaw(): Response<ResponseBody>

    /**
     * Same part-list contract as registerMultipart, posted under the "api/auth/" path.
     */
    @Multipart
    @POST("api/auth/register.php")
    suspend fun registerApiMultipart(@Part parts: List<MultipartBody.Part>): Response<ResponseBody>

    /**
     * The "api/"-prefixed JSON registration, matching registerJson.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("api/auth/register.php")
    suspend fun registerApiJson(@Body fields: Map<String, String>): Response<ResponseBody>

    /**
     * The "api/"-prefixed form registration, matching registerForm.
     */
    @FormUrlEncoded
    @POST("api/auth/register.php")
    suspend fun registerApiForm(@FieldMap fields: Map<String, String>): Response<ResponseBody>

    // ===== Dedicated OTP Endpoints (no prefix) =====

    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("auth/resend-registration-otp.php")
    suspend fun resendRegistrationOtpRaw(@Body body: Map<String, String>): Response<ResponseBody>

    /**
     * Unprefixed registration OTP check; verifyRegistrationOtpApiRaw is its "api/" twin.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("auth/verify-registration-otp.php")
    suspend fun verifyRegistrationOtpRaw(@Body body: Map<String, String>): Response<ResponseBody>

    /**
     * Unprefixed login OTP resend; resendLoginOtpApiRaw targets the "api/" path.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("auth/login-resend-otp.php")
    suspend fun resendLoginOtpRaw(@Body body: Map<String, String>): Response<ResponseBody>

    /**
     * Unprefixed login OTP verification; verifyLoginOtpApiRaw is the prefixed twin.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("auth/login-verify-otp.php")
    suspend fun verifyLoginOtpRaw(@Body body: Map<String, String>): Response<ResponseBody>

    /**
     * Unprefixed send of a login OTP; sendLoginOtpApiRaw is the prefixed twin.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("auth/login-send-otp.php")
    suspend fun sendLoginOtpRaw(@Body body: Map<String, String>): Response<ResponseBody>

    /**
     * Unprefixed forgot-password OTP send, paired with forgotPasswordSendOtpApiRaw.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("auth/forgot-password-send-otp.php")
    suspend fun forgotPasswordSendOtpRaw(@Body body: Map<String, String>): Response<ResponseBody>

    /**
     * Unprefixed forgot-password OTP verification, paired with forgotPasswordVerifyOtpApiRaw.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("auth/forgot-password-verify-otp.php")
    suspend fun forgotPasswordVerifyOtpRaw(@Body body: Map<String, String>): Response<ResponseBody>

    /**
     * Unprefixed password reset, paired with resetPasswordApiRaw.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("auth/reset-password.php")
    suspend fun resetPasswordRaw(@Body body: Map<String, String>): Response<ResponseBody>

    // ===== Payment & Certificate Access =====

    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("payment/create-order.php")
    suspend fun createPaymentOrderRaw(): Response<ResponseBody>

    /**
     * Takes a caller-built map, unlike createPaymentOrderRaw, which posts without any payload.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("payment/verify-order.php")
    suspend fun verifyPaymentOrderRaw(@Body body: Map<String, String>): Response<ResponseBody>

    /**
     * A POST with no body parameter, so the request carries no payload and the JSON headers
     * describe only the expected reply.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("payment/webview-session.php")
    suspend fun getWebviewSessionRaw(): Response<ResponseBody>

    /**
     * Certificate access under the student path, with no body and no explicit headers.
     */
    @POST("student/certificate-access.php")
    suspend fun getCertificateAccessStudentRaw(): Response<ResponseBody>

    /**
     * The "api/"-prefixed counterpart of getWebviewSessionRaw.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("api/payment/webview-session.php")
    suspend fun getWebviewSessionApiRaw(): Response<ResponseBody>

    /**
     * The "api/"-prefixed counterpart of getCertificateAccessStudentRaw.
     */
    @POST("api/student/certificate-access.php")
    suspend fun getCertificateAccessApiRaw(): Response<ResponseBody>

    // ===== Auth Actions =====

    @POST("auth/logout.php")
    suspend fun logout(): Response<ResponseBody>

    // ===== Health =====
    @GET("health.php")
    suspend fun checkHealth(): Response<ResponseBody>

    // ===== Dedicated OTP Endpoints (api/ prefix) =====

    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("api/auth/resend-registration-otp.php")
    suspend fun resendRegistrationOtpApiRaw(@Body body: Map<String, String>): Response<ResponseBody>

    /**
     * The "api/"-prefixed counterpart of resendLoginOtpRaw.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("api/auth/login-resend-otp.php")
    suspend fun resendLoginOtpApiRaw(@Body body: Map<String, String>): Response<ResponseBody>

    /**
     * The "api/"-prefixed counterpart of verifyRegistrationOtpRaw.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("api/auth/verify-registration-otp.php")
    suspend fun verifyRegistrationOtpApiRaw(@Body body: Map<String, String>): Response<ResponseBody>

    /**
     * The "api/"-prefixed counterpart of verifyLoginOtpRaw.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("api/auth/login-verify-otp.php")
    suspend fun verifyLoginOtpApiRaw(@Body body: Map<String, String>): Response<ResponseBody>

    /**
     * The "api/"-prefixed counterpart of sendLoginOtpRaw.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("api/auth/login-send-otp.php")
    suspend fun sendLoginOtpApiRaw(@Body body: Map<String, String>): Response<ResponseBody>
}
