/*
 * Holds one answer of the support service as Gson reads it. The messages field goes through
 * Messages instead of Gson's own list handling. A list declared as List<ConversationMessage> would
 * read every item as the base class and lose an options question's options and skip label. Flags
 * are read as plain name-to-boolean pairs.
 */
package sdk.core.domain.conversation;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sdk.core.domain.conversation.message.ConversationMessage;
import sdk.core.domain.conversation.message.OptionsMessage;

/** The support service's answer: messages (all of them, or the new ones) and the conversation's flags. */
public class SupportConversation {
    @JsonAdapter(Messages.class)
    public List<ConversationMessage> messages;
    public Map<String, Boolean> flags;

    /** Reads each message as the class its type names. */
    static class Messages implements JsonDeserializer<List<ConversationMessage>> {
        private static final Gson GSON = new Gson();

        @Override
        public List<ConversationMessage> deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            List<ConversationMessage> messages = new ArrayList<>();
            for (JsonElement item : json.getAsJsonArray()) {
                JsonElement kind = item.getAsJsonObject().get("type");
                // An item with no type key, or with any type other than OptionsMessage.TYPE,
                // becomes a plain ConversationMessage; e.g. type options reads as OptionsMessage
                // with its list, while type link reads as the base class with its url.
                boolean options = kind != null && OptionsMessage.TYPE.equals(kind.getAsString());
                messages.add(GSON.fromJson(item, options ? OptionsMessage.class : ConversationMessage.class));
            }
            return messages;
        }
    }
}
