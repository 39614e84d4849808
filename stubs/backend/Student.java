// Stand-in for the app's backend, which can't be had here: one student record of BackendStandIn.
// Fields are public and mutable so that tests can set a student's state directly
// (e.g. paymentStatus = "Paid", accountStatus = "Approved", level = 3); no endpoint does that.
package backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Student {
    public String studentId, internshipId, email, fullName, mobile, whatsapp, fatherName, motherName, dob, gender;
    public String address, city, state, pin, college, university, course, branch, semester, passingYear;
    public String domainId, domainName, registeredOn;
    public volatile String accountStatus = "Pending", paymentStatus = "Pending";
    public volatile int level = 1;
    public volatile boolean emailVerified;
    public byte[] photo;
    public String photoType;
    /** Lesson id → completion time. */
    public final Map<Integer, String> completedLessons = new LinkedHashMap<>();
    public final Set<Integer> passedLevels = new LinkedHashSet<>();
    /** Quiz level → {attempts, best score}. */
    public final Map<Integer, int[]> quizAttempts = new HashMap<>();
    /** Task id → latest submission {text, file name, file size, submitted_at, status}. */
    public final Map<Integer, Map<String, Object>> submissions = new HashMap<>();
    public final List<Notification> notifications = new ArrayList<>();
    public String certificateNo, certificateIssuedOn;
    public String aiDay;
    public int aiUsedToday;
    private String salt = "", passwordHash = "";

    public static final class Notification {
        public final int id;
        public final String title, message, sender, createdAt;
        public boolean read;

        Notification(int id, String title, String message, String sender, String createdAt) {
            this.id = id; this.title = title; this.message = message; this.sender = sender; this.createdAt = createdAt;
        }
    }

    public void setPassword(String password) {
        salt = Long.toHexString(System.nanoTime());
        passwordHash = hash(salt + password);
    }

    public boolean checkPassword(String password) {
        return !passwordHash.isEmpty() && passwordHash.equals(hash(salt + password));
    }

    public boolean isPaid() {
        return "Paid".equalsIgnoreCase(paymentStatus) && !"Rejected".equalsIgnoreCase(accountStatus);
    }

    public int unreadCount() {
        int n = 0;
        for (Notification x : notifications) if (!x.read) n++;
        return n;
    }

    private static String hash(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
