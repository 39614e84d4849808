/*
 * Drives the lesson-then-quiz flow by rendering whichever QuizUiState the view model publishes and
 * sending every user action back to it. Answers live in the view model's userAnswers map keyed by
 * question id, and each option row writes through selectAnswer, so the screen keeps no answers of
 * its own. Submitting takes two steps: requestQuizSubmission decides whether the local
 * confirmation dialog opens, and only the dialog's Submit button calls
 * submitQuizAfterConfirmation. The result states share ResultDetails, which builds the score text
 * for the mistakes callback; the lesson's AI action hands the title and description straight to
 * the caller.
 */
package com.example.ui.screens.quiz

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.QuizResultData
import com.example.data.model.QuizUiState
import com.example.ui.theme.StatusError
import com.example.ui.theme.StatusSuccess
import com.example.ui.viewmodel.QuizViewModel

/**
 * Lessons and quiz tab: the current lesson until it is marked complete, then its quiz, then the
 * result. The AI actions hand their data to the caller, which opens the mentor.
 */
@Composable
fun QuizScreen(
    viewModel: QuizViewModel,
    onOpenAiTutor: () -> Unit,
    onExplainVideoWithAi: (String, String?, String?) -> Unit,
    onExplainMistakesWithAi: (String, List<String>, String?) -> Unit
) {
    // The quiz state and the answers arrive on separate flows, and a radio row reads its selection
    // from userAnswers rather than from the QuizReady state.
    val quizUiState by viewModel.quizUiState.collectAsState()
    val userAnswers by viewModel.userAnswers.collectAsState()
    // The dialog flag lives only in this composable through remember, so it survives recomposition
    // but the view model never sees it.
    var showSubmitDialog by remember { mutableStateOf(false) }
    // Needed to start the VIEW intent behind the Watch lesson button.
    val context = LocalContext.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Copying into a local val lets each branch smart-cast the delegated state and read its
        // fields.
        when (val state = quizUiState) {
            QuizUiState.Loading -> CircularProgressIndicator()
            is QuizUiState.CompletingVideo -> {
                Text("Marking lesson as complete...")
                CircularProgressIndicator()
            }
            is QuizUiState.Error -> {
                Text(text = state.message, color = StatusError)
                // Retry here, and in the unavailable and locked states, calls refreshQuiz and does
                // not repeat the particular call that failed.
                Button(onClick = { viewModel.refreshQuiz() }) { Text("Retry") }
            }
            is QuizUiState.QuizUnavailable -> {
                Text(text = state.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(state.message)
                Button(onClick = { viewModel.refreshQuiz() }) { Text("Retry") }
            }
            is QuizUiState.LessonUnavailable -> {
                Text("The lesson for Level ${state.level} is not available yet.")
                Button(onClick = { viewModel.refreshQuiz() }) { Text("Retry") }
            }
            is QuizUiState.LessonLocked -> {
                Text("Level ${state.level} is locked.")
                Button(onClick = { viewModel.refreshQuiz() }) { Text("Retry") }
            }
            is QuizUiState.LessonReady -> {
                val video = state.video
                // The same fallback title feeds the heading and the AI callback, so a lesson
                // without a title reaches the mentor as "Lesson".
                val title = video.title ?: "Lesson"
                // getParsedLevel can return null, and the dash is shown then.
                Text("Level ${video.getParsedLevel() ?: "—"} lesson")
                Text(text = title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                video.duration?.let { Text("Duration: $it") }
                video.description?.let { Text(it) }
                // Only a non-blank URL shows the link text and the Watch lesson button; a null or
                // blank one hides both.
                video.youtubeUrl?.takeIf { it.isNotBlank() }?.let { url ->
                    Text(url)
                    // ACTION_VIEW leaves it to the system to choose which installed app opens the
                    // link.
                    OutlinedButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }) {
                        Text("Watch lesson")
                    }
                }
                // An error carried by LessonReady shows above the buttons while the lesson itself
                // stays on screen.
                state.errorMessage?.let { Text(text = it, color = StatusError) }
                // Passes the whole video object to completeVideoAndStartQuiz, not just an
                // identifier.
                Button(onClick = { viewModel.completeVideoAndStartQuiz(video) }) { Text("Mark as complete") }
                // Sends the title with its fallback applied and the description, which may be
                // null; the third argument is always null from here.
                OutlinedButton(onClick = { onExplainVideoWithAi(title, video.description, null) }) {
                    Text("Explain with AI")
                }
                TextButton(onClick = onOpenAiTutor) { Text("Ask the mentor") }
            }
            is QuizUiState.QuizReady -> {
                // Both quiz and video are nullable in QuizReady, so the heading tries the quiz
                // title, then the lesson title, then "Quiz".
                Text(
                    text = state.quiz?.title ?: state.video?.title ?: "Quiz",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                state.quiz?.level?.let { Text("Level $it") }
                state.quiz?.passMarks?.let { Text("Pass marks: $it") }
                // attempts and attemptCount may each be null, and the line is skipped in either
                // case.
                state.attempts?.attemptCount?.let { Text("Attempts: $it") }
                // Numbering comes from the list position plus one, so the first question reads
                // "1." whatever its id.
                state.questions.forEachIndexed { index, question ->
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text(text = "${index + 1}. ${question.question}", fontWeight = FontWeight.Bold)
                            // Each option is a key and text pair. The key is what gets stored and
                            // compared, so an option shows as selected only when userAnswers holds
                            // exactly that key for this question id.
                            question.options.forEach { (key, option) ->
                                val selected = userAnswers[question.id] == key
                                // The row and its radio button both call selectAnswer with the
                                // same arguments, so tapping either one selects the option.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { viewModel.selectAnswer(question.id, key) },
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    RadioButton(selected = selected, onClick = { viewModel.selectAnswer(question.id, key) })
                                    Text("$key. $option")
                                }
                            }
                        }
                    }
                }
                // submissionError is read from QuizReady and shown just above the submit button.
                state.submissionError?.let { Text(text = it, color = StatusError) }
                // requestQuizSubmission returns whether the dialog may open. On false nothing
                // happens here, and any message it produces reaches the screen only through the
                // view model's state.
                Button(onClick = { if (viewModel.requestQuizSubmission()) showSubmitDialog = true }) {
                    Text("Submit quiz")
                }
                // Apart from submitting, leaving through leaveQuiz is the only action offered from
                // QuizReady.
                TextButton(onClick = { viewModel.leaveQuiz() }) { Text("Leave quiz") }
            }
            // Submitting offers no buttons, so the screen waits until the view model publishes the
            // next state.
            QuizUiState.Submitting -> {
                Text("Submitting quiz...")
                CircularProgressIndicator()
            }
            is QuizUiState.Submitted -> {
                Text("Quiz submitted")
                // Submitted carries its result directly, unlike Passed and Failed, whose
                // resultData may be null and is then skipped.
                ResultDetails(state.result, onExplainMistakesWithAi)
                // Continue here and in Passed, and Retry quiz in Failed, all call refreshQuiz;
                // only the label differs.
                Button(onClick = { viewModel.refreshQuiz() }) { Text("Continue") }
            }
            is QuizUiState.Passed -> {
                Text(text = "Quiz passed", color = StatusSuccess, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text("Score: ${state.score ?: "—"} out of ${state.totalQuestions ?: "—"}")
                // Pass marks from the result data win over those on the state itself, and the dash
                // shows when both are missing.
                Text("Pass marks: ${state.resultData?.passMarks ?: state.passMarks ?: "—"}")
                // backendMessage is used as a non-null string, so only blank text is skipped.
                if (state.backendMessage.isNotBlank()) Text(state.backendMessage)
                state.resultData?.let { ResultDetails(it, onExplainMistakesWithAi) }
                Button(onClick = { viewModel.refreshQuiz() }) { Text("Continue") }
            }
            is QuizUiState.Failed -> {
                Text(text = "Quiz failed", color = StatusError, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text("Score: ${state.score ?: "—"} out of ${state.totalQuestions ?: "—"}")
                Text("Pass marks: ${state.resultData?.passMarks ?: state.passMarks ?: "—"}")
                if (state.backendMessage.isNotBlank()) Text(state.backendMessage)
                state.resultData?.let { ResultDetails(it, onExplainMistakesWithAi) }
                // The lesson stays completed, so loading again opens the same level's quiz.
                Button(onClick = { viewModel.refreshQuiz() }) { Text("Retry quiz") }
            }
        }
    }

    // The dialog sits outside the Column, so it draws over whichever state is current. It also
    // stays open if the state changes underneath it, until the flag is cleared.
    if (showSubmitDialog) {
        // Tapping outside or Cancel only closes the dialog. Submit clears the flag before calling
        // submitQuizAfterConfirmation, so the dialog does not stay over the Submitting state.
        AlertDialog(
            onDismissRequest = { showSubmitDialog = false },
            title = { Text("Submit quiz?") },
            text = { Text("Your answers can't be changed after submitting.") },
            confirmButton = {
                TextButton(onClick = {
                    showSubmitDialog = false
                    viewModel.submitQuizAfterConfirmation()
                }) { Text("Submit") }
            },
            dismissButton = {
                TextButton(onClick = { showSubmitDialog = false }) { Text("Cancel") }
            }
        )
    }
}

/**
 * Answer counts and level progress of a result, with the hand-off to the mentor.
 */
@Composable
private fun ResultDetails(
    result: QuizResultData,
    onExplainMistakesWithAi: (String, List<String>, String?) -> Unit
) {
    // total is totalQuestions as text, else totalMarks as given, and is null when both are
    // missing.
    val total = result.totalQuestions?.toString() ?: result.totalMarks
    // Missing counts print as 0; this same string also goes to the mentor as the third callback
    // argument.
    val stats = "Correct: ${result.correct ?: 0}, Incorrect: ${result.incorrect ?: 0}, Unanswered: ${result.unanswered ?: 0}"
    // The percentage prints as received, with a % sign appended.
    result.percentage?.let { Text("Percentage: $it%") }
    Text(stats)
    // Either flag set to true shows the banner, and null counts as false.
    if (result.levelAdvanced == true || result.nextLevelUnlocked == true) {
        // The level shown is currentLevel if present, otherwise unlockedLevel.
        Text("Level advanced! Now on Level ${result.currentLevel ?: result.unlockedLevel ?: "—"}")
    }
    if (result.internshipCompleted == true) Text("Internship completed!")
    // score is the numeric score, else marks, else "0". With score 7 and 10 total questions the
    // callback receives "7/10"; without any total it receives just "7".
    OutlinedButton(onClick = {
        val score = result.score?.toString() ?: result.marks ?: "0"
        // The result carries no per-question detail, so no wrong topics can be named.
        onExplainMistakesWithAi(if (total != null) "$score/$total" else score, emptyList(), stats)
    }) {
        Text("Explain mistakes with AI")
    }
}
