/*
 * Stand-in for the maker's cloud, which can't be had here: the account API (AnimusCloudAPI's
 * BASE_URL) and the remote-access server (RAS_URL), as the app calls them. The remote-access
 * server also answers https on 443 with its own certificate, for the names that the JVM's hosts
 * file (jdk.net.hosts.file) gives its address: the hub and the remote update. In-memory accounts,
 * sessions, Hearts and tokens; every answer is computed from that state. Runs in-process (tests,
 * the start) or alone: java ... stubs.CloudStub [apiHost rasHost].
 */
package stubs;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CloudStub extends StubServer {

    public static class Account {
        public final String id;
        public final String email;
        public String name;
        public String password;

        Account(String id, String email, String name, String password) {
            this.id = id;
            this.email = email;
            this.name = name;
            this.password = password;
        }
    }

    /** A Heart as the cloud knows it: its cloud id, the device and the users it is linked to. */
    static class KnownHeart {
        final int cloudId;
        final HeartStub heart;
        final List<String> users = new ArrayList<>();

        KnownHeart(int cloudId, HeartStub heart) {
            this.cloudId = cloudId;
            this.heart = heart;
        }
    }

    public final String apiHost;
    public final String rasHost;
    public final File keyStore;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> oneTimeTokens = new HashMap<>();
    private final Map<String, String> rasTokens = new HashMap<>();
    private final Map<String, String> resetCodes = new HashMap<>();
    private final List<String[]> outbox = new ArrayList<>();
    private final Map<Integer, KnownHeart> hearts = new LinkedHashMap<>();
    private int nextUserId = 1;
    private int nextHeartId = 100;

    public CloudStub(String apiHost, String rasHost) throws Exception {
        this.apiHost = apiHost;
        this.rasHost = rasHost;
        keyStore = certificate(names(rasHost));
    }

    /** The names that the JVM's hosts file gives the address, as keytool's SAN list. */
    private static String names(String ip) throws IOException {
        StringBuilder names = new StringBuilder("IP:" + ip);
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (hosts == null) return names.toString();
        for (String line : Files.readAllLines(Path.of(hosts))) {
            String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
            if (fields[0].equals(ip)) for (int i = 1; i < fields.length; i++) names.append(",DNS:").append(fields[i]);
        }
        return names.toString();
    }

    /** Starts both servers on port 80 (the remote-access server on 443 too) and points the app's cloud setting at them. */
    public CloudStub start() throws Exception {
        listen(apiHost, 80, null);
        listen(rasHost, 80, null);
        listen(rasHost, 443, ssl(load(keyStore)));
        System.setProperty("animus.scheme", "http://");
        System.setProperty("animus.base_url", apiHost);
        System.setProperty("animus.ras_url", rasHost);
        return this;
    }

    public static void main(String[] args) throws Exception {
        CloudStub cloud = new CloudStub(args.length > 0 ? args[0] : "127.0.0.10", args.length > 1 ? args[1] : "127.0.0.11").start();
        System.out.println("Cloud stand-in on http://" + cloud.apiHost + " (API) and http(s)://" + cloud.rasHost + " (RAS)");
    }

    // what a test or the console sets up and reads

    public synchronized Account addAccount(String email, String password, String name) {
        Account account = new Account(String.valueOf(nextUserId++), email, name, password);
        accounts.put(email, account);
        return account;
    }

    public synchronized Account account(String email) {
        return accounts.get(email);
    }

    /** Mails sent so far: {to, reset code}. */
    public synchronized List<String[]> outbox() {
        return new ArrayList<>(outbox);
    }

    /** The cloud learns of a Heart (as a Heart does when it first goes online); gives its cloud id. */
    public synchronized int knowHeart(HeartStub heart) {
        int cloudId = nextHeartId++;
        hearts.put(cloudId, new KnownHeart(cloudId, heart));
        return cloudId;
    }

    public synchronized void link(HeartStub heart, String userId) {
        KnownHeart known = hearts.get(heart.cloudId);
        if (known != null && !known.users.contains(userId)) known.users.add(userId);
    }

    public synchronized List<Integer> heartsOf(String userId) {
        List<Integer> ids = new ArrayList<>();
        for (KnownHeart known : hearts.values()) if (known.users.contains(userId)) ids.add(known.cloudId);
        return ids;
    }

    /** A Heart spends a one-time token that a user made; gives that user's id, or null. */
    public synchronized String redeem(String oneTimeToken) {
        return oneTimeToken == null ? null : oneTimeTokens.remove(oneTimeToken);
    }

    // the servers

    @Override
    protected Response route(String host, Request request) {
        String route = request.method + " " + request.path;
        if (host.equals(rasHost)) return ras(route, request);
        switch (route) {
            case "POST /api/v1/register": return register(request.form());
            case "POST /api/v1/sign_in": return signIn(request.json());
            case "POST /api/v1/password/new": return passwordNew(request.form().get("email"));
            case "GET /api/v1/password/edit":
                return status(resetCodes.containsKey(request.query.get("token")) ? 200 : 404);
            case "PUT /api/v1/password/edit": return passwordEdit(request.query.get("token"), request.form());
            default: break;
        }
        String userId = sessions.get(request.bearer());
        if (userId == null) return status(401);
        Account account = byId(userId);
        if (route.equals("GET /api/v1/me")) return answer(200, user(account));
        if (route.equals("DELETE /api/v1/sign_out")) {
            sessions.remove(request.bearer());
            return status(200);
        }
        if (route.equals("GET /api/v1/hearts") || route.equals("GET /api/v1/scan_hearts")) {
            boolean mine = route.endsWith("/hearts");
            List<Map<String, Object>> list = new ArrayList<>();
            for (KnownHeart known : hearts.values()) {
                if (!mine || known.users.contains(userId)) list.add(cloudDto(known));
            }
            return answer(200, list);
        }
        if (route.equals("POST /api/v1/me/otat")) {
            String token = UUID.randomUUID().toString();
            oneTimeTokens.put(token, userId);
            return answer(200, token(token));
        }
        if (request.method.equals("DELETE") && request.path.startsWith("/api/v1/hearts/")) {
            KnownHeart known = hearts.get(Integer.valueOf(request.path.substring("/api/v1/hearts/".length())));
            if (known == null || !known.users.remove(userId)) return status(404);
            return status(200);
        }
        return status(404);
    }

    private Response ras(String route, Request request) {
        if (route.equals("GET /rest/settings/updater/progress")) {
            for (KnownHeart known : hearts.values()) if (known.heart.hasProgress()) return known.heart.progress();
            return status(204);
        }
        if (route.equals("GET /j3vma96ip9ay/auth/token_login")) {
            String userId = redeem(request.query.get("token"));
            if (userId == null) return status(401);
            String rasToken = UUID.randomUUID().toString();
            rasTokens.put(rasToken, userId);
            return answer(200, token(rasToken));
        }
        String userId = rasTokens.get(request.cookies.get("animusrask"));
        if (userId == null) return status(401);
        if (route.equals("GET /j3vma96ip9ay/hearts/status")) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (int cloudId : heartsOf(userId)) {
                Map<String, Object> status = new LinkedHashMap<>();
                status.put("id", cloudId);
                status.put("heart_id", hearts.get(cloudId).heart.id);
                status.put("online", hearts.get(cloudId).heart.isRunning());
                list.add(status);
            }
            return answer(200, list);
        }
        if (route.equals("POST /rest/settings/phones")) {
            String cloudId = request.cookies.get("animusrash");
            KnownHeart known = cloudId == null || !cloudId.matches("\\d+") ? null : hearts.get(Integer.valueOf(cloudId));
            if (known == null || !known.users.contains(userId)) return status(404);
            if (!known.heart.isRunning()) return status(502);
            return status(known.heart.phoneThroughCloud(userId, request.body));
        }
        return status(404);
    }

    private Response register(Map<String, String> form) {
        String email = form.get("email");
        String password = form.get("password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()
                || accounts.containsKey(email) || !password.equals(form.get("password_confirmation"))) {
            return status(422);
        }
        return answer(201, user(addAccount(email, password, form.get("name"))));
    }

    private Response signIn(JsonObject body) {
        Account account = body.has("email") ? accounts.get(body.get("email").getAsString()) : null;
        if (account == null || !body.has("password") || !account.password.equals(body.get("password").getAsString())) {
            return status(401);
        }
        String accessToken = UUID.randomUUID().toString();
        sessions.put(accessToken, account.id);
        Map<String, String> session = new LinkedHashMap<>();
        session.put("access_token", accessToken);
        session.put("user_id", account.id);
        return answer(200, session);
    }

    private Response passwordNew(String email) {
        if (email == null || !accounts.containsKey(email)) return status(404);
        String code = String.valueOf(100000 + (int) (Math.random() * 900000));
        resetCodes.put(code, email);
        outbox.add(new String[] {email, code});
        System.out.println("[cloud] mail to " + email + ": password reset code " + code);
        return status(200);
    }

    private Response passwordEdit(String code, Map<String, String> form) {
        String email = resetCodes.get(code);
        if (email == null) return status(404);
        String password = form.get("password");
        if (password == null || password.isEmpty() || !password.equals(form.get("password_confirmation"))) {
            return status(422);
        }
        accounts.get(email).password = password;
        resetCodes.remove(code);
        return status(200);
    }

    private Account byId(String userId) {
        for (Account account : accounts.values()) if (account.id.equals(userId)) return account;
        return null;
    }

    private static Map<String, String> user(Account account) {
        Map<String, String> user = new LinkedHashMap<>();
        user.put("id", account.id);
        user.put("email", account.email);
        user.put("name", account.name);
        return user;
    }

    private static Map<String, String> token(String token) {
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("token", token);
        answer.put("expire", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
        return answer;
    }

    private static Map<String, Object> cloudDto(KnownHeart known) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("id", known.cloudId);
        dto.put("heart_id", known.heart.id);
        dto.put("heart_name", known.heart.name);
        dto.put("heart_ip", known.heart.ip);
        dto.put("heart_public_ip", known.heart.ip);
        dto.put("framework_version", known.heart.fwVersion);
        dto.put("system_version", known.heart.osVersion);
        dto.put("fingerprint", known.heart.fingerprint);
        return dto;
    }
}
