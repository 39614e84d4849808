/*
 * Builds each screen's view model from one shared repository and session manager. It picks the
 * constructor by testing the requested class against each known type in turn, and the first match
 * wins. A class that matches no branch throws IllegalArgumentException.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.data.local.SessionManager
import com.example.data.repository.AiTutorRepository
import com.example.data.repository.RobosolRepository

class ViewModelFactory(
    private val repository: RobosolRepository,
    private val sessionManager: SessionManager
) : ViewModelProvider.Factory {
    /**
     * The when yields a ViewModel subtype that the compiler can't tie to T.
     * modelClass.isAssignableFrom(X) means an X instance is a T, so the cast holds for whichever
     * branch matched.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when {
            // The test asks whether the branch's class can stand in for the requested one. A broad
            // request, such as ViewModel itself, would match this first branch.
            modelClass.isAssignableFrom(MainViewModel::class.java) -> {
                MainViewModel(repository, sessionManager)
            }
            modelClass.isAssignableFrom(AuthViewModel::class.java) -> {
                AuthViewModel(repository, sessionManager)
            }
            modelClass.isAssignableFrom(HomeViewModel::class.java) -> {
                HomeViewModel(repository)
            }
            modelClass.isAssignableFrom(QuizViewModel::class.java) -> {
                QuizViewModel(repository)
            }
            modelClass.isAssignableFrom(TasksViewModel::class.java) -> {
                TasksViewModel(repository)
            }
            modelClass.isAssignableFrom(CertificatesViewModel::class.java) -> {
                CertificatesViewModel(repository)
            }
            modelClass.isAssignableFrom(ProfileViewModel::class.java) -> {
                ProfileViewModel(repository)
            }
            modelClass.isAssignableFrom(NotificationsViewModel::class.java) -> {
                NotificationsViewModel(repository)
            }
            modelClass.isAssignableFrom(SettingsViewModel::class.java) -> {
                SettingsViewModel(sessionManager, repository)
            }
            modelClass.isAssignableFrom(RegistrationViewModel::class.java) -> {
                RegistrationViewModel(repository)
            }
            modelClass.isAssignableFrom(ForgotPasswordViewModel::class.java) -> {
                ForgotPasswordViewModel(repository)
            }
            modelClass.isAssignableFrom(LoginOtpViewModel::class.java) -> {
                LoginOtpViewModel(repository)
            }
            modelClass.isAssignableFrom(PaymentViewModel::class.java) -> {
                PaymentViewModel(repository, sessionManager)
            }
            modelClass.isAssignableFrom(AiTutorViewModel::class.java) -> {
                // Only this branch builds an extra object: a new AiTutorRepository made from the
                // shared repository's apiService and the session manager. A fresh one is created
                // on every create call for this class.
                val aiRepo = AiTutorRepository(repository.apiService, sessionManager)
                AiTutorViewModel(aiRepo, sessionManager)
            }
            else -> throw IllegalArgumentException("Unknown ViewModel class ${modelClass.name}")
        } as T
    }
}
