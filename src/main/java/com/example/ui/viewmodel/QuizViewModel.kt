/*
 * Runs a lesson-then-quiz flow and exposes each step as a QuizUiState. loadQuiz reads the profile
 * and video list, picks the video for the current level, and maps its lock and completion flags to
 * a state; a completed video leads on to fetchAndSetQuiz. completeVideoAndStartQuiz marks a video
 * complete, re-reads the video list to confirm it, then fetches the quiz. Answers build up in
 * userAnswers, keyed by question id. requestQuizSubmission checks the answer count, and submitQuiz
 * re-validates the answers, posts them and turns the result into Passed or Failed. The last*
 * fields carry values between loads as fallbacks, and submissionInProgress stops overlapping
 * submits.
 */
package com.example.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.QuizUiState
import com.example.data.model.VideoItem
import com.example.data.model.VideosResponse
import com.example.data.repository.QuizAuthException
import com.example.data.repository.QuizLockedException
import com.example.data.repository.QuizNoQuestionsException
import com.example.data.repository.QuizNotAvailableException
import com.example.data.repository.QuizVideoIncompleteException
import com.example.data.repository.RobosolRepository
import com.example.util.parseLevel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class QuizViewModel(private val repository: RobosolRepository) : ViewModel() {

    /**
     * Holds the screen's current state; every load, completion and submit step replaces it,
     * starting from Loading.
     */
    private val _quizUiState = MutableStateFlow<QuizUiState>(QuizUiState.Loading)
    val quizUiState: StateFlow<QuizUiState> = _quizUiState.asStateFlow()

    /**
     * Public and mutable so the UI can move between questions directly; each load, quiz fetch,
     * leave and clear resets it to 0.
     */
    val currentQuestionIndex = MutableStateFlow(0)
    /**
     * Always replaced with a new map instead of being mutated, so the StateFlow sees an unequal
     * value and emits.
     */
    val userAnswers = MutableStateFlow<Map<String, String>>(emptyMap()) // questionId -> optionKey

    /**
     * Remembered across loads to spot a change of student, internship or domain; lastDomain and
     * lastLevel also act as fallbacks when completing a video or submitting.
     */
    private var lastStudentId: String? = null
    private var lastInternshipId: String? = null
    private var lastDomain: String? = null
    private var lastLevel: Int? = null
    /**
     * A plain boolean is enough because viewModelScope runs on the main dispatcher, so the check
     * and the set in submitQuiz never race across threads.
     */
    private var submissionInProgress = false

    /**
     * Starting the load at construction moves the state off Loading without the UI calling
     * anything.
     */
    init {
        loadQuiz()
    }

    /**
     * Also clears the last* values, so the next load skips the change check; it does not start a
     * load itself.
     */
    fun clearQuizState() {
        _quizUiState.value = QuizUiState.Loading
        userAnswers.value = emptyMap()
        currentQuestionIndex.value = 0
        lastStudentId = null
        lastInternshipId = null
        lastDomain = null
        lastLevel = null
        submissionInProgress = false
    }

    fun refreshQuiz() {
        Log.d("QuizSubmitAudit", "refreshQuiz called - performing read-only GET requests")
        loadQuiz()
    }

    /**
     * Each call launches its own coroutine, and nothing cancels an earlier one still running.
     */
    fun loadQuiz() {
        viewModelScope.launch {
            _quizUiState.value = QuizUiState.Loading
            userAnswers.value = emptyMap()
            currentQuestionIndex.value = 0

            // A failed profile call is not fatal: the student id becomes null, and the internship
            // id and domain become "".
            val profileRes = repository.getProfile()
            val studentProfile = profileRes.getOrNull()
            val newStudentId = studentProfile?.displayId
            val newInternshipId = studentProfile?.internshipId ?: ""
            val newDomain = studentProfile?.displayDomain ?: studentProfile?.domain ?: ""

            // Prevent stale quiz state if student/internship/domain changes
            if (lastStudentId != null && (lastStudentId != newStudentId || lastInternshipId != newInternshipId || lastDomain != newDomain)) {
                userAnswers.value = emptyMap()
                currentQuestionIndex.value = 0
            }
            // These are stored after the comparison above, which is skipped while lastStudentId is
            // null (first load, after clearQuizState, or a profile without displayId).
            lastStudentId = newStudentId
            lastInternshipId = newInternshipId
            lastDomain = newDomain

            // Unlike the profile call, a failed video fetch ends the load in Error.
            val videosRes = repository.getVideosResponse()
            if (videosRes.isFailure) {
                val err = videosRes.exceptionOrNull()?.message ?: "Failed to verify lesson availability."
                _quizUiState.value = QuizUiState.Error(err)
                return@launch
            }

            // A success with a null body counts as an empty response, so the level falls back to
            // the profile and no video matches, giving LessonUnavailable.
            val videosResp = videosRes.getOrNull() ?: VideosResponse()
            // Use current_level from backend response if available, otherwise fallback to profile level
            val currentLevel = videosResp.currentLevel ?: studentProfile?.parsedLevel ?: 1
            // Stored before the checks below, so later video completion and submission can fall
            // back to it.
            lastLevel = currentLevel

            Log.d("QuizProgression", "Dashboard/Quiz loaded. Current student level from backend: Level $currentLevel")

            // A zero or negative level is shown as level 1 being unavailable, not as the bad
            // number.
            if (currentLevel <= 0) {
                _quizUiState.value = QuizUiState.LessonUnavailable(1)
                return@launch
            }

            // Takes the first video whose level parses to currentLevel; any later video with the
            // same level is ignored.
            val activeVideo = videosResp.videos.firstOrNull { it.level.parseLevel() == currentLevel }
            if (activeVideo == null) {
                _quizUiState.value = QuizUiState.LessonUnavailable(currentLevel)
                return@launch
            }

            // The lesson counts as locked if either flag says so, e.g. isUnlocked false even when
            // isLocked is also false.
            if (!activeVideo.isUnlocked || activeVideo.isLocked) {
                _quizUiState.value = QuizUiState.LessonLocked(currentLevel)
                return@launch
            }

            // An unwatched video goes to LessonReady; completeVideoAndStartQuiz is the way forward
            // from there.
            if (!activeVideo.completed) {
                _quizUiState.value = QuizUiState.LessonReady(activeVideo)
                return@launch
            }

            // Lecture completed, proceed to fetch quiz
            fetchAndSetQuiz(currentLevel, activeVideo)
        }
    }

    fun completeVideoAndStartQuiz(video: VideoItem) {
        viewModelScope.launch {
            _quizUiState.value = QuizUiState.CompletingVideo(video)
            
            // Level comes from the video, then from the last load, then defaults to 1.
            val vLevel = video.level.parseLevel() ?: lastLevel ?: 1
            val vDomain = video.domain ?: lastDomain ?: ""
            
            Log.d("QuizProgression", "Before video completion: Level $vLevel")
            
            // On failure the same video stays in LessonReady with the error message, so the user
            // can retry.
            val completionRes = repository.completeVideo(video.id, vLevel, vDomain)
            if (completionRes.isFailure) {
                val errMessage = completionRes.exceptionOrNull()?.message ?: "Failed to mark lecture completed."
                Log.d("QuizProgression", "Video completion failed: $errMessage")
                _quizUiState.value = QuizUiState.LessonReady(video, errMessage)
                return@launch
            }
            
            Log.d("QuizProgression", "Video completion success")
            
            // Re-sync with server to confirm completion state
            val refreshedVideosRes = repository.getVideosResponse()
            // A failed re-sync counts as an empty response, so no video is found and the user sees
            // the "not confirmed" message instead of an Error.
            val refreshedVideosResp = refreshedVideosRes.getOrNull() ?: VideosResponse()
            val refreshedLevel = refreshedVideosResp.currentLevel ?: vLevel
            Log.d("QuizProgression", "After video completion: Level $refreshedLevel")
            
            // Matches on vLevel, the level just completed, not refreshedLevel, so a level change
            // reported by the server does not change which video is checked.
            val refreshedVideo = refreshedVideosResp.videos.find { it.level.parseLevel() == vLevel }
            
            if (refreshedVideo != null && refreshedVideo.completed) {
                fetchAndSetQuiz(vLevel, refreshedVideo)
            } else {
                _quizUiState.value = QuizUiState.LessonReady(video, "Video completion was not confirmed by the backend. Please try again.")
            }
        }
    }

    /**
     * Shared end step of loadQuiz and completeVideoAndStartQuiz; it clears answers before
     * fetching, so a new quiz never shows old selections.
     */
    private suspend fun fetchAndSetQuiz(currentLevel: Int, video: VideoItem) {
        Log.d("QuizProgression", "Quiz opened for Level $currentLevel")
        userAnswers.value = emptyMap()
        currentQuestionIndex.value = 0

        val quizRes = repository.getQuiz(currentLevel)

        quizRes.onSuccess { quizData ->
            if (quizData.questions.isEmpty()) {
                _quizUiState.value = QuizUiState.QuizUnavailable(
                    title = "Quiz Not Available",
                    message = "Quiz questions are not available yet."
                )
            } else {
                _quizUiState.value = QuizUiState.QuizReady(
                    quiz = quizData.toQuizInfoDto(),
                    attempts = quizData.toQuizAttemptsDto(),
                    questions = quizData.questions,
                    video = video
                )
            }
        }.onFailure { err ->
            val rawMsg = err.message ?: "Unable to load quiz."
            // Branches are tried in order, each matching a typed exception or a word in the
            // message, and the first match wins: "no quiz questions" hits the "no quiz" branch
            // before "question", and a message containing "complete" goes to LessonReady whatever
            // its type.
            when {
                err is QuizVideoIncompleteException || rawMsg.contains("complete", ignoreCase = true) -> {
                    _quizUiState.value = QuizUiState.LessonReady(
                        video,
                        "Complete the video for Level $currentLevel before starting the quiz."
                    )
                }
                err is QuizLockedException || rawMsg.contains("locked", ignoreCase = true) -> {
                    _quizUiState.value = QuizUiState.LessonLocked(currentLevel)
                }
                err is QuizNotAvailableException || rawMsg.contains("no quiz", ignoreCase = true) -> {
                    _quizUiState.value = QuizUiState.QuizUnavailable(
                        title = "Quiz Not Available Yet",
                        message = "No quiz is available for Level $currentLevel."
                    )
                }
                err is QuizNoQuestionsException || rawMsg.contains("question", ignoreCase = true) -> {
                    _quizUiState.value = QuizUiState.QuizUnavailable(
                        title = "Quiz Not Available",
                        message = "Quiz questions are not available yet."
                    )
                }
                // Only the exception type is tested here, and only if the message held none of the
                // earlier words.
                err is QuizAuthException -> {
                    _quizUiState.value = QuizUiState.Error("Session expired. Please log in again.")
                }
                else -> {
                    // Anything else shows the raw message under the default title.
                    _quizUiState.value = QuizUiState.QuizUnavailable(
                        message = rawMsg
                    )
                }
            }
        }
    }

    /**
     * Overwrites any earlier answer for the same question; if a submission error is showing in
     * QuizReady, any new answer clears it.
     */
    fun selectAnswer(questionId: String, optionKey: String) {
        val current = userAnswers.value.toMutableMap()
        current[questionId] = optionKey
        userAnswers.value = current
        
        val readyState = _quizUiState.value as? QuizUiState.QuizReady
        if (readyState?.submissionError != null) {
            _quizUiState.value = readyState.copy(submissionError = null)
        }
    }

    fun leaveQuiz() {
        Log.d("QuizProgression", "Quiz skipped / left without submission")
        userAnswers.value = emptyMap()
        currentQuestionIndex.value = 0
        // loadQuiz resets the answers again and repeats every lesson check, so the user lands back
        // on the lesson or a fresh copy of the quiz.
        loadQuiz()
    }

    /**
     * Returns true when the UI may go on to confirmation. It only counts answers: with 5 questions
     * and 4 answers it sets submissionError and returns false. In any state other than QuizReady
     * it returns false without changing anything.
     */
    fun requestQuizSubmission(): Boolean {
        val readyState = _quizUiState.value as? QuizUiState.QuizReady ?: return false
        val total = readyState.questions.size
        val answers = userAnswers.value
        val answeredCount = answers.size

        Log.d("QuizSubmitAudit", "requestQuizSubmission called: $answeredCount / $total answered")

        if (total > 0 && answeredCount < total) {
            val warningMsg = "Please answer every question before submitting the quiz."
            Log.d("QuizSubmitAudit", "Submission blocked: $answeredCount of $total questions answered.")
            _quizUiState.value = readyState.copy(submissionError = warningMsg)
            return false
        }

        return true
    }

    fun submitQuizAfterConfirmation(quizId: Any? = null, level: Int? = null) {
        // Passes its arguments straight through to submitQuiz.
        submitQuiz(quizId, level)
    }

    fun submitQuiz(quizId: Any? = null, level: Int? = null) {
        viewModelScope.launch {
            // A second call while one is suspended in the repository returns here without touching
            // state.
            if (submissionInProgress) {
                Log.d("QuizSubmitAudit", "submitQuiz ignored: submission already in progress")
                return@launch
            }
            submissionInProgress = true
            try {
                val readyState = _quizUiState.value as? QuizUiState.QuizReady
                val questions = readyState?.questions ?: emptyList()
                val total = questions.size
                // Level priority: the argument, then the quiz's parsed level, then the level from
                // the last load, then 1.
                val submitLevel = level ?: readyState?.quiz?.level.parseLevel() ?: lastLevel ?: 1
                // Id priority: the argument, then the quiz id, then the first question's id, then
                // "".
                val finalQuizId = quizId ?: readyState?.quiz?.id ?: questions.firstOrNull()?.id ?: ""
                val answersMap = userAnswers.value
                val answeredCount = answersMap.size
                val valid = listOf("A", "B", "C", "D")
                // Each question's answer, uppercased, must be A to D; a stored "b" passes, but the
                // map sent still holds "b". An empty question list makes this false, so an empty
                // quiz is never submitted.
                val allValid = questions.isNotEmpty() && questions.all { answersMap[it.id]?.uppercase() in valid }

                if (!allValid || (total > 0 && answeredCount < total)) {
                    val warningMsg = "Please answer all questions before submitting."
                    Log.d("QuizSubmitAudit", "Submission blocked locally: answered $answeredCount of $total questions.")
                    // Outside QuizReady there is no screen to attach the warning to, so the state
                    // becomes Error.
                    _quizUiState.value = readyState?.copy(submissionError = warningMsg) ?: QuizUiState.Error(warningMsg)
                    return@launch
                }

                // Submitting replaces QuizReady, so the failure path rebuilds it from the
                // readyState captured above.
                _quizUiState.value = QuizUiState.Submitting
                val submitRes = repository.submitQuiz(finalQuizId, submitLevel, answersMap)

                submitRes.onSuccess { result ->
                    val isPassed = result.passed == true ||
                        result.pass == true ||
                        result.status?.contains("pass", ignoreCase = true) == true
                    // Used only to decide whether to re-sync; the final state depends on isPassed
                    // alone.
                    val levelAdvanced = result.levelAdvanced == true || result.nextLevelUnlocked == true
                    Log.d("QuizSubmitAudit", "backend passed value: $isPassed")
                    Log.d("QuizSubmitAudit", "backend level_advanced value: $levelAdvanced")

                    // Prefers the numeric score, then the marks string, then "0": with score null
                    // and marks "7" the text is "7".
                    val scoreTxt = result.score?.toString() ?: result.marks ?: "0"
                    val maxTxt = result.totalQuestions?.toString() ?: result.totalMarks ?: "0"
                    val defaultMsg = if (isPassed) {
                        "Congratulations! You scored $scoreTxt out of $maxTxt."
                    } else {
                        "You scored $scoreTxt out of $maxTxt. You need at least ${result.passMarks} marks to pass."
                    }
                    // Remarks that are not blank replace the built message.
                    val displayMsg = result.remarks?.takeIf { it.isNotBlank() } ?: defaultMsg

                    // The refresh calls' results are not read here except for the level, which is
                    // only logged.
                    if (isPassed || levelAdvanced) {
                        // Re-sync backend level state after a pass or level advance
                        repository.getProfile()
                        repository.getDashboard()
                        val videosResp = repository.getVideosResponse().getOrNull()
                        val refreshedLevel = videosResp?.currentLevel ?: submitLevel
                        Log.d("QuizProgression", "Backend level updated after submission to Level $refreshedLevel")
                    }

                    _quizUiState.value = if (isPassed) {
                        QuizUiState.Passed(
                            score = scoreTxt,
                            totalQuestions = maxTxt,
                            backendMessage = displayMsg,
                            resultData = result
                        )
                    } else {
                        QuizUiState.Failed(
                            score = scoreTxt,
                            totalQuestions = maxTxt,
                            backendMessage = displayMsg,
                            resultData = result
                        )
                    }
                }.onFailure { err ->
                    val msg = err.message ?: "Quiz submission failed. Please try again."
                    Log.d("QuizSubmitAudit", "Quiz submission error: $msg")
                    // Puts QuizReady back with the error; userAnswers is untouched, so the user
                    // can resubmit as is.
                    _quizUiState.value = readyState?.copy(submissionError = msg) ?: QuizUiState.Error(msg)
                }
            } finally {
                // Runs on every exit, including the early return for invalid answers, so one
                // blocked attempt does not block later ones.
                submissionInProgress = false
            }
        }
    }
}
