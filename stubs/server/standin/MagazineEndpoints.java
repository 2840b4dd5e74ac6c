package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * STAND-IN: the content service's magazines (seed key "magazines": each with its remoteId, its
 * owner's userid, its items and its follower count). Posting a link adds it, with its caption, to
 * the magazine's items, so the magazine's feed holds it from then on. The feed serves a
 * magazine's first items; the commentary of a magazine's id counts its followers and articles.
 */
class MagazineEndpoints {
    static void register(ContentServer server) {
        server.route("/v1/magazines/links", request -> {
            String url = request.param("url");
            if (!"POST".equals(request.method) || url == null || url.isEmpty()) {
                throw new ContentServer.Status(400, "POST a magazine, a url and a caption");
            }
            synchronized (server.data) {
                JsonObject magazine = find(server.data.getAsJsonArray("magazines"), request.param("magazine"));
                JsonArray items = magazine.getAsJsonArray("items");
                JsonObject item = new JsonObject();
                item.addProperty("id", magazine.get("remoteId").getAsString() + "/" + (items.size() + 1));
                item.addProperty("type", "post");
                item.addProperty("sourceURL", url);
                item.addProperty("caption", request.param("caption"));
                items.add(item);
                return item;
            }
        });
        registerFeed(server);
    }

    private static void registerFeed(ContentServer server) {
        server.route("/v1/magazines/feed", request -> {
            int limit = Integer.parseInt(request.param("limit"));
            JsonArray page = new JsonArray();
            synchronized (server.data) {
                JsonArray items = find(server.data.getAsJsonArray("magazines"), request.param("remoteid")).getAsJsonArray("items");
                for (int i = 0; i < items.size() && i < limit; i++) {
                    page.add(items.get(i));
                }
            }
            JsonObject stream = new JsonObject();
            stream.add("stream", page);
            return stream;
        });
        server.route("/v1/social/activity", request -> {
            JsonArray result = new JsonArray();
            synchronized (server.data) {
                for (String id : request.body(String[].class)) {
                    JsonObject commentary = new JsonObject();
                    commentary.addProperty("id", id);
                    JsonArray metrics = new JsonArray();
                    for (JsonElement element : server.data.getAsJsonArray("magazines")) {
                        JsonObject magazine = element.getAsJsonObject();
                        if (magazine.get("remoteId").getAsString().equals(id)) {
                            metrics.add(metric("follower", magazine.has("followers") ? magazine.get("followers").getAsLong() : 0));
                            metrics.add(metric("articles", magazine.getAsJsonArray("items").size()));
                        }
                    }
                    commentary.add("profileMetrics", metrics);
                    result.add(commentary);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("items", result);
            return answer;
        });
    }

    private static JsonObject metric(String type, long value) {
        JsonObject metric = new JsonObject();
        metric.addProperty("type", type);
        metric.addProperty("value", value);
        return metric;
    }

    private static JsonObject find(JsonArray magazines, String remoteId) {
        for (JsonElement magazine : magazines) {
            if (magazine.getAsJsonObject().get("remoteId").getAsString().equals(remoteId)) {
                return magazine.getAsJsonObject();
            }
        }
        throw new ContentServer.Status(404, "no magazine " + remoteId);
    }
}
