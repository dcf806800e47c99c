// Stand-in for the company backend (a sign-in service, and a WebSocket relay that commands print clients),
// on OkHttp's MockWebServer: HTTP and WebSocket on the one port of the viewtool.api.url setting.
// Compiled with the tests and the start only; its accounts, latest version and file folder come from stubs/backend.json.
package com.aldalin.viewtool.backend;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class Backend extends Dispatcher {
    private static Backend shared;
    private static final Gson gson = new Gson();

    public final MockWebServer server = new MockWebServer();
    public Map<String, Object> version;
    public File files;
    public final Map<Integer, WebSocket> sockets = new ConcurrentHashMap<>();
    public final Map<Object, List<String>> records = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> accounts;
    private final Map<String, Map<String, Object>> tokens = new ConcurrentHashMap<>();
    private final AtomicInteger nextFd = new AtomicInteger();

    /** The one backend of this JVM, on the port that the app's settings name. */
    public static synchronized Backend shared() throws IOException {
        if (shared == null) {
            Map<String, Object> data = gson.fromJson(new FileReader("stubs/backend.json"), Map.class);
            shared = new Backend((List<Map<String, Object>>) data.get("accounts"),
                    (Map<String, Object>) data.get("version"), new File((String) data.get("files")));
            shared.server.setDispatcher(shared);
            shared.server.start(HttpUrl.get(System.getProperty("viewtool.api.url")).port());
        }
        return shared;
    }

    public Backend(List<Map<String, Object>> accounts, Map<String, Object> version, File files) {
        this.accounts = accounts;
        this.version = version;
        this.files = files;
    }

    /** Signs in as the account with that email and password; null when they match none. */
    public String login(String email, String password) {
        for (Map<String, Object> account : accounts) {
            if (account.get("email").equals(email) && account.get("password").equals(password)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, account);
                return token;
            }
        }
        return null;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String auth = request.getHeader("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : url.queryParameter("token");
        Map<String, Object> account = token == null ? null : tokens.get(token);
        switch (url.encodedPath()) {
            case "/api/auth/account/v3/login": {
                Map<String, Object> body = gson.fromJson(request.getBody().readUtf8(), Map.class);
                String newToken = login((String) body.get("email"), (String) body.get("password"));
                return newToken == null ? json(Map.of("status", 401, "message", "Wrong email or password"))
                        : json(Map.of("status", 200, "data", Map.of("token", newToken)));
            }
            case "/api/auth/account/v3/auth":
                return account == null ? json(Map.of("status", 401, "message", "Invalid token"))
                        : json(Map.of("status", 200, "data", Map.of("accountId", account.get("accountId"), "email", account.get("email"))));
            case "/api/auth/myAppVersion": {
                Map<String, Object> answer = new HashMap<>(version);
                answer.put("url", server.url((String) version.get("url")).toString());
                return json(answer);
            }
            case "/api/auth/orders/v3/addRecordLog": {
                if (account == null) {
                    return json(Map.of("status", 401, "message", "Invalid token"));
                }
                Map<String, Object> body = gson.fromJson(request.getBody().readUtf8(), Map.class);
                records.computeIfAbsent(account.get("email"), k -> new ArrayList<>()).add((String) body.get("recordModel"));
                return json(Map.of("status", 200));
            }
            case "/ws":
                return new MockResponse().withWebSocketUpgrade(new Relay());
            case "/check": {
                String fd = url.queryParameter("fd");
                boolean open = fd != null && fd.matches("\\d+") && sockets.containsKey(Integer.parseInt(fd));
                return json(Map.of("code", open ? 200 : 404));
            }
            default:
                File file = new File(files, url.encodedPath());
                try {
                    return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(404);
                }
        }
    }

    private static MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body));
    }

    /** Each connection gets a number fd; a message naming resourceId R is passed on to connection R. */
    private class Relay extends WebSocketListener {
        private int fd;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            fd = nextFd.incrementAndGet();
            sockets.put(fd, webSocket);
            webSocket.send(gson.toJson(Map.of("fd", fd)));
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            Object resourceId = gson.fromJson(text, Map.class).get("resourceId");
            WebSocket target = resourceId == null ? null : sockets.get(Integer.parseInt(resourceId.toString()));
            if (target != null) {
                target.send(text);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            sockets.remove(fd);
            webSocket.close(code, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sockets.remove(fd);
        }
    }
}
