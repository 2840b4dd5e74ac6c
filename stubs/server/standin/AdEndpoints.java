package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * STAND-IN: the ad service's metric endpoint. Every hit under /ad/ (metrics, VAST events,
 * verification events) is kept in data "ad_metrics" as {path, params}.
 */
public class AdEndpoints {
    public static void register(ContentServer server) {
        server.route("/ad/", request -> {
            JsonObject hit = new JsonObject();
            hit.addProperty("path", request.path);
            JsonObject params = new JsonObject();
            for (Map.Entry<String, String> param : request.params.entrySet()) {
                params.addProperty(param.getKey(), param.getValue());
            }
            hit.add("params", params);
            synchronized (server.data) {
                server.data.getAsJsonArray("ad_metrics").add(hit);
            }
            return Map.of("success", true);
        });
    }

    /** The hits kept so far. */
    public static JsonArray hits(ContentServer server) {
        synchronized (server.data) {
            return server.data.getAsJsonArray("ad_metrics").deepCopy();
        }
    }
}
