/*
 * Points the activity at this payment view model, then suspends while every emitted event goes to
 * a PaymentEventCollector.
 */
package com.example

import com.example.ui.viewmodel.MainViewModel
import com.example.ui.viewmodel.PaymentViewModel

private suspend fun collectPaymentEvents(
    activity: MainActivity,
    paymentViewModel: PaymentViewModel,
    mainViewModel: MainViewModel,
) {
    // Set first, because collect suspends for as long as events arrive.
    activity.activePaymentViewModel = paymentViewModel
    paymentViewModel.events.collect(PaymentEventCollector(activity, paymentViewModel, mainViewModel))
}
