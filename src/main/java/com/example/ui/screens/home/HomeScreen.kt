/*
 * Shows the dashboard from HomeViewModel's dashboardState and reloads it through a lifecycle
 * observer each time the host lifecycle reaches ON_RESUME. On Success it shows the student's
 * details, an optional announcement card and a counters card. In that card, each text sent by the
 * server takes priority over the count derived from it. Error shows the message with a retry
 * button, and every other state shows a spinner. The navigation shortcuts at the end are callbacks
 * supplied by the caller.
 */
package com.example.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.ui.theme.StatusError
import com.example.ui.viewmodel.HomeViewModel
import com.example.ui.viewmodel.UiState

/**
 * Dashboard tab: greeting, counters from DashboardData and shortcuts to the other tabs. The data is
 * loaded again each time the screen resumes.
 */
@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    onNavigateToQuiz: () -> Unit,
    onNavigateToTasks: () -> Unit,
    onNavigateToCertificates: () -> Unit,
    onNavigateToProfile: () -> Unit
) {
    val dashboardState by viewModel.dashboardState.collectAsState()

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner. If the owner changes, the old effect is disposed and a new
    // observer is added to the new lifecycle.
    DisposableEffect(lifecycleOwner) {
        // addObserver brings a new observer up to the lifecycle's current state. If the owner is
        // already resumed, this observer receives ON_RESUME at once, and that first event performs
        // the initial load.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.loadDashboard()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The DisposableEffect block has to end with a DisposableEffectResult. This one is built
        // from the same owner and observer that were registered just above.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        when (val state = dashboardState) {
            is UiState.Success -> {
                val data = state.data
                val student = data.student
                // ifBlank { null } turns an empty name into null so that the elvis operator
                // applies. A null student and a blank name both give "Welcome, Student".
                Text(
                    text = "Welcome, ${student?.displayName?.ifBlank { null } ?: "Student"}",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                if (student != null) {
                    // A blank ID shows a dash. The domain falls back to a dash only when it is
                    // null, so a blank domain prints as empty.
                    Text("ID: ${student.displayId.ifBlank { "—" }}")
                    Text("Domain: ${student.displayDomain ?: "—"}")
                    Text(student.displayLevel)
                }
                data.announcement?.let {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Text(text = it, modifier = Modifier.padding(12.dp))
                    }
                }
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Each counter prefers the server text, then the count, then 0. For
                        // example, quizProgressText null with completedQuizzesCount 4 gives
                        // "Quizzes completed: 4".
                        Text("Quizzes completed: ${data.quizProgressText ?: data.completedQuizzesCount ?: 0}")
                        // When both pendingTasksText and pendingTasksCount are null, the line
                        // reads "Tasks: 0 Pending". The certificates line below follows the same
                        // pattern with "Issued".
                        Text("Tasks: ${data.pendingTasksText ?: "${data.pendingTasksCount ?: 0} Pending"}")
                        Text("Certificates: ${data.certificatesText ?: "${data.certificatesCount ?: 0} Issued"}")
                        // Rank tries rankText, then the raw rank, then a dash.
                        Text("Rank: ${data.rankText ?: data.rank ?: "—"}")
                        Text("Unread notifications: ${data.unreadNotificationsCount ?: 0}")
                    }
                }
            }
            is UiState.Error -> {
                Text(text = state.message, color = StatusError)
                // Retry calls the same loadDashboard that the ON_RESUME observer calls.
                Button(onClick = { viewModel.loadDashboard() }) { Text("Retry") }
            }
            else -> CircularProgressIndicator()
        }

        // The shortcuts stay usable whatever the dashboard state is.
        OutlinedButton(onClick = onNavigateToQuiz, modifier = Modifier.fillMaxWidth()) { Text("Open quiz") }
        OutlinedButton(onClick = onNavigateToTasks, modifier = Modifier.fillMaxWidth()) { Text("Open tasks") }
        OutlinedButton(onClick = onNavigateToCertificates, modifier = Modifier.fillMaxWidth()) { Text("Open certificates") }
        OutlinedButton(onClick = onNavigateToProfile, modifier = Modifier.fillMaxWidth()) { Text("Open profile") }
    }
}
