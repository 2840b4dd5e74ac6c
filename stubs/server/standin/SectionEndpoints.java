package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * STAND-IN: section feeds and images. GET /v1/sections/feed?sid=..[&pageKey=..] pages through the
 * items of data "sections"."feeds".<sid> ("page_size" at a time; the page key is the next offset,
 * absent at the end; an unknown section has no items); "{server}" in an item becomes this server's
 * URL; "partners".<sid> is the feed's partnerId. GET /images/<name> is a small placeholder PNG of one colour picked by the name.
 */
public class SectionEndpoints {
    static void register(ContentServer server) {
        server.route("/v1/sections/feed", request -> {
            JsonArray page = new JsonArray();
            JsonObject result = new JsonObject();
            int from = request.param("pageKey") == null ? 0 : Integer.parseInt(request.param("pageKey"));
            int next;
            synchronized (server.data) {
                JsonObject sections = server.data.getAsJsonObject("sections");
                JsonArray feed = sections.getAsJsonObject("feeds").has(request.param("sid"))
                        ? sections.getAsJsonObject("feeds").getAsJsonArray(request.param("sid")) : new JsonArray();
                next = Math.min(from + sections.get("page_size").getAsInt(), feed.size());
                for (int i = from; i < next; i++) {
                    page.add(ContentServer.GSON.fromJson(feed.get(i).toString().replace("{server}", server.url()), JsonObject.class));
                }
                next = next < feed.size() ? next : -1;
                if (sections.getAsJsonObject("partners").has(request.param("sid"))) {
                    result.add("partnerId", sections.getAsJsonObject("partners").get(request.param("sid")));
                }
            }
            result.add("items", page);
            if (next > 0) {
                result.addProperty("pageKey", String.valueOf(next));
            }
            return result;
        });
        server.route("/images/", request -> {
            BufferedImage image = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
            Color color = Color.getHSBColor((request.path.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    image.setRGB(x, y, color.getRGB());
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return png.toByteArray();
        });
    }
}
