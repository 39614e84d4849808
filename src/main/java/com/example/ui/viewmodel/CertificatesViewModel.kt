/*
 * Loads certificate eligibility and the certificate list for display, and fetches a download URL
 * when asked. Both state flows start as Loading and init starts the first load, so observers get
 * no empty state before the first fetch. loadCertificates fetches access and then the list, one
 * after the other in one coroutine, and sets each state on its own, so one failure does not hide
 * the other result. requestDownloadTicket calls the access endpoint again, sets isDownloading
 * around that call, and reports through callbacks rather than through a state flow.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.CertificateAccessResponse
import com.example.data.model.CertificateItem
import com.example.data.model.StudentProfile
import com.example.data.repository.RobosolRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CertificatesViewModel(private val repository: RobosolRepository) : ViewModel() {

    val studentProfileFlow: StateFlow<StudentProfile?> = repository.studentProfileFlow

    /**
     * Starts as Loading rather than Idle because init loads at once.
     */
    private val _certificateAccessState = MutableStateFlow<UiState<CertificateAccessResponse>>(UiState.Loading)
    val certificateAccessState: StateFlow<UiState<CertificateAccessResponse>> = _certificateAccessState.asStateFlow()

    private val _certificatesState = MutableStateFlow<UiState<List<CertificateItem>>>(UiState.Loading)
    val certificatesState: StateFlow<UiState<List<CertificateItem>>> = _certificatesState.asStateFlow()

    private val _isDownloading = MutableStateFlow(false)
    val isDownloading: StateFlow<Boolean> = _isDownloading.asStateFlow()

    init {
        loadCertificates()
    }

    fun loadCertificates() {
        viewModelScope.launch {
            _certificatesState.value = UiState.Loading
            _certificateAccessState.value = UiState.Loading

            // Fetch certificate eligibility, then the certificate list
            val accessResult = repository.getCertificateAccess()
            // Runs only after the access call returns, and neither state changes until both calls
            // are done.
            val certsResult = repository.getCertificates()

            if (accessResult.isSuccess) {
                _certificateAccessState.value = UiState.Success(accessResult.getOrThrow())
            } else {
                _certificateAccessState.value = UiState.Error(accessResult.exceptionOrNull()?.message ?: "Unable to verify certificate eligibility.")
            }

            if (certsResult.isSuccess) {
                _certificatesState.value = UiState.Success(certsResult.getOrThrow())
            } else {
                _certificatesState.value = UiState.Error(certsResult.exceptionOrNull()?.message ?: "Unable to fetch certificates.")
            }
        }
    }

    fun requestDownloadTicket(onUrlReady: (String) -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            _isDownloading.value = true
            val result = repository.getCertificateAccess()
            // The flag is cleared before the result is checked, so it drops on both success and
            // failure.
            _isDownloading.value = false

            if (result.isSuccess) {
                val data = result.getOrThrow()
                // Both conditions must hold; for example, eligible with a null or empty URL goes
                // to the else branch.
                if (data.eligible && !data.certificateUrl.isNullOrEmpty()) {
                    onUrlReady(data.certificateUrl!!)
                } else {
                    // A student who is not eligible always gets this fixed text, whatever the
                    // server message says; the server message is used only when they are eligible
                    // but no URL came back.
                    onError(if (!data.eligible) "Complete all 10 levels to unlock your Internship Certificate." else (data.message ?: "Certificate URL not available."))
                }
            } else {
                onError(result.exceptionOrNull()?.message ?: "Failed to generate certificate ticket.")
            }
        }
    }
}
