/*
 * Runs a student registration screen: it loads internship domains when created, holds every form
 * field as a MutableStateFlow, validates them locally and sends them with a processed profile
 * photo to the repository. A successful registration stores the registration reference and starts
 * a resend cooldown, and the screen then moves to OTP verification and resend. Both registering
 * and resending can overwrite registrationReferenceState, and resendOtp falls back to it and reads
 * the email field. Each network action reports through its own UiState flow, which the screen
 * resets with the matching reset method.
 */
package com.example.ui.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.DomainItem
import com.example.data.model.RegisterResponse
import com.example.data.model.RegistrationPhotoData
import com.example.data.model.VerifyRegistrationOtpResponse
import com.example.data.remote.OtpApiException
import com.example.data.repository.RobosolRepository
import com.example.util.ImageUtils
import kotlin.math.ceil
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The repository is the only data source, and every call to it runs in viewModelScope, so work
 * still running is cancelled when the ViewModel is cleared.
 */
class RegistrationViewModel(
    private val repository: RobosolRepository
) : ViewModel() {

    // ===== Domains State =====
    private val _domainsState = MutableStateFlow<UiState<List<DomainItem>>>(UiState.Loading)
    /**
     * Starts as Loading rather than Idle because init begins loadDomains straight away.
     */
    val domainsState: StateFlow<UiState<List<DomainItem>>> = _domainsState.asStateFlow()

    // ===== Registration State =====
    private val _registerState = MutableStateFlow<UiState<RegisterResponse>>(UiState.Idle)
    val registerState: StateFlow<UiState<RegisterResponse>> = _registerState.asStateFlow()

    // ===== Verify OTP State =====
    private val _verifyOtpState = MutableStateFlow<UiState<VerifyRegistrationOtpResponse>>(UiState.Idle)
    val verifyOtpState: StateFlow<UiState<VerifyRegistrationOtpResponse>> = _verifyOtpState.asStateFlow()

    // ===== Resend Timer Management =====
    private var targetEndTimeMillis: Long = 0L
    /**
     * Holds the running countdown so that a new call to startResendTimer can cancel it; without
     * this, two loops would write to _resendSeconds at once.
     */
    private var resendTimerJob: Job? = null

    /**
     * Remaining cooldown in whole seconds; zero means no cooldown is running, including before any
     * timer has started.
     */
    private val _resendSeconds = MutableStateFlow(0)
    val resendSeconds: StateFlow<Int> = _resendSeconds.asStateFlow()

    /**
     * Starts false and only follows _resendSeconds while something collects it, so resendOtp's
     * check relies on the screen collecting this flow.
     */
    val canResendOtp: StateFlow<Boolean> = _resendSeconds
        .map { it <= 0 }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    fun startResendTimer(seconds: Int = 60) {
        resendTimerJob?.cancel()
        // Clamps the input to at least one second, so a backend cooldown of 0 or a negative number
        // still runs one short tick before resend is allowed.
        val startingSeconds = max(1, seconds)
        // Fixing an absolute end time lets each tick recompute the remainder, so loop or
        // scheduling delays do not make the count drift.
        targetEndTimeMillis = System.currentTimeMillis() + (startingSeconds * 1000L)
        resendTimerJob = viewModelScope.launch {
            while (true) {
                val remainingMillis = targetEndTimeMillis - System.currentTimeMillis()
                // Rounds up so the display reaches 0 only when time has really run out, for
                // example 59,500 ms left shows 60 and 59,000 ms shows 59.
                val remainingSecs = ceil(remainingMillis / 1000.0).toInt()
                if (remainingSecs <= 0) {
                    _resendSeconds.value = 0
                    break
                }
                _resendSeconds.value = remainingSecs
                delay(500) // Recomputed from the wall-clock end time on every tick
            }
        }
    }

    // ===== Resend OTP Flow =====
    private val _resendOtpState = MutableStateFlow<UiState<String>>(UiState.Idle)
    val resendOtpState: StateFlow<UiState<String>> = _resendOtpState.asStateFlow()

    /**
     * The order of the guards matters: a missing reference is reported as an error, while an
     * active cooldown or a request in flight is ignored without any change of state.
     */
    fun resendOtp(currentReference: String) {
        // A blank argument falls back to the reference stored by the last registration or resend.
        val refToUse = currentReference.takeIf { it.isNotBlank() } ?: registrationReferenceState.value
        if (refToUse.isBlank()) {
            _resendOtpState.value = UiState.Error("Registration reference is missing.")
            return
        }
        if (!canResendOtp.value) return
        if (_resendOtpState.value is UiState.Loading) return

        viewModelScope.launch {
            _resendOtpState.value = UiState.Loading
            val effectiveEmail = email.value.trim() // Passed to backend
            val result = repository.resendRegistrationOtp(refToUse, effectiveEmail)
            if (result.isSuccess) {
                val resp = result.getOrThrow()
                // Prefers the top-level resendAfter, then the nested data value, then 60 seconds.
                val cooldown = resp.resendAfter ?: resp.data?.resendAfter ?: 60
                val updatedReference = resp.registrationReference
                // Keeps the old reference when the response has none, so later resends and
                // verification still have one to use.
                if (!updatedReference.isNullOrBlank()) {
                    registrationReferenceState.value = updatedReference
                }
                _resendOtpState.value = UiState.Success(resp.message ?: "A new OTP has been sent.")
                startResendTimer(cooldown)
            } else {
                val ex = result.exceptionOrNull()
                // A failed resend also restarts the cooldown, using the server's retryAfter when
                // the error is an OtpApiException and 60 seconds otherwise.
                val cooldown = (ex as? OtpApiException)?.retryAfter ?: 60
                _resendOtpState.value = UiState.Error(ex?.message ?: "Failed to resend OTP.")
                startResendTimer(cooldown)
            }
        }
    }

    fun resetResendOtpState() {
        _resendOtpState.value = UiState.Idle
    }

    // ===== Form Model and Local Validation States =====
    val registrationReferenceState = MutableStateFlow("")
    
    /**
     * Set as soon as a photo is picked, even one that later fails processing, so the screen can
     * show the chosen image next to any error.
     */
    val profilePhotoUri = MutableStateFlow<Uri?>(null)
    /**
     * Filled only when processing succeeds; validateAndRegister treats null here as no usable
     * photo.
     */
    val profilePhotoData = MutableStateFlow<RegistrationPhotoData?>(null)
    val profilePhotoError = MutableStateFlow<String?>(null)

    // Individual fields
    val fullName = MutableStateFlow("")
    val email = MutableStateFlow("")
    val mobile = MutableStateFlow("")
    val whatsapp = MutableStateFlow("")
    val fatherName = MutableStateFlow("")
    val motherName = MutableStateFlow("")
    val dob = MutableStateFlow("")
    val dobDisplay = MutableStateFlow("")
    val gender = MutableStateFlow("")

    val address = MutableStateFlow("")
    val city = MutableStateFlow("")
    val state = MutableStateFlow("")
    val pin = MutableStateFlow("")

    val collegeName = MutableStateFlow("")
    val university = MutableStateFlow("")
    val course = MutableStateFlow("")
    val branch = MutableStateFlow("")
    val semester = MutableStateFlow("")
    val passingYear = MutableStateFlow("")

    val selectedDomain = MutableStateFlow("")

    val password = MutableStateFlow("")
    val passwordConfirmation = MutableStateFlow("")

    val termsAccepted = MutableStateFlow(false)

    /**
     * Shows the first failed local check or the registration failure message; each
     * validateAndRegister call clears it first.
     */
    val validationError = MutableStateFlow<String?>(null)

    init {
        loadDomains()
    }

    /**
     * Can be called again to retry after an error, because it sets Loading before the request.
     */
    fun loadDomains() {
        viewModelScope.launch {
            _domainsState.value = UiState.Loading
            val result = repository.getDomains()
            if (result.isSuccess) {
                _domainsState.value = UiState.Success(result.getOrThrow())
            } else {
                _domainsState.value =
                    UiState.Error(result.exceptionOrNull()?.message ?: "Unable to load internship domains.")
            }
        }
    }

    // Processes the picked photo URI and stores either the photo data or the error message
    fun setProfilePhoto(context: Context, uri: Uri) {
        profilePhotoUri.value = uri
        profilePhotoError.value = null

        // Runs synchronously on the calling thread, so decoding and checking the image happen
        // before this method returns.
        val processResult = ImageUtils.processProfilePhotoUri(context, uri)
        if (processResult.isSuccess) {
            profilePhotoData.value = processResult.getOrNull()
        } else {
            profilePhotoData.value = null
            profilePhotoError.value = processResult.exceptionOrNull()?.message ?: "Invalid photo selected."
        }
    }

    // Form Validation Helper
    fun validateAndRegister(context: Context, onSuccess: (RegisterResponse) -> Unit) {
        // Checks run in a fixed order and stop at the first failure, so only one message shows at
        // a time.
        validationError.value = null

        // Photo validation (Required)
        val photoData = profilePhotoData.value
        if (photoData == null) {
            // A processing error saved by setProfilePhoto takes priority over the generic
            // required-photo message.
            validationError.value = profilePhotoError.value ?: "Profile photo is required. Please upload a valid photo (JPG, PNG, WEBP, <= 5MB)."
            return
        }

        // Name validation
        val nameVal = fullName.value.trim()
        if (nameVal.isEmpty()) {
            validationError.value = "Full name is required."
            return
        }

        // Email regex and required
        val emailVal = email.value.trim()
        if (emailVal.isEmpty() || !emailVal.matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$".toRegex())) {
            validationError.value = "Please enter a valid email address."
            return
        }

        // Mobile digits validation (10 to 15 digits)
        val mobileVal = mobile.value.trim()
        // Allows ASCII digits only, with no plus sign, spaces or dashes, so +919876543210 fails
        // and 919876543210 passes.
        if (!mobileVal.matches("^[0-9]{10,15}$".toRegex())) {
            validationError.value = "Mobile number must contain between 10 and 15 digits."
            return
        }

        // Whatsapp digits validation
        val whatsappVal = whatsapp.value.trim()
        if (!whatsappVal.matches("^[0-9]{10,15}$".toRegex())) {
            validationError.value = "WhatsApp number must contain between 10 and 15 digits."
            return
        }

        // DOB validation
        val dobVal = dob.value.trim()
        if (dobVal.isEmpty()) {
            validationError.value = "Date of birth is required."
            return
        }

        // Gender validation
        val genderVal = gender.value.trim()
        if (genderVal.isEmpty()) {
            validationError.value = "Please select your gender."
            return
        }

        // College details
        val collegeVal = collegeName.value.trim()
        if (collegeVal.isEmpty()) {
            validationError.value = "College name is required."
            return
        }

        // Other education
        val universityVal = university.value.trim()
        if (universityVal.isEmpty()) {
            validationError.value = "University is required."
            return
        }

        val courseVal = course.value.trim()
        if (courseVal.isEmpty()) {
            validationError.value = "Course is required."
            return
        }

        val branchVal = branch.value.trim()
        if (branchVal.isEmpty()) {
            validationError.value = "Branch is required."
            return
        }

        val semVal = semester.value.trim()
        if (semVal.isEmpty()) {
            validationError.value = "Semester is required."
            return
        }

        val passingVal = passingYear.value.trim()
        if (passingVal.isEmpty()) {
            validationError.value = "Passing year is required."
            return
        }

        // Domain selection
        val domainVal = selectedDomain.value.trim()
        if (domainVal.isEmpty()) {
            validationError.value = "Please select an internship domain."
            return
        }

        // Passwords verification
        val passValue = password.value
        // The lookaheads need at least one lowercase letter, one uppercase letter and one digit
        // anywhere in the string, so Abcdefg1 passes and abcdefg1 fails; the password is not
        // trimmed.
        val passwordRegexStr = "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d).{8,}$"
        if (!passValue.matches(passwordRegexStr.toRegex())) {
            validationError.value =
                "Password must be at least 8 characters long and contain at least one uppercase letter, one lowercase letter, and one number."
            return
        }

        val passConfirmVal = passwordConfirmation.value
        if (passValue != passConfirmVal) {
            validationError.value = "Passwords do not match."
            return
        }

        // Extra check for digits-only PIN
        val pinVal = pin.value.trim()
        // PIN is optional; only a non-empty value is checked. Father name, mother name, address,
        // city and state are not validated and are sent trimmed, possibly empty.
        if (pinVal.isNotEmpty() && !pinVal.matches("^[0-9]*$".toRegex())) {
            validationError.value = "PIN code must contain digits only."
            return
        }

        // Terms
        if (!termsAccepted.value) {
            validationError.value = "Please accept the Terms and Conditions to proceed."
            return
        }

        // Success so far, build map payload and dispatch
        val payload = mapOf(
            "full_name" to nameVal,
            "name" to nameVal,
            "student_name" to nameVal,
            "email" to emailVal,
            "mobile" to mobileVal,
            "phone" to mobileVal,
            "whatsapp" to whatsappVal,
            "father_name" to fatherName.value.trim(),
            "mother_name" to motherName.value.trim(),
            "dob" to dobVal,
            "gender" to genderVal,
            "address" to address.value.trim(),
            "city" to city.value.trim(),
            "state" to state.value.trim(),
            "pin" to pinVal,
            "college_name" to collegeVal,
            "college" to collegeVal,
            "university" to universityVal,
            "course" to courseVal,
            "branch" to branchVal,
            "semester" to semVal,
            "passing_year" to passingVal,
            "pass_out_year" to passingVal,
            "domain" to domainVal,
            "internship_domain" to domainVal,
            "password" to passValue,
            "password_confirmation" to passConfirmVal
        )

        // The payload sends several values under more than one key, such as the name under
        // full_name, name and student_name, and the passing year under passing_year and
        // pass_out_year.
        viewModelScope.launch {
            _registerState.value = UiState.Loading
            val result = repository.registerStudent(payload, photoData)
            if (result.isSuccess) {
                val resp = result.getOrThrow()
                // A response without a reference stores an empty string, which makes a later
                // resendOtp with a blank argument fail its reference check.
                registrationReferenceState.value = resp.registrationReference ?: ""
                val cooldown = resp.resendAfter ?: resp.data?.resendAfter ?: 60
                // The timer starts before the Success state and the callback, so the OTP screen
                // opens with the cooldown already counting.
                startResendTimer(cooldown)
                _registerState.value = UiState.Success(resp)
                onSuccess(resp)
            } else {
                val errMsg = result.exceptionOrNull()?.message ?: "Registration failed."
                _registerState.value = UiState.Error(errMsg)
                // The server message is also copied into validationError so that it shows in the
                // same place as local errors.
                validationError.value = errMsg
            }
        }
    }

    /**
     * Uses the reference passed in rather than registrationReferenceState, so the caller must pass
     * the current one, which may have been changed by a resend.
     */
    fun verifyOtp(registrationReference: String, otpCode: String, onSuccess: (VerifyRegistrationOtpResponse) -> Unit) {
        val otpVal = otpCode.trim()
        // After trimming, only exactly six ASCII digits pass; anything else fails locally and
        // sends no request.
        if (otpVal.length != 6 || !otpVal.matches("^[0-9]{6}$".toRegex())) {
            _verifyOtpState.value = UiState.Error("Please enter a valid 6-digit numeric OTP.")
            return
        }

        viewModelScope.launch {
            _verifyOtpState.value = UiState.Loading
            val result = repository.verifyRegistrationOtp(registrationReference, otpVal)
            if (result.isSuccess) {
                val resp = result.getOrThrow()
                _verifyOtpState.value = UiState.Success(resp)
                onSuccess(resp)
            } else {
                val errMsg = result.exceptionOrNull()?.message ?: "OTP verification failed."
                _verifyOtpState.value = UiState.Error(errMsg)
            }
        }
    }

    /**
     * Returns the state to Idle so that a Success or Error the screen has already handled does not
     * fire again.
     */
    fun resetRegisterState() {
        _registerState.value = UiState.Idle
    }

    fun resetVerifyOtpState() {
        _verifyOtpState.value = UiState.Idle
    }
}
