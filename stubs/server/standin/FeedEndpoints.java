package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * STAND-IN: the content service's paged magazines and related items. /flipmag/ID serves the
 * flipmag ID of data "flipmags" ({pages: [html...]}); /v1/related?item_id=ID answers a briefing
 * item holding the items of "related_items" that share that item's topic, the item left out.
 */
public class FeedEndpoints {
    public static void register(ContentServer server) {
        server.route("/flipmag/", request -> {
            String id = request.path.substring("/flipmag/".length());
            synchronized (server.data) {
                JsonElement flipmag = server.data.getAsJsonObject("flipmags").get(id);
                if (flipmag == null) {
                    throw new ContentServer.Status(404, "no flipmag " + id);
                }
                return flipmag;
            }
        });
        server.route("/v1/related", request -> {
            String id = String.valueOf(request.param("item_id"));
            synchronized (server.data) {
                JsonArray pool = server.data.getAsJsonArray("related_items");
                String topic = null;
                for (JsonElement item : pool) {
                    if (id.equals(field(item, "id"))) {
                        topic = field(item, "topic");
                    }
                }
                JsonArray items = new JsonArray();
                for (JsonElement item : pool) {
                    if (topic != null && topic.equals(field(item, "topic")) && !id.equals(field(item, "id"))) {
                        items.add(item);
                    }
                }
                JsonObject briefing = new JsonObject();
                briefing.addProperty("type", "briefing");
                briefing.addProperty("title", "More on " + (topic == null ? "this" : topic));
                briefing.add("items", items);
                return briefing;
            }
        });
    }

    private static String field(JsonElement item, String name) {
        JsonElement value = item.getAsJsonObject().get(name);
        return value == null ? null : value.getAsString();
    }
}
