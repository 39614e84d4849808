// Stand-in for the app's backend, which can't be had here. A real HTTP server on 127.0.0.1
// (JDK HttpServer) serving the endpoints of RobosolApiService.kt that the repository calls, in the
// JSON shapes ResponseParser and the repository read. It does the real work in memory: accounts,
// OTP codes (sent to an outbox that tests read, and printed, in place of e-mail), tokens, levels,
// quiz scoring, task submissions, certificates, notifications, AI-mentor usage counting.
// Payment is a billing service that always answers unpaid: nothing here marks a student paid;
// tests do that by editing the record returned by student(...).
// This file: server, request parsing, accounts and OTP flows, payment. Learning.java: the student
// area and the AI mentor. Seed content: seed.json beside this file.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.MultipartReader;
import okio.Okio;
import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendStandIn {

    /** One e-mail that would have been sent; {@code code} is the OTP it carries. */
    public static final class Mail {
        public final String to, subject, body, code;
        public final long sentAtMillis;

        Mail(String to, String subject, String body, String code, long sentAtMillis) {
            this.to = to; this.subject = subject; this.body = body; this.code = code; this.sentAtMillis = sentAtMillis;
        }

        @Override public String toString() { return "Mail to " + to + ": " + subject + " — " + body; }
    }

    interface Route { Reply handle(Req r) throws Exception; }

    static final class Req {
        String method, path, token;
        final Map<String, String> p = new HashMap<>();
        final Map<String, Part> files = new HashMap<>();
        JSONObject json = new JSONObject();
        Student me;

        /** First non-blank value among the keys, trimmed; "" when none. */
        String get(String... keys) {
            for (String k : keys) {
                String v = p.get(k);
                if (v != null && !v.trim().isEmpty()) return v.trim();
            }
            return "";
        }
    }

    static final class Part { String fileName, type; byte[] bytes; }

    static final class Reply {
        final int code; final String type; final byte[] body;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    private static final class Otp { String kind, ref, studentId, code; long expiresAt, resendAt; int attempts; boolean verified; }

    static final String EMAIL = "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$";
    static final String PASSWORD = "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d).{8,}$";
    static final String PASSWORD_RULE = "Password must be at least 8 characters long and contain at least one uppercase letter, one lowercase letter, and one number.";

    final JSONObject seed;
    final Map<String, Student> students = new LinkedHashMap<>();
    final Map<String, Object[]> certificateTickets = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Otp> otps = new HashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final List<Mail> outbox = new ArrayList<>();
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Boolean> needsToken = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService pool;
    private long clockOffsetMillis;
    private int nextNumber = 1001, nextNotificationId = 1, nextRequestId = 500001;
    long nextConversationId = 1;
    /** Code lifetime, resend cooldown and mentor requests per day; start from seed.json, tests may change them. */
    public volatile int otpTtlSeconds, resendAfterSeconds, aiDailyLimit;
    private final int maxOtpAttempts;

    private BackendStandIn() {
        try (InputStream in = BackendStandIn.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IllegalStateException("seed.json not found beside BackendStandIn");
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load seed.json: " + e.getMessage(), e);
        }
        JSONObject otp = seed.optJSONObject("otp");
        otpTtlSeconds = otp.optInt("ttl_seconds", 600);
        resendAfterSeconds = otp.optInt("resend_after_seconds", 60);
        maxOtpAttempts = otp.optInt("max_attempts", 5);
        aiDailyLimit = seed.optJSONObject("ai_tutor").optInt("daily_limit", 30);

        route("GET", "health.php", false, r -> ok("Service is running.", obj("status", "ok", "time", stamp())));
        route("GET", "api/auth/domains.php", false, r -> ok(null, obj("domains", seed.optJSONArray("domains"))));
        route("POST", "api/auth/register.php", false, this::register);
        // Served on the legacy path only: the app tries api/auth/ first and falls back on its 404.
        route("POST", "auth/verify-registration-otp.php", false, this::verifyRegistration);
        route("POST", "api/auth/resend-registration-otp.php", false, this::resendRegistration);
        route("POST", "auth/login.php", false, this::login);
        route("POST", "api/auth/login-send-otp.php", false, r -> sendOtp(r, "login"));
        route("POST", "api/auth/login-resend-otp.php", false, this::resendLoginOtp);
        route("POST", "api/auth/login-verify-otp.php", false, this::verifyLoginOtp);
        route("POST", "api/auth/forgot-password-send-otp.php", false, r -> sendOtp(r, "reset"));
        route("POST", "api/auth/forgot-password-verify-otp.php", false, this::verifyResetOtp);
        route("POST", "api/auth/reset-password.php", false, this::resetPassword);
        route("POST", "auth/logout.php", true, r -> { tokens.remove(r.token); return ok("Logged out successfully.", null); });
        route("GET", "uploads/photo.php", false, this::photo);
        route("GET", "payment/payment-status.php", true, r -> ok(null, paymentInfo(r.me, lastOrder(r.me))));
        route("POST", "payment/create-order.php", true, this::createOrder);
        route("POST", "api/payment/webview-session.php", true, this::webviewSession);
        route("POST", "payment/verify-order.php", true, this::verifyOrder);
        Learning.addRoutes(this);
    }

    // ===== Public API for tests and main =====

    /** Starts the stand-in on 127.0.0.1:port (0 picks a free port). */
    public static BackendStandIn start(int port) {
        BackendStandIn b = new BackendStandIn();
        try {
            b.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        b.pool = Executors.newFixedThreadPool(4, task -> {
            Thread t = new Thread(task, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        b.server.setExecutor(b.pool);
        b.server.createContext("/", b::serve);
        b.server.start();
        System.out.println("[backend stand-in] listening on " + b.baseUrl());
        return b;
    }

    public int port() { return server.getAddress().getPort(); }

    /** Base URL for Retrofit; every path in RobosolApiService.kt is relative to it. */
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public synchronized List<Mail> outbox() { return new ArrayList<>(outbox); }

    /** The OTP code of the latest mail sent to this address, or null. */
    public synchronized String lastCode(String email) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).to.equalsIgnoreCase(email.trim())) return outbox.get(i).code;
        }
        return null;
    }

    /** The record of the student with this e-mail, student ID, internship ID or mobile; null if none. */
    public synchronized Student student(String emailOrId) { return find(emailOrId); }

    /** Adds a student whose e-mail is already verified (first seed domain, level 1, unpaid). */
    public synchronized Student addStudent(String fullName, String email, String password) {
        Student s = newStudent(email.trim().toLowerCase(Locale.ROOT));
        s.fullName = fullName;
        s.mobile = "9" + (100000000L + nextNumber);
        JSONObject d = seed.optJSONArray("domains").optJSONObject(0);
        s.domainId = d.optString("id");
        s.domainName = d.optString("name");
        s.setPassword(password);
        s.emailVerified = true;
        return s;
    }

    /** Moves the stand-in's clock forward (OTP expiry, resend cooldowns, the mentor's day). */
    public synchronized void advanceClock(long seconds) { clockOffsetMillis += seconds * 1000; }

    public static void main(String[] args) throws InterruptedException {
        BackendStandIn b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
        Thread.currentThread().join();
    }

    // ===== Server plumbing =====

    void route(String method, String path, boolean authed, Route handler) {
        routes.put(method + " " + path, handler);
        needsToken.put(method + " " + path, authed);
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = read(ex);
            synchronized (this) { reply = dispatch(r); }
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, "Internal server error: " + e.getMessage());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    private Reply dispatch(Req r) throws Exception {
        String key = r.method + " " + r.path;
        Route route = routes.get(key);
        if (route == null) {
            for (String k : routes.keySet()) if (k.endsWith(" " + r.path)) return text(405, "Method Not Allowed");
            return text(404, "Not Found");
        }
        if (needsToken.get(key)) {
            String id = r.token == null ? null : tokens.get(r.token);
            if (id == null || !students.containsKey(id)) return error(401, "Unauthorized. Please log in again.");
            r.me = students.get(id);
        }
        return route.handle(r);
    }

    private static Req read(HttpExchange ex) throws Exception {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        r.path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        if (ex.getRequestURI().getRawQuery() != null) form(ex.getRequestURI().getRawQuery(), r.p);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null) r.token = auth.trim().replaceFirst("(?i)^Bearer\\s+", "");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        byte[] body = ex.getRequestBody().readAllBytes();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/") && boundary.find()) {
            try (MultipartReader reader = new MultipartReader(Okio.buffer(Okio.source(new ByteArrayInputStream(body))), boundary.group(1))) {
                MultipartReader.Part part;
                while ((part = reader.nextPart()) != null) {
                    String cd = part.headers().get("Content-Disposition");
                    String name = param(cd, "name"), fileName = param(cd, "filename");
                    byte[] bytes = part.body().readByteArray();
                    if (name == null) continue;
                    if (fileName == null) {
                        r.p.put(name, new String(bytes, StandardCharsets.UTF_8));
                    } else {
                        Part f = new Part();
                        f.fileName = fileName;
                        f.type = part.headers().get("Content-Type");
                        f.bytes = bytes;
                        r.files.put(name, f);
                    }
                    part.close();
                }
            }
        } else if (type.toLowerCase(Locale.ROOT).contains("json")) {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            if (s.startsWith("{")) r.json = new JSONObject(s);
            for (Iterator<String> it = r.json.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = r.json.opt(k);
                if (v != null && v != JSONObject.NULL && !(v instanceof JSONObject) && !(v instanceof JSONArray)) r.p.put(k, String.valueOf(v));
            }
        } else if (body.length > 0) {
            form(new String(body, StandardCharsets.UTF_8), r.p);
        }
        return r;
    }

    private static void form(String raw, Map<String, String> into) {
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String param(String header, String name) {
        if (header == null) return null;
        Matcher m = Pattern.compile("(?:^|;)\\s*" + name + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    // ===== JSON and reply helpers =====

    /** Puts key/value pairs into o, skipping null values. */
    static JSONObject with(JSONObject o, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) o.put((String) kv[i], kv[i + 1]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    static JSONObject obj(Object... kv) { return with(new JSONObject(), kv); }

    static JSONArray arr(Collection<?> items) {
        JSONArray a = new JSONArray();
        for (Object x : items) a.put(x);
        return a;
    }

    static Reply json(int code, JSONObject o) { return new Reply(code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8)); }

    static Reply ok(String message, JSONObject data) { return json(200, obj("success", true, "message", message, "data", data)); }

    static Reply error(int code, String message) { return json(code, obj("success", false, "message", message)); }

    static Reply text(int code, String body) { return new Reply(code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8)); }

    long now() { return System.currentTimeMillis() + clockOffsetMillis; }

    String stamp() { return LocalDateTime.ofInstant(Instant.ofEpochMilli(now()), ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }

    LocalDate today() { return LocalDate.ofInstant(Instant.ofEpochMilli(now()), ZoneOffset.UTC); }

    String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }

    // ===== Students =====

    Student find(String identity) {
        String id = identity == null ? "" : identity.trim();
        if (id.isEmpty()) return null;
        for (Student s : students.values()) {
            if (id.equalsIgnoreCase(s.email) || id.equalsIgnoreCase(s.studentId) || id.equalsIgnoreCase(s.internshipId) || id.equals(s.mobile)) return s;
        }
        return null;
    }

    private Student newStudent(String email) {
        Student s = new Student();
        int n = nextNumber++;
        s.studentId = "STU" + n;
        s.internshipId = "INT-" + today().getYear() + "-" + n;
        s.email = email;
        s.registeredOn = today().toString();
        students.put(s.studentId, s);
        JSONArray welcome = seed.optJSONArray("welcome_notifications");
        for (int i = 0; i < welcome.length(); i++) {
            JSONObject w = welcome.optJSONObject(i);
            notify(s, w.optString("title"), w.optString("message"), w.optString("sender"));
        }
        return s;
    }

    void notify(Student s, String title, String message, String sender) {
        s.notifications.add(new Student.Notification(nextNotificationId++, title, message, sender, stamp()));
    }

    JSONObject domain(Student s) {
        JSONArray ds = seed.optJSONArray("domains");
        for (int i = 0; i < ds.length(); i++) {
            JSONObject d = ds.optJSONObject(i);
            if (d.optString("id").equals(s.domainId) || d.optString("name").equalsIgnoreCase(s.domainName)) return d;
        }
        return ds.optJSONObject(0);
    }

    String photoUrl(Student s) { return s.photo == null ? null : baseUrl() + "uploads/photo.php?id=" + s.studentId; }

    /** The profile object, always with account_status and payment_status. */
    JSONObject studentJson(Student s) {
        return obj("student_id", s.studentId, "internship_id", s.internshipId, "full_name", s.fullName, "name", s.fullName,
                "email", s.email, "mobile", s.mobile, "whatsapp", s.whatsapp, "father_name", s.fatherName, "mother_name", s.motherName,
                "dob", s.dob, "gender", s.gender, "college_name", s.college, "university", s.university, "course", s.course,
                "branch", s.branch, "semester", s.semester, "passing_year", s.passingYear, "address", s.address, "city", s.city,
                "state", s.state, "pin", s.pin, "domain", s.domainName, "domain_id", s.domainId, "current_level", s.level,
                "account_status", s.accountStatus, "payment_status", s.paymentStatus, "registration_date", s.registeredOn,
                "email_verified", s.emailVerified, "overall_progress", Learning.progressPercent(this, s), "photo", photoUrl(s));
    }

    /** Payment gate flags, computed from the record as it stands. */
    JSONObject gate(Student s, JSONObject o) {
        boolean rejected = "Rejected".equalsIgnoreCase(s.accountStatus) || "Rejected".equalsIgnoreCase(s.paymentStatus);
        boolean unlocked = s.isPaid();
        return with(o, "dashboard_unlocked", unlocked, "payment_required", !unlocked, "can_attempt_payment", !unlocked,
                "next_screen", unlocked ? "dashboard" : "payment", "payment_action", unlocked ? "none" : "pay_now",
                "payment_message", rejected ? "Your account access has been locked. Complete the payment to continue."
                        : unlocked ? "Your payment has been received." : "Pay the internship fee to unlock your dashboard.");
    }

    private static String maskEmail(String email) {
        int at = email.indexOf('@');
        return at <= 0 ? email : email.substring(0, Math.min(2, at)) + "***" + email.substring(at);
    }

    private static String maskMobile(String mobile) {
        return mobile == null || mobile.length() < 4 ? mobile : "******" + mobile.substring(mobile.length() - 4);
    }

    // ===== OTP codes =====

    private Otp pending(String kind, Student s) {
        for (Otp o : otps.values()) if (o.kind.equals(kind) && o.studentId.equals(s.studentId)) return o;
        return null;
    }

    /** Issues a fresh code (keeping o's reference when given) and mails it. */
    private Otp issue(String kind, Student s, Otp o) {
        if (o == null) {
            o = new Otp();
            o.kind = kind;
            o.studentId = s.studentId;
            o.ref = kind.equals("reset") ? String.valueOf(nextRequestId++) : kind.toUpperCase(Locale.ROOT) + "-" + hex(8);
            Otp old = pending(kind, s);
            if (old != null) otps.remove(old.ref);
            otps.put(o.ref, o);
        }
        o.code = String.format("%06d", random.nextInt(1_000_000));
        o.expiresAt = now() + otpTtlSeconds * 1000L;
        o.resendAt = now() + resendAfterSeconds * 1000L;
        o.attempts = 0;
        o.verified = false;
        String purpose = kind.equals("register") ? "verify your e-mail" : kind.equals("login") ? "log in" : "reset your password";
        Mail m = new Mail(s.email, "Your OTP code", "Your OTP to " + purpose + " is " + o.code + ". It expires in " + otpTtlSeconds / 60 + " minutes.", o.code, now());
        outbox.add(m);
        System.out.println("[backend stand-in outbox] to " + m.to + ": " + m.body);
        return o;
    }

    private Reply cooldown(Otp o) {
        long wait = (o.resendAt - now() + 999) / 1000;
        if (wait <= 0) return null;
        return json(429, obj("success", false, "message", "Please wait " + wait + " seconds before requesting a new OTP.",
                "retry_after", wait, "data", obj("retry_after", wait)));
    }

    /** Null when the code is right and current; otherwise the error reply. */
    private Reply check(Otp o, String code) {
        if (now() > o.expiresAt) return error(410, "This OTP has expired. Please request a new one.");
        if (o.attempts >= maxOtpAttempts) return error(429, "Too many incorrect attempts. Please request a new OTP.");
        if (!o.code.equals(code.trim())) {
            o.attempts++;
            return json(400, obj("success", false, "message", "Invalid OTP. Please try again.", "attempts_left", maxOtpAttempts - o.attempts));
        }
        return null;
    }

    private JSONObject otpData(Otp o, Student s) {
        return obj("expires_in", Math.max(0, (o.expiresAt - now()) / 1000), "resend_after", resendAfterSeconds,
                "masked_email", maskEmail(s.email), "masked_contact", maskEmail(s.email));
    }

    // ===== Registration =====

    private Reply register(Req r) {
        String name = r.get("full_name", "name", "student_name"), email = r.get("email").toLowerCase(Locale.ROOT);
        String mobile = r.get("mobile", "phone"), password = r.get("password"), confirm = r.get("password_confirmation", "confirm_password");
        if (name.isEmpty()) return error(422, "Full name is required.");
        if (!email.matches(EMAIL)) return error(422, "Please enter a valid email address.");
        if (!mobile.matches("^[0-9]{10,15}$")) return error(422, "Mobile number must contain between 10 and 15 digits.");
        String wanted = r.get("domain", "internship_domain", "domain_id");
        JSONObject domain = null;
        JSONArray ds = seed.optJSONArray("domains");
        for (int i = 0; i < ds.length(); i++) {
            JSONObject d = ds.optJSONObject(i);
            if (d.optString("id").equals(wanted) || d.optString("name").equalsIgnoreCase(wanted)) domain = d;
        }
        if (domain == null) return error(422, "Please select a valid internship domain.");
        if (!password.matches(PASSWORD)) return error(422, PASSWORD_RULE);
        if (!confirm.isEmpty() && !confirm.equals(password)) return error(422, "Passwords do not match.");
        Part photo = r.files.containsKey("profile_photo") ? r.files.get("profile_photo") : r.files.get("photo");
        if (photo != null && (photo.bytes.length > 5 * 1024 * 1024 || photo.type == null || !photo.type.startsWith("image/"))) {
            return error(422, "Profile photo must be a JPG, PNG or WEBP image of at most 5 MB.");
        }
        Student s = find(email);
        if (s != null && s.emailVerified) return error(409, "This email is already registered. Please log in.");
        if (s == null) s = newStudent(email);
        s.fullName = name; s.mobile = mobile; s.whatsapp = r.get("whatsapp");
        s.fatherName = r.get("father_name"); s.motherName = r.get("mother_name"); s.dob = r.get("dob"); s.gender = r.get("gender");
        s.address = r.get("address"); s.city = r.get("city"); s.state = r.get("state"); s.pin = r.get("pin", "pincode");
        s.college = r.get("college_name", "college"); s.university = r.get("university"); s.course = r.get("course");
        s.branch = r.get("branch"); s.semester = r.get("semester"); s.passingYear = r.get("passing_year", "pass_out_year");
        s.domainId = domain.optString("id"); s.domainName = domain.optString("name");
        if (photo != null) { s.photo = photo.bytes; s.photoType = photo.type; }
        s.setPassword(password);
        Otp o = issue("register", s, null);
        return ok("Registration successful. Enter the OTP sent to your email to verify your account.",
                with(otpData(o, s), "registration_reference", o.ref));
    }

    private Reply verifyRegistration(Req r) {
        Otp o = otps.get(r.get("registration_reference", "reference", "reg_ref"));
        if (o == null || !o.kind.equals("register")) return error(404, "Registration not found. Please register again.");
        Reply bad = check(o, r.get("otp"));
        if (bad != null) return bad;
        otps.remove(o.ref);
        Student s = students.get(o.studentId);
        s.emailVerified = true;
        return ok("Email verified successfully. Your Student ID is " + s.studentId + ".",
                obj("student_id", s.studentId, "internship_id", s.internshipId, "email", s.email,
                        "account_status", s.accountStatus, "payment_status", s.paymentStatus));
    }

    private Reply resendRegistration(Req r) {
        Otp o = otps.get(r.get("registration_reference", "reference", "reg_ref"));
        if (o == null || !o.kind.equals("register")) return error(404, "Registration not found. Please register again.");
        Reply wait = cooldown(o);
        if (wait != null) return wait;
        Student s = students.get(o.studentId);
        issue("register", s, o);
        return ok("A new OTP has been sent to your email.", with(otpData(o, s), "registration_reference", o.ref));
    }

    // ===== Login, login OTP, password reset =====

    private Reply login(Req r) {
        String id = r.get("login", "email", "student_id", "internship_id", "username"), password = r.get("password");
        if (id.isEmpty() || password.isEmpty()) return error(422, "Please enter your email or Student ID and your password.");
        Student s = find(id);
        if (s == null || !s.checkPassword(password)) return error(401, "Invalid email/Student ID or password.");
        if (!s.emailVerified) return error(403, "Please verify your email with the OTP before logging in.");
        return loginReply(s, "Login successful.");
    }

    private Reply loginReply(Student s, String message) {
        String token = hex(24);
        tokens.put(token, s.studentId);
        return ok(message, gate(s, obj("access_token", token, "token_type", "Bearer", "student", studentJson(s))));
    }

    /** Login OTP ("login") or forgot-password OTP ("reset"): sends a code to the account's e-mail. */
    private Reply sendOtp(Req r, String kind) {
        Student s = find(r.get("identity", "login", "email", "mobile", "identifier", "username"));
        if (s == null) return error(404, "No account was found with these details.");
        if (!s.emailVerified) return error(403, "Please verify your email with the registration OTP first.");
        Otp o = pending(kind, s);
        if (o != null) {
            Reply wait = cooldown(o);
            if (wait != null) return wait;
        }
        o = issue(kind, s, o);
        JSONObject data = otpData(o, s);
        if (kind.equals("login")) return ok("An OTP has been sent to your registered email.", with(data, "login_reference", o.ref));
        return ok("An OTP has been sent to your registered email.", with(data, "request_id", Long.parseLong(o.ref), "masked_mobile", maskMobile(s.mobile)));
    }

    private Reply resendLoginOtp(Req r) {
        Otp o = otps.get(r.get("login_reference", "reference"));
        if (o == null || !o.kind.equals("login")) return error(404, "Login request not found. Please request a new OTP.");
        Reply wait = cooldown(o);
        if (wait != null) return wait;
        Student s = students.get(o.studentId);
        issue("login", s, o);
        return ok("A new OTP has been sent to your registered email.", with(otpData(o, s), "login_reference", o.ref));
    }

    private Reply verifyLoginOtp(Req r) {
        Otp o = otps.get(r.get("login_reference", "reference"));
        if (o == null || !o.kind.equals("login")) return error(404, "Login request not found. Please request a new OTP.");
        Reply bad = check(o, r.get("otp"));
        if (bad != null) return bad;
        otps.remove(o.ref);
        return loginReply(students.get(o.studentId), "Login successful.");
    }

    private Reply verifyResetOtp(Req r) {
        Otp o = otps.get(r.get("request_id"));
        if (o == null || !o.kind.equals("reset")) return error(404, "Reset request not found. Please request a new OTP.");
        Reply bad = check(o, r.get("otp"));
        if (bad != null) return bad;
        o.verified = true;
        return ok("OTP verified. You can now set a new password.", obj("request_id", Long.parseLong(o.ref), "verified", true));
    }

    private Reply resetPassword(Req r) {
        Otp o = otps.get(r.get("request_id"));
        if (o == null || !o.kind.equals("reset")) return error(404, "Reset request not found. Please request a new OTP.");
        if (!o.verified) return error(403, "Please verify the OTP before setting a new password.");
        Reply bad = check(o, r.get("otp"));
        if (bad != null) return bad;
        String password = r.get("password", "new_password"), confirm = r.get("password_confirmation", "confirm_password");
        if (!password.matches(PASSWORD)) return error(422, PASSWORD_RULE);
        if (!confirm.equals(password)) return error(422, "Passwords do not match.");
        Student s = students.get(o.studentId);
        s.setPassword(password);
        otps.remove(o.ref);
        tokens.values().removeIf(id -> id.equals(s.studentId));
        return ok("Your password has been reset. Please log in with your new password.", null);
    }

    private Reply photo(Req r) {
        Student s = students.get(r.get("id"));
        if (s == null || s.photo == null) return text(404, "Not Found");
        return new Reply(200, s.photoType, s.photo);
    }

    // ===== Payment: a billing service that never takes a payment =====

    private JSONObject lastOrder(Student s) {
        JSONObject last = null;
        for (JSONObject o : orders.values()) if (o.optString("student_id").equals(s.studentId)) last = o;
        return last;
    }

    private JSONObject paymentInfo(Student s, JSONObject order) {
        JSONObject d = domain(s);
        double price = d.optDouble("price"), original = d.optDouble("original_price", price);
        JSONObject info = obj("payment_status", s.paymentStatus, "account_status", s.accountStatus, "domain", s.domainName,
                "amount", price, "offer_price", price, "original_price", original, "savings", Math.max(0, original - price),
                "currency", seed.optJSONObject("payment").optString("currency", "INR"));
        if (order != null) with(info, "order_id", order.optString("order_id"), "payment_session_id", order.optString("payment_session_id"),
                "environment", order.optString("environment"), "cashfree_order_status", order.optString("status"));
        return gate(s, info);
    }

    private Reply createOrder(Req r) {
        Student s = r.me;
        String id = "order_" + s.studentId + "_" + (orders.size() + 1);
        JSONObject order = obj("order_id", id, "student_id", s.studentId, "payment_session_id", "session_" + hex(24),
                "environment", seed.optJSONObject("payment").optString("environment", "SANDBOX"), "status", "ACTIVE", "created_at", stamp());
        orders.put(id, order);
        return ok("Payment order created.", paymentInfo(s, order));
    }

    private Reply webviewSession(Req r) {
        JSONObject order = lastOrder(r.me);
        if (order == null) return error(409, "Create a payment order first.");
        String token = hex(20);
        with(order, "checkout_token", token);
        String url = seed.optJSONObject("payment").optString("checkout_url") + "?token=" + token;
        return ok("Checkout session created.", obj("payment_url", url, "expires_in", 900, "order_id", order.optString("order_id")));
    }

    private Reply verifyOrder(Req r) {
        JSONObject order = orders.get(r.get("order_id"));
        if (order == null || !order.optString("student_id").equals(r.me.studentId)) return error(404, "Order not found.");
        // Verified only when a test has marked the record paid; the gate flags still follow the record.
        if ("Paid".equalsIgnoreCase(r.me.paymentStatus)) return ok("Payment verified.", with(paymentInfo(r.me, order), "verified", true));
        JSONObject info = with(paymentInfo(r.me, order), "verified", false, "payment_action", "retry",
                "payment_message", "No payment has been received for this order yet.");
        return ok("Payment not received for this order.", info);
    }
}
