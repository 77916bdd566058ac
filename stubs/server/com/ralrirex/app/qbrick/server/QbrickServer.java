/*
 * STAND-IN for the posts website's REST server (https://www.qbrick.example), which cannot be had
 * here. It answers the endpoints of QbrickRestApi from in-memory state (users, sessions, devices,
 * clips, post images, avatars, categories, messages) over TLS, with the self-signed certificate
 * in stubs/server/qbrick-server.p12 (its PEM is the app's pinned res/raw/www_kimvote_com_crt).
 * Built on okhttp's MockWebServer 2.7.5 because it writes header names as given ("Set-Cookie").
 * Runs on 127.0.0.1:443 by default; the name is mapped there by -Djdk.net.hosts.file=stubs/hosts.
 * System properties: qbrick.server.keystore (path of the PKCS12 file), qbrick.server.port.
 */
package com.ralrirex.app.qbrick.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okio.Buffer;

public class QbrickServer {
    public static final String BASE_URL = "https://www.qbrick.example";
    public static final String SESSION_COOKIE = "_tango-rails_session";
    public static final String DEFAULT_KEYSTORE = "stubs/server/qbrick-server.p12";
    public static final int DEFAULT_PORT = 443;

    private static final String[][] CATEGORIES = {
            {"51", "ko", "패션"}, {"52", "ko", "뷰티"}, {"53", "ko", "여행"},
            {"54", "ko", "건강/다이어트"}, {"55", "ko", "음식/맛집"}, {"56", "ko", "스타/엔터테인먼트"},
            {"57", "ko", "전자제품"}, {"58", "ko", "가구/인테리어"}, {"59", "ko", "결혼"},
            {"60", "ko", "육아/출산"}, {"61", "ko", "자동차/자전거"}, {"62", "ko", "레저/스포츠"},
            {"63", "ko", "키덜트"}, {"64", "ko", "기타"}, {"66", "ko", "영화"},
            {"67", "ko", "결정장애"}, {"68", "ko", "시사이슈"}, {"69", "ko", "반려동물"}};

    private static class User {
        String email, name, password, loginType; // loginType: normal, kakao, facebook
        final Map<Integer, String> devices = new LinkedHashMap<>(); // id -> token
        final Set<Integer> clips = new LinkedHashSet<>();
        final List<Map<String, Object>> messages = new ArrayList<>();
        byte[] avatar;
    }

    private final Gson gson = new com.google.gson.GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();     // by email
    private final Map<String, String> sessions = new HashMap<>();      // session id -> email
    private final Map<Integer, byte[]> postImages = new HashMap<>();
    private int nextDeviceId = 1, nextImageId = 1, nextMessageId = 1;
    private MockWebServer web;

    public QbrickServer() {
    }

    // ---- lifecycle ----

    /** Listens on qbrick.server.port (default 443). */
    public void start() throws IOException {
        start(Integer.getInteger("qbrick.server.port", DEFAULT_PORT));
    }

    /** Listens on 127.0.0.1:port over TLS (port 0 picks a free port; see getPort()). */
    public void start(int port) throws IOException {
        // MockWebServer logs every request at INFO; only its warnings are wanted.
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        web = new MockWebServer();
        web.useHttps(new Tls12SocketFactory(sslContext().getSocketFactory()), false);
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                synchronized (QbrickServer.this) {
                    try {
                        return handle(request);
                    } catch (RuntimeException e) {
                        return json(500, gson.toJson(java.util.Collections.singletonMap("error", e.toString())));
                    }
                }
            }
        });
        web.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public int getPort() {
        return web.getPort();
    }

    public void shutdown() throws IOException {
        if (web != null) web.shutdown();
        web = null;
    }

    public static void main(String[] args) throws Exception {
        QbrickServer server = new QbrickServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("qbrick.server.port", DEFAULT_PORT));
        System.out.println("QbrickServer listening on https://127.0.0.1:" + server.getPort() + " as " + BASE_URL);
        Thread.currentThread().join();
    }

    private static SSLContext sslContext() throws IOException {
        String path = System.getProperty("qbrick.server.keystore", DEFAULT_KEYSTORE);
        char[] pass = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw new IOException("keystore " + path + " (working dir " + System.getProperty("user.dir") + "): " + e, e);
        } catch (Exception e) {
            throw new IOException("TLS setup failed: " + e, e);
        }
    }

    /**
     * MockWebServer 2.7.5 crashes on a TLSv1.3 session ("Unexpected TLS version"), so the server's
     * sockets offer TLSv1.2 only (what OkHttp 2.7.5 negotiates anyway; curl then works too).
     */
    private static class Tls12SocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory d;

        Tls12SocketFactory(SSLSocketFactory d) {
            this.d = d;
        }

        private static Socket tls12(Socket s) {
            if (s instanceof SSLSocket) ((SSLSocket) s).setEnabledProtocols(new String[]{"TLSv1.2"});
            return s;
        }

        @Override public String[] getDefaultCipherSuites() { return d.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return d.getSupportedCipherSuites(); }
        @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException { return tls12(d.createSocket(s, host, port, autoClose)); }
        @Override public Socket createSocket(String host, int port) throws IOException { return tls12(d.createSocket(host, port)); }
        @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException { return tls12(d.createSocket(host, port, local, localPort)); }
        @Override public Socket createSocket(InetAddress host, int port) throws IOException { return tls12(d.createSocket(host, port)); }
        @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException { return tls12(d.createSocket(host, port, local, localPort)); }
    }

    // ---- seeding and reading state (for tests) ----

    public synchronized void addUser(String email, String name, String password) {
        newUser(email, name, password, "normal");
    }

    /** Adds an unread message for the user, as the website does when someone replies; returns its id. */
    public synchronized int addMessage(String email, String content, String url) {
        Map<String, Object> m = new LinkedHashMap<>();
        int id = nextMessageId++;
        m.put("id", id);
        m.put("content", content);
        m.put("url", url != null ? url : BASE_URL + "/messages/" + id);
        m.put("read", false);
        users.get(email).messages.add(m);
        return id;
    }

    /** The user's registered device tokens, oldest first (empty for an unknown user). */
    public synchronized List<String> getDeviceTokens(String email) {
        User u = users.get(email);
        return u == null ? new ArrayList<String>() : new ArrayList<>(u.devices.values());
    }

    /** The server's id of the user's device with that token, or -1. */
    public synchronized int getDeviceId(String email, String token) {
        User u = users.get(email);
        if (u != null) for (Map.Entry<Integer, String> e : u.devices.entrySet()) if (e.getValue().equals(token)) return e.getKey();
        return -1;
    }

    /** How many requests the server has received since start. */
    public int getRequestCount() {
        return web.getRequestCount();
    }

    /** The user's avatar bytes last uploaded, or null. */
    public synchronized byte[] getAvatar(String email) {
        User u = users.get(email);
        return u == null ? null : u.avatar;
    }

    /** The post ids the user has clipped. */
    public synchronized Set<Integer> getClips(String email) {
        User u = users.get(email);
        return u == null ? new LinkedHashSet<Integer>() : new LinkedHashSet<>(u.clips);
    }

    /** Bytes of an uploaded post image, or null. */
    public synchronized byte[] getPostImage(int id) {
        return postImages.get(id);
    }

    /** Whether the user has an open session (signed in and not signed out). */
    public synchronized boolean isSignedIn(String email) {
        return sessions.containsValue(email);
    }

    /** Email of the user a Kakao/Facebook token signs in ("kakao-T@qbrick.example"), or null. */
    public synchronized String getUserEmail(String provider, String token) {
        String email = providerEmail(provider, token);
        return users.containsKey(email) ? email : null;
    }

    private static String providerEmail(String provider, String token) {
        return provider + "-" + token + "@qbrick.example";
    }

    // ---- request handling ----

    private MockResponse handle(RecordedRequest req) {
        String method = req.getMethod();
        String full = req.getPath();
        int q = full.indexOf('?');
        String path = q < 0 ? full : full.substring(0, q);
        Map<String, String> query = parseQuery(q < 0 ? "" : full.substring(q + 1));
        Matcher m;

        if (method.equals("GET") && path.equals("/categories.json")) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String[] c : CATEGORIES) {
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("id", Integer.parseInt(c[0]));
                o.put("lang", c[1]);
                o.put("name", c[2]);
                list.add(o);
            }
            return json(200, gson.toJson(list));
        }
        if (method.equals("POST") && path.equals("/users/sign_in")) {
            JsonObject u = userObject(req);
            User user = users.get(str(u, "email"));
            if (user == null || user.password == null || !user.password.equals(str(u, "password"))) {
                return json(401, "{\"error\":\"Invalid email or password.\"}");
            }
            return signedIn(200, user);
        }
        if (method.equals("POST") && path.equals("/users")) {
            JsonObject u = userObject(req);
            String email = str(u, "email"), name = str(u, "name"), password = str(u, "password");
            Map<String, List<String>> errors = new LinkedHashMap<>();
            if (email.isEmpty()) errors.put("email", Arrays.asList("can't be blank"));
            else if (users.containsKey(email)) errors.put("email", Arrays.asList("has already been taken"));
            if (name.isEmpty()) errors.put("name", Arrays.asList("can't be blank"));
            if (password.isEmpty()) errors.put("password", Arrays.asList("can't be blank"));
            if (!"1".equals(str(u, "agree_with_terms"))) errors.put("agree_with_terms", Arrays.asList("must be accepted"));
            if (!errors.isEmpty()) return json(422, gson.toJson(java.util.Collections.singletonMap("errors", errors)));
            return signedIn(201, newUser(email, name, password, "normal"));
        }
        if (method.equals("GET") && (m = Pattern.compile("/auth/(kakao|facebook)\\.json").matcher(path)).matches()) {
            String token = query.get("access_token");
            if (token == null || token.isEmpty()) return json(401, "{\"error\":\"Invalid access token.\"}");
            String email = providerEmail(m.group(1), token);
            User user = users.get(email);
            if (user == null) user = newUser(email, m.group(1) + " user", null, m.group(1));
            return signedIn(200, user);
        }
        if (method.equals("GET") && (m = Pattern.compile("/post_images/(\\d+)\\.jpg").matcher(path)).matches()
                && postImages.containsKey(Integer.parseInt(m.group(1)))) {
            return new MockResponse().setStatus("HTTP/1.1 200 OK").addHeader("Content-Type", "image/jpeg")
                    .setBody(new Buffer().write(postImages.get(Integer.parseInt(m.group(1)))));
        }

        String sid = sessionId(req);
        if (method.equals("DELETE") && path.equals("/users/sign_out")) { // 204 as Devise does, session or not
            if (sid != null) sessions.remove(sid);
            return new MockResponse().setStatus("HTTP/1.1 204 No Content");
        }

        // Everything below needs a session.
        boolean known = path.equals("/devices") || path.equals("/devices.json") || path.startsWith("/devices/")
                || path.equals("/messages.json") || path.equals("/profiles/me")
                || path.equals("/post_images.json") || path.matches("/posts/\\d+/clip\\.json");
        if (!known) return json(404, "{\"error\":\"Not Found\"}");
        if (sid == null) return json(401, "{\"error\":\"You need to sign in or sign up before continuing.\"}");
        User user = users.get(sessions.get(sid));

        if (method.equals("POST") && path.equals("/devices")) {
            String token = str(jsonBody(req), "token");
            if (token.isEmpty()) return session(json(422, "{\"errors\":{\"token\":[\"can't be blank\"]}}"), sid);
            int id = getDeviceId(user.email, token);
            if (id < 0) user.devices.put(id = nextDeviceId++, token);
            return session(json(201, gson.toJson(device(id, token))), sid);
        }
        if (method.equals("GET") && path.equals("/devices.json")) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map.Entry<Integer, String> e : user.devices.entrySet()) list.add(device(e.getKey(), e.getValue()));
            return session(json(200, gson.toJson(list)), sid);
        }
        if (method.equals("DELETE") && (m = Pattern.compile("/devices/(\\d+)\\.json").matcher(path)).matches()) {
            if (user.devices.remove(Integer.parseInt(m.group(1))) == null) return session(json(404, "{\"error\":\"Not Found\"}"), sid);
            return session(new MockResponse().setStatus("HTTP/1.1 204 No Content"), sid);
        }
        if (method.equals("GET") && path.equals("/messages.json")) {
            int unread = 0;
            for (Map<String, Object> msg : user.messages) if (!(Boolean) msg.get("read")) unread++;
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("unread_count", unread);
            o.put("messages", user.messages);
            return session(json(200, gson.toJson(o)), sid);
        }
        if (method.equals("PATCH") && path.equals("/profiles/me")) {
            Map<String, byte[]> parts = multipart(req);
            byte[] type = parts.get("user[avatar_type]"), avatar = parts.get("user[avatar]");
            if (type == null || !"upload".equals(new String(type, StandardCharsets.UTF_8).trim())
                    || avatar == null || avatar.length == 0) {
                return session(json(422, "{\"errors\":{\"avatar\":[\"is invalid\"]}}"), sid);
            }
            user.avatar = avatar;
            return session(json(200, gson.toJson(profile(user))), sid);
        }
        if (method.equals("POST") && path.equals("/post_images.json")) {
            byte[] img = multipart(req).get("img");
            if (img == null || img.length == 0) return session(json(422, "{\"errors\":{\"img\":[\"can't be blank\"]}}"), sid);
            int id = nextImageId++;
            postImages.put(id, img);
            return session(json(201, "{\"id\":" + id + ",\"url\":\"" + BASE_URL + "/post_images/" + id + ".jpg\"}"), sid);
        }
        if (method.equals("POST") && (m = Pattern.compile("/posts/(\\d+)/clip\\.json").matcher(path)).matches()) {
            int post = Integer.parseInt(m.group(1));
            boolean clipped = user.clips.add(post);
            if (!clipped) user.clips.remove(post);
            return session(json(200, "{\"result\":" + clipped + "}"), sid);
        }
        return json(404, "{\"error\":\"Not Found\"}");
    }

    private User newUser(String email, String name, String password, String loginType) {
        User u = new User();
        u.email = email;
        u.name = name;
        u.password = password;
        u.loginType = loginType;
        users.put(email, u);
        return u;
    }

    private MockResponse signedIn(int code, User user) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sid = new StringBuilder();
        for (byte x : b) sid.append(String.format("%02x", x));
        sessions.put(sid.toString(), user.email);
        return session(json(code, gson.toJson(profile(user))), sid.toString());
    }

    /** Like the Rails app, every signed-in response carries the session cookie again. */
    private static MockResponse session(MockResponse r, String sid) {
        return r.addHeader("Set-Cookie", SESSION_COOKIE + "=" + sid + "; path=/; HttpOnly");
    }

    private static Map<String, Object> profile(User u) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("email", u.email);
        o.put("name", u.name);
        o.put("login_type", u.loginType);
        return o;
    }

    private static Map<String, Object> device(int id, String token) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("token", token);
        o.put("url", BASE_URL + "/devices/" + id + ".json");
        return o;
    }

    /** The first _tango-rails_session value among the Cookie headers that names a live session. */
    private String sessionId(RecordedRequest req) {
        for (String header : req.getHeaders().values("Cookie")) {
            for (String c : header.split(";")) {
                c = c.trim();
                if (c.startsWith(SESSION_COOKIE + "=")) {
                    String sid = c.substring(SESSION_COOKIE.length() + 1);
                    if (sessions.containsKey(sid)) return sid;
                }
            }
        }
        return null;
    }

    private static MockResponse json(int code, String body) {
        String reason = code == 200 ? "OK" : code == 201 ? "Created" : code == 401 ? "Unauthorized"
                : code == 404 ? "Not Found" : code == 422 ? "Unprocessable Entity" : "Error";
        return new MockResponse().setStatus("HTTP/1.1 " + code + " " + reason)
                .addHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
    }

    private static String body(RecordedRequest req) {
        return req.getBody().clone().readString(StandardCharsets.UTF_8);
    }

    /** The JSON object of the body, empty when absent or unparsable. */
    private JsonObject jsonBody(RecordedRequest req) {
        try {
            JsonObject o = gson.fromJson(body(req), JsonObject.class);
            return o != null ? o : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** The "user" object of a JSON body, empty when absent. */
    private JsonObject userObject(RecordedRequest req) {
        JsonObject o = jsonBody(req);
        return o.has("user") && o.get("user").isJsonObject() ? o.getAsJsonObject("user") : new JsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static Map<String, String> parseQuery(String q) {
        Map<String, String> map = new HashMap<>();
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** The parts of a multipart/form-data body by name (boundary taken from Content-Type). */
    private static Map<String, byte[]> multipart(RecordedRequest req) {
        Map<String, byte[]> parts = new HashMap<>();
        String type = req.getHeader("Content-Type");
        Matcher bm = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (bm == null || !type.toLowerCase().startsWith("multipart/") || !bm.find()) return parts;
        byte[] body = req.getBody().clone().readByteArray();
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(all, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < all.length && all[start] == '-' && all[start + 1] == '-') break; // closing delimiter
            int lineEnd = indexOf(all, "\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (lineEnd < 0) break;
            int headersEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), lineEnd);
            int next = indexOf(all, delim, lineEnd);
            if (headersEnd < 0 || next < 0 || headersEnd > next) break;
            String headers = new String(all, lineEnd, headersEnd - lineEnd, StandardCharsets.UTF_8);
            Matcher nm = Pattern.compile("(?i)content-disposition:[^\r\n]*?\\bname=\"([^\"]*)\"").matcher(headers);
            if (nm.find()) parts.put(nm.group(1), Arrays.copyOfRange(all, headersEnd + 4, next));
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
