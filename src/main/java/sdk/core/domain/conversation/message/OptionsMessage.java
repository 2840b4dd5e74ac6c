/*
 * Used only for items whose type equals TYPE, because SupportConversation.Messages picks this
 * class by that value; other items never carry options or skipLabel.
 */
package sdk.core.domain.conversation.message;

import java.util.List;

import sdk.core.domain.options.OptionItem;

/** A question answered by picking one of its options (or skipping, when it has a skip label). */
public class OptionsMessage extends ConversationMessage {
    public static final String TYPE = "options";

    public List<OptionItem> options;
    public String skipLabel;

    @Override
    public boolean isQuestion() {
        return true;
    }
}
