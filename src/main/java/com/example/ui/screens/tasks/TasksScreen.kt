/*
 * Lists the tasks from TasksViewModel and lets the user open an inline submission form on one task
 * at a time. The form's state, meaning which task is open, the typed text and the attached file,
 * lives in this composable, and the view model receives it only through submitTask.
 * submissionState drives a banner at the top, and once it turns Success an effect clears the form.
 * The file picker copies the chosen content into a File in the cache before it counts as attached.
 */
package com.example.ui.screens.tasks

import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.StatusError
import com.example.ui.theme.StatusSuccess
import com.example.ui.viewmodel.TasksViewModel
import com.example.ui.viewmodel.UiState
import java.io.File

/**
 * Tasks tab: the assigned tasks and a form to submit one of them as text, optionally with a file.
 */
@Composable
fun TasksScreen(viewModel: TasksViewModel) {
    // The task list and the outcome of the last submission come from two separate flows.
    val tasksState by viewModel.tasksState.collectAsState()
    val submissionState by viewModel.submissionState.collectAsState()
    val context = LocalContext.current

    // Only the card whose task.id matches selectedTaskId shows the form, so opening another task
    // closes the first one.
    var selectedTaskId by remember { mutableStateOf<String?>(null) }
    var submissionText by remember { mutableStateOf("") }
    // Holds the cache copy of the picked document, not the document itself.
    var attachedFile by remember { mutableStateOf<File?>(null) }

    // The picked document is copied into the cache, since the repository uploads a File.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            // The name is taken from the provider's DISPLAY_NAME column, then from the Uri's last
            // path segment, then "attachment". For example, a decoded last segment of
            // "primary:Docs/report.pdf" with no display name gives "report.pdf".
            val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                ?: uri.lastPathSegment?.substringAfterLast('/')
                ?: "attachment"
            // Copies are named only by display name, so a later pick with the same name writes
            // over the earlier copy.
            val file = File(context.cacheDir, name)
            // use closes both streams once copyTo finishes, including when the copy throws.
            context.contentResolver.openInputStream(uri)?.use { input ->
                file.outputStream().use { output -> input.copyTo(output) }
            }
            // Setting the state recomposes the form, which then shows the attached file's name.
            attachedFile = file
        }
    }

    // Loaded again each time the tab is shown, so tasks of a level reached meanwhile are listed.
    LaunchedEffect(viewModel) { viewModel.loadTasks() }

    // A sent submission closes the form.
    LaunchedEffect(submissionState) {
        // The effect reruns on every new submissionState, but only Success clears the form; after
        // an Error the text and file stay for another attempt.
        if (submissionState is UiState.Success) {
            selectedTaskId = null
            submissionText = ""
            attachedFile = null
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(text = "My Tasks", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)

        // The banner keeps showing the outcome of the last submission until resetSubmissionState
        // returns it to Idle.
        when (val sub = submissionState) {
            UiState.Loading -> Text("Submitting task...")
            is UiState.Success -> Row {
                Text(text = "Task submitted successfully.", color = StatusSuccess)
                // OK and Dismiss only reset the submission state; after a Success the form has
                // already been cleared by the effect.
                TextButton(onClick = { viewModel.resetSubmissionState() }) { Text("OK") }
            }
            is UiState.Error -> Row {
                Text(text = sub.message, color = StatusError)
                TextButton(onClick = { viewModel.resetSubmissionState() }) { Text("Dismiss") }
            }
            UiState.Idle -> {}
        }

        // Any list state other than Success or Error shows the spinner.
        when (val state = tasksState) {
            is UiState.Success -> {
                // An empty list shows this line and no cards.
                if (state.data.isEmpty()) Text("No tasks assigned yet.")
                state.data.forEach { task ->
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(text = task.title, fontWeight = FontWeight.Bold)
                            task.taskId?.let { Text("Task ID: $it") }
                            Text("Status: ${task.normalizedStatus}")
                            task.level?.let { Text("Level: $it") }
                            task.dueDate?.let { Text("Due: $it") }
                            task.description?.let { Text(it) }
                            task.instructions?.let { Text("Instructions: $it") }
                            task.submissionDate?.let { Text("Submitted on: $it") }
                            task.submissionText?.let { Text("Your submission: $it") }
                            (task.fileUrl ?: task.submissionFile)?.let { Text("File: $it") }
                            // Marks read "7 / 10" when maximumMarks is set, and just "7"
                            // otherwise.
                            task.marks?.let { Text("Marks: $it${task.maximumMarks?.let { max -> " / $max" } ?: ""}") }
                            task.remarks?.let { Text("Remarks: $it") }

                            // The form is keyed on task.id, while the card displays taskId; the
                            // two are separate fields.
                            if (selectedTaskId == task.id) {
                                OutlinedTextField(
                                    value = submissionText,
                                    onValueChange = { submissionText = it },
                                    label = { Text("Submission text") },
                                    modifier = Modifier.fillMaxWidth()
                                )
                                attachedFile?.let { Text("Attached: ${it.name}") }
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    OutlinedButton(onClick = { filePicker.launch("*/*") }) { Text("Attach file") }
                                    // Disabled while submissionState is Loading, so a second tap
                                    // cannot start another send.
                                    Button(
                                        onClick = { viewModel.submitTask(task.id, submissionText, attachedFile) },
                                        enabled = submissionState !is UiState.Loading
                                    ) { Text("Send submission") }
                                }
                                // Cancel only closes the form and leaves the typed text and file
                                // in state; opening any task's form clears them.
                                TextButton(onClick = { selectedTaskId = null }) { Text("Cancel") }
                            } else if (task.normalizedStatus != "Approved") {
                                // Tasks whose normalizedStatus is exactly "Approved" get no
                                // button. Opening the form resets the text, the file and the
                                // previous submission's banner.
                                OutlinedButton(onClick = {
                                    selectedTaskId = task.id
                                    submissionText = ""
                                    attachedFile = null
                                    viewModel.resetSubmissionState()
                                }) { Text("Submit task") }
                            }
                        }
                    }
                }
            }
            is UiState.Error -> {
                Text(text = state.message, color = StatusError)
                // Retry reloads the list through the same loadTasks as the launch effect.
                Button(onClick = { viewModel.loadTasks() }) { Text("Retry") }
            }
            else -> CircularProgressIndicator()
        }
    }
}
