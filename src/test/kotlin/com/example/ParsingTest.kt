/*
 * Feeds fixed JSON and plain-text replies to ResponseParser and checks the typed results field by
 * field. It also stores odd tokens through SessionManager to see which read back as none, and maps
 * raw errors through ErrorUtils.sanitizeLoginError. Each test builds its input inline, so the
 * reply shapes sit beside the fields they must yield. setUp only clears the stored session, so
 * SessionManager starts empty in every test.
 */
package com.example

import com.example.data.local.SessionManager
import com.example.data.model.TaskItem
import com.example.data.remote.ResponseParser
import com.example.util.ErrorUtils
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** The rules the jobs rest on that need no server: reply parsing, the stored-token filter, login error texts. */
@RunWith(RobolectricTestRunner::class)
class ParsingTest {

    @Before
    fun setUp() {
        clearStoredSession()
    }

    @Test
    fun loginProfileAndRegisterRepliesGiveTheFieldsTheAppUses() {
        // Flags and numbers arrive in mixed forms ("1", "yes", the number 2), and the parser must
        // turn them into the typed fields checked below.
        val login = ResponseParser.parseLoginResponse(
            """{"success":true,"message":"Login successful.","data":{"access_token":"tok123","dashboard_unlocked":false,
               "payment_required":"1","next_screen":"payment","student":{"student_id":"STU1001","internship_id":"null",
               "full_name":"Ana Maria","current_level":2,"payment_status":"Pending","account_status":"Pending","email_verified":"yes"}}}"""
        )
        assertTrue(login.success)
        // !! makes the test fail at once if data is missing.
        val data = login.data!!
        assertEquals("tok123", data.accessToken)
        assertEquals(false, data.dashboardUnlocked)
        // The string "1" for payment_required becomes true.
        assertEquals(true, data.paymentRequired)
        assertEquals("payment", data.nextScreen)
        val student = data.student!!
        // A "null" internship id falls through to the student id.
        assertEquals("STU1001", student.displayId)
        assertEquals("Pending", student.paymentStatus)
        // The numeric current_level 2 comes back as the string "2".
        assertEquals("2", student.level)
        // The string "yes" for email_verified becomes true.
        assertEquals(true, student.emailVerified)
        // The token may also come inside an authorization object.
        assertEquals("tok9", ResponseParser.parseLoginResponse("""{"data":{"authorization":{"token":"tok9"}}}""").data?.accessToken)

        // Fields are read from profile itself and from its contact and academic objects. A literal
        // "null" email at the top is passed over in favour of the nested one.
        val profile = ResponseParser.parseStudentProfileFromObject(JSONObject(
            """{"data":{"profile":{"name":"Ravi","email":"null","contact":{"email":"ravi@example.com","city":"Pune"},
               "academic":{"college":"COEP"},"payment":"Paid","progress":"12.5"}}}"""
        ))!!
        assertEquals("Ravi", profile.displayName)
        assertEquals("ravi@example.com", profile.email)
        assertEquals("Pune", profile.city)
        assertEquals("COEP", profile.college)
        assertEquals("Paid", profile.paymentStatus)
        // The string "12.5" becomes the float 12.5.
        assertEquals(12.5f, profile.overallProgress)

        val register = ResponseParser.parseRegisterResponse(
            """{"success":true,"message":"Registration successful.","data":{"registration_reference":"REGISTER-ab12",
               "expires_in":600,"resend_after":"60","masked_email":"an***@example.com"}}"""
        )
        assertTrue(register.success)
        assertEquals("REGISTER-ab12", register.registrationReference)
        // resend_after as the string "60" and expires_in as the number 600 both become Ints.
        // masked_email is returned as email.
        assertEquals(60, register.resendAfter)
        assertEquals(600, register.expiresIn)
        assertEquals("an***@example.com", register.email)
    }

    @Test
    fun quizReplyGivesQuestionsWithLetteredOptions() {
        val quiz = ResponseParser.parseQuizData(
            """{"success":true,"data":{"quiz":{"id":7,"title":"Level 1 Quiz","level":1,"total_questions":3,"pass_marks":2,
               "time_limit_minutes":10},"attempts":{"attempt_count":1,"best_score":1,"has_passed":false},"questions":[
               {"id":11,"question":"Q one","options":[{"key":"A","text":"Alpha"},{"key":"B","text":"Beta"}]},
               {"id":12,"question":"Q two","options":["Yes","null","No"]},
               {"question_text":"Q three","option_a":"Left","option_b":"Right"}]}}"""
        )
        // Numeric ids and levels become strings: 7 gives "7" and 1 gives "1".
        assertEquals("7", quiz.quizId)
        assertEquals("1", quiz.level)
        assertEquals(10, quiz.timeLimitMinutes)
        assertEquals(3, quiz.quizInfo?.totalQuestions)
        assertEquals(2, quiz.quizInfo?.passMarks)
        assertEquals(1, quiz.attempts?.attemptCount)
        // The first two ids come from id fields. The third question has none and gets "3", its
        // 1-based place in the list.
        assertEquals(listOf("11", "12", "3"), quiz.questions.map { it.id })
        assertEquals(mapOf("A" to "Alpha", "B" to "Beta"), quiz.questions[0].options)
        // Plain strings take their position's letter; a "null" entry is dropped but uses up "B".
        assertEquals(mapOf("A" to "Yes", "C" to "No"), quiz.questions[1].options)
        // question_text and option_a/option_b are read when question and options are absent.
        assertEquals("Q three", quiz.questions[2].question)
        assertEquals(mapOf("A" to "Left", "B" to "Right"), quiz.questions[2].options)
    }

    @Test
    fun unsubmittedTaskStatusesStayNotSubmitted() {
        // Both status and submission_status are read, and both "not_submitted" and "unsubmitted"
        // become "Not Submitted".
        val tasks = ResponseParser.parseTasks(
            """{"data":{"tasks":[{"id":1,"title":"A","status":"not_submitted"},{"id":2,"title":"B","submission_status":"unsubmitted"}]}}"""
        )
        assertEquals(listOf("Not Submitted", "Not Submitted"), tasks.map { it.normalizedStatus })
        // A TaskItem built directly normalizes its status the same way as one from the parser.
        assertEquals("Not Submitted", TaskItem(id = "3", title = "C", status = "not_submitted").normalizedStatus)
    }

    @Test
    fun errorRepliesCarryTheServersMessageOrAFixedOne() {
        // The second argument is the HTTP status of the reply.
        val badLogin = ResponseParser.parseLoginResponse("""{"success":false,"message":"Invalid OTP. Please try again."}""", 400)
        assertFalse(badLogin.success)
        assertEquals("Invalid OTP. Please try again.", badLogin.message)
        assertNull(badLogin.data?.accessToken)
        // Without a success flag the HTTP status decides.
        assertFalse(ResponseParser.parseLoginResponse("""{"message":"Unauthorized."}""", 401).success)
        // A body that is not JSON gives a fixed message instead of the raw text.
        assertEquals("Could not parse login response.", ResponseParser.parseLoginResponse("Not Found", 404).message)

        val badOtp = ResponseParser.parseVerifyRegistrationOtpResponse("""{"success":false,"message":"This OTP has expired."}""", 410)
        assertFalse(badOtp.success)
        assertEquals("This OTP has expired.", badOtp.message)

        // An HTML page is replaced by a fixed registration message, and a blank body gets a
        // separate message.
        val html = ResponseParser.parseRegisterResponse("<!DOCTYPE html><html><body>Error</body></html>")
        assertFalse(html.success)
        assertEquals("The registration server returned an invalid response. Please check your inputs and try again.", html.message)
        assertEquals("Empty response from server.", ResponseParser.parseRegisterResponse("  ").message)

        // retry_after 42 is exposed as retryAfter, the wait before the next send.
        val wait = ResponseParser.parseLoginOtpSendResponse("""{"success":false,"message":"Please wait 42 seconds.","retry_after":42}""", 429)
        assertFalse(wait.success)
        assertEquals(42, wait.retryAfter)
    }

    @Test
    fun blankAndNullTokensCountAsNoSession() = runBlocking {
        val sessionManager = SessionManager(context)
        // The empty string, a blank string and the text "null" must each read back as no token,
        // from both getToken and the flow. The stored value serves as the assertion message, so a
        // failure names the case.
        for (stored in listOf("", "   ", "null")) {
            sessionManager.saveSession(stored, "a@example.com")
            assertNull(stored, sessionManager.getToken())
            assertNull(stored, sessionManager.tokenFlow.first())
        }
        // A real token reads back unchanged from both sources.
        sessionManager.saveSession("tok42", "a@example.com", "STU1", "Ana")
        assertEquals("tok42", sessionManager.getToken())
        assertEquals("tok42", sessionManager.tokenFlow.first())
        sessionManager.clearSession()
        assertNull(sessionManager.getToken())
        // Logging out keeps the e-mail for the login form.
        assertEquals("a@example.com", sessionManager.userEmailFlow.first())
    }

    @Test
    fun loginErrorsMapToTheFixedMessages() {
        // One expected text for each category the sanitizer maps to.
        val wrong = "The email or password you entered is incorrect. Please try again."
        val server = "Something went wrong on our server. Please try again later."
        val offline = "No internet connection. Please check your connection and try again."
        val slow = "The server is taking longer than expected. Please try again in a moment."
        val unreachable = "Unable to connect to the server. Please try again later."

        // A prompt about a missing field passes through unchanged.
        assertEquals("Please enter your password.", ErrorUtils.sanitizeLoginError(rawMessage = "Please enter your password."))
        // A 401 reply and a wrong-password message without a code both become the credentials
        // text.
        assertEquals(wrong, ErrorUtils.sanitizeLoginError(rawMessage = "Invalid email/Student ID or password.", httpCode = 401))
        assertEquals(wrong, ErrorUtils.sanitizeLoginError(rawMessage = "Wrong password"))
        // An HTML body with a 502 becomes the server text.
        assertEquals(server, ErrorUtils.sanitizeLoginError(rawMessage = "<html>Bad gateway</html>", httpCode = 502))
        // Exceptions choose the text by type. SocketTimeoutException is also an IOException, so
        // the sanitizer must tell it apart from the general unreachable case.
        assertEquals(offline, ErrorUtils.sanitizeLoginError(UnknownHostException("api.example.com")))
        assertEquals(slow, ErrorUtils.sanitizeLoginError(SocketTimeoutException("read")))
        assertEquals(unreachable, ErrorUtils.sanitizeLoginError(IOException("stream closed")))
        // Raw server detail never reaches the user.
        assertEquals(unreachable, ErrorUtils.sanitizeLoginError(rawMessage = "something odd"))
    }
}
