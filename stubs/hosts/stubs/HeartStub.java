/*
 * Stand-in for a Heart, the home hub device, which can't be had here: its REST API on port 80 of
 * the loopback address it reports as its IP, and the same over https on 443 with its own
 * certificate, whose SHA-256 fingerprint it reports. In-memory accounts, PINs, tokens, phones and
 * update state. Runs in-process (tests, the start) or alone: java ... stubs.HeartStub [ip].
 */
package stubs;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

public class HeartStub extends StubServer {

    private static final String[] UPDATE_STATES = {"downloading", "installing", "rebooting", "updated"};

    /** An account on the Heart, known by its secret. */
    static class Account {
        final String id;
        final String secret;
        final JsonObject cloudUser;

        Account(String id, String secret, JsonObject cloudUser) {
            this.id = id;
            this.secret = secret;
            this.cloudUser = cloudUser;
        }
    }

    public final String ip;
    public final String id;
    public final String name;
    public final String adminEmail;
    public String fwVersion = "2.4.0";
    public String osVersion = "1.3.0";
    public String path = "/";
    public final String fingerprint;
    public final File keyStore;
    public int cloudId;
    /** Still needs its full install. */
    public boolean lite;
    public boolean remoteAccessEnabled = true;
    /** An update started now fails after downloading. */
    public boolean updateFails;

    private final CloudStub cloud;
    private final SSLContext ssl;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> pins = new HashMap<>();
    private final Map<String, Account> localTokens = new HashMap<>();
    private final List<String[]> outbox = new ArrayList<>();
    private final List<String> remoteUsers = new ArrayList<>();
    private final Map<String, JsonObject> phones = new LinkedHashMap<>();
    private final List<JsonObject> notificationTokens = new ArrayList<>();
    /** Progress polls since the update started; -1 while none runs. */
    private int updatePolls = -1;
    /** The last update failed, and none has started since. */
    private boolean updateFailed;

    /** A Heart at ip (a loopback address), known to the cloud when one is given. */
    public HeartStub(String ip, String id, String name, String adminEmail, CloudStub cloud) throws Exception {
        this.ip = ip;
        this.id = id;
        this.name = name;
        this.adminEmail = adminEmail;
        this.cloud = cloud;
        keyStore = certificate("IP:" + ip);
        KeyStore store = load(keyStore);
        Certificate certificate = store.getCertificate("stub");
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())) hex.append(String.format("%02x", b));
        fingerprint = hex.toString();
        ssl = ssl(store);
        if (cloud != null) cloudId = cloud.knowHeart(this);
    }

    public HeartStub start() throws IOException {
        listen(ip, 80, null);
        listen(ip, 443, ssl);
        return this;
    }

    public static void main(String[] args) throws Exception {
        HeartStub heart = new HeartStub(args.length > 0 ? args[0] : "127.0.0.2", "heart-1", "Home", "admin@example.com", null).start();
        System.out.println("Heart stand-in on http://" + heart.ip + " and https://" + heart.ip + ", fingerprint " + heart.fingerprint);
    }

    // what a test or the console sets up and reads

    /** An account on the Heart for the phone, as an earlier registration left it; gives its secret. */
    public synchronized String addAccount(String cloudUserId) {
        JsonObject user = new JsonObject();
        user.addProperty("id", cloudUserId);
        Account account = new Account(String.valueOf(accounts.size() + 1), UUID.randomUUID().toString(), user);
        accounts.put(account.secret, account);
        return account.secret;
    }

    /** A local auth token the Heart accepts, as a PIN login left it. */
    public synchronized String addLocalToken(String secret) {
        String token = UUID.randomUUID().toString();
        localTokens.put(token, accounts.get(secret));
        return token;
    }

    /** PIN mails sent so far: {to, pin}. */
    public synchronized List<String[]> outbox() {
        return new ArrayList<>(outbox);
    }

    public synchronized List<String> remoteUsers() {
        return new ArrayList<>(remoteUsers);
    }

    public synchronized Map<String, JsonObject> phones() {
        return new LinkedHashMap<>(phones);
    }

    public synchronized List<JsonObject> notificationTokens() {
        return new ArrayList<>(notificationTokens);
    }

    /** Starts the full install of a LITE Heart; false when there is none to start. */
    public synchronized boolean startUpdate() {
        if (!lite || isUpdating()) return false;
        updatePolls = 0;
        updateFailed = false;
        return true;
    }

    public synchronized boolean isUpdating() {
        return updatePolls >= 0;
    }

    /** Has an update's progress to tell: one that runs, or one that failed. */
    synchronized boolean hasProgress() {
        return isUpdating() || updateFailed;
    }

    /** The update's progress as the Heart answers it, each poll a step on; "failed" stays until an update starts again. */
    synchronized Response progress() {
        if (updateFailed) return answer(200, "{\"state\": \"failed\"}");
        if (!isUpdating()) return status(204);
        String state = UPDATE_STATES[Math.min(updatePolls++, UPDATE_STATES.length - 1)];
        if (updateFails && !state.equals("downloading")) state = "failed";
        if (state.equals("updated") || state.equals("failed")) {
            lite = updateFailed = state.equals("failed");
            updatePolls = -1;
        }
        return answer(200, "{\"state\": \"" + state + "\"}");
    }

    /** A phone's info, passed on by the cloud's remote-access server for a cloud user. */
    synchronized int phoneThroughCloud(String cloudUserId, String body) {
        if (!remoteUsers.contains(cloudUserId) && (cloud == null || !cloud.heartsOf(cloudUserId).contains(cloudId))) return 401;
        JsonObject phone = GSON.fromJson(body, JsonObject.class);
        phones.put(phone.has("deviceId") ? phone.get("deviceId").getAsString() : "", phone);
        return 200;
    }

    // the API

    @Override
    protected Response route(String host, Request request) {
        Account session = localTokens.get(request.cookies.get("auth_app_token"));
        Account account = accounts.get(request.header("X-Heart-Secret"));
        switch (request.method + " " + request.path) {
            case "GET /rest/heart":
                Map<String, String> info = new LinkedHashMap<>();
                info.put("id", id);
                info.put("name", name);
                info.put("ip", ip);
                info.put("fingerprint", fingerprint);
                info.put("path", path);
                info.put("os_version", osVersion);
                info.put("fw_version", fwVersion);
                return answer(200, info);
            case "POST /rest/settings/phones":
                if (session == null) return status(401);
                JsonObject phone = request.json();
                phones.put(phone.has("deviceId") ? phone.get("deviceId").getAsString() : "", phone);
                return answer(200, "{}");
            case "GET /rest/settings/remoteaccess":
                if (session == null) return status(401);
                return answer(200, "{\"enabled\": " + remoteAccessEnabled + "}");
            case "GET /rest/settings/updater/autoupdate":
                return status(lite ? 200 : 404);
            case "PUT /rest/settings/updater/autoupdate":
                return status(startUpdate() ? 200 : 409);
            case "GET /rest/settings/updater/progress":
                // a LITE Heart tells its progress without a login until its full install is done
                if (session == null && !lite) return status(401);
                return progress();
            case "POST /rest/settings/notifications/tokens":
                if (session == null) return status(401);
                notificationTokens.add(request.json());
                return answer(200, "{}");
            case "GET /rest/users/account":
                return status(account == null ? 404 : 200);
            case "POST /rest/users":
                return register(request.json());
            case "POST /rest/users/pin":
                if (account == null) return status(401);
                String pin = String.valueOf(1000 + (int) (Math.random() * 9000));
                pins.put(account.secret, pin);
                outbox.add(new String[] {adminEmail, pin});
                System.out.println("[heart " + ip + "] mail to " + adminEmail + ": PIN " + pin);
                Map<String, String> admin = new LinkedHashMap<>();
                admin.put("id", "admin");
                admin.put("email", adminEmail);
                admin.put("name", "Admin");
                return answer(200, admin);
            case "POST /rest/auth/pin":
                JsonObject body = request.json();
                if (account == null || !body.has("pin") || !body.get("pin").getAsString().equals(pins.get(account.secret))) {
                    return status(401);
                }
                pins.remove(account.secret);
                String token = UUID.randomUUID().toString();
                localTokens.put(token, account);
                return answer(200, "{\"token\": \"" + token + "\", \"expire\": \"" + (System.currentTimeMillis() / 1000 + 86400) + "\"}");
            case "POST /rest/users/remote":
                if (session == null) return status(401);
                JsonObject user = request.json().getAsJsonObject("user");
                if (user == null || !user.has("id")) return status(422);
                remoteUsers.add(user.get("id").getAsString());
                if (cloud != null) cloud.link(this, user.get("id").getAsString());
                return answer(200, user);
            default:
                return status(404);
        }
    }

    /** A new account for the phone's user; with a cloud one-time token, the Heart becomes the user's in the cloud. */
    private Response register(JsonObject body) {
        JsonObject user = body.getAsJsonObject("user");
        if (user == null) return status(422);
        if (body.has("token")) {
            String cloudUserId = cloud == null ? null : cloud.redeem(body.get("token").getAsString());
            if (cloudUserId == null) return status(401);
            cloud.link(this, cloudUserId);
        }
        Account account = new Account(String.valueOf(accounts.size() + 1), UUID.randomUUID().toString(), user);
        accounts.put(account.secret, account);
        JsonObject credentials = new JsonObject();
        credentials.addProperty("username", user.has("email") ? user.get("email").getAsString() : account.id);
        credentials.addProperty("secret", account.secret);
        JsonObject registration = new JsonObject();
        registration.addProperty("id", Integer.valueOf(account.id));
        registration.add("cloud_user", user);
        registration.add("credentials", credentials);
        return answer(201, registration);
    }
}
