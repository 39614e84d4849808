/*
 * Runs MainActivity's dashboard end to end under Robolectric against Backend.server. Each test
 * creates a new student through Backend, marks it paid and sets its level directly on the server
 * record, signs in, and launches the activity. The dashboard helper waits for the "Open quiz"
 * shortcut, so every block starts on a loaded home tab. click waits for a text node and fires its
 * click action. The tests move between the Home, Quiz, Tasks, Certificates and Profile tabs and
 * check both the screen text and the server record.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import backend.Student
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        // The value is discarded; reading it makes sure Backend.server is set up before the app
        // can call it.
        Backend.server
        // Removes any token an earlier test stored, so each test is signed out until signIn.
        clearStoredSession()
    }

    /** A signed-in student whose stand-in record is marked paid here, in test code only. */
    private fun paidStudent(level: Int = 1): Student = Backend.newStudent().also {
        // Status and level are set on the server record before signIn, so the app's first fetch
        // already sees a paid student at that level.
        Backend.server.student(it.email).paymentStatus = "Paid"
        Backend.server.student(it.email).level = level
        signIn(it)
    }

    /**
     * use closes the scenario after block, even when an assertion in block throws.
     */
    private fun dashboard(block: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { compose.waitForText("Open quiz"); block(it) }

    /**
     * Invokes the node's OnClick semantics action directly instead of injecting a touch.
     */
    private fun click(text: String, substring: Boolean = false) =
        compose.waitForText(text, substring).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Clicks each option text in order and then submits. Every option text must be on screen and
     * must match a single node.
     */
    private fun answer(vararg options: String) {
        options.forEach { click(it) }
        click("Submit quiz")
    }

    @Test
    fun homeShowsTheCountsAndItsShortcutsSwitchTheTab() {
        val student = paidStudent(level = 3)
        // Two passed levels are what the "Quizzes completed: 2" line below counts.
        Backend.server.student(student.email).passedLevels.addAll(listOf(1, 2))
        dashboard {
            compose.waitForText("Quizzes completed: 2")
            compose.waitForText("Tasks: 3 Pending")
            compose.waitForText("Certificates: 0 Issued")
            compose.waitForText("Unread notifications: 2")
            // Each pair is a shortcut and a text that only its target tab shows. Going Home before
            // each shortcut puts the shortcut back on screen.
            listOf("Open quiz" to "Level 3 lesson", "Open tasks" to "My Tasks",
                "Open certificates" to "My Certificates", "Open profile" to "Student ID: ${student.internshipId}").forEach { (shortcut, shown) ->
                click("Home")
                click(shortcut)
                compose.waitForText(shown)
            }
        }
    }

    @Test
    fun quizLessonThenRefusedSubmitThenPassAdvancesTheLevel() {
        val student = paidStudent()
        dashboard {
            click("Quiz")
            // The quiz appears only after the lesson is marked complete.
            click("Mark as complete")
            compose.waitForText("Level 1 Quiz: Tools and Workflow")
            // Submitting with one of three questions answered is refused. The chosen answer is
            // kept, so the next call adds only the other two.
            answer("B. Track and share changes to files")
            compose.waitForText("Please answer every question before submitting the quiz.")
            answer("C. In the Tasks section of the app", "A. Completing the level's lesson")
            // A second "Submit" follows "Submit quiz" before the result is shown.
            click("Submit")
            compose.waitForText("Quiz passed")
            compose.waitForText("Level advanced! Now on Level 2")
            // The level rise is checked on the server record as well as on screen.
            assertEquals(2, Backend.server.student(student.email).level)
            click("Continue")
            // After Continue the Quiz tab shows the lesson for the new level.
            compose.waitForText("Level 2 lesson")
            click("Tasks")
            compose.waitForText("Concept Notes")
            click("Profile")
            compose.waitForText("Level 2")
        }
    }

    @Test
    fun failedQuizKeepsTheLevelAndRetryReopensTheQuiz() {
        val student = paidStudent()
        dashboard {
            click("Quiz")
            click("Mark as complete")
            // All three chosen answers are wrong, which gives the 0 out of 3 score below.
            answer("A. Design logos", "A. By post", "B. Paying again")
            click("Submit")
            compose.waitForText("Quiz failed")
            compose.waitForText("Score: 0 out of 3")
            click("Retry quiz")
            compose.waitForText("Level 1 Quiz: Tools and Workflow")
            // The failed try counts as one attempt, and the level stays at 1.
            compose.waitForText("Attempts: 1")
            assertEquals(1, Backend.server.student(student.email).level)
        }
    }

    @Test
    fun taskSubmittedAsTextAndAsTextWithAPickedFile() {
        val student = paidStudent(level = 3)
        dashboard { scenario ->
            click("Tasks")
            compose.waitForText("Set Up Your Workspace")
            click("Submit task")
            // A submission with neither text nor file is refused with the message below.
            click("Send submission")
            compose.waitForText("Please enter submission text or attach a file.")
            compose.onNodeWithText("Submission text").performTextInput("Installed the tools")
            click("Send submission")
            compose.waitForText("Task submitted successfully.")
            compose.waitForText("Your submission: Installed the tools")
            compose.waitForText("Status: Pending Review")

            // The second submission sends text together with a picked file.
            click("Submit task")
            compose.onNodeWithText("Submission text").performTextInput("My project")
            // Attach file starts a GET_CONTENT request. The test answers it through the shadow
            // activity with a file URI.
            click("Attach file")
            // The body "fn main() {}" is 12 bytes, which is the file_size checked on the server
            // record below.
            val picked = File.createTempFile("project", ".txt").apply { writeText("fn main() {}") }
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult.intent
                assertEquals(Intent.ACTION_GET_CONTENT, request.action)
                shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
            }
            // The name shown is the temp file's generated name, so it is read from picked.
            compose.waitForText("Attached: ${picked.name}")
            click("Send submission")
            compose.waitForText("File: ${picked.name}")
            val submissions = Backend.server.student(student.email).submissions.values
            assertTrue(submissions.any { it["submission_file"] == picked.name && it["file_size"] == 12 })
        }
    }

    @Test
    fun certificateLockedBelowTheRequiredLevelThenDownloadOpensTheLink() {
        val student = paidStudent()
        dashboard { scenario ->
            click("Certificates")
            compose.waitForText("Certificate locked")
            // The student is at level 1 and the certificate needs level 4.
            compose.waitForText("Level 1 reached, Level 4 required")
            compose.waitForText("No certificates issued yet.")
            click("Download certificate")
            // A download attempt while locked only shows a message, matched here by its opening
            // words.
            compose.waitForText("Complete all", substring = true)

            // The level is raised on the server. Leaving for Home and returning to Certificates
            // then shows the certificate unlocked.
            Backend.server.student(student.email).level = 4
            click("Home")
            click("Certificates")
            compose.waitForText("Certificate unlocked")
            compose.waitForText("Internship Completion Certificate - Web Development")
            click("Download certificate")
            // Checks for up to 15 s. Each check takes the next started activity, if there is one,
            // and asserts it is a VIEW intent. The wait ends when that intent's URL is a download
            // ticket link on the server's base URL.
            compose.waitUntil(15_000) {
                var url: String? = null
                scenario.onActivity { activity ->
                    shadowOf(activity).nextStartedActivity?.let {
                        assertEquals(Intent.ACTION_VIEW, it.action)
                        url = it.dataString
                    }
                }
                url?.startsWith(Backend.server.baseUrl() + "certificate/download.php?ticket=") ?: false
            }
        }
    }

    @Test
    fun profileShowsTheRegisteredData() {
        val student = paidStudent()
        dashboard {
            click("Profile")
            compose.waitForText(student.fullName)
            compose.waitForText("Student ID: ${student.internshipId}")
            compose.waitForText("Email: ${student.email}")
            compose.waitForText("Mobile: ${student.mobile}")
            compose.waitForText("Domain: Web Development")
            compose.waitForText("Level 1")
            // Only the paid status set in paidStudent appears here; the other fields come from
            // registration.
            compose.waitForText("Payment status: Paid")
        }
    }
}
