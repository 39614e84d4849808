/*
 * Reacts to the current sign-in state: when signed in, it asks each screen's view model to load
 * its data; when signed out, it clears the open sub-screen.
 */
package com.example

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.ui.viewmodel.AuthState
import com.example.ui.viewmodel.CertificatesViewModel
import com.example.ui.viewmodel.HomeViewModel
import com.example.ui.viewmodel.NotificationsViewModel
import com.example.ui.viewmodel.PaymentViewModel
import com.example.ui.viewmodel.ProfileViewModel
import com.example.ui.viewmodel.QuizViewModel
import com.example.ui.viewmodel.TasksViewModel

private fun loadScreenData(
    paymentViewModel: PaymentViewModel,
    homeViewModel: HomeViewModel,
    quizViewModel: QuizViewModel,
    tasksViewModel: TasksViewModel,
    certificatesViewModel: CertificatesViewModel,
    profileViewModel: ProfileViewModel,
    notificationsViewModel: NotificationsViewModel,
    authState: State<AuthState>,
    activeSubScreen: MutableState<String?>,
) {
    // The state is read only when this is called, so the caller has to run it again after the
    // state changes; any state other than these two does nothing.
    if (authState.value is AuthState.Authenticated) {
        paymentViewModel.loadPaymentStatus()
        homeViewModel.loadDashboard()
        quizViewModel.loadQuiz()
        tasksViewModel.loadTasks()
        certificatesViewModel.loadCertificates()
        profileViewModel.loadProfile()
        notificationsViewModel.loadNotifications()
    } else if (authState.value is AuthState.Unauthenticated) {
        // Clearing this keeps a sub-screen opened before sign-out from staying selected.
        activeSubScreen.value = null
    }
}
