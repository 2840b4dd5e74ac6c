package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * STAND-IN: the ad service. Every hit under /ad/ (metrics, VAST events, verification events) is
 * kept in data "ad_metrics" as {path, params}. /ads/flipmag serves a paged item the ads of
 * "flipmag_ads" it has not had yet (the intro ad with the first ones), each with its impression
 * and failure metric URLs; /ads/creative/NAME serves the creative NAME of "creatives" (base64 for
 * a .png, else text), 404 for one it lacks.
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
        server.route("/ads/flipmag", request -> {
            String item = String.valueOf(request.param("item_id"));
            synchronized (server.data) {
                JsonObject ads = server.data.getAsJsonObject("flipmag_ads");
                JsonObject served = ads.getAsJsonObject("served");
                int from = served.has(item) ? served.get(item).getAsInt() : 0;
                JsonArray all = ads.getAsJsonArray("ads");
                JsonArray sent = new JsonArray();
                for (int i = from; i < all.size(); i++) {
                    sent.add(withMetrics(all.get(i)));
                }
                served.addProperty(item, all.size());
                JsonObject response = new JsonObject();
                response.add("ads", sent);
                if (from == 0) {
                    response.add("intro_ad", withMetrics(ads.get("intro_ad")));
                }
                return response;
            }
        });
        server.route("/ads/creative/", request -> {
            String name = request.path.substring("/ads/creative/".length());
            JsonElement creative;
            synchronized (server.data) {
                creative = server.data.getAsJsonObject("flipmag_ads").getAsJsonObject("creatives").get(name);
            }
            if (creative == null) {
                throw new ContentServer.Status(404, "no creative " + name);
            }
            return name.endsWith(".png") ? Base64.getDecoder().decode(creative.getAsString())
                    : creative.getAsString().getBytes(StandardCharsets.UTF_8);
        });
    }

    private static JsonElement withMetrics(JsonElement ad) {
        JsonObject copy = ad.getAsJsonObject().deepCopy();
        JsonObject metrics = new JsonObject();
        for (String metric : new String[]{"impression", "failed"}) {
            JsonArray urls = new JsonArray();
            urls.add("ad/" + metric);
            metrics.add(metric, urls);
        }
        copy.add("metric_values", metrics);
        return copy;
    }

    /** The hits kept so far. */
    public static JsonArray hits(ContentServer server) {
        synchronized (server.data) {
            return server.data.getAsJsonArray("ad_metrics").deepCopy();
        }
    }
}
