/*
 * Holds one immutable snapshot of payment-screen state: loading flags, pricing, order and checkout
 * identifiers, and payment and account status. Every field is a val, so a change means building a
 * new copy.
 */
package com.example.data.model

/**
 * The defaults describe the state before any price or status has loaded: all amounts are 0.0 in
 * INR, payment is required, the next screen is "payment" with action "pay_now", and the order,
 * session and URL fields stay null.
 */
data class PaymentUiState(
    val isLoading: Boolean = false,
    val isVerifying: Boolean = false,
    val isStatusLoading: Boolean = false,
    val isFeeLoading: Boolean = false,
    val priceLoadAttempted: Boolean = false,
    val feeError: String? = null,
    val domain: String = "",
    val originalPrice: Double = 0.0,
    val offerPrice: Double = 0.0,
    val payableAmount: Double = 0.0,
    val currency: String = "INR",
    val savings: Double = 0.0,
    val orderId: String? = null,
    val paymentSessionId: String? = null,
    val paymentWebViewUrl: String? = null,
    val browserCheckoutUrl: String? = null,
    val environment: String = "production",
    val isWebViewFallbackEnabled: Boolean = false,
    val isPaymentConfirmed: Boolean = false,
    val statusLoaded: Boolean = false,
    val dashboardUnlocked: Boolean = false,
    val paymentRequired: Boolean = true,
    val nextScreen: String? = "payment",
    val canAttemptPayment: Boolean = true,
    val paymentAction: String? = "pay_now",
    val paymentMessage: String? = null,
    val paymentStatus: String = "Unpaid",
    val accountStatus: String = "Pending",
    val message: String? = null,
    val error: String? = null
)
