/*
 * Shared plumbing of the host stand-ins (CloudStub, HeartStub): a small JDK HTTP(S) server whose
 * routes read the request and answer JSON computed from the stand-in's in-memory state, and the
 * self-signed certificates of its https.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public abstract class StubServer {

    protected static final Gson GSON = new Gson();

    /** One request as a route sees it. */
    protected static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> cookies = new HashMap<>();
        public final String body;
        private final HttpExchange exchange;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = form(exchange.getRequestURI().getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                body = bytes.toString(StandardCharsets.UTF_8);
            }
            for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
                for (String pair : header.split(";")) {
                    String[] kv = pair.trim().split("=", 2);
                    if (kv.length == 2) cookies.put(kv[0], kv[1].replace("\"", ""));
                }
            }
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String bearer() {
            String auth = header("Authorization");
            return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        }

        public Map<String, String> form() {
            return form(body);
        }

        public JsonObject json() {
            JsonObject object = body.isEmpty() ? null : GSON.fromJson(body, JsonObject.class);
            return object == null ? new JsonObject() : object;
        }

        static Map<String, String> form(String encoded) {
            Map<String, String> values = new HashMap<>();
            if (encoded == null || encoded.isEmpty()) return values;
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            return values;
        }
    }

    /** An answer: a status code and a JSON body (null for none). */
    protected static class Response {
        final int status;
        final String body;

        Response(int status, Object body) {
            this.status = status;
            this.body = body == null ? null : (body instanceof String ? (String) body : GSON.toJson(body));
        }
    }

    protected static Response answer(int status, Object body) {
        return new Response(status, body);
    }

    protected static Response status(int status) {
        return new Response(status, null);
    }

    public static final char[] STORE_PASSWORD = "stubstore".toCharArray();
    private static final Map<String, File> STORES = new HashMap<>();

    /** A self-signed certificate for these names (keytool's SAN list), made by the JDK's keytool (once per run). */
    protected static synchronized File certificate(String names) throws Exception {
        if (STORES.containsKey(names)) return STORES.get(names);
        File store = Files.createTempFile("stub", ".p12").toFile();
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=" + names.substring(names.indexOf(':') + 1).split(",")[0], "-ext", "SAN=" + names,
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(STORE_PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        STORES.put(names, store);
        return store;
    }

    protected static KeyStore load(File store) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, STORE_PASSWORD);
        }
        return keys;
    }

    /** An https context that serves the certificate in that store. */
    protected static SSLContext ssl(KeyStore keys) throws Exception {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        return ssl;
    }

    private final List<HttpServer> servers = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();

    protected abstract Response route(String host, Request request);

    /** Listens on host:port; over https when an SSL context is given. */
    protected void listen(String host, int port, SSLContext ssl) throws IOException {
        InetSocketAddress address = new InetSocketAddress(host, port);
        HttpServer server;
        if (ssl == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        }
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            Response response;
            try {
                Request request = new Request(exchange);
                synchronized (requests) {
                    requests.add(request.method + " " + request.path);
                }
                synchronized (this) {
                    response = route(host, request);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                response = status(500);
            }
            byte[] bytes = response.body == null ? new byte[0] : response.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(response.status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        servers.add(server);
    }

    /** "METHOD /path" of each request served so far. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        for (HttpServer server : servers) server.stop(0);
        servers.clear();
    }

    public boolean isRunning() {
        return !servers.isEmpty();
    }
}
