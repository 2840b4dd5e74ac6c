/*
 * Lives in ConversationMessage.input, whose presence makes a message a question. EMAIL, NUMBER and
 * DATE are the same numbers that ConversationRenderer.showReplyValidationError uses for those
 * kinds.
 */
package sdk.core.domain.conversation.message.input;

/** A typed reply: its label, placeholder and input kind. */
public class TextReplyField extends ReplyField {
    public static final int EMAIL = 2;
    public static final int NUMBER = 3;
    public static final int DATE = 4;

    public String label;
    public String placeholder;
    /** 1 = text, {@link #EMAIL}, {@link #NUMBER} or {@link #DATE}. */
    public int inputType;
}
