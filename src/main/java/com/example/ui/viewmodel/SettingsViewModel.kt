/*
 * Passes the session manager's theme flow straight to the UI and runs theme changes and logout
 * inside viewModelScope.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.SessionManager
import com.example.data.repository.RobosolRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val sessionManager: SessionManager,
    private val repository: RobosolRepository
) : ViewModel() {

    val themeModeFlow: Flow<String> = sessionManager.themeModeFlow

    fun setThemeMode(mode: String) {
        viewModelScope.launch {
            sessionManager.setThemeMode(mode)
        }
    }

    /**
     * onLoggedOut runs only after repository.logout returns normally. If logout throws, or the
     * scope is cancelled first, the callback is never invoked.
     */
    fun logout(onLoggedOut: () -> Unit) {
        viewModelScope.launch {
            repository.logout()
            onLoggedOut()
        }
    }
}
