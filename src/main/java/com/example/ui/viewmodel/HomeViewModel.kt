/*
 * Holds the dashboard as a UiState flow that starts as Loading. It loads once when the view model
 * is created and again on each loadDashboard call, turning the repository's Result into Success or
 * Error.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.DashboardData
import com.example.data.repository.RobosolRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HomeViewModel(
    private val repository: RobosolRepository
) : ViewModel() {

    /**
     * Only this view model writes the mutable flow; screens get the read-only view below.
     */
    private val _dashboardState = MutableStateFlow<UiState<DashboardData>>(UiState.Loading)
    val dashboardState: StateFlow<UiState<DashboardData>> = _dashboardState.asStateFlow()

    init {
        loadDashboard()
    }

    fun loadDashboard() {
        viewModelScope.launch {
            // Setting Loading again means a reload after an error shows the spinner.
            _dashboardState.value = UiState.Loading
            val result = repository.getDashboard()
            if (result.isSuccess) {
                _dashboardState.value = UiState.Success(result.getOrThrow())
            } else {
                // A failure without a message falls back to fixed text.
                _dashboardState.value = UiState.Error(result.exceptionOrNull()?.message ?: "Failed to load dashboard.")
            }
        }
    }
}
