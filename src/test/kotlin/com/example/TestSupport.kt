package com.example

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import backend.BackendStandIn
import backend.Student
import com.example.data.local.SessionManager
import com.example.data.local.dataStore
import com.example.data.remote.ApiClient
import com.example.data.repository.RobosolRepository
import kotlinx.coroutines.runBlocking
import java.util.concurrent.atomic.AtomicInteger

/** The backend stand-in, started once on a free port; the app's base-URL setting points at it. */
object Backend {
    val server: BackendStandIn by lazy { BackendStandIn.start(0).also { ApiClient.baseUrl = it.baseUrl() } }
    private val counter = AtomicInteger()

    /** A verified, unpaid student with a unique e-mail. */
    fun newStudent(password: String = "Secret123"): Student {
        val n = counter.incrementAndGet()
        return server.addStudent("Test Intern $n", "intern$n.${System.nanoTime()}@example.com", password)
    }
}

val context: Context get() = ApplicationProvider.getApplicationContext()

/** Forgets any stored session (the DataStore instance outlives one test). */
fun clearStoredSession() = runBlocking { context.dataStore.edit { it.clear() } }

/** Signs the student in through the app's own repository, so the activity starts with a session. */
fun signIn(student: Student, password: String = "Secret123") = runBlocking {
    Backend.server
    val sessionManager = SessionManager(context)
    val repository = RobosolRepository(ApiClient.createApiService(sessionManager), sessionManager)
    repository.login(student.email, password, true).getOrThrow()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000): SemanticsNodeInteraction {
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodesWithText(text, substring = substring).onFirst()
}

fun ComposeTestRule.waitForDescription(description: String, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis) { onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForNoText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isEmpty() }
