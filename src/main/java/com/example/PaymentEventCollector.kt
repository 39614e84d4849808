/*
 * Dispatches each payment event from the payment view model. A UPI checkout event launches the
 * activity's checkout with its order, session and environment. A dashboard event refreshes payment
 * status through the main view model. Message events are ignored.
 */
package com.example

import android.util.Log

import com.example.data.model.PaymentEvent
import com.example.ui.viewmodel.MainViewModel
import com.example.ui.viewmodel.PaymentViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class PaymentEventCollector(
    private val activity: MainActivity,
    private val paymentViewModel: PaymentViewModel,
    private val mainViewModel: MainViewModel
) : FlowCollector<PaymentEvent> {
    override suspend fun emit(event: PaymentEvent) {
        when (event) {
            is PaymentEvent.LaunchUpiIntentCheckout -> {
                Log.d("PaymentFlow", "Launching Cashfree Web Checkout for order: ${event.orderId}")
                // The payment view model goes along with the order details, so the checkout can
                // report back to it.
                activity.openCashfreeCheckout(
                    event.orderId,
                    event.paymentSessionId,
                    event.environment,
                    paymentViewModel,
                )
            }

            is PaymentEvent.OpenPaymentWebView -> {
                // This branch only logs; nothing here opens the payment URL.
                Log.d("PaymentFlow", "OpenPaymentWebView event collected: ${event.paymentUrl}")
            }

            PaymentEvent.NavigateToDashboard -> {
                mainViewModel.refreshPaymentStatus()
            }

            is PaymentEvent.ShowMessage -> Unit
        }
    }
}
