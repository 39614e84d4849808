// Stand-in for the app's backend, which can't be had here (see BackendStandIn.java): the student
// area — profile, dashboard counts, lessons and their completion, quizzes scored against the seed's
// answer keys (a pass advances the level), tasks and submissions, certificates from the required
// level on, notifications — and the AI mentor, a plain stand-in without a model whose reply is
// built from the request, with real per-day usage counting.
package backend;

import backend.BackendStandIn.Reply;
import backend.BackendStandIn.Req;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

import static backend.BackendStandIn.arr;
import static backend.BackendStandIn.error;
import static backend.BackendStandIn.obj;
import static backend.BackendStandIn.ok;
import static backend.BackendStandIn.with;

final class Learning {
    private Learning() {}

    static void addRoutes(BackendStandIn b) {
        b.route("GET", "student/profile.php", true, r -> ok(null, obj("student", b.studentJson(r.me))));
        b.route("GET", "student/dashboard.php", true, r -> dashboard(b, r.me));
        b.route("GET", "student/videos.php", true, r -> videos(b, r.me));
        b.route("POST", "student/complete-video.php", true, r -> completeVideo(b, r));
        b.route("GET", "student/progress.php", true, r -> ok(null, progress(b, r.me)));
        b.route("GET", "student/internship.php", true, r -> ok(null, obj("internship", with(progress(b, r.me),
                "internship_id", r.me.internshipId, "student_id", r.me.studentId, "domain", r.me.domainName, "start_date", r.me.registeredOn,
                "status", r.me.level > maxLevel(b) ? "Completed" : "In Progress",
                "account_status", r.me.accountStatus, "payment_status", r.me.paymentStatus))));
        b.route("GET", "student/quiz.php", true, r -> quiz(b, r));
        b.route("POST", "student/submit-quiz.php", true, r -> submitQuiz(b, r));
        b.route("GET", "student/tasks.php", true, r -> tasks(b, r.me));
        b.route("POST", "student/submit-task.php", true, r -> submitTask(b, r));
        b.route("GET", "student/certificates.php", true, r -> certificates(b, r.me));
        b.route("POST", "api/student/certificate-access.php", true, r -> certificateAccess(b, r.me));
        b.route("GET", "certificate/download.php", false, r -> download(b, r));
        b.route("GET", "student/notifications.php", true, r -> notifications(r.me));
        b.route("POST", "student/mark-notification-read.php", true, r -> markRead(r));
        b.route("POST", "student/ai-tutor.php", true, r -> aiTutor(b, r));
    }

    // ===== Seed look-ups =====

    static List<JSONObject> list(BackendStandIn b, String key) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = b.seed.optJSONArray(key);
        for (int i = 0; i < a.length(); i++) out.add(a.optJSONObject(i));
        return out;
    }

    static int maxLevel(BackendStandIn b) {
        int max = 1;
        for (JSONObject q : list(b, "quizzes")) max = Math.max(max, q.optInt("level"));
        return max;
    }

    static int requiredLevel(BackendStandIn b) { return b.seed.optJSONObject("certificate").optInt("required_level", maxLevel(b) + 1); }

    static boolean lessonsDone(BackendStandIn b, Student s, int level) {
        for (JSONObject l : list(b, "lessons")) if (l.optInt("level") == level && !s.completedLessons.containsKey(l.optInt("id"))) return false;
        return true;
    }

    static double progressPercent(BackendStandIn b, Student s) {
        return Math.round(Math.min(s.level - 1, maxLevel(b)) * 1000.0 / maxLevel(b)) / 10.0;
    }

    static JSONObject progress(BackendStandIn b, Student s) {
        List<JSONObject> lessons = list(b, "lessons");
        return obj("current_level", s.level, "max_level", maxLevel(b), "completed_videos", s.completedLessons.size(),
                "total_videos", lessons.size(), "passed_levels", arr(s.passedLevels), "progress_percentage", progressPercent(b, s),
                "internship_completed", s.level > maxLevel(b));
    }

    // ===== Dashboard, lessons =====

    static Reply dashboard(BackendStandIn b, Student s) {
        int pending = 0, rank = 1;
        for (JSONObject t : list(b, "tasks")) if (t.optInt("level") <= s.level && !s.submissions.containsKey(t.optInt("id"))) pending++;
        for (Student o : b.students.values()) if (o.level > s.level) rank++;
        return ok(null, b.gate(s, obj("student", b.studentJson(s), "account_status", s.accountStatus, "payment_status", s.paymentStatus,
                "current_level", s.level, "pending_tasks_count", pending, "completed_quizzes_count", s.passedLevels.size(),
                "certificates_count", s.level >= requiredLevel(b) ? 1 : 0, "unread_notifications_count", s.unreadCount(),
                "announcement", b.seed.optString("announcement"), "rank", "#" + rank)));
    }

    static JSONObject video(BackendStandIn b, Student s, JSONObject l) {
        boolean open = l.optInt("level") <= s.level;
        String doneAt = s.completedLessons.get(l.optInt("id"));
        return obj("id", l.optInt("id"), "domain", s.domainName, "level", l.optInt("level"), "title", l.optString("title"),
                "youtube_url", l.optString("youtube_url"), "duration", l.optString("duration"), "description", l.optString("description"),
                "is_unlocked", open, "is_locked", !open, "completed", doneAt != null, "completed_at", doneAt, "status", "active",
                "created_at", s.registeredOn);
    }

    static Reply videos(BackendStandIn b, Student s) {
        JSONArray videos = new JSONArray();
        JSONObject current = null;
        int unlocked = 0;
        for (JSONObject l : list(b, "lessons")) {
            JSONObject v = video(b, s, l);
            videos.put(v);
            if (l.optInt("level") <= s.level) unlocked++;
            if (l.optInt("level") == s.level && (current == null || current.optBoolean("completed"))) current = v;
        }
        return ok(null, obj("internship", obj("current_level", s.level, "domain", s.domainName, "payment_status", s.paymentStatus),
                "summary", obj("total_videos", videos.length(), "unlocked_videos", unlocked, "completed_videos", s.completedLessons.size(),
                        "progress_percentage", progressPercent(b, s)),
                "available", current != null, "current_video", current, "videos", videos));
    }

    static Reply completeVideo(BackendStandIn b, Req r) {
        String id = r.get("video_id", "id");
        for (JSONObject l : list(b, "lessons")) {
            if (!String.valueOf(l.optInt("id")).equals(id)) continue;
            int level = l.optInt("level");
            if (level > r.me.level) return error(403, "This lesson is locked until you reach Level " + level + ".");
            r.me.completedLessons.putIfAbsent(l.optInt("id"), b.stamp());
            return ok("Lesson marked as completed.", obj("video_id", l.optInt("id"), "level", level, "completed", true,
                    "quiz_unlocked", lessonsDone(b, r.me, level)));
        }
        return error(404, "Lesson not found.");
    }

    // ===== Quiz =====

    static JSONObject quizBy(BackendStandIn b, String key, int value) {
        for (JSONObject q : list(b, "quizzes")) if (q.optInt(key) == value) return q;
        return null;
    }

    /** Null when the student may take the quiz of this level, otherwise the refusal. */
    static Reply quizGate(BackendStandIn b, Student s, int level) {
        if (level > s.level) return error(403, "The Level " + level + " quiz is locked.");
        if (!lessonsDone(b, s, level)) return error(403, "Complete the Level " + level + " lesson video before starting the quiz.");
        return null;
    }

    static Reply quiz(BackendStandIn b, Req r) {
        Student s = r.me;
        int level = r.get("level").matches("\\d+") ? Integer.parseInt(r.get("level")) : s.level;
        JSONObject q = quizBy(b, "level", level);
        if (q == null) return error(404, "No quiz is available for Level " + level + ".");
        Reply refused = quizGate(b, s, level);
        if (refused != null) return refused;
        JSONArray questions = new JSONArray();
        JSONArray src = q.optJSONArray("questions");
        for (int i = 0; i < src.length(); i++) {
            JSONObject x = src.optJSONObject(i);
            JSONArray options = new JSONArray();
            for (int j = 0; j < x.optJSONArray("options").length(); j++) {
                options.put(obj("key", String.valueOf((char) ('A' + j)), "text", x.optJSONArray("options").optString(j)));
            }
            questions.put(obj("id", x.optInt("id"), "question", x.optString("question"), "options", options, "marks", 1));
        }
        int[] attempts = s.quizAttempts.getOrDefault(level, new int[2]);
        return ok(null, obj(
                "quiz", obj("id", q.optInt("id"), "title", q.optString("title"), "domain", s.domainName, "level", level,
                        "total_questions", src.length(), "configured_total_questions", src.length(), "pass_marks", q.optInt("pass_marks"),
                        "time_limit_minutes", q.optInt("time_limit_minutes")),
                "attempts", obj("attempt_count", attempts[0], "best_score", attempts[0] == 0 ? null : attempts[1], "has_passed", s.passedLevels.contains(level)),
                "questions", questions));
    }

    static Reply submitQuiz(BackendStandIn b, Req r) {
        Student s = r.me;
        int quizId = r.json.optInt("quiz_id", r.json.optInt("quizId", r.json.optInt("id", 0)));
        JSONObject q = quizBy(b, "id", quizId);
        if (q == null) return error(404, "Quiz not found.");
        int level = q.optInt("level");
        Reply refused = quizGate(b, s, level);
        if (refused != null) return refused;
        JSONObject answers = r.json.optJSONObject("answers");
        if (answers == null || answers.length() == 0) return error(422, "Please answer the questions before submitting.");
        JSONArray questions = q.optJSONArray("questions");
        int total = questions.length(), correct = 0, answered = 0, passMarks = q.optInt("pass_marks");
        for (int i = 0; i < total; i++) {
            JSONObject x = questions.optJSONObject(i);
            String given = answers.optString(String.valueOf(x.optInt("id")), "").trim().toUpperCase(Locale.ROOT);
            if (given.isEmpty()) continue;
            answered++;
            if (given.equals(x.optString("answer").toUpperCase(Locale.ROOT))) correct++;
        }
        boolean passed = correct >= passMarks, advanced = false;
        int[] attempts = s.quizAttempts.computeIfAbsent(level, k -> new int[2]);
        attempts[0]++;
        attempts[1] = Math.max(attempts[1], correct);
        if (passed) {
            s.passedLevels.add(level);
            if (level == s.level) {
                s.level++;
                advanced = true;
                b.notify(s, "Level " + level + " completed", s.level > maxLevel(b)
                        ? "You have completed every level of your internship. Your certificate is ready."
                        : "Well done! Level " + s.level + " is now unlocked.", "Internship Team");
            }
        }
        boolean completed = s.level > maxLevel(b);
        String score = correct + "/" + total;
        String message = !passed ? "You scored " + score + ". You need at least " + passMarks + " correct answers to pass. Review the lesson and try again."
                : !advanced ? "You passed the Level " + level + " quiz with " + score + "."
                : completed ? "Congratulations! You passed Level " + level + " with " + score + " and completed the internship."
                : "Congratulations! You passed Level " + level + " with " + score + ". Level " + s.level + " is now unlocked.";
        return ok(message, obj(
                "result", obj("score", correct, "total_questions", total, "pass_marks", passMarks, "percentage", Math.round(correct * 1000.0 / total) / 10.0,
                        "status", passed ? "Pass" : "Fail", "passed", passed, "remarks", message),
                "answer_summary", obj("answered", answered, "correct", correct, "incorrect", answered - correct, "unanswered", total - answered),
                "progress", obj("level_advanced", advanced, "next_level_unlocked", advanced, "internship_completed", completed,
                        "current_level", s.level, "unlocked_level", advanced ? s.level : null)));
    }

    // ===== Tasks =====

    static Reply tasks(BackendStandIn b, Student s) {
        JSONArray out = new JSONArray();
        for (JSONObject t : list(b, "tasks")) {
            if (t.optInt("level") > s.level) continue;
            Map<String, Object> sub = s.submissions.get(t.optInt("id"));
            out.put(obj("id", t.optInt("id"), "task_id", t.optInt("id"), "level", t.optInt("level"), "title", t.optString("title"),
                    "description", t.optString("description"), "instructions", t.optString("instructions"),
                    "due_date", LocalDate.parse(s.registeredOn).plusDays(t.optInt("due_in_days")).toString(), "max_marks", t.optInt("max_marks"),
                    "status", sub == null ? "pending" : null, "latest_submission", sub == null ? null : obj(flat(sub))));
        }
        return ok(null, obj("tasks", out, "total", out.length()));
    }

    static Object[] flat(Map<String, Object> m) {
        List<Object> kv = new ArrayList<>();
        for (Map.Entry<String, Object> e : m.entrySet()) { kv.add(e.getKey()); kv.add(e.getValue()); }
        return kv.toArray();
    }

    static Reply submitTask(BackendStandIn b, Req r) {
        String id = r.get("task_id", "id");
        for (JSONObject t : list(b, "tasks")) {
            if (!String.valueOf(t.optInt("id")).equals(id)) continue;
            if (t.optInt("level") > r.me.level) return error(403, "This task is locked until you reach Level " + t.optInt("level") + ".");
            Map<String, Object> old = r.me.submissions.get(t.optInt("id"));
            if (old != null && "approved".equalsIgnoreCase(String.valueOf(old.get("status")))) return error(409, "This task has already been approved.");
            String text = r.get("submission_text", "text");
            BackendStandIn.Part file = r.files.get("file");
            if (text.isEmpty() && file == null) return error(422, "Please write your submission or attach a file.");
            if (file != null && file.bytes.length > 10 * 1024 * 1024) return error(413, "The file is larger than 10 MB.");
            Map<String, Object> sub = new LinkedHashMap<>();
            sub.put("status", "submitted");
            sub.put("submitted_at", b.stamp());
            sub.put("submission_text", text);
            if (file != null) { sub.put("submission_file", file.fileName); sub.put("file_size", file.bytes.length); }
            r.me.submissions.put(t.optInt("id"), sub);
            return ok("Task submitted successfully. It is now pending review.", obj(flat(sub)));
        }
        return error(404, "Task not found.");
    }

    // ===== Certificates =====

    static String ensureCertificate(BackendStandIn b, Student s) {
        if (s.certificateNo == null) {
            s.certificateNo = "CERT-" + b.today().getYear() + "-" + s.studentId.replaceAll("\\D", "");
            s.certificateIssuedOn = b.today().toString();
        }
        return s.certificateNo;
    }

    static String ticketUrl(BackendStandIn b, Student s) {
        String ticket = b.hex(16);
        b.certificateTickets.put(ticket, new Object[] {s.studentId, b.now() + 600_000L});
        return b.baseUrl() + "certificate/download.php?ticket=" + ticket;
    }

    static Reply certificates(BackendStandIn b, Student s) {
        int required = requiredLevel(b);
        JSONArray out = new JSONArray();
        if (s.level >= required) {
            String no = ensureCertificate(b, s);
            out.put(obj("id", 1, "title", b.seed.optJSONObject("certificate").optString("title") + " - " + s.domainName,
                    "certificate_number", no, "issue_date", s.certificateIssuedOn, "eligibility", "Eligible", "status", "Issued",
                    "download_url", ticketUrl(b, s)));
        }
        return ok(out.length() == 0 ? "Reach Level " + required + " to unlock your certificate." : null,
                obj("certificates", out, "eligible", out.length() > 0, "current_level", s.level, "required_level", required));
    }

    static Reply certificateAccess(BackendStandIn b, Student s) {
        int required = requiredLevel(b);
        if (s.level < required) {
            return ok("Reach Level " + required + " to unlock your certificate. You are at Level " + s.level + ".",
                    obj("eligible", false, "current_level", s.level, "required_level", required));
        }
        return ok("Your certificate is ready.", obj("eligible", true, "certificate_no", ensureCertificate(b, s),
                "certificate_url", ticketUrl(b, s), "expires_in", 600, "current_level", s.level, "required_level", required));
    }

    static Reply download(BackendStandIn b, Req r) {
        Object[] t = b.certificateTickets.get(r.get("ticket"));
        if (t == null || (long) t[1] < b.now()) return BackendStandIn.text(403, "This certificate link is invalid or has expired.");
        Student s = b.students.get((String) t[0]);
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Certificate " + s.certificateNo + "</title></head><body>"
                + "<h1>" + b.seed.optJSONObject("certificate").optString("title") + "</h1><p>This certifies that <b>" + s.fullName + "</b> ("
                + s.studentId + ") has completed the " + s.domainName + " internship.</p><p>Certificate No: " + s.certificateNo
                + "<br>Issued on: " + s.certificateIssuedOn + "</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ===== Notifications =====

    static Reply notifications(Student s) {
        JSONArray out = new JSONArray();
        for (int i = s.notifications.size() - 1; i >= 0; i--) {
            Student.Notification n = s.notifications.get(i);
            out.put(obj("id", n.id, "title", n.title, "message", n.message, "sender", n.sender, "is_read", n.read, "created_at", n.createdAt));
        }
        return ok(null, obj("notifications", out, "unread_count", s.unreadCount()));
    }

    static Reply markRead(Req r) {
        boolean all = "true".equalsIgnoreCase(r.get("mark_all")) || "1".equals(r.get("mark_all"));
        boolean found = false;
        for (Student.Notification n : r.me.notifications) {
            if (all || String.valueOf(n.id).equals(r.get("notification_id", "id"))) { n.read = true; found = true; }
        }
        if (!all && !found) return error(404, "Notification not found.");
        return ok(all ? "All notifications marked as read." : "Notification marked as read.", obj("unread_count", r.me.unreadCount()));
    }

    // ===== AI mentor (no model: the reply is built from the request) =====

    static final List<String> STOP = Arrays.asList("about", "there", "their", "which", "would", "could", "should", "please", "explain", "these", "those", "where", "what's");

    static Reply aiTutor(BackendStandIn b, Req r) {
        Student s = r.me;
        String message = r.json.optString("message", "").trim();
        if (message.isEmpty()) return error(422, "Please type a question for the mentor.");
        String today = b.today().toString();
        if (!today.equals(s.aiDay)) { s.aiDay = today; s.aiUsedToday = 0; }
        int limit = b.aiDailyLimit;
        if (s.aiUsedToday >= limit) return error(429, "You have reached today's mentor limit (" + limit + " requests/day). Please try again tomorrow.");
        s.aiUsedToday++;

        String title = r.json.optString("lesson_title", "").trim(), context = r.json.optString("lesson_context", "").trim();
        boolean quizSubmitted = r.json.optBoolean("quiz_submitted");
        JSONArray history = r.json.optJSONArray("conversation_history");
        String first = s.fullName == null ? "there" : s.fullName.trim().split("\\s+")[0];
        StringBuilder reply = new StringBuilder("Hi " + first + "! You asked: \"" + cut(message, 200) + "\"\n");
        if (!title.isEmpty()) reply.append("\nThis is about \"").append(title).append("\" (Level ").append(s.level).append(", ").append(s.domainName).append(").\n");
        if (!context.isEmpty()) {
            reply.append("\nFrom the lesson details you shared:\n");
            for (String line : context.split("\\n")) if (!line.trim().isEmpty()) reply.append("• ").append(cut(line.trim(), 160)).append('\n');
        }
        List<String> terms = new ArrayList<>();
        for (String w : message.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}'-]+")) {
            if (w.length() >= 5 && !STOP.contains(w) && !terms.contains(w) && terms.size() < 3) terms.add(w);
        }
        if (!terms.isEmpty()) reply.append("\nKey terms to focus on: ").append(String.join(", ", terms)).append(".\n");
        reply.append(quizSubmitted
                ? "\nSince you have submitted the quiz, go over the questions you missed and revisit the parts of the lesson they come from.\n"
                : "\nTry explaining the idea in your own words, then check it with a small example of your own.\n");
        if (history != null && history.length() > 0) reply.append("(This chat has ").append(history.length()).append(" earlier messages.)\n");
        reply.append("\n(Stand-in mentor: this reply is built from your question and the lesson details.)");

        String topic = !title.isEmpty() ? title : !terms.isEmpty() ? terms.get(0) : s.domainName;
        List<String> suggestions = new ArrayList<>();
        suggestions.add("Summarise " + topic + " in three points");
        suggestions.add("Give me a practice question on " + topic);
        suggestions.add(quizSubmitted ? "Explain the questions I got wrong" : "What should I study next?");
        long conversationId = r.json.optLong("conversation_id", 0);
        if (conversationId <= 0) conversationId = b.nextConversationId++;

        return ok("Reply generated.", obj("reply", reply.toString(), "conversation_id", conversationId, "suggested_actions", arr(suggestions),
                "usage", obj("used_today", s.aiUsedToday, "daily_limit", limit, "remaining", Math.max(0, limit - s.aiUsedToday),
                        "prompt_tokens", words(message + " " + context), "response_tokens", words(reply.toString())),
                "context", obj("student_name", s.fullName, "first_name", first, "domain", s.domainName, "level", s.level,
                        "course", s.course, "semester", s.semester, "college_name", s.college, "status", s.accountStatus,
                        "profile_photo", b.photoUrl(s), "lesson_title", title, "quiz_submitted", quizSubmitted)));
    }

    static String cut(String s, int max) { return s.length() <= max ? s : s.substring(0, max - 1) + "…"; }

    static int words(String s) { return s.trim().isEmpty() ? 0 : s.trim().split("\\s+").length; }
}
