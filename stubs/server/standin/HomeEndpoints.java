package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * STAND-IN: the home section and its ads. The feed of data "home"."feed" is served as section
 * "home" by SectionEndpoints; GET /ads/section serves the section ads of "home"."ads", each with
 * its impression, failure and unsafe-position metric URLs (under /ad/, kept by AdEndpoints).
 */
public class HomeEndpoints {
    static void register(ContentServer server) {
        server.data.getAsJsonObject("sections").getAsJsonObject("feeds").add("home", server.data.getAsJsonObject("home").get("feed"));
        server.route("/ads/section", request -> {
            JsonArray ads = new JsonArray();
            synchronized (server.data) {
                for (JsonElement ad : server.data.getAsJsonObject("home").getAsJsonArray("ads")) {
                    JsonObject copy = ad.getAsJsonObject().deepCopy();
                    JsonObject metrics = new JsonObject();
                    for (String metric : new String[]{"impression", "failed", "ad_unsafe_position"}) {
                        JsonArray urls = new JsonArray();
                        urls.add("ad/" + metric);
                        metrics.add(metric, urls);
                    }
                    copy.add("metric_values", metrics);
                    ads.add(copy);
                }
            }
            JsonObject response = new JsonObject();
            response.add("ads", ads);
            return response;
        });
    }
}
