package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN: the content service the app talks to, for tests and the run command. It listens on a
 * loopback port, starts from the seed data in seed.json beside it and keeps what it is sent, so a
 * later request sees it. Each feature's endpoints live in their own class and are registered in
 * {@link #start(int)}.
 */
public class ContentServer {
    /** One endpoint: returns the object to send as JSON, or throws {@link Status}. */
    public interface Endpoint {
        Object handle(Request request) throws Exception;
    }

    /** Ends a request with an HTTP status other than 200. */
    public static class Status extends RuntimeException {
        final int code;

        public Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static class Request {
        public final String method;
        public final String path;
        public final String body;
        public final Map<String, String> params = new LinkedHashMap<>();

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            parse(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(body);
            }
        }

        private void parse(String query) {
            if (query == null || query.isEmpty()) return;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.put(key, value);
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        public <T> T body(Class<T> type) {
            return GSON.fromJson(body, type);
        }
    }

    public static final Gson GSON = new Gson();

    /** The seed data and everything kept since; endpoints read and change it under its lock. */
    public final JsonObject data;
    private final HttpServer http;

    private ContentServer(HttpServer http) {
        this.http = http;
        try (InputStream in = ContentServer.class.getResourceAsStream("seed.json")) {
            data = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts on the loopback address; port 0 takes a free one. */
    public static ContentServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ContentServer server = new ContentServer(http);
        // each feature's endpoints:
        UsageEndpoints.register(server);
        SupportEndpoints.register(server);
        AdEndpoints.register(server);
        FeedEndpoints.register(server);
        MagazineEndpoints.register(server);
        AuthEndpoints.register(server);
        SectionEndpoints.register(server);
        HomeEndpoints.register(server);
        http.start();
        return server;
    }

    public String url() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort() + "/";
    }

    public void route(String path, Endpoint endpoint) {
        http.createContext(path, exchange -> {
            int code = 200;
            Object result;
            try {
                result = endpoint.handle(new Request(exchange));
            } catch (Status status) {
                code = status.code;
                result = Map.of("success", false, "errormessage", String.valueOf(status.getMessage()));
            } catch (Exception e) {
                code = 500;
                result = Map.of("success", false, "errormessage", String.valueOf(e));
            }
            byte[] bytes = result instanceof byte[] ? (byte[]) result
                    : GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type",
                    result instanceof byte[] ? "application/octet-stream" : "application/json");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    public void stop() {
        http.stop(0);
    }
}
