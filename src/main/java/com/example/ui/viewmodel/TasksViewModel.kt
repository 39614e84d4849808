/*
 * Holds the assigned-task list and the submission status as two state flows for a screen to
 * collect. Building the model starts a fetch. submitTask checks its input locally, calls the
 * repository, and on success fetches the list again, so tasksState passes through Loading after
 * every successful submit. submissionState keeps its last outcome until resetSubmissionState sets
 * it back to Idle.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.TaskItem
import com.example.data.repository.RobosolRepository
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TasksViewModel(
    private val repository: RobosolRepository
) : ViewModel() {

    /**
     * Starts as Loading to match the fetch that init begins at once, so the screen never sees an
     * empty Idle list first.
     */
    private val _tasksState = MutableStateFlow<UiState<List<TaskItem>>>(UiState.Loading)
    val tasksState: StateFlow<UiState<List<TaskItem>>> = _tasksState.asStateFlow()

    private val _submissionState = MutableStateFlow<UiState<Unit>>(UiState.Idle)
    val submissionState: StateFlow<UiState<Unit>> = _submissionState.asStateFlow()

    init {
        loadTasks()
    }

    fun loadTasks() {
        viewModelScope.launch {
            _tasksState.value = UiState.Loading
            val result = repository.getTasks()
            if (result.isSuccess) {
                _tasksState.value = UiState.Success(result.getOrThrow())
            } else {
                // The exception's own message is used when there is one; a null exception or null
                // message falls back to the fixed text.
                _tasksState.value = UiState.Error(result.exceptionOrNull()?.message ?: "Failed to fetch assigned tasks.")
            }
        }
    }

    fun submitTask(taskId: String, submissionText: String, file: File? = null) {
        // This check runs before any coroutine starts, so an empty submission never reaches the
        // repository and no Loading state appears. Text that is only whitespace, with no file,
        // counts as empty.
        if (submissionText.isBlank() && file == null) {
            _submissionState.value = UiState.Error("Please enter submission text or attach a file.")
            return
        }

        viewModelScope.launch {
            _submissionState.value = UiState.Loading
            val result = repository.submitTask(taskId, submissionText, file)
            if (result.isSuccess) {
                _submissionState.value = UiState.Success(Unit)
                // Refresh the task list after a successful submission
                loadTasks()
            } else {
                _submissionState.value = UiState.Error(result.exceptionOrNull()?.message ?: "Task submission failed.")
            }
        }
    }

    fun resetSubmissionState() {
        _submissionState.value = UiState.Idle
    }
}
