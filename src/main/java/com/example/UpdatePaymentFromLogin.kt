/*
 * Passes the login response data to the payment view model once login has succeeded; any other
 * login state is ignored.
 */
package com.example

import androidx.compose.runtime.State

import com.example.data.model.LoginResponseData
import com.example.ui.viewmodel.PaymentViewModel
import com.example.ui.viewmodel.UiState

private fun updatePaymentFromLogin(
    paymentViewModel: PaymentViewModel,
    loginState: State<UiState<LoginResponseData>>,
) {
    if (loginState.value is UiState.Success) {
        paymentViewModel.updateFromLoginData((loginState.value as UiState.Success<LoginResponseData>).data)
    }
}
