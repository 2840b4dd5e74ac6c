/*
 * Gson fills the public fields through the no-argument constructor, so any field missing from the
 * service's JSON stays null. The one-argument constructor builds a user text message locally.
 */
package sdk.core.domain.conversation.message;

import sdk.core.domain.conversation.message.input.TextReplyField;

/**
 * A message of the conversation, as the support service sends it: text, an attachment or a link
 * (with its url), or a question with a typed reply field ({@link #input}).
 */
public class ConversationMessage {
    public static final String USER = "user";
    public static final String LINK = "link";

    public String id;
    public String author;
    public String type;
    public String body;
    public String url;
    public String contentType;
    public TextReplyField input;

    public ConversationMessage() {
    }

    /** The user's own reply, shown before the service has it. */
    public ConversationMessage(String body) {
        this.author = USER;
        this.type = "text";
        this.body = body;
    }

    /**
     * Here only the reply field decides; OptionsMessage answers true without one, since its answer
     * comes from its options.
     */
    public boolean isQuestion() {
        return input != null;
    }
}
