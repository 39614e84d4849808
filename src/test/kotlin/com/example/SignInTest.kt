/*
 * Robolectric UI tests that drive MainActivity through the sign-in flows: the first screen with
 * and without a stored session, registration with a photo pick and a resent OTP, password login
 * errors with remember-me, OTP login, and forgot-password reset. Each test launches the activity
 * with ActivityScenario and polls for on-screen text through the shared waitForText helpers,
 * closing the scenario with use before the next launch. Every test uses the one Backend.server.
 * Tests read it with lastCode and student to learn codes and IDs, and edit its records, for
 * example paymentStatus, to steer where the app goes next. setUp must run first: it starts the
 * server, clears the stored session and shortens the resend cooldown, which tearDown puts back.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.example.data.local.SessionManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * The empty rule launches nothing itself; each test starts MainActivity with ActivityScenario,
     * and the rule then finds the Compose content of whichever activity is running.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Holds the server's resend cooldown from before the test so tearDown can restore it, because
     * Backend.server lives for the whole JVM and other test classes share it.
     */
    private var cooldown = 0

    @Before
    fun setUp() {
        // Reading Backend.server forces its lazy start, which also sets ApiClient.baseUrl, so the
        // app's client points at this server before any session work or launch.
        Backend.server
        // The DataStore outlives one test, so a token saved by an earlier signIn or remember-me
        // login would otherwise send the first launch straight past the login screen.
        clearStoredSession()
        // The app counts the resend cooldown down on the wall clock: keep it short.
        cooldown = Backend.server.resendAfterSeconds
        // Two seconds stays well inside the 15-second limit of waitForResendThenClick; a cooldown
        // longer than that wait would make those tests time out.
        Backend.server.resendAfterSeconds = 2
    }

    @After
    fun tearDown() {
        // Restores the saved value so later tests on the shared server see the same cooldown they
        // would have without this class.
        Backend.server.resendAfterSeconds = cooldown
    }

    @Test
    fun startShowsLoginWithoutSessionAndTheGateOrDashboardWithOne() {
        // With the session cleared in setUp, the first launch must land on the login screen.
        ActivityScenario.launch(MainActivity::class.java).use { compose.waitForText("Welcome back") }
        val student = Backend.newStudent()
        // signIn logs in through the app's repository with remember-me on, so the next launch
        // starts with a stored token; a new student is unpaid, so that launch shows the payment
        // gate.
        signIn(student)
        ActivityScenario.launch(MainActivity::class.java).use { compose.waitForText("Complete your payment") }
        // The test edits the server record directly to make the student paid. The third launch
        // must then reach the dashboard, which is recognised by the Settings icon's content
        // description.
        Backend.server.student(student.email).paymentStatus = "Paid"
        ActivityScenario.launch(MainActivity::class.java).use { compose.waitForDescription("Settings") }
    }

    @Test
    fun registerVerifyWithResentCodeThenLogin() {
        // nanoTime makes the address unique, because the shared server keeps every account that
        // earlier tests and runs created.
        val email = "reg${System.nanoTime()}@example.com"
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("New intern? Register").performScrollTo().performClick()
            // Only the domain is chosen before the first Register click, so the submit must fail
            // on the missing photo; the error is matched as a substring.
            compose.waitForText("Select Domain").performScrollTo().performClick()
            compose.waitForText("Data Science").performClick()
            compose.onNodeWithText("Register").performScrollTo().performClick()
            compose.waitForText("Profile photo is required", substring = true)

            compose.onNodeWithText("Choose profile photo").performScrollTo().performClick()
            // waitForIdle lets the click's launch reach the activity before the shadow is asked
            // for the intent it started, so nextStartedActivityForResult is not read too early.
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val picked = shadowOf(activity).nextStartedActivityForResult.intent
                assertEquals(Intent.ACTION_GET_CONTENT, picked.action)
                shadowOf(activity).receiveResult(picked, Activity.RESULT_OK, Intent().setData(smallImage()))
            }
            compose.waitForText("Profile photo selected.")
            // The form is filled only after the photo is accepted; "Profile photo selected."
            // confirms the app took the Uri.
            fillRegistration(email)
            compose.onNodeWithText("Register").performScrollTo().performClick()

            compose.waitForText("Verify your email")
            // Right after the code is sent, the resend control shows a countdown label starting
            // "Resend OTP in" and must be disabled.
            compose.waitForText("Resend OTP in", substring = true).assertIsNotEnabled()
            // lastCode gives the code of the latest mail to this address; it is captured before
            // the resend so the new code can be told apart from it.
            val firstCode = Backend.server.lastCode(email)
            waitForResendThenClick()
            compose.waitForText("A new OTP has been sent to your email.")
            val code = Backend.server.lastCode(email)
            assertNotEquals(firstCode, code)
            // Only the resent code is typed, so the verify step proves the app sends the latest
            // code and not the first one.
            compose.onNodeWithText("OTP").performTextInput(code)
            compose.onNodeWithText("Verify OTP").performClick()

            // The server record must now hold the uploaded photo. Its student ID must also appear
            // on the login screen the app returns to after verification.
            val studentId = Backend.server.student(email).studentId
            assertNotNull(Backend.server.student(email).photo)
            compose.waitForText("Welcome back")
            compose.waitForText(studentId)
            // A freshly registered student is unpaid, so a correct login ends on the payment gate.
            compose.onNodeWithText("Password").performTextInput("Secret123")
            compose.onNodeWithText("Login").performClick()
            compose.waitForText("Complete your payment")
        }
    }

    @Test
    fun loginErrorsAndRememberMe() {
        val student = Backend.newStudent()
        ActivityScenario.launch(MainActivity::class.java).use {
            // The three failed submits check the validation order: an empty form gives the
            // identity error, an email alone gives the password error, and a wrong password gives
            // the server's incorrect-credentials message.
            compose.waitForText("Login").performClick()
            compose.waitForText("Please enter your email or Internship ID.")
            compose.onNodeWithText("Email or Internship ID").performTextInput(student.email)
            compose.onNodeWithText("Login").performClick()
            compose.waitForText("Please enter your password.")
            compose.onNodeWithText("Password").performTextInput("Wrong123")
            compose.onNodeWithText("Login").performClick()
            compose.waitForText("The email or password you entered is incorrect. Please try again.")
            // The click must leave remember-me off; the assertion after the activity closes reads
            // false from the stored flag.
            compose.onNodeWithText("Remember me").performClick()
            // The field still holds "Wrong123". Replacement swaps it out, where performTextInput
            // would append the new text to it.
            compose.onNodeWithText("Password").performTextReplacement("Secret123")
            compose.onNodeWithText("Login").performClick()
            compose.waitForText("Complete your payment")
        }
        // The flag is read straight from SessionManager's flow after the scenario has closed, so
        // it reflects what the login stored.
        assertEquals(false, runBlocking { SessionManager(context).rememberMeFlow.first() })
    }

    @Test
    fun otpLoginWithResendOpensThePaymentGate() {
        val student = Backend.newStudent()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Login with OTP").performScrollTo().performClick()
            compose.waitForText("Internship ID or Email").performTextInput(student.email)
            compose.onNodeWithText("Send OTP").performClick()
            // As in registration, the countdown label must show and be disabled right after Send
            // OTP.
            compose.waitForText("Resend OTP in", substring = true).assertIsNotEnabled()
            val firstCode = Backend.server.lastCode(student.email)
            waitForResendThenClick()
            // The resend reply arrives asynchronously, so the test waits until the server has
            // mailed a different code; typing earlier could enter the old one.
            compose.waitUntil(15_000) { Backend.server.lastCode(student.email) != firstCode }
            compose.onNodeWithText("OTP").performTextInput(Backend.server.lastCode(student.email))
            compose.onNodeWithText("Verify OTP").performClick()
            compose.waitForText("Complete your payment")
        }
    }

    @Test
    fun otpLoginErrorMessages() {
        val student = Backend.newStudent()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Login with OTP").performScrollTo().performClick()
            // Send OTP with an empty field must give the identity error without reaching the
            // server.
            compose.waitForText("Send OTP").performClick()
            compose.waitForText("Please enter your Internship ID or Email.")
            compose.onNodeWithText("Internship ID or Email").performTextInput(student.email)
            compose.onNodeWithText("Send OTP").performClick()
            // The receiver waitForText("OTP") is evaluated before its argument, so lastCode is
            // read only once the OTP field is shown, after the send reply. The exact match skips
            // "Send OTP". The typed code is always wrong: if the real code is "000000", "111111"
            // is typed instead.
            compose.waitForText("OTP").performTextInput(if (Backend.server.lastCode(student.email) == "000000") "111111" else "000000")
            compose.onNodeWithText("Verify OTP").performClick()
            compose.waitForText("Invalid OTP. Please try again.")
        }
    }

    @Test
    fun forgotPasswordResetsThenLoginWithNewPassword() {
        val student = Backend.newStudent()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Forgot password?").performScrollTo().performClick()
            compose.waitForText("Email or mobile number").performTextInput(student.email)
            compose.onNodeWithText("Send OTP").performClick()
            compose.waitForText("OTP verification")
            // The code is read once the "OTP verification" screen appears, which follows the
            // server's reply to the send.
            compose.onNodeWithText("OTP").performTextInput(Backend.server.lastCode(student.email))
            compose.onNodeWithText("Verify OTP").performClick()
            compose.waitForText("Set a new password")
            compose.onNodeWithText("New password").performTextInput("Newpass123")
            compose.onNodeWithText("Confirm new password").performTextInput("Newpass123")
            compose.onNodeWithText("Reset password").performClick()
            // After the reset, the app returns to login with the email filled in. Logging in with
            // the new password and reaching the payment gate proves the server stored it.
            compose.waitForText("Welcome back")
            compose.waitForText(student.email)
            compose.onNodeWithText("Password").performTextInput("Newpass123")
            compose.onNodeWithText("Login").performClick()
            compose.waitForText("Complete your payment")
        }
    }

    /**
     * Polls for up to 15 seconds. Each round idles Robolectric's main looper for 500 ms so the
     * countdown's posted ticks run. Then it clicks the control once its text is exactly "Resend
     * OTP", which the "Resend OTP in …" label does not match.
     */
    private fun waitForResendThenClick() {
        compose.waitUntil(15_000) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
            compose.onAllNodesWithText("Resend OTP").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Resend OTP").performClick()
    }

    /**
     * Writes a 4×4 ARGB bitmap as PNG to photo.png in the cache dir, overwriting any earlier file,
     * and returns its file Uri for the picker result.
     */
    private fun smallImage(): Uri {
        val file = File(context.cacheDir, "photo.png")
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun fillRegistration(email: String) {
        // Each field is scrolled into view before typing because the form is longer than the
        // screen. The values pass the form's checks: a 10-digit mobile, a date in the given
        // pattern, and a matching password with upper case, lower case and a digit.
        listOf(
            "Full name" to "New Intern", "Email" to email, "Mobile number" to "9876543210",
            "WhatsApp number" to "9876543210", "Date of birth (YYYY-MM-DD)" to "2003-04-05",
            "College name" to "City College", "University" to "State University", "Course" to "B.Tech",
            "Branch" to "CSE", "Passing year" to "2026", "Password" to "Secret123", "Confirm password" to "Secret123"
        ).forEach { (label, value) -> compose.onNodeWithText(label).performScrollTo().performTextInput(value) }
        // The gender and semester pickers open by their placeholder text. The option is then
        // waited for, because the menu appears after the click.
        compose.onNodeWithText("Select Gender").performScrollTo().performClick()
        compose.waitForText("Female").performClick()
        compose.onNodeWithText("Select Semester").performScrollTo().performClick()
        // The exact match on "6" picks the first node whose whole text is 6, the semester option
        // in the open menu.
        compose.waitForText("6").performClick()
        compose.onNodeWithText("I accept the Terms and Conditions").performScrollTo().performClick()
    }
}
