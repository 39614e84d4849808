/*
 * Holds the notification list as a StateFlow of UiState, fetched from the repository when the view
 * model is created and again after every read-marking call. Each marking method calls the
 * repository inside viewModelScope and then reloads, so the list shows the read flags as the
 * repository now returns them. The result of the marking call is never checked, so a reload
 * follows even if it failed.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NotificationItem
import com.example.data.repository.RobosolRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class NotificationsViewModel(
    private val repository: RobosolRepository
) : ViewModel() {

    /**
     * Starts as Loading so collectors that subscribe before the first fetch finishes see a loading
     * state, not an empty list.
     */
    private val _notificationsState = MutableStateFlow<UiState<List<NotificationItem>>>(UiState.Loading)
    val notificationsState: StateFlow<UiState<List<NotificationItem>>> = _notificationsState.asStateFlow()

    init {
        loadNotifications()
    }

    fun loadNotifications() {
        viewModelScope.launch {
            // Each reload, including those after marking, first replaces any shown list with
            // Loading.
            _notificationsState.value = UiState.Loading
            val result = repository.getNotifications()
            if (result.isSuccess) {
                _notificationsState.value = UiState.Success(result.getOrThrow())
            } else {
                // The fixed text is used when the failure has no exception or the exception has no
                // message.
                _notificationsState.value = UiState.Error(result.exceptionOrNull()?.message ?: "Failed to load notifications.")
            }
        }
    }

    fun markRead(id: Any) {
        viewModelScope.launch {
            repository.markNotificationRead(id, false)
            loadNotifications()
        }
    }

    fun markAllRead() {
        viewModelScope.launch {
            // Marks every notification through the same repository call used by markRead, with a
            // null id and true instead of an id and false.
            repository.markNotificationRead(null, true)
            loadNotifications()
        }
    }
}
