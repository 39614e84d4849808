/*
 * Robolectric tests of the screens opened from a paid student's dashboard: notifications and the
 * unread dot, the theme setting surviving recreate, logout, the AI mentor's quota, error, retry
 * and clear, and the quiz hand-offs to the mentor. setUp creates a fresh student, marks the server
 * record paid and signs in before any launch, so each launch starts on the dashboard. The
 * dashboard helper launches MainActivity, waits for the mentor button, runs the test body and
 * closes the scenario. Tests steer the server by editing the Student record, for example
 * aiUsedToday, and check results against that record, the DataStore and the mentor view model's
 * state.
 */
package com.example

import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import backend.Student
import com.example.data.local.SessionManager
import com.example.data.local.dataStore
import com.example.ui.theme.LightBackground
import com.example.ui.viewmodel.AiTutorViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Notifications, settings and the AI mentor, opened from the dashboard of a paid student. */
@RunWith(RobolectricTestRunner::class)
class SubScreensTest {
    /**
     * The empty rule launches nothing; dashboard starts MainActivity, and the rule reads whatever
     * it shows.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A new student is made before each test, so notification read state and mentor usage always
     * start from a new account.
     */
    private lateinit var student: Student

    // The mentor button's text has no semantics of its own; its icon carries the same words.
    private val MENTOR = "Ask Intern X Mentor"

    @Before
    fun setUp() {
        // Touching Backend.server starts it and sets the app's base URL before the session is
        // cleared and the student is signed in.
        Backend.server
        clearStoredSession()
        student = Backend.newStudent()
        // The record is made paid before signIn, so the stored session and the first launch lead
        // to the dashboard rather than the payment gate.
        Backend.server.student(student.email).paymentStatus = "Paid"
        signIn(student)
    }

    /**
     * Waits for the mentor button's content description as the sign that the dashboard is up. use
     * closes the scenario after the block, even when an assertion in it throws.
     */
    private fun dashboard(block: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForDescription(MENTOR)
            block(it)
        }

    /**
     * Counts the nodes whose whole text equals text; for example, 2 unread notifications show 2
     * "Mark read" buttons.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * The dot is detected only by its content description, so no node with that description means
     * no dot.
     */
    private fun hasDot() = compose.onAllNodesWithContentDescription("Unread notifications").fetchSemanticsNodes().isNotEmpty()

    /**
     * assertIsSelected throws while the option is unselected; runCatching turns that into a poll
     * of up to 15 seconds, because the selection follows an asynchronous settings write.
     */
    private fun waitSelected(text: String) =
        compose.waitUntil(15_000) { runCatching { compose.onNodeWithText(text).assertIsSelected() }.isSuccess }

    /** Waits until the mentor has finished revealing its reply (it drops sends until then). */
    private fun ActivityScenario<MainActivity>.mentorIdle() {
        // onActivity runs its block before returning, so vm is assigned before the wait reads it.
        // ViewModelProvider(it) returns the instance scoped to this activity.
        lateinit var vm: AiTutorViewModel
        onActivity { vm = ViewModelProvider(it)[AiTutorViewModel::class.java] }
        compose.waitUntil(15_000) { !vm.uiState.value.isLoading }
    }

    /**
     * onNode needs exactly one match, so this relies on the mentor screen having a single text
     * field.
     */
    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    @Test
    fun notificationsMarkOneThenAllReadAndTheDashboardDotGoes() = dashboard {
        // A new student starts with unread welcome notifications, so the dot must appear once the
        // dashboard has loaded them.
        compose.waitUntil(15_000) { hasDot() }
        compose.onNodeWithContentDescription("Notifications").performClick()
        compose.waitForText("How levels work")
        compose.onAllNodesWithText("Mark read").onFirst().performClick()
        // One "Mark read" button left after marking the first means there were two unread; the
        // server record must agree, with one unread.
        compose.waitUntil(15_000) { count("Mark read") == 1 }
        assertEquals(1, student.unreadCount())

        compose.onNodeWithText("Mark all read").performClick()
        // Read notifications stay listed: after "Mark all read", no "Mark read" buttons remain,
        // but the welcome notification still shows once.
        compose.waitUntil(15_000) { count("Mark read") == 0 && count("Welcome to your internship!") == 1 }
        assertEquals(0, student.unreadCount())

        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForDescription(MENTOR)
        // Back on the dashboard, the count text must read 0 and the dot's description must be
        // gone.
        compose.waitForText("Unread notifications: 0")
        assertFalse(hasDot())
    }

    @Test
    fun themeChoiceIsKeptAcrossRecreateAndLogoutShowsLogin() = dashboard { scenario ->
        compose.onNodeWithContentDescription("Settings").performClick()
        // setUp cleared the whole DataStore, theme included, so Dark is the starting choice.
        compose.waitForText("Dark").assertIsSelected()
        compose.onNodeWithText("Light").performClick()
        waitSelected("Light")
        // The choice is checked in the DataStore itself, stored as "LIGHT" under theme_mode, and
        // not only on screen.
        assertEquals("LIGHT", runBlocking { context.dataStore.data.first()[stringPreferencesKey("theme_mode")] })

        // Recreate rebuilds the activity, so the light status-bar colour and the selected option
        // must come back from the stored setting.
        scenario.recreate()
        compose.waitForDescription(MENTOR)
        scenario.onActivity { assertEquals(LightBackground.toArgb(), it.window.statusBarColor) }
        compose.onNodeWithContentDescription("Settings").performClick()
        waitSelected("Light")
        compose.onNodeWithText("Dark").assertIsNotSelected()

        compose.onNodeWithText("Logout").performClick()
        compose.waitForText("Login")
        // Logout must also drop the token stored by SessionManager, not just show the login
        // screen.
        assertNull(runBlocking { SessionManager(context).getToken() })
    }

    @Test
    fun mentorAnswersSuggestsRetriesAfterAFailureAndClears() = dashboard { scenario ->
        compose.onNodeWithContentDescription(MENTOR).performClick()
        compose.waitForText("I'm your Intern X Mentor for", substring = true)
        // A new student's quota line starts full: 30 left, 0 used.
        compose.waitForText("30 of 30 messages left today (0 used)")

        send("How do branches work in version control?")
        compose.waitForText("You asked: \"How do branches work in version control?\"", substring = true)
        // Each accepted question uses one message: after one send, 29 are left and 1 is used.
        compose.waitForText("29 of 30 messages left today (1 used)")
        scenario.mentorIdle()

        // The suggestion sends its own label as the question, so usage moves to 28 left and 2
        // used.
        compose.onNodeWithText("Explain this lesson").performClick()
        compose.waitForText("You asked: \"Explain this lesson\"", substring = true)
        compose.waitForText("28 of 30 messages left today (2 used)")
        // mentorIdle waits for the reply to finish, because the mentor drops sends while it is
        // still revealing one.
        scenario.mentorIdle()

        // Today's limit reached: the send fails; the error can be dismissed, and retried.
        student.aiUsedToday = Backend.server.aiDailyLimit
        send("A first failing question")
        compose.waitForText("reached today's mentor limit", substring = true)
        compose.onNodeWithContentDescription("Dismiss").performClick()
        compose.waitForNoText("reached today's mentor limit", substring = true)
        send("What should I practise?")
        compose.waitForText("reached today's mentor limit", substring = true)
        // The record is set back to 2 used, so the retried question is accepted. It counts as the
        // third, leaving 30 − 3 = 27.
        student.aiUsedToday = 2
        compose.onNodeWithText("Retry").performClick()
        compose.waitForText("You asked: \"What should I practise?\"", substring = true)
        compose.waitForNoText("reached today's mentor limit", substring = true)
        compose.waitForText("27 of 30 messages left today (3 used)")
        // Retry resends the failed question instead of adding it again, so its text shows exactly
        // once.
        assertEquals(1, count("What should I practise?"))
        scenario.mentorIdle()

        compose.onNodeWithContentDescription("Clear Chat").performClick()
        compose.waitForNoText("What should I practise?")
        // Clearing removes the conversation but brings the greeting back.
        compose.onNodeWithText("I'm your Intern X Mentor for", substring = true).assertExists()
    }

    @Test
    fun quizHandOffsOpenTheMentorWithTheirContext() = dashboard { scenario ->
        compose.onNodeWithText("Quiz").performClick()
        compose.waitForText("Explain with AI").performScrollTo().performClick()
        compose.waitForText("Lesson: Getting Started: Tools and Workflow")
        compose.waitForText("This is about \"Getting Started: Tools and Workflow\"", substring = true)
        // The reply is allowed to finish before leaving, so the mentor is idle when the test comes
        // back later.
        scenario.mentorIdle()

        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForDescription(MENTOR)
        compose.onNodeWithText("Quiz").performClick()
        compose.waitForText("Mark as complete").performScrollTo().performClick()
        // Each option is scrolled into view before clicking. These three answers are the correct
        // ones, which the 3/3 score checked at the end confirms.
        for (answer in listOf("B. Track and share changes to files", "C. In the Tasks section of the app", "A. Completing the level's lesson")) {
            compose.waitForText(answer).performScrollTo().performClick()
        }
        compose.onNodeWithText("Submit quiz").performScrollTo().performClick()
        // The exact match on "Submit" skips "Submit quiz" and waits for the confirm button that
        // the first click opens.
        compose.waitForText("Submit").performClick()
        compose.waitForText("Quiz passed")
        compose.onNodeWithText("Explain mistakes with AI").performScrollTo().performClick()
        compose.waitForText("Lesson: Quiz Results")
        // The mistakes hand-off sends the quiz result as context, so the mentor shows a "Quiz
        // Results" lesson line and the 3/3 score.
        compose.waitForText("• Quiz Score: 3/3", substring = true)
    }
}
