package standin;

import com.google.gson.JsonArray;

import java.util.Map;

/**
 * STAND-IN: the usage service and the service's log. Uploaded events (a JSON array) are kept in
 * data's "usage_events", log lines in "log", in the order they came.
 */
public class UsageEndpoints {
    static void register(ContentServer server) {
        server.route("/v2/usage", request -> {
            JsonArray events = ContentServer.GSON.fromJson(post(request).body, JsonArray.class);
            if (events == null) {
                throw new ContentServer.Status(400, "no events");
            }
            keep(server, "usage_events", events);
            return Map.of("success", true);
        });
        server.route("/v1/log", request -> {
            String message = post(request).param("message");
            if (message == null) {
                throw new ContentServer.Status(400, "no message");
            }
            JsonArray line = new JsonArray();
            line.add(message);
            keep(server, "log", line);
            return Map.of("success", true);
        });
    }

    private static void keep(ContentServer server, String name, JsonArray items) {
        synchronized (server.data) {
            if (!server.data.has(name)) {
                server.data.add(name, new JsonArray());
            }
            server.data.getAsJsonArray(name).addAll(items);
        }
    }

    /** A copy of what is kept under that name so far (tests read it). */
    public static JsonArray kept(ContentServer server, String name) {
        synchronized (server.data) {
            return server.data.has(name) ? server.data.getAsJsonArray(name).deepCopy() : new JsonArray();
        }
    }

    private static ContentServer.Request post(ContentServer.Request request) {
        if (!request.method.equals("POST")) {
            throw new ContentServer.Status(405, "POST only");
        }
        return request;
    }
}
