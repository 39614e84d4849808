/*
 * Four screen states; Nothing and out variance let Idle, Loading and Error fit any UiState.
 */
package com.example.ui.viewmodel

sealed interface UiState<out T> {
    object Idle : UiState<Nothing>
    object Loading : UiState<Nothing>
    data class Success<T>(val data: T) : UiState<T>
    data class Error(val message: String) : UiState<Nothing>
}
