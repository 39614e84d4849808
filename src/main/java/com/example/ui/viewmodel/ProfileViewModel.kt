/*
 * Loads the student profile once at construction and exposes it as a StateFlow of UiState. Calling
 * loadProfile again refetches it the same way.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.StudentProfile
import com.example.data.repository.RobosolRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val repository: RobosolRepository
) : ViewModel() {

    private val _profileState = MutableStateFlow<UiState<StudentProfile>>(UiState.Loading)
    val profileState: StateFlow<UiState<StudentProfile>> = _profileState.asStateFlow()

    init {
        loadProfile()
    }

    fun loadProfile() {
        viewModelScope.launch {
            // Resetting to Loading on each call means a refresh hides the previous profile until
            // the new result arrives.
            _profileState.value = UiState.Loading
            val result = repository.getProfile()
            if (result.isSuccess) {
                _profileState.value = UiState.Success(result.getOrThrow())
            } else {
                // The fixed text is used when the failure carries no exception message.
                _profileState.value = UiState.Error(result.exceptionOrNull()?.message ?: "Failed to load student profile.")
            }
        }
    }
}
