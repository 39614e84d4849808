/*
 * Sealed set of payment actions: UPI intent checkout, opening a payment URL, dashboard navigation,
 * or showing a message.
 */
package com.example.data.model

sealed interface PaymentEvent {
    data class LaunchUpiIntentCheckout(val orderId: String, val paymentSessionId: String, val environment: String) : PaymentEvent
    data class OpenPaymentWebView(val paymentUrl: String) : PaymentEvent
    data object NavigateToDashboard : PaymentEvent
    data class ShowMessage(val message: String) : PaymentEvent
}
