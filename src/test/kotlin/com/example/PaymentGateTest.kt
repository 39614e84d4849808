/*
 * Signs a new unpaid student in, launches MainActivity, and checks that the payment gate stays in
 * front of the dashboard whatever a payment path does. openGate waits for the gate's heading
 * before the test goes on. Each test drives one path: the browser link, the in-app WebView, the
 * UPI SDK checkout, or a refresh after a change made on the server. Every test ends with
 * assertStillLocked, which requires the heading to be present and the "Intern X" text to be
 * absent.
 */
package com.example

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import backend.Student
import com.example.data.model.PaymentEvent
import com.example.ui.theme.OnDarkText
import com.example.ui.viewmodel.PaymentViewModel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The payment gate, driven from MainActivity with a signed-in student on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class PaymentGateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        Backend.server
        clearStoredSession()
    }

    /**
     * Each call creates a new student unless one is passed in, so the test can change that record
     * on the server later.
     */
    private fun openGate(student: Student = Backend.newStudent()): ActivityScenario<MainActivity> {
        signIn(student)
        return ActivityScenario.launch(MainActivity::class.java).also { compose.waitForText("Complete your payment") }
    }

    /**
     * Scrolls the node into view before a real click, since the gate's content can extend past the
     * screen.
     */
    private fun click(text: String) = compose.waitForText(text).performScrollTo().performClick()

    /**
     * A depth-first search of the view tree that returns the first WebView found, or null when
     * there is none.
     */
    private fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    private fun assertStillLocked() {
        compose.waitForIdle()
        // fetchSemanticsNodes lets the same query check both presence and absence without
        // throwing.
        assertTrue(compose.onAllNodesWithText("Complete your payment").fetchSemanticsNodes().isNotEmpty())
        assertTrue(compose.onAllNodesWithText("Intern X").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun gateShowsFeeAndStatusAndPaysInBrowser() {
        openGate().use { scenario ->
            // The default dark theme: the gate's text takes the theme's colour, not black.
            val layouts = mutableListOf<TextLayoutResult>()
            // GetTextLayoutResult fills the list with the heading's layout, whose style holds the
            // colour actually applied.
            compose.onNodeWithText("Complete your payment").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
            assertEquals(OnDarkText, layouts.single().layoutInput.style.color)
            // Payable 2999 is shown against an original fee of 4999.
            compose.waitForText("Payable amount: INR 2999")
            compose.waitForText("Original fee: INR 4999")
            compose.waitForText("Payment status: Pending")
            compose.waitForText("Account status: Pending")
            click("Pay in browser")
            var intent: Intent? = null
            // Checks for up to 15 s, reading the next started intent through the shadow activity
            // each time.
            compose.waitUntil(15_000) {
                scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
                intent != null
            }
            assertEquals(Intent.ACTION_VIEW, intent!!.action)
            // The URL must be https with a token query made of word characters. Opening that URL
            // does not unlock the gate.
            assertTrue(intent!!.dataString!!, intent!!.dataString!!.matches(Regex("https://.+\\?token=\\w+")))
            assertStillLocked()
        }
    }

    @Test
    fun payInAppShowsWebViewAndReturnToAppChecksStatusAgain() {
        val student = Backend.newStudent()
        openGate(student).use { scenario ->
            compose.waitForText("Payment status: Pending")
            click("Pay using Card, Net Banking, QR or Other Methods")
            compose.waitForText("Return to app")
            var url: String? = null
            // The in-app path loads the same kind of token URL into a WebView, found by searching
            // the window's view tree.
            scenario.onActivity { url = shadowOf(findWebView(it.window.decorView)!!).lastLoadedUrl }
            assertTrue("$url", url!!.matches(Regex("https://.+\\?token=\\w+")))
            // The checkout page failed: only a fresh status check can show it.
            Backend.server.student(student.email).paymentStatus = "Failed"
            compose.waitForText("Return to app").performClick()
            // Leaving the WebView triggers a new status fetch, which now reads Failed from the
            // server.
            compose.waitForNoText("Return to app")
            compose.waitForText("Payment status: Failed")
            assertStillLocked()
        }
    }

    @Test
    fun upiSdkCheckoutEndsInUnpaidFailure() {
        openGate().use {
            click("Pay with UPI")
            // The UPI checkout cannot confirm a payment here, so the gate shows a failure and the
            // status stays Pending.
            compose.waitForText("We could not confirm the payment", substring = true)
            compose.waitForText("Payment status: Pending")
            assertStillLocked()
        }
    }

    @Test
    fun rejectedStaysLockedWhenPaidThenRefreshAndLogout() {
        val student = Backend.newStudent()
        openGate(student).use { scenario ->
            click("Pay with UPI")
            compose.waitForText("We could not confirm the payment", substring = true)
            // The status is set to Paid and Rejected after the failed checkout, so an order is
            // already on record when the refresh runs.
            Backend.server.student(student.email).apply { paymentStatus = "Paid"; accountStatus = "Rejected" }
            // An order is on record, so refresh verifies it first: paid, but the server keeps the
            // rejected account locked, so the gate must not send the student to the dashboard.
            var viewModel: PaymentViewModel? = null
            // The view model is taken from the activity so its events can be watched directly.
            scenario.onActivity { viewModel = it.activePaymentViewModel }
            val events = mutableListOf<PaymentEvent>()
            // Collects on the main scope until the refresh ends. The empty list checked below
            // shows that no event was sent.
            val collector = MainScope().launch { viewModel!!.events.collect { events += it } }
            click("Refresh Status")
            // Calling waitForIdle inside the condition lets the main looper run the refresh before
            // isStatusLoading is read.
            compose.waitUntil(15_000) { compose.waitForIdle(); !viewModel!!.uiState.value.isStatusLoading }
            collector.cancel()
            assertEquals(emptyList<PaymentEvent>(), events)
            compose.waitForText("Account status: Rejected")
            compose.waitForText("Your account access has been locked. Complete the payment to continue.")
            assertStillLocked()
            click("Logout")
            // Logout must leave the gate and bring back the login form.
            compose.waitForText("Login")
            compose.waitForText("Email or Internship ID")
        }
    }
}
