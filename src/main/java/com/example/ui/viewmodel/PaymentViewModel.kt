/*
 * Drives a payment screen by merging login data, profile updates and server status replies into
 * one PaymentUiState, and by sending one-shot PaymentEvents for navigation and checkout launch.
 * Construction starts a profile collector and a first status load. Checkout starts in one of three
 * ways: an order for a UPI intent, a tokenized URL for an external browser, or the same URL for an
 * in-app web view. Each is refused while a load or verification is running, and each needs a
 * stored session token. Callback methods then ask the server to verify the order, and a
 * verification counts as success only when both verified and dashboardUnlocked are true.
 */
package com.example.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.SessionManager
import com.example.data.model.LoginResponseData
import com.example.data.model.PaymentEvent
import com.example.data.model.PaymentUiState
import com.example.data.repository.RobosolRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the payment screen state and one-shot navigation and checkout events. Fees come from the
 * status calls; statuses come from those calls, the login data, the repository's profile stream,
 * and order verification.
 */
class PaymentViewModel(
    private val repository: RobosolRepository,
    private val sessionManager: SessionManager
) : ViewModel() {

    /**
     * The single mutable screen state. Every method changes it through update with copy, so fields
     * a method does not name keep their earlier values, and parallel coroutines each apply their
     * own change atomically.
     */
    internal val _uiState = MutableStateFlow(PaymentUiState())
    val uiState: StateFlow<PaymentUiState> = _uiState.asStateFlow()

    /**
     * With no replay, an event emitted while nothing is collecting is not kept for a later
     * collector. The one-slot buffer lets emit return without waiting on a slow collector that is
     * already subscribed.
     */
    private val _events = MutableSharedFlow<PaymentEvent>(extraBufferCapacity = 1)
    val events: SharedFlow<PaymentEvent> = _events.asSharedFlow()
    /**
     * Same stream as events under a second name; both read the same shared flow.
     */
    val eventFlow: Flow<PaymentEvent>
        get() = events

    /**
     * The profile collection and the first status load run as separate coroutines, so their
     * updates to the state can arrive in either order.
     */
    init {
        viewModelScope.launch {
            // This collects for the lifetime of viewModelScope. Profiles set the domain and
            // statuses only; fees come from the status loads.
            repository.studentProfileFlow.collect(PaymentProfileCollector(this@PaymentViewModel))
        }
        loadPaymentStatus()
    }

    /**
     * Applies the student fields from a login reply and emits NavigateToDashboard when the derived
     * unlock flag is true. It does not call the server.
     */
    fun updateFromLoginData(data: LoginResponseData) {
        // If student is null, every equals check below compares null with a non-null literal and
        // gives false. Unlock then depends only on data.dashboardUnlocked being true.
        val student = data.student
        val isRejected = student?.displayAccountStatus.equals("Rejected", ignoreCase = true) ||
            student?.displayPaymentStatus.equals("Rejected", ignoreCase = true)
        // Rejection wins over everything else. For example, account "Approved" with payment
        // "rejected" gives isRejected true, so dashboardUnlocked is false even if
        // data.dashboardUnlocked is true. Account "approved" with payment "Pending" and no flag
        // gives true, because the checks ignore case.
        val dashboardUnlocked = !isRejected && (data.dashboardUnlocked == true || 
            student?.displayAccountStatus.equals("Approved", ignoreCase = true) ||
            student?.displayPaymentStatus.equals("Paid", ignoreCase = true))

        _uiState.update {
            // When the reply leaves a field null, the existing value is kept. The exception is
            // dashboardUnlocked, which is always overwritten by the value just derived. A
            // "blocked" action is shown as "pay_now", and "pay_now" is also the last fallback when
            // neither the reply nor the state has an action. isPaymentConfirmed is set whatever
            // the statuses are.
            it.copy(
                domain = student?.displayDomain ?: it.domain,
                paymentStatus = if (isRejected) "Rejected" else student?.displayPaymentStatus ?: it.paymentStatus,
                accountStatus = if (isRejected) "Rejected" else student?.displayAccountStatus ?: it.accountStatus,
                dashboardUnlocked = dashboardUnlocked,
                paymentRequired = data.paymentRequired ?: it.paymentRequired,
                paymentAction = if (data.paymentAction == "blocked") "pay_now" else data.paymentAction ?: it.paymentAction ?: "pay_now",
                paymentMessage = if (isRejected) "Your account access has been locked. Complete the payment to continue." else data.paymentMessage ?: it.paymentMessage,
                nextScreen = data.nextScreen ?: it.nextScreen,
                isPaymentConfirmed = true
            )
        }

        if (dashboardUnlocked) {
            // updateFromLoginData is not a suspend function, so emitting needs its own coroutine.
            viewModelScope.launch {
                _events.emit(PaymentEvent.NavigateToDashboard)
            }
        }
    }

    /**
     * Reloads statuses and fees from the server. Both loading flags are raised first, and both are
     * cleared on every branch below.
     */
    fun loadPaymentStatus() {
        viewModelScope.launch {
            _uiState.update { it.copy(isStatusLoading = true, isFeeLoading = true, isWebViewFallbackEnabled = true, feeError = null, error = null) }
            
            // The two requests run one after the other. A failed profile request does not stop the
            // load, because the profile is read only for the rejection check.
            val paymentRes = repository.getPaymentStatus()
            val profileRes = repository.getProfile()
            
            if (paymentRes.isSuccess) {
                val data = paymentRes.getOrNull()
                val profileData = profileRes.getOrNull()
                
                // A successful reply with a null body falls through to the fee-error branch
                // without setting error.
                if (data != null) {
                    val isRejected = data.accountStatus.equals("Rejected", ignoreCase = true) || 
                                     data.paymentStatus.equals("Rejected", ignoreCase = true) ||
                                     (profileData?.status.equals("Rejected", ignoreCase = true))
                    
                    // Here any one of three signals unlocks: the server flag, payment "Paid", or
                    // account "Approved". refreshStatus is stricter and needs Paid and Approved
                    // together.
                    val dashboardUnlocked = !isRejected && (data.dashboardUnlocked == true || 
                                            data.paymentStatus.equals("Paid", ignoreCase = true) ||
                                            data.accountStatus.equals("Approved", ignoreCase = true))
                    
                    // Fee derivation. For example, originalPrice 5000, offerPrice 3000 and amount
                    // null give offer 3000, payable 3000 and savings 2000. If every price field is
                    // null, each value is 0.0.
                    val backendOriginal = data.originalPrice ?: 0.0
                    val backendOffer = data.offerPrice ?: data.amount ?: 0.0
                    val backendPayable = data.amount ?: data.offerPrice ?: data.originalPrice ?: 0.0
                    val backendSavings = data.savings ?: kotlin.math.max(0.0, backendOriginal - backendPayable)

                    // A price of 0.0 or less keeps the earlier state value. feeError is still set
                    // here whenever the reply itself has no positive payable amount, even if an
                    // earlier fee is on screen.
                    _uiState.update {
                        it.copy(
                            isStatusLoading = false,
                            isFeeLoading = false,
                            feeError = if (backendPayable <= 0.0) "Unable to load the latest fee." else null,
                            domain = data.domain ?: it.domain,
                            originalPrice = if (backendOriginal > 0.0) backendOriginal else it.originalPrice,
                            offerPrice = if (backendOffer > 0.0) backendOffer else it.offerPrice,
                            payableAmount = if (backendPayable > 0.0) backendPayable else it.payableAmount,
                            currency = data.currency ?: it.currency,
                            savings = if (backendSavings > 0.0) backendSavings else it.savings,
                            orderId = data.orderId ?: it.orderId,
                            paymentSessionId = data.paymentSessionId ?: it.paymentSessionId,
                            environment = data.environment ?: it.environment,
                            dashboardUnlocked = dashboardUnlocked,
                            paymentRequired = data.paymentRequired ?: it.paymentRequired,
                            paymentAction = if (data.paymentAction == "blocked") "pay_now" else data.paymentAction ?: it.paymentAction ?: "pay_now",
                            paymentMessage = if (isRejected) "Your account access has been locked. Complete the payment to continue." else data.paymentMessage ?: it.paymentMessage,
                            nextScreen = data.nextScreen ?: it.nextScreen,
                            isPaymentConfirmed = true,
                            paymentStatus = if (isRejected) "Rejected" else data.paymentStatus ?: it.paymentStatus,
                            accountStatus = if (isRejected) "Rejected" else data.accountStatus ?: it.accountStatus
                        )
                    }
                    
                    if (dashboardUnlocked) {
                        _events.emit(PaymentEvent.NavigateToDashboard)
                    }
                } else {
                    _uiState.update { it.copy(
                        isStatusLoading = false,
                        isFeeLoading = false,
                        feeError = "Unable to load the latest fee."
                    ) }
                }
            } else {
                // The request itself failed. Fees keep their earlier values, and error takes the
                // exception message, which may be null.
                _uiState.update { it.copy(
                    isStatusLoading = false,
                    isFeeLoading = false,
                    feeError = "Unable to load the latest fee.",
                    error = paymentRes.exceptionOrNull()?.message
                ) }
            }
        }
    }

    /**
     * Clears the in-app web view URL that startWebViewPayment stored.
     */
    fun closeWebView() {
        _uiState.update { 
            it.copy(
                paymentWebViewUrl = null
            ) 
        }
    }

    /**
     * Clears the URL that startBrowserPayment stored.
     */
    fun clearBrowserCheckoutUrl() {
        _uiState.update { it.copy(browserCheckoutUrl = null) }
    }

    /**
     * Asks the server for a checkout URL and leaves it in browserCheckoutUrl for the screen to
     * read. The guard reads the state at call time, before the coroutine starts.
     */
    fun startBrowserPayment() {
        if (_uiState.value.isLoading || _uiState.value.isVerifying) return
        
        viewModelScope.launch {
            val authToken = sessionManager.getToken()
            // A missing or blank token stops the flow before any loading flag is raised.
            if (authToken.isNullOrBlank()) {
                _uiState.update { it.copy(error = "Session expired. Please log in again.") }
                return@launch
            }

            // The fee spinner is shown only when no payable amount is known yet, such as 0.0
            // before the first status load.
            _uiState.update { 
                it.copy(
                    isLoading = true, 
                    error = null, 
                    message = null,
                    isWebViewFallbackEnabled = true,
                    isFeeLoading = it.payableAmount <= 0.0,
                    feeError = null
                ) 
            }
            Log.d("PaymentFlow", "Requesting Cashfree browser checkout session...")
            
            val webviewRes = repository.getWebviewSession()
            val webviewData = webviewRes.getOrNull()
            
            if (webviewRes.isSuccess && !webviewData.isNullOrBlank()) {
                // The URL must contain the exact text "?token=". For example, a URL ending
                // "pay?token=abc" passes, while one ending "pay?x=1&token=abc" is rejected.
                if (!webviewData.contains("?token=")) {
                    _uiState.update { it.copy(
                        isLoading = false, 
                        isFeeLoading = false,
                        error = "Secure payment token was not returned."
                    ) }
                    return@launch
                }
                
                _uiState.update { 
                    it.copy(
                        isLoading = false, 
                        isFeeLoading = false,
                        browserCheckoutUrl = webviewData,
                        message = null,
                        error = null
                    ) 
                }
            } else {
                // Reached when the request failed or returned a null or blank URL. The exception
                // message is used when there is one.
                val fallbackMsg = webviewRes.exceptionOrNull()?.message ?: "Unable to initialize payment checkout."
                _uiState.update { 
                    it.copy(
                        isLoading = false, 
                        isFeeLoading = false,
                        error = fallbackMsg
                    ) 
                }
            }
        }
    }

    /**
     * Same as startUpiPayment.
     */
    fun createOrder() {
        startUpiPayment()
    }

    /**
     * Creates a payment order and, when the server returns both IDs, emits LaunchUpiIntentCheckout
     * for the screen to start the UPI app. The result comes back through verifyOrder,
     * onPaymentFailed, onNoUpiAppFound or checkoutLaunchFailed.
     */
    fun startUpiPayment() {
        if (_uiState.value.isLoading || _uiState.value.isVerifying) return
        
        viewModelScope.launch {
            val authToken = sessionManager.getToken()
            if (authToken.isNullOrBlank()) {
                _uiState.update { it.copy(error = "Session expired. Please log in again.") }
                return@launch
            }

            _uiState.update {
                it.copy(
                    isLoading = true,
                    error = null,
                    message = null,
                    isWebViewFallbackEnabled = true,
                    isFeeLoading = it.payableAmount <= 0.0,
                    feeError = null
                )
            }
            Log.d("PaymentFlow", "Requesting Cashfree payment order...")

            val result = repository.createPaymentOrder()
            if (!result.isSuccess) {
                val err = result.exceptionOrNull()?.message ?: "Failed to create payment order."
                Log.e("PaymentFlow", "createPaymentOrder failed: $err")
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isFeeLoading = false,
                        error = err
                    )
                }
                return@launch
            }

            val paymentOrderResponse = result.getOrNull()
            val orderId = paymentOrderResponse?.orderId
            val paymentSessionId = paymentOrderResponse?.paymentSessionId
            // An environment missing from the reply falls back to the one stored by an earlier
            // status load.
            val environment = paymentOrderResponse?.environment ?: _uiState.value.environment

            Log.d("PaymentFlow", "createPaymentOrder success: orderId=$orderId, session=$paymentSessionId, env=$environment")

            // This check comes before the ID check, so an already unlocked account navigates even
            // when the reply has no order or session ID.
            if (paymentOrderResponse?.dashboardUnlocked == true) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isFeeLoading = false,
                        dashboardUnlocked = true
                    )
                }
                _events.emit(PaymentEvent.NavigateToDashboard)
                return@launch
            }

            // After this check, orderId and paymentSessionId are smart-cast to non-null Strings
            // for the state update and the event below.
            if (orderId.isNullOrBlank() || paymentSessionId.isNullOrBlank()) {
                Log.e("PaymentFlow", "Order created but orderId or paymentSessionId missing")
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isFeeLoading = false,
                        error = "Payment session ID was not returned by server."
                    )
                }
                return@launch
            }

            // The order ID is stored so that refreshStatus can verify this order later.
            _uiState.update {
                it.copy(
                    isLoading = false,
                    isFeeLoading = false,
                    orderId = orderId,
                    paymentSessionId = paymentSessionId,
                    environment = environment,
                    message = null,
                    error = null
                )
            }

            _events.emit(
                PaymentEvent.LaunchUpiIntentCheckout(
                    orderId = orderId,
                    paymentSessionId = paymentSessionId,
                    environment = environment
                )
            )
        }
    }

    /**
     * Same token and URL rule as startBrowserPayment. Here a valid URL is stored in
     * paymentWebViewUrl and is also emitted as OpenPaymentWebView.
     */
    fun startWebViewPayment() {
        if (_uiState.value.isLoading || _uiState.value.isVerifying) return
        
        viewModelScope.launch {
            val authToken = sessionManager.getToken()
            if (authToken.isNullOrBlank()) {
                _uiState.update { it.copy(error = "Session expired. Please log in again.") }
                return@launch
            }

            _uiState.update { 
                it.copy(
                    isLoading = true, 
                    error = null, 
                    message = null,
                    isWebViewFallbackEnabled = true,
                    isFeeLoading = it.payableAmount <= 0.0,
                    feeError = null
                ) 
            }
            Log.d("PaymentFlow", "Requesting fallback webview session...")
            
            val webviewRes = repository.getWebviewSession()
            val webviewData = webviewRes.getOrNull()
            
            if (webviewRes.isSuccess && !webviewData.isNullOrBlank()) {
                // This uses the same token rule as browser checkout, but the URL goes into
                // paymentWebViewUrl and is also sent as an event.
                if (webviewData.contains("?token=")) {
                    _uiState.update { 
                        it.copy(
                            isLoading = false, 
                            isFeeLoading = false,
                            paymentWebViewUrl = webviewData, 
                            message = null,
                            error = null
                        ) 
                    }
                    _events.emit(PaymentEvent.OpenPaymentWebView(webviewData))
                } else {
                    Log.e("PaymentWebView", "Secure payment token was not returned in paymentUrl: $webviewData")
                    _uiState.update { it.copy(
                        isLoading = false, 
                        isFeeLoading = false,
                        error = "Secure payment token was not returned."
                    ) }
                }
            } else {
                // Reached when the request failed or returned a null or blank URL.
                val fallbackMsg = webviewRes.exceptionOrNull()?.message ?: "Unable to initialize fallback payment webview."
                _uiState.update { 
                    it.copy(
                        isLoading = false, 
                        isFeeLoading = false,
                        error = fallbackMsg
                    ) 
                }
            }
        }
    }

    /**
     * Clears both busy flags, so the start methods and their guards accept a new attempt.
     */
    fun onNoUpiAppFound() {
        Log.w("PaymentFlow", "No UPI app found on device")
        _uiState.update {
            it.copy(
                isLoading = false,
                isVerifying = false,
                error = "No supported UPI app was found on this device."
            )
        }
    }

    /**
     * Same as verifyOrder.
     */
    fun verifyPayment(orderId: String) {
        verifyOrder(orderId)
    }

    /**
     * Forwards to onPaymentFailed. The parameter order is swapped there, with the message first.
     */
    fun handleCashfreeFailure(orderId: String?, message: String?) {
        onPaymentFailed(message, orderId)
    }

    /**
     * Clears both busy flags and shows the given message as an error.
     */
    fun checkoutLaunchFailed(message: String) {
        Log.e("PaymentFlow", "checkoutLaunchFailed: $message")
        _uiState.update {
            it.copy(isLoading = false, isVerifying = false, error = message)
        }
    }

    /**
     * Asks the server whether the order is paid. A blank ID is ignored without any state change.
     */
    fun verifyOrder(orderId: String) {
        if (orderId.isBlank()) return
        
        viewModelScope.launch {
            // Storing orderId here lets a later refreshStatus verify this same order again.
            _uiState.update { it.copy(isVerifying = true, error = null, message = "Verifying payment securely with server...", orderId = orderId) }
            val result = repository.verifyPaymentOrder(orderId)
            // isVerifying is cleared before the result is examined, so the guards in the start
            // methods open again whichever branch follows.
            _uiState.update { it.copy(isVerifying = false) }

            if (result.isSuccess) {
                val data = result.getOrNull()
                // Both flags must be true. For example, verified true with dashboardUnlocked false
                // or null takes the not-confirmed branch.
                val isVerified = data?.verified == true && data?.dashboardUnlocked == true
                Log.d("PaymentViewModel", "Backend verification result for order $orderId: verified=${data?.verified}, dashboardUnlocked=${data?.dashboardUnlocked}")
                
                if (isVerified) {
                    // accountStatus falls back to "Approved" when the reply does not carry one.
                    _uiState.update { state ->
                        state.copy(
                            dashboardUnlocked = true,
                            paymentStatus = "Paid",
                            accountStatus = data?.accountStatus ?: "Approved",
                            message = "Payment verified successfully! Dashboard unlocked."
                        )
                    }
                    _events.emit(PaymentEvent.NavigateToDashboard)
                } else {
                    // The reply's own status, action and message are used when present. Otherwise
                    // the defaults are "Pending", "retry" and the standard do-not-pay-again text.
                    val paymentStatus = data?.paymentStatus ?: "Pending"
                    val paymentAction = data?.paymentAction ?: "retry"
                    val paymentMessage = data?.paymentMessage ?: "We could not confirm the payment. If money was deducted, do not pay again. Tap Refresh Status."
                    _uiState.update { state ->
                        state.copy(
                            paymentAction = paymentAction,
                            paymentMessage = paymentMessage,
                            paymentStatus = paymentStatus,
                            message = "We could not confirm the payment. If money was deducted, do not pay again. Tap Refresh Status."
                        )
                    }
                }
            } else {
                // The verification request failed. paymentStatus is left as it was, and only the
                // action and error change.
                _uiState.update { state ->
                    state.copy(
                        paymentAction = "retry",
                        error = result.exceptionOrNull()?.message
                            ?: "We could not confirm the payment. If money was deducted, do not pay again. Tap Refresh Status."
                    )
                }
            }
        }
    }

    /**
     * A failure callback is not treated as final while an order ID is known. The server's
     * verification decides, and only a reply with both flags true leads to Paid and navigation.
     */
    fun onPaymentFailed(errorMessage: String?, orderId: String?) {
        Log.w("PaymentViewModel", "Cashfree payment failure callback for orderId: $orderId")
        
        if (!orderId.isNullOrBlank()) {
            viewModelScope.launch {
                _uiState.update { it.copy(isVerifying = true, message = "Checking transaction verification status with server...") }
                val verifyRes = repository.verifyPaymentOrder(orderId)
                _uiState.update { it.copy(isVerifying = false) }
                
                if (verifyRes.isSuccess) {
                    val data = verifyRes.getOrNull()
                    Log.d("PaymentViewModel", "Backend verification result after failure callback for order $orderId: verified=${data?.verified}, dashboardUnlocked=${data?.dashboardUnlocked}")
                    // Unlike verifyOrder, this success path leaves accountStatus unchanged.
                    if (data?.verified == true && data?.dashboardUnlocked == true) {
                        _uiState.update { state ->
                            state.copy(
                                dashboardUnlocked = true,
                                paymentStatus = "Paid",
                                message = "Payment verified successfully!"
                            )
                        }
                        _events.emit(PaymentEvent.NavigateToDashboard)
                        return@launch
                    }
                }
                
                // Reached when verification failed or did not confirm the payment. Both cases show
                // the same retry error.
                _uiState.update { state ->
                    state.copy(
                        paymentAction = "retry",
                        error = "We could not confirm the payment. If money was deducted, do not pay again. Tap Refresh Status."
                    )
                }
            }
        } else {
            // Without an order ID there is nothing to verify, so the retry state is set at once.
            _uiState.update { state ->
                state.copy(
                    isVerifying = false,
                    paymentAction = "retry",
                    error = "We could not confirm the payment. If money was deducted, do not pay again. Tap Refresh Status."
                )
            }
        }
    }

    /**
     * Shows a notice as a message rather than an error. It clears isLoading but leaves isVerifying
     * as it is.
     */
    fun onCheckoutLaunchNotice(noticeMessage: String) {
        Log.i("PaymentViewModel", "Checkout launch notice: $noticeMessage")
        _uiState.update {
            it.copy(
                isLoading = false,
                message = noticeMessage,
                error = null
            )
        }
    }

    /**
     * First tries to finalize a known order, then reloads statuses and fees. The order ID is read
     * once, before the coroutine starts.
     */
    fun refreshStatus() {
        val currentOrderId = _uiState.value.orderId
        viewModelScope.launch {
            _uiState.update { 
                it.copy(
                    isStatusLoading = true, 
                    isWebViewFallbackEnabled = true,
                    message = null,
                    error = null,
                    isFeeLoading = it.payableAmount <= 0.0,
                    feeError = null
                ) 
            }
            
            // 0. Actively verify and finalize if order exists
            if (!currentOrderId.isNullOrBlank()) {
                val verifyRes = repository.verifyPaymentOrder(currentOrderId)
                // A failed or unconfirmed verification does not end the refresh. It continues with
                // the status reload below.
                if (verifyRes.isSuccess) {
                    val verifyData = verifyRes.getOrNull()
                    // As in verifyOrder and onPaymentFailed, both verified and dashboardUnlocked
                    // are required.
                    if (verifyData?.verified == true && verifyData?.dashboardUnlocked == true) {
                        // Success here skips the status reload, so fees and other fields keep
                        // their earlier values.
                        _uiState.update { state ->
                            state.copy(
                                isStatusLoading = false,
                                isFeeLoading = false,
                                dashboardUnlocked = true,
                                paymentStatus = "Paid"
                            )
                        }
                        _events.emit(PaymentEvent.NavigateToDashboard)
                        return@launch
                    }
                }
            }
            
            // 1. Get payment status
            val paymentRes = repository.getPaymentStatus()
            
            // 2. Profile, used for the rejection check
            val profileRes = repository.getProfile()
            
            repository.getDashboard()
            
            if (paymentRes.isSuccess) {
                val data = paymentRes.getOrNull()
                val prof = profileRes.getOrNull()
                if (data != null) {
                    val isRejected = data.accountStatus.equals("Rejected", ignoreCase = true) || 
                                     data.paymentStatus.equals("Rejected", ignoreCase = true) ||
                                     (prof?.status.equals("Rejected", ignoreCase = true))
                    
                    // Stricter than loadPaymentStatus. For example, payment "Paid" with account
                    // "Pending" and no server flag gives false here, while loadPaymentStatus would
                    // unlock.
                    val dashboardUnlocked = !isRejected && (data.dashboardUnlocked == true || 
                                            (data.paymentStatus.equals("Paid", ignoreCase = true) && 
                                             data.accountStatus.equals("Approved", ignoreCase = true)))
                    
                    // Same fee derivation as loadPaymentStatus. For example, amount 2000 with
                    // originalPrice 2500 and no savings field gives savings 500.
                    val backendOriginal = data.originalPrice ?: 0.0
                    val backendOffer = data.offerPrice ?: data.amount ?: 0.0
                    val backendPayable = data.amount ?: data.offerPrice ?: data.originalPrice ?: 0.0
                    val backendSavings = data.savings ?: kotlin.math.max(0.0, backendOriginal - backendPayable)

                    // feeError is set only when neither the reply nor the state has a positive
                    // payable amount, unlike loadPaymentStatus.
                    _uiState.update {
                        it.copy(
                            isStatusLoading = false,
                            isFeeLoading = false,
                            feeError = if (backendPayable <= 0.0 && it.payableAmount <= 0.0) "Unable to load the latest fee." else null,
                            domain = data.domain ?: it.domain,
                            originalPrice = if (backendOriginal > 0.0) backendOriginal else it.originalPrice,
                            offerPrice = if (backendOffer > 0.0) backendOffer else it.offerPrice,
                            payableAmount = if (backendPayable > 0.0) backendPayable else it.payableAmount,
                            currency = data.currency ?: it.currency,
                            savings = if (backendSavings > 0.0) backendSavings else it.savings,
                            orderId = data.orderId ?: it.orderId,
                            paymentSessionId = data.paymentSessionId ?: it.paymentSessionId,
                            environment = data.environment ?: it.environment,
                            dashboardUnlocked = dashboardUnlocked,
                            paymentRequired = data.paymentRequired ?: it.paymentRequired,
                            paymentAction = if (data.paymentAction == "blocked") "pay_now" else data.paymentAction ?: it.paymentAction ?: "pay_now",
                            paymentMessage = if (isRejected) "Your account access has been locked. Complete the payment to continue." else data.paymentMessage ?: it.paymentMessage,
                            nextScreen = data.nextScreen ?: it.nextScreen,
                            isPaymentConfirmed = true,
                            paymentStatus = if (isRejected) "Rejected" else data.paymentStatus ?: it.paymentStatus,
                            accountStatus = if (isRejected) "Rejected" else data.accountStatus ?: it.accountStatus
                        )
                    }
                    
                    if (dashboardUnlocked) {
                        _events.emit(PaymentEvent.NavigateToDashboard)
                    } else {
                        // Without unlock, the message explains the outcome. For example, with no
                        // paymentMessage and a null paymentStatus it reads "Status refreshed.
                        // Current status: Pending".
                        _uiState.update { state ->
                            state.copy(
                                message = if (isRejected) {
                                    "Your account access has been locked. Complete the payment to continue."
                                } else {
                                    data.paymentMessage ?: "Status refreshed. Current status: ${data.paymentStatus ?: "Pending"}"
                                }
                            )
                        }
                    }
                } else {
                    // A successful reply with no body only clears the loading flags, and no error
                    // is shown.
                    _uiState.update { it.copy(isStatusLoading = false, isFeeLoading = false) }
                }
            } else {
                // The fee error appears only when no fee has been loaded before. The error falls
                // back to a generic text when the exception has no message.
                _uiState.update { 
                    it.copy(
                        isStatusLoading = false, 
                        isFeeLoading = false,
                        feeError = if (it.payableAmount <= 0.0) "Unable to load the latest fee." else null,
                        error = paymentRes.exceptionOrNull()?.message ?: "Could not refresh status."
                    ) 
                }
            }
        }
    }

    /**
     * Clears both banners and leaves every other field as it is.
     */
    fun clearMessages() {
        _uiState.update { it.copy(error = null, message = null) }
    }
}
