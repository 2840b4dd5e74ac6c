package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * STAND-IN: the content service's magazines (seed key "magazines": each with its remoteId, its
 * owner's userid and its items). Posting a link adds it, with its caption, to the magazine's
 * items, so the magazine's feed holds it from then on.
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
