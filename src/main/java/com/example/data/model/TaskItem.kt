/*
 * Holds one task's fields as nullable strings and derives a display status from them through
 * normalizedStatus. The getter uses a preset parsedNormalizedStatus if one is given. Otherwise it
 * matches keywords in the lowercased server status, and then falls back on whether any submission
 * date, text or file is present. Apart from the preset value, it returns one of five labels:
 * Approved, Resubmission Required, Rejected, Pending Review or Not Submitted.
 */
package com.example.data.model

import java.util.Locale

data class TaskItem(
    val id: String,
    val taskId: String? = null,
    val title: String,
    val description: String? = null,
    val instructions: String? = null,
    val dueDate: String? = null,
    val submissionDate: String? = null,
    val status: String? = "Not Submitted",
    val marks: String? = null,
    val maximumMarks: String? = null,
    val remarks: String? = null,
    val submissionText: String? = null,
    val submissionFile: String? = null,
    val fileUrl: String? = null,
    val level: String? = null,
    val parsedNormalizedStatus: String? = null
) {
    /**
     * Derives a normalized status from the server status and the submission fields.
     */
    val normalizedStatus: String
        get() {
            // A non-blank preset value is returned unchanged, skipping all the keyword matching
            // below.
            if (!parsedNormalizedStatus.isNullOrBlank()) return parsedNormalizedStatus

            // A null status becomes an empty string, and Locale.ROOT keeps the lowercasing the
            // same on every device locale.
            val st = status?.trim()?.lowercase(Locale.ROOT) ?: ""
            
            // Priority 1: Explicit statuses from server
            if (st.contains(Regex("(?<!un|not[_ ])approve")) || st.contains("accept") || st == "completed" || st == "passed" || st == "pass") {
                // The lookbehind excludes "unapprove", "not_approve" and "not approve", so
                // "not_approved" matches nothing here and is settled by the submission fallback.
                return "Approved"
            }
            if (st.contains("resubmit") || st.contains("revision") || st.contains("changes_required")) {
                // Reached before the reject rule, so a status such as "rejected_resubmit" yields
                // Resubmission Required.
                return "Resubmission Required"
            }
            if (st.contains("reject") || st.contains("decline") || st == "failed") {
                // "failed" must match exactly, while "reject" and "decline" match anywhere in the
                // status.
                return "Rejected"
            }
            // Checked before the pending-review rule, since both contain "submitted".
            if (st == "not_submitted" || st == "unsubmitted") {
                return "Not Submitted"
            }
            if (st.contains("pending_review") || st.contains("pending review") || st.contains("submitted") || st.contains("under_review") || st.contains("under review")) {
                return "Pending Review"
            }
            
            // Priority 2: Fallback decided by whether a submission date, text or file is present
            val hasSubmission = !submissionDate.isNullOrBlank() || !submissionText.isNullOrBlank() || !submissionFile.isNullOrBlank()
            // A "pending" or empty status with, for example, a non-blank submissionFile counts as
            // awaiting review.
            if ((st == "pending" || st.isEmpty()) && hasSubmission) {
                return "Pending Review"
            }
            if ((st == "pending" || st.isEmpty()) && !hasSubmission) {
                return "Not Submitted"
            }
            
            // Any other unmatched status, such as "draft", is decided only by hasSubmission.
            return if (hasSubmission) "Pending Review" else "Not Submitted"
        }
}
