/*
 * Holds the state for a tutor chat screen. Typed text and preset prompts go through sendMessage
 * into executeAiRequest, which builds a request from recent messages and the lesson context and
 * calls the repository. It then merges the reply's conversation id, student details and usage
 * counts into one state flow. The reply text is revealed word by word into an AI message appended
 * to the list. isLoading is set before each request and cleared after streaming or on failure, and
 * both sendMessage and retryLastMessage check it first.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.SessionManager
import com.example.data.model.AiTutorRequest
import com.example.data.repository.AiTutorRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AiTutorViewModel(
    private val repository: AiTutorRepository,
    private val sessionManager: SessionManager? = null
) : ViewModel() {

    /**
     * Single source of truth for messages, loading flags, lesson context, student details and
     * usage counts; every change goes through update so each write is built from the latest value.
     */
    private val _uiState = MutableStateFlow(AiTutorUiState())
    val uiState: StateFlow<AiTutorUiState> = _uiState.asStateFlow()

    /**
     * Draft text is kept apart from the chat state so typing does not copy the message list.
     */
    private val _inputText = MutableStateFlow("")
    val inputText: StateFlow<String> = _inputText.asStateFlow()

    init {
        // Collects only when both a session manager and its flow exist; a saved name is applied
        // only if it is non-blank and no name is set yet, so a name already taken from a reply is
        // kept.
        sessionManager?.studentNameFlow?.let { flow ->
            viewModelScope.launch {
                flow.collect { savedName ->
                    if (savedName.isNotBlank() && _uiState.value.studentName == null) {
                        updateStudentInfo(name = savedName)
                    }
                }
            }
        }
        // The greeting uses whatever name and domain are set at this moment; a name that arrives
        // later shows up only in greetings rebuilt by clearChat.
        buildWelcomeGreeting()
    }

    private fun buildWelcomeGreeting() {
        val name = _uiState.value.studentName ?: "Student"
        val domain = _uiState.value.domain ?: "Internship Skills"
        val greetingText = "Hello, $name! 👋\nI'm your Intern X Mentor for $domain. How can I help you with your lessons today?"

        val welcomeMsg = AiChatMessage(
            sender = ChatSender.AI,
            text = greetingText,
            suggestedActions = listOf(
                "Explain this lesson",
                "Generate practice questions",
                "What should I study next?"
            )
        )
        // Replaces the whole message list, so any earlier conversation is dropped from the screen.
        _uiState.update { current ->
            current.copy(messages = listOf(welcomeMsg))
        }
    }

    /**
     * A null argument keeps the current value, so this method can set fields but never clear them.
     */
    private fun updateStudentInfo(name: String? = null, domain: String? = null, level: Int? = null) {
        _uiState.update { current ->
            current.copy(
                studentName = name ?: current.studentName,
                domain = domain ?: current.domain,
                level = level ?: current.level
            )
        }
    }

    fun onInputTextChanged(newText: String) {
        _inputText.value = newText
    }

    /**
     * Both title and context are overwritten, so passing null clears them; quizSubmitted is true
     * unless the caller says otherwise.
     */
    fun setLessonContext(title: String?, context: String?, quizSubmitted: Boolean = true) {
        _uiState.update { current ->
            current.copy(
                lessonTitle = title,
                lessonContext = context,
                quizSubmitted = quizSubmitted
            )
        }
    }

    fun sendMessage(promptOverride: String? = null) {
        // An override is sent as given, while typed text is trimmed first.
        val textToSend = promptOverride ?: _inputText.value.trim()
        // A blank prompt or a request already in flight returns early and leaves the input box
        // untouched.
        if (textToSend.isBlank() || _uiState.value.isLoading) return

        // The input box is cleared only for typed messages, so a preset prompt does not wipe a
        // draft.
        if (promptOverride == null) {
            _inputText.value = ""
        }

        val userMsg = AiChatMessage(sender = ChatSender.USER, text = textToSend)
        // Setting isLoading here blocks further sends until streaming ends or the request fails.
        _uiState.update { current ->
            current.copy(
                messages = current.messages + userMsg,
                isLoading = true,
                isTyping = true,
                errorMessage = null
            )
        }

        executeAiRequest(textToSend)
    }

    private fun executeAiRequest(prompt: String) {
        viewModelScope.launch {
            // The snapshot already holds the new user message, so the prompt appears both as
            // message and as the last history entry, and the welcome greeting is included too.
            val state = _uiState.value

            // Error messages and empty texts are skipped, then only the latest 20 remain; with 25
            // eligible messages the oldest 5 are left out.
            val history = state.messages
                .filter { !it.isError && it.text.isNotBlank() }
                .takeLast(20)
                .map { msg ->
                    msg.toDto()
                }

            val request = AiTutorRequest(
                message = prompt,
                lessonTitle = state.lessonTitle,
                lessonContext = state.lessonContext,
                quizSubmitted = state.quizSubmitted,
                conversationId = state.conversationId,
                conversationHistory = history
            )

            val result = repository.askAiTutor(request)

            // A successful call with no data still produces a visible fallback reply, and every
            // missing field keeps its current state value.
            result.fold(
                onSuccess = { responseBody ->
                    val responseData = responseBody.data
                    val replyText = responseData?.reply ?: "I couldn't generate a response. Please try again."
                    val suggestedActions = responseData?.suggestedActions ?: emptyList()

                    val ctx = responseData?.context
                    _uiState.update { current ->
                        val updatedStudentName = ctx?.studentName
                            ?.takeIf { it.isNotBlank() }
                            ?: ctx?.firstName?.takeIf { it.isNotBlank() }
                            ?: current.studentName

                        // The name comes from studentName, then firstName, then the current value;
                        // a level of zero or less is ignored.
                        current.copy(
                            errorMessage = null,
                            conversationId = responseData?.conversationId ?: current.conversationId,
                            studentName = updatedStudentName,
                            domain = ctx?.domain?.takeIf { it.isNotBlank() } ?: current.domain,
                            level = ctx?.level?.takeIf { it > 0 } ?: current.level,
                            usageRemaining = responseData?.usage?.remaining ?: current.usageRemaining,
                            dailyLimit = responseData?.usage?.dailyLimit ?: current.dailyLimit,
                            usedToday = responseData?.usage?.usedToday ?: current.usedToday
                        )
                    }

                    val streamAiMsg = AiChatMessage(
                        sender = ChatSender.AI,
                        text = "",
                        suggestedActions = suggestedActions
                    )

                    _uiState.update { current ->
                        current.copy(
                            messages = current.messages + streamAiMsg,
                            isTyping = false
                        )
                    }

                    // Reveal the reply word by word in the last AI message; longer replies are paced with a short delay
                    val words = replyText.split(" ")
                    var builtText = StringBuilder()
                    for (i in words.indices) {
                        // A space is added after every word except the last; for "Hi there" the
                        // message shows "Hi " and then "Hi there". Repeated spaces yield empty
                        // words, so the original spacing is kept.
                        builtText.append(words[i]).apply {
                            if (i < words.size - 1) append(" ")
                        }

                        val currentStreamedText = builtText.toString()
                        _uiState.update { current ->
                            val msgs = current.messages.toMutableList()
                            // Only the last message is rewritten, and only when it is from the AI;
                            // otherwise the state is left as it was.
                            if (msgs.isNotEmpty() && msgs.last().sender == ChatSender.AI) {
                                msgs[msgs.lastIndex] = msgs.last().copy(text = currentStreamedText)
                            }
                            current.copy(messages = msgs)
                        }

                        // Replies of more than 15 words wait 12 ms per word; 16 words take about
                        // 192 ms to reveal.
                        if (words.size > 15) {
                            delay(12)
                        }
                    }

                    _uiState.update { it.copy(isLoading = false) }
                },
                onFailure = { ex ->
                    _uiState.update { current ->
                        current.copy(
                            isLoading = false,
                            isTyping = false,
                            errorMessage = ex.message ?: "Intern X Mentor is temporarily unavailable."
                        )
                    }
                }
            )
        }
    }

    /**
     * Re-sends the text of the most recent user message without adding it again; with no user
     * message it does nothing.
     */
    fun retryLastMessage() {
        val lastUserMsg = _uiState.value.messages.lastOrNull { it.sender == ChatSender.USER } ?: return
        if (!_uiState.value.isLoading) {
            _uiState.update { it.copy(isLoading = true, isTyping = true, errorMessage = null) }
            executeAiRequest(lastUserMsg.text)
        }
    }

    /**
     * Builds a labelled context block; a blank description or transcript is left out.
     */
    fun summarizeVideo(title: String, description: String?, transcript: String?) {
        val contextBuilder = StringBuilder()
        contextBuilder.append("Video Title: $title\n")
        if (!description.isNullOrBlank()) {
            contextBuilder.append("Description: $description\n")
        }
        if (!transcript.isNullOrBlank()) {
            contextBuilder.append("Transcript: $transcript")
        }

        // The context is stored before sendMessage checks isLoading, so during a request the
        // context still changes even though the prompt is dropped.
        setLessonContext(title, contextBuilder.toString())
        sendMessage("Please summarize this video lesson and highlight key takeaways.")
    }

    /**
     * Wrong topics are joined with commas; an empty list or blank weak areas adds no line.
     */
    fun explainQuizMistakes(score: String, wrongTopics: List<String>, weakAreas: String?) {
        val contextBuilder = StringBuilder()
        contextBuilder.append("Quiz Score: $score\n")
        if (wrongTopics.isNotEmpty()) {
            contextBuilder.append("Wrong Topics: ${wrongTopics.joinToString(", ")}\n")
        }
        if (!weakAreas.isNullOrBlank()) {
            contextBuilder.append("Weak Areas: $weakAreas")
        }

        setLessonContext("Quiz Results", contextBuilder.toString())
        sendMessage("Please explain my quiz mistakes and guide me on how to improve.")
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    /**
     * Clearing the conversation id makes the next request start without one; lesson context,
     * student details and usage counts are kept.
     */
    fun clearChat() {
        _uiState.update {
            it.copy(
                errorMessage = null,
                conversationId = null
            )
        }
        buildWelcomeGreeting()
    }
}
