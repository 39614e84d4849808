/*
 * Runs the app's whole Compose UI and receives the Cashfree checkout results. onCreate registers
 * the activity as the gateway's checkout callback, builds one SessionManager, API service,
 * repository and view-model factory, and then picks a screen from the auth state: a splash, a
 * string-keyed signed-out flow, or, once signed in, either the dashboard with its sub-screens or
 * the payment screens. Payment events go from PaymentViewModel through effects into
 * openCashfreeCheckout or openCheckoutInChrome. The gateway's answers come back through
 * onPaymentVerify and onPaymentFailure, which forward them to activePaymentViewModel, using
 * pendingOrderId whenever the callback gives no order id.
 */
package com.example

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cashfree.pg.api.CFPaymentGatewayService
import com.cashfree.pg.core.api.CFSession
import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback
import com.cashfree.pg.core.api.exception.CFException
import com.cashfree.pg.core.api.utils.CFErrorResponse
import com.cashfree.pg.ui.api.CFDropCheckoutPayment
import com.example.data.local.SessionManager
import com.example.data.remote.ApiClient
import com.example.data.repository.RobosolRepository
import com.example.ui.screens.ai.AiTutorScreen
import com.example.ui.screens.auth.ForgotPasswordScreen
import com.example.ui.screens.auth.LoginOtpScreen
import com.example.ui.screens.auth.LoginScreen
import com.example.ui.screens.auth.RegistrationOtpScreen
import com.example.ui.screens.auth.RegistrationScreen
import com.example.ui.screens.auth.ResetPasswordScreen
import com.example.ui.screens.auth.VerifyOtpScreen
import com.example.ui.screens.main.MainScreen
import com.example.ui.screens.notifications.NotificationsScreen
import com.example.ui.screens.payment.PaymentScreen
import com.example.ui.screens.payment.PaymentWebViewScreen
import com.example.ui.screens.settings.SettingsScreen
import com.example.ui.screens.splash.SplashScreen
import com.example.ui.theme.RobosolInternXTheme
import com.example.ui.viewmodel.AiTutorViewModel
import com.example.ui.viewmodel.AuthState
import com.example.ui.viewmodel.CertificatesViewModel
import com.example.ui.viewmodel.ForgotPasswordViewModel
import com.example.ui.viewmodel.HomeViewModel
import com.example.ui.viewmodel.LoginOtpViewModel
import com.example.ui.viewmodel.MainViewModel
import com.example.ui.viewmodel.NotificationsViewModel
import com.example.ui.viewmodel.PaymentViewModel
import com.example.ui.viewmodel.ProfileViewModel
import com.example.ui.viewmodel.QuizViewModel
import com.example.ui.viewmodel.RegistrationViewModel
import com.example.ui.viewmodel.SettingsViewModel
import com.example.ui.viewmodel.TasksViewModel
import com.example.ui.viewmodel.UiState
import com.example.ui.viewmodel.ViewModelFactory
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.filterIsInstance
import com.example.data.model.PaymentEvent

/**
 * Implements CFCheckoutResponseCallback so the drop checkout started in openCashfreeCheckout
 * reports its result straight to this activity.
 */
class MainActivity : ComponentActivity(), CFCheckoutResponseCallback {

    /**
     * Order id of the last checkout handed to the gateway. Only openCashfreeCheckout assigns it,
     * and both callbacks fall back to it when the SDK passes a null orderID.
     */
    private var pendingOrderId: String? = null
    /**
     * Set by the first payment effect in setContent. Until then, or if it stays null, both
     * callbacks only log, because their forwarding calls use safe calls.
     */
    var activePaymentViewModel: PaymentViewModel? = null

    /**
     * Uses the callback's order id, else the pending one. If checkout opened for order "A1" and
     * the SDK passes null, "A1" is verified. A null or blank result goes to handleCashfreeFailure
     * with a null id instead of being verified.
     */
    override fun onPaymentVerify(orderID: String?) {
        val verifiedOrderId = orderID ?: pendingOrderId
        Log.d("MainActivity", "Cashfree onPaymentVerify for orderID: $verifiedOrderId")
        val viewModel = activePaymentViewModel
        if (verifiedOrderId != null && verifiedOrderId.isNotBlank()) {
            viewModel?.verifyPayment(verifiedOrderId)
        } else {
            viewModel?.handleCashfreeFailure(null, "Payment order ID could not be identified.")
        }
    }

    /**
     * The failure message falls back to a generic text when the SDK gives no error response. The
     * order id uses the same pending fallback, but it may still be null when forwarded.
     */
    override fun onPaymentFailure(errorResponse: CFErrorResponse?, orderID: String?) {
        val message = errorResponse?.message ?: "Payment was cancelled or unsuccessful."
        val failedOrderId = orderID ?: pendingOrderId
        Log.w("MainActivity", "Cashfree onPaymentFailure for orderID: $failedOrderId, message: $message")
        activePaymentViewModel?.handleCashfreeFailure(failedOrderId, message)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // A CFException here is only logged, so the UI still builds, but gateway results will not
        // reach this activity's callbacks.
        try {
            CFPaymentGatewayService.getInstance().setCheckoutCallback(this)
        } catch (e: CFException) {
            Log.e("MainActivity", "Failed to set Cashfree checkout callback: ${e.message}", e)
        }

        // Created once per onCreate and outside setContent, so every composition and the API
        // client, repository and factory below share this one instance.
        val sessionManager = SessionManager(applicationContext)

        setContent {
            var activeSubScreen by remember { mutableStateOf<String?>(null) }

            // remember keeps one API service across recompositions. It is rebuilt only when the
            // activity, and with it the composition, is recreated.
            val apiService = remember {
                ApiClient.createApiService(sessionManager, null)
            }
            
            val repository = remember {
                RobosolRepository(apiService, sessionManager)
            }
            
            // Every viewModel() call below goes through this factory. The activity's
            // ViewModelStore returns the existing instances after recreation, so the factory only
            // matters when a view model is first created.
            val viewModelFactory = remember {
                ViewModelFactory(repository, sessionManager)
            }

            val mainViewModel: MainViewModel = viewModel(factory = viewModelFactory)
            val registrationViewModel: RegistrationViewModel = viewModel(factory = viewModelFactory)
            val forgotPasswordViewModel: ForgotPasswordViewModel = viewModel(factory = viewModelFactory)
            val loginOtpViewModel: LoginOtpViewModel = viewModel(factory = viewModelFactory)
            val paymentViewModel: PaymentViewModel = viewModel(factory = viewModelFactory)
            val homeViewModel: HomeViewModel = viewModel(factory = viewModelFactory)
            val quizViewModel: QuizViewModel = viewModel(factory = viewModelFactory)
            val tasksViewModel: TasksViewModel = viewModel(factory = viewModelFactory)
            val certificatesViewModel: CertificatesViewModel = viewModel(factory = viewModelFactory)
            val profileViewModel: ProfileViewModel = viewModel(factory = viewModelFactory)
            val notificationsViewModel: NotificationsViewModel = viewModel(factory = viewModelFactory)
            val settingsViewModel: SettingsViewModel = viewModel(factory = viewModelFactory)
            val aiTutorViewModel: AiTutorViewModel = viewModel(factory = viewModelFactory)

            // These collectAsState reads recompose the screen selection whenever auth, profile or
            // payment state changes.
            val authState by mainViewModel.authState.collectAsState()
            val studentProfile by mainViewModel.studentProfile.collectAsState()
            val paymentUiState by paymentViewModel.uiState.collectAsState()

            // Routing key for the signed-out flow. "login" and any unknown value both land in the
            // else branch and show LoginScreen. Because it uses remember rather than
            // rememberSaveable, it goes back to "login" when the activity is recreated.
            var unauthScreen by remember { mutableStateOf("login") }

            // Shared state for registration OTP flow
            var registrationRef by remember { mutableStateOf("") }
            var registrationMaskedEmail by remember { mutableStateOf("") }
            // 300 is the starting value and also the fallback when the registration response has
            // no expiresIn.
            var registrationExpiresIn by remember { mutableStateOf(300) }
            
            // State to prepopulate the login input when returning from the OTP screen or resetting password
            var prefilledLoginInput by remember { mutableStateOf<String?>(null) }

            // Registers the payment view model for Cashfree callbacks and reacts to its checkout events
            LaunchedEffect(paymentViewModel) {
                // Keyed on a view model that stays the same for the activity's lifetime, so this
                // runs once per composition and hands the instance to the callbacks.
                activePaymentViewModel = paymentViewModel
                // collect suspends until it is cancelled, so the checkout listener needs its own
                // child coroutine. Without it, the NavigateToDashboard collector below would never
                // start.
                launch {
                    paymentViewModel.events.filterIsInstance<PaymentEvent.LaunchUpiIntentCheckout>().collect { checkout ->
                        openCashfreeCheckout(
                            checkout.orderId,
                            checkout.paymentSessionId,
                            checkout.environment,
                            paymentViewModel
                        )
                    }
                }
                // This collect holds the effect coroutine open until the composition leaves. Each
                // NavigateToDashboard event makes mainViewModel reload the payment status.
                paymentViewModel.events.filterIsInstance<PaymentEvent.NavigateToDashboard>().collect {
                    mainViewModel.refreshPaymentStatus()
                }
            }

            val loginState by mainViewModel.loginState.collectAsState()

            // Runs on each change of loginState. A successful login immediately refreshes the
            // payment status.
            LaunchedEffect(loginState) {
                if (loginState is UiState.Success) {
                    paymentViewModel.refreshStatus()
                }
            }

            // Also runs on first composition. On Authenticated it starts every data load. In any
            // other state it clears the sub-screen, so the next sign-in opens on the main
            // dashboard.
            LaunchedEffect(authState) {
                if (authState == AuthState.Authenticated) {
                    paymentViewModel.refreshStatus()
                    homeViewModel.loadDashboard()
                    quizViewModel.loadQuiz()
                    tasksViewModel.loadTasks()
                    certificatesViewModel.loadCertificates()
                    profileViewModel.loadProfile()
                    notificationsViewModel.loadNotifications()
                } else {
                    activeSubScreen = null
                }
            }

            val lifecycleOwner = LocalLifecycleOwner.current

            // Keyed on the lifecycle owner, so a new owner gets a fresh observer and onDispose
            // removes the old one. That way observers are never stacked or left attached.
            androidx.compose.runtime.DisposableEffect(lifecycleOwner) {
                val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
                    if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                        // Reads authState.value directly because the lambda is created once. A
                        // captured composed value would stay stuck at whatever it was when the
                        // observer was registered.
                        if (mainViewModel.authState.value is AuthState.Authenticated) {
                            mainViewModel.checkAccountStatusOnResume()
                            paymentViewModel.refreshStatus()
                        }
                    }
                }
                lifecycleOwner.lifecycle.addObserver(observer)
                onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
            }

            // A non-blank value means the payment view model wants checkout opened in an external
            // browser.
            val browserCheckoutUrl = paymentUiState.browserCheckoutUrl

            // The effect is keyed on the URL, so it fires again only when the URL changes.
            // clearBrowserCheckoutUrl is called even when openCheckoutInChrome ignored a non-https
            // URL.
            LaunchedEffect(browserCheckoutUrl) {
                // Example: a URL arrives, the browser opens and the URL is cleared to null. That
                // null re-runs the effect, and the blank check skips it.
                if (!browserCheckoutUrl.isNullOrBlank()) {
                    openCheckoutInChrome(browserCheckoutUrl)
                    paymentViewModel.clearBrowserCheckoutUrl()
                }
            }

            // Shows dark until the flow first emits. Only the exact strings "LIGHT" and "DARK"
            // force a mode. Any other stored value, such as "SYSTEM", follows the device setting.
            val themeMode by sessionManager.themeModeFlow.collectAsState("DARK")
            val isSystemDark = androidx.compose.foundation.isSystemInDarkTheme()
            val isDarkTheme = when (themeMode) {
                "LIGHT" -> false
                "DARK" -> true
                else -> isSystemDark
            }

            RobosolInternXTheme(darkTheme = isDarkTheme) {
                // Loading shows the splash, Unauthenticated shows the string-routed flow, and
                // Authenticated shows either the dashboard or the payment screens.
                when (authState) {
                    AuthState.Loading -> SplashScreen(mainViewModel)
                    AuthState.Unauthenticated -> {
                        when (unauthScreen) {
                            "register" -> {
                                // The registration response fills the shared OTP state. A null
                                // reference or email becomes an empty string and a null expiry
                                // becomes 300, before switching to the OTP screen.
                                RegistrationScreen(
                                    viewModel = registrationViewModel,
                                    onNavigateToOtp = { regResponse ->
                                        registrationRef = regResponse.registrationReference ?: ""
                                        registrationMaskedEmail = regResponse.email ?: ""
                                        registrationExpiresIn = regResponse.expiresIn ?: 300
                                        unauthScreen = "otp"
                                    },
                                    onNavigateLogin = {
                                        unauthScreen = "login"
                                    }
                                )
                            }
                            "otp" -> {
                                // Gets the reference, masked email and expiry saved by the
                                // registration callback. Success puts the returned student id into
                                // the login field and goes back to login.
                                RegistrationOtpScreen(
                                    viewModel = registrationViewModel,
                                    registrationReference = registrationRef,
                                    maskedEmail = registrationMaskedEmail,
                                    expiresIn = registrationExpiresIn,
                                    onVerificationSuccess = { studentId ->
                                        prefilledLoginInput = studentId
                                        unauthScreen = "login"
                                    },
                                    onBackToRegister = {
                                        unauthScreen = "register"
                                    }
                                )
                            }
                            "forgot_password" -> {
                                // The forgot-password, verify and reset screens all share
                                // forgotPasswordViewModel, so state entered on one step is still
                                // there on the next.
                                ForgotPasswordScreen(
                                    viewModel = forgotPasswordViewModel,
                                    onNavigateToVerifyOtp = {
                                        unauthScreen = "verify_otp"
                                    },
                                    onBackToLogin = {
                                        unauthScreen = "login"
                                    }
                                )
                            }
                            "verify_otp" -> {
                                VerifyOtpScreen(
                                    viewModel = forgotPasswordViewModel,
                                    onNavigateToResetPassword = {
                                        unauthScreen = "reset_password"
                                    },
                                    onBackToForgotPassword = {
                                        unauthScreen = "forgot_password"
                                    }
                                )
                            }
                            "reset_password" -> {
                                // A blank identifier leaves any earlier prefill as it was.
                                // resetAll clears the shared view model before login is shown
                                // again.
                                ResetPasswordScreen(
                                    viewModel = forgotPasswordViewModel,
                                    onPasswordResetSuccess = { studentIdOrEmail ->
                                        if (studentIdOrEmail.isNotBlank()) {
                                            prefilledLoginInput = studentIdOrEmail
                                        }
                                        forgotPasswordViewModel.resetAll()
                                        unauthScreen = "login"
                                    },
                                    onBackToLogin = {
                                        unauthScreen = "login"
                                    }
                                )
                            }
                            "login_otp" -> {
                                // Success does not change unauthScreen. It asks mainViewModel to
                                // re-check auth, and the screen only changes once authState
                                // changes, so "login_otp" stays the signed-out route.
                                LoginOtpScreen(
                                    viewModel = loginOtpViewModel,
                                    onAuthenticated = {
                                        mainViewModel.checkAuthStatus()
                                    },
                                    onBackToPassword = {
                                        unauthScreen = "login"
                                    }
                                )
                            }
                            else -> {
                                // Each way out of login resets the target view model first, so an
                                // earlier attempt's state does not show again. The prefill comes
                                // from registration or from a password reset.
                                LoginScreen(
                                    viewModel = mainViewModel,
                                    onRegisterClick = {
                                        registrationViewModel.resetRegisterState()
                                        unauthScreen = "register"
                                    },
                                    onForgotPasswordClick = {
                                        forgotPasswordViewModel.resetAll()
                                        unauthScreen = "forgot_password"
                                    },
                                    prefilledInput = prefilledLoginInput,
                                    onLoginWithOtpClick = { unauthScreen = "login_otp" }
                                )
                            }
                        }
                    }
                    AuthState.Authenticated -> {
                        // A non-blank value from the payment state wins; otherwise the profile's
                        // value is used, else "". Example: payment accountStatus "" and profile
                        // status "Approved" gives "Approved".
                        val accountStatus = paymentUiState.accountStatus.takeIf { it.isNotBlank() }
                            ?: studentProfile?.status.orEmpty()
                        val paymentStatus = paymentUiState.paymentStatus.takeIf { it.isNotBlank() }
                            ?: studentProfile?.paymentStatus.orEmpty()

                        // A "Rejected" from any of the four sources, in any letter case, locks the
                        // dashboard even if payment state says it is unlocked. A null profile
                        // field compares as false.
                        val isRejected = accountStatus.equals("Rejected", ignoreCase = true) || 
                                         paymentStatus.equals("Rejected", ignoreCase = true) ||
                                         studentProfile?.status.equals("Rejected", ignoreCase = true) ||
                                         studentProfile?.paymentStatus.equals("Rejected", ignoreCase = true)

                        // Unlocked when the payment state says so, or when any source reports
                        // "Approved" for the account or "Paid" for the payment,
                        // case-insensitively.
                        val isDashboardUnlocked = if (isRejected) {
                            false
                        } else {
                            paymentUiState.dashboardUnlocked ||
                                accountStatus.equals("Approved", ignoreCase = true) ||
                                paymentStatus.equals("Paid", ignoreCase = true) ||
                                studentProfile?.status.equals("Approved", ignoreCase = true) ||
                                studentProfile?.paymentStatus.equals("Paid", ignoreCase = true)
                        }

                        // If rejected, always clear any active sub-screen to force return to Payment
                        if (isRejected && activeSubScreen != null) {
                            // Writing state during composition schedules another recomposition.
                            // The null check stops this from repeating once the sub-screen is
                            // cleared.
                            activeSubScreen = null
                        }

                        // A non-blank value makes the locked branch show the in-app payment web
                        // view instead of the payment screen.
                        val webViewUrl = paymentUiState.paymentWebViewUrl

                        // The splash shows only while the profile is still missing and nothing has
                        // unlocked the dashboard. A payment-side unlock skips waiting for the
                        // profile.
                        if (studentProfile == null && !paymentUiState.dashboardUnlocked && !isDashboardUnlocked) {
                            // Show splash or loading screen while fetching profile initially
                            SplashScreen(mainViewModel)
                        } else if (isDashboardUnlocked) {
                            // Sub-screens are keyed by string. Null or any unrecognised value
                            // shows MainScreen, and each sub-screen's back action sets the key
                            // back to null.
                            when (activeSubScreen) {
                                "notifications" -> {
                                    NotificationsScreen(
                                        viewModel = notificationsViewModel,
                                        onBack = { activeSubScreen = null }
                                    )
                                }
                                "ai_tutor" -> {
                                    AiTutorScreen(
                                        viewModel = aiTutorViewModel,
                                        onBack = { activeSubScreen = null }
                                    )
                                }
                                "settings" -> {
                                    SettingsScreen(
                                        viewModel = settingsViewModel,
                                        onBack = { activeSubScreen = null },
                                        onLogout = {
                                            mainViewModel.logout()
                                            activeSubScreen = null
                                        }
                                    )
                                }
                                else -> {
                                    // Main dashboard, with callbacks that open the sub-screens
                                    MainScreen(
                                        mainViewModel = mainViewModel,
                                        homeViewModel = homeViewModel,
                                        quizViewModel = quizViewModel,
                                        tasksViewModel = tasksViewModel,
                                        certificatesViewModel = certificatesViewModel,
                                        profileViewModel = profileViewModel,
                                        notificationsViewModel = notificationsViewModel,
                                        aiTutorViewModel = aiTutorViewModel,
                                        onNavigateToNotifications = { activeSubScreen = "notifications" },
                                        onNavigateToSettings = { activeSubScreen = "settings" },
                                        onOpenAiTutor = { activeSubScreen = "ai_tutor" }
                                    )
                                }
                            }
                        } else {
                            // Payment Screen or WebView
                            if (!webViewUrl.isNullOrBlank()) {
                                // Returning to the app closes the web view and reloads payment
                                // status in both view models. Cancel and open-in-browser only
                                // close the web view here.
                                PaymentWebViewScreen(
                                    url = webViewUrl,
                                    onReturnToApp = {
                                        paymentViewModel.closeWebView()
                                        mainViewModel.refreshPaymentStatus()
                                        paymentViewModel.refreshStatus()
                                    },
                                    onCancel = {
                                        paymentViewModel.closeWebView()
                                    },
                                    onOpenInBrowser = {
                                        paymentViewModel.closeWebView()
                                    }
                                )
                            } else {
                                // Offers three ways to pay: browser, in-app web view and the SDK
                                // path. Each only calls the payment view model, and the effects
                                // above turn the resulting state or events into actions.
                                PaymentScreen(
                                    uiState = paymentUiState,
                                    onMakePayment = { paymentViewModel.startBrowserPayment() },
                                    onPayInApp = { paymentViewModel.startWebViewPayment() },
                                    onCheckStatus = { 
                                        mainViewModel.refreshPaymentStatus()
                                        paymentViewModel.refreshStatus()
                                    },
                                    onLogout = { 
                                        mainViewModel.logout()
                                        activeSubScreen = null
                                    },
                                    onPayWithSdk = { paymentViewModel.startUpiPayment() }
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    fun openCheckoutInChrome(checkoutUrl: String) {
        if (!checkoutUrl.startsWith("https://")) return

        try {
            val chromeIntent = Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl)).apply {
                setPackage("com.android.chrome")
            }
            startActivity(chromeIntent)
        } catch (e: Exception) {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl))
            startActivity(browserIntent)
        }
    }

    /**
     * Builds a gateway session from the order id and payment session id and starts the drop
     * checkout. The result arrives later through onPaymentVerify or onPaymentFailure.
     */
    fun openCashfreeCheckout(
        orderId: String,
        paymentSessionId: String,
        environmentStr: String?,
        paymentViewModel: PaymentViewModel
    ) {
        // Saved before the try, so the callbacks have a fallback id even if the SDK returns none.
        // It stays set even when launching fails.
        pendingOrderId = orderId
        try {
            // Only "production", in any letter case, picks PRODUCTION. Null, blank or any other
            // text picks SANDBOX. For example "Production" gives PRODUCTION and null gives
            // SANDBOX.
            val environment = if (environmentStr.equals("production", ignoreCase = true)) {
                CFSession.Environment.PRODUCTION
            } else {
                CFSession.Environment.SANDBOX
            }

            val cfSession = CFSession.CFSessionBuilder()
                .setEnvironment(environment)
                .setOrderId(orderId)
                .setPaymentSessionID(paymentSessionId)
                .build()

            val cfDropCheckoutPayment = CFDropCheckoutPayment.CFDropCheckoutPaymentBuilder()
                .setSession(cfSession)
                .build()

            // Passes this activity as the launching context. The result comes back through the
            // callback registered in onCreate.
            CFPaymentGatewayService.getInstance().doPayment(this, cfDropCheckoutPayment)
        } catch (e: CFException) {
            Log.e("MainActivity", "Cashfree checkout error: ${e.message}", e)
            // SDK exceptions pass their own message on, falling back to a fixed text. Any other
            // exception gets a generic message.
            paymentViewModel.checkoutLaunchFailed(
                e.message ?: "Unable to open the payment page."
            )
        } catch (e: Exception) {
            Log.e("MainActivity", "Unable to open Cashfree checkout: ${e.message}", e)
            paymentViewModel.checkoutLaunchFailed("Something went wrong while opening the payment page.")
        }
    }
}
