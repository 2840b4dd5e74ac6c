/*
 * Holds what every reply field shares; TextReplyField adds the typed kind, and
 * ConversationRenderer.setReplyField takes any subclass.
 */
package sdk.core.domain.conversation.message.input;

/** What a question asks the reply box for; an optional field may be skipped with its label. */
public abstract class ReplyField {
    public boolean required;
    public String skipLabel;
}
