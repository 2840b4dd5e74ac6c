package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * STAND-IN: the support conversation service. Its seed ("support" in seed.json) is a script of
 * the agent's messages; the conversation starts with the script's messages up to its first
 * question, keeps each reply it is sent and answers with the script's next messages, up to and
 * including the next question. The conversation has ended when the script is done and nothing
 * waits for an answer.
 */
final class SupportEndpoints {
    static void register(ContentServer server) {
        server.route("/support/conversation", request -> {
            synchronized (server.data) {
                JsonObject support = server.data.getAsJsonObject("support");
                JsonArray messages = support.getAsJsonArray("messages");
                if ("POST".equals(request.method)) {
                    JsonObject reply = request.body(JsonObject.class);
                    reply.addProperty("author", "user");
                    reply.addProperty("type", "text");
                    add(messages, reply);
                    return answer(support, advance(support));
                }
                if (messages.isEmpty()) {
                    advance(support);
                }
                return answer(support, messages);
            }
        });
    }

    /** Adds the script's next messages, up to and including the next question, and returns them. */
    private static JsonArray advance(JsonObject support) {
        JsonArray script = support.getAsJsonArray("script");
        JsonArray added = new JsonArray();
        int next = support.get("next").getAsInt();
        while (next < script.size()) {
            JsonObject message = script.get(next++).getAsJsonObject().deepCopy();
            message.addProperty("author", "agent");
            add(support.getAsJsonArray("messages"), message);
            added.add(message);
            if (isQuestion(message)) {
                break;
            }
        }
        support.addProperty("next", next);
        return added;
    }

    private static void add(JsonArray messages, JsonObject message) {
        message.addProperty("id", "m" + (messages.size() + 1));
        messages.add(message);
    }

    private static boolean isQuestion(JsonObject message) {
        return message.has("input") || "options".equals(message.get("type").getAsString());
    }

    private static Map<String, Object> answer(JsonObject support, JsonArray messages) {
        JsonArray all = support.getAsJsonArray("messages");
        boolean ended = support.get("next").getAsInt() >= support.getAsJsonArray("script").size()
                && !(all.size() > 0 && isQuestion(all.get(all.size() - 1).getAsJsonObject()));
        return Map.of("messages", messages, "flags", Map.of("ended", ended));
    }
}
