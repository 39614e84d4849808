/*
 * Runs RobosolRepository against Backend.server through a real ApiService built by ApiClient. The
 * tests check the failure message each call returns, the status code kept on OtpApiException, and
 * whether a token stays stored. Each test creates its own student or e-mail address, so records do
 * not collide between tests. lastCode reads the OTPs the server issued, and advanceClock moves the
 * server's time forward. failureMessage reduces a Result to its exception's message, which is null
 * on success.
 */
package com.example

import com.example.data.local.SessionManager
import com.example.data.model.RegistrationPhotoData
import com.example.data.remote.ApiClient
import com.example.data.remote.OtpApiException
import com.example.data.repository.RobosolRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repository's error paths against the running backend stand-in, joined as MainActivity joins them. */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private lateinit var sessionManager: SessionManager
    private lateinit var repository: RobosolRepository

    @Before
    fun setUp() {
        Backend.server
        clearStoredSession()
        sessionManager = SessionManager(context)
        // The repository and the ApiService share one SessionManager, so the token the repository
        // saves is the one requests send and the one a 401 clears.
        repository = RobosolRepository(ApiClient.createApiService(sessionManager, null), sessionManager)
    }

    private fun <T> Result<T>.failureMessage() = exceptionOrNull()?.message

    @Test
    fun wrongPasswordShowsTheCredentialsMessageAndStoresNoSession() = runBlocking {
        val student = Backend.newStudent()
        val result = repository.login(student.email, "Wrong1234", true)
        assertEquals("The email or password you entered is incorrect. Please try again.", result.failureMessage())
        // A failed login must not leave a token behind.
        assertNull(sessionManager.getToken())
    }

    @Test
    fun wrongAndExpiredLoginOtpAreRefused() = runBlocking {
        val student = Backend.newStudent()
        val reference = repository.sendLoginOtp(student.email).getOrThrow().loginReference!!
        val code = Backend.server.lastCode(student.email)
        // Picks a code that is sure to differ from the real one.
        val wrong = if (code == "000000") "111111" else "000000"

        assertEquals("Invalid OTP. Please try again.", repository.verifyLoginOtp(reference, wrong, student.email).failureMessage())
        // Moves the server clock one second past the OTP lifetime, so the correct code is now
        // refused as expired.
        Backend.server.advanceClock(Backend.server.otpTtlSeconds + 1L)
        assertEquals("This OTP has expired. Please request a new one.",
            repository.verifyLoginOtp(reference, code, student.email).failureMessage())
        assertNull(sessionManager.getToken())
    }

    @Test
    fun unauthorizedReplyClearsTheStoredSession() = runBlocking {
        val student = Backend.newStudent()
        // This login succeeds with Secret123, which the new student's account accepts.
        repository.login(student.email, "Secret123", true).getOrThrow()
        assertNotNull(sessionManager.getToken())
        // The token is revoked on the server (as a logout elsewhere does) while this device still holds it.
        repository.apiService.logout()

        // The next call gets a 401. The repository maps it to the session message and clears the
        // stored token.
        assertEquals("Session expired. Please log in again.", repository.getDashboard().failureMessage())
        assertNull(sessionManager.getToken())
    }

    @Test
    fun notFoundOnTheFirstPathTriesTheSecondAndKeepsTheServersAnswer() = runBlocking {
        // The stand-in checks registration OTPs on the legacy path only, so each check falls back.
        val email = "fallback.${System.nanoTime()}@example.com"
        val params = mapOf("full_name" to "Fallback Intern", "email" to email, "mobile" to "9876543210",
            "domain" to "Web Development", "password" to "Secret123", "password_confirmation" to "Secret123")
        val photo = RegistrationPhotoData("photo.png", "image/png", byteArrayOf(1, 2, 3))
        val reference = repository.registerStudent(params, photo).getOrThrow().registrationReference!!
        val code = Backend.server.lastCode(email)
        // Adds one to the code, wraps at one million and pads to six digits: "000123" becomes
        // "000124" and "999999" becomes "000000".
        val wrong = ((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        assertEquals("Invalid OTP. Please try again.", repository.verifyRegistrationOtp(reference, wrong).failureMessage())
        assertTrue(repository.verifyRegistrationOtp(reference, code).isSuccess)

        // Where the second path is missing too, the first reply is kept.
        val failure = repository.forgotPasswordSendOtp("nobody.${System.nanoTime()}@example.com").exceptionOrNull()
        assertEquals("No account was found with these details.", failure?.message)
        assertEquals(404, (failure as OtpApiException).statusCode)
        // An unknown login reference gets the server's not-found text.
        assertEquals("Login request not found. Please request a new OTP.",
            repository.verifyLoginOtp("LOGIN-unknown", "123456").failureMessage())
    }
}
