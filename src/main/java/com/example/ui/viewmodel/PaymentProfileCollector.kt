/*
 * Feeds each StudentProfile emitted to this collector into PaymentViewModel's shared _uiState, and
 * ignores null emissions. It writes through update, which retries on contention, so concurrent
 * writers to the same state do not overwrite each other. A "Rejected" value in either status,
 * ignoring case, forces both statuses to "Rejected", locks the dashboard and swaps in the lock
 * message.
 */
package com.example.ui.viewmodel

import com.example.data.model.PaymentUiState
import com.example.data.model.StudentProfile
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class PaymentProfileCollector(private val viewModel: PaymentViewModel) : FlowCollector<StudentProfile?> {
    override suspend fun emit(value: StudentProfile?) {
        if (value != null) {
            // The lambda can run more than once under contention, so it only computes from its
            // arguments. Example: account "Pending" with payment "PAID" unlocks the dashboard, and
            // once it is unlocked it stays so until a rejection arrives.
            viewModel._uiState.update { state: PaymentUiState ->
                val isRejected = value.displayAccountStatus.equals("Rejected", ignoreCase = true) ||
                        value.displayPaymentStatus.equals("Rejected", ignoreCase = true)
                // A rejected account never gets dashboard access
                val dashboardUnlocked = !isRejected && (state.dashboardUnlocked || value.displayAccountStatus.equals("Approved", ignoreCase = true) || value.displayPaymentStatus.equals("Paid", ignoreCase = true))
                // A null profile domain keeps the previous domain, and a "blocked" paymentAction
                // is reset to "pay_now".
                state.copy(
                    domain = value.displayDomain ?: state.domain,
                    paymentStatus = if (isRejected) "Rejected" else value.displayPaymentStatus,
                    accountStatus = if (isRejected) "Rejected" else value.displayAccountStatus,
                    dashboardUnlocked = dashboardUnlocked,
                    statusLoaded = true,
                    paymentAction = state.paymentAction.takeIf { it != "blocked" } ?: "pay_now",
                    paymentMessage = if (isRejected) {
                        "Your account access has been locked. Complete the payment to continue."
                    } else {
                        // A profile that is not rejected keeps whatever message is already in the
                        // state.
                        state.paymentMessage
                    }
                )
            }
        }
    }
}
