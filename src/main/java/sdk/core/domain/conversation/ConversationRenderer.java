/*
 * Receives every visible change of the conversation screen as a command. It gets the message list
 * through initializeMessages and later changes as a start index and a count. Separate calls set
 * the typing indicator, reply box, skip bubble, options picker and network footer. Only getReply
 * returns a value, so the typed text is read back from the screen rather than held by the caller.
 */
package sdk.core.domain.conversation;

import java.util.List;
import java.util.Map;

import sdk.core.domain.conversation.message.ConversationMessage;
import sdk.core.domain.conversation.message.OptionsState;
import sdk.core.domain.conversation.message.input.ReplyField;
import sdk.core.domain.conversation.message.input.ReplyFieldState;
import sdk.core.domain.options.OptionItem;

/** The screen of a conversation, as the conversation's logic drives it. */
public interface ConversationRenderer {
    void initializeMessages(List<ConversationMessage> messages);

    void appendMessages(int messageIndex, int messageCount);

    void updateMessages(int messageIndex, int messageCount);

    void refreshAll();

    void scrollToBottom();

    void showIndicator();

    void hideIndicator();

    String getReply();

    void setReply(String message);

    void setReplyField(boolean hasReplyField, ReplyField replyField);

    void setReplyFieldState(ReplyFieldState replyFieldState);

    void setSendEnabled(boolean isSendEnabled);

    /** 1 = conversation detail, 2 = email, 3 = number, 4 = date. */
    void showReplyValidationError(int errorMessageType);

    void hideReplyValidationError();

    void hideSkipBubble();

    void hideKeyboard();

    void setOptionsState(OptionsState optionsState);

    /**
     * The skip bubble's hidden flag and title come with the options, so the sheet and its skip
     * choice are set in one call.
     */
    void showPicker(List<OptionItem> pickerOptions, String rootTitle, boolean isSkipBubbleHidden, String skipBubbleTitle);

    void updatePickerOptions(List<OptionItem> options);

    void showEmptyPicker();

    void showPickerClearButton();

    void hidePickerClearButton();

    void hidePicker(boolean isAnimated);

    /** 1 = no internet, 2 = reconnecting. */
    void showNetworkErrorFooter(int newState);

    void hideNetworkErrorFooter();

    void setHiddenViewVisible(boolean setVisible);

    void showCsatSubmittedToast();

    void launchAttachment(String filePath, String contentType);

    void launchFile(String filePath, String contentType);

    void openUrl(String url);

    void updateFlags(Map<String, Boolean> flags);

    void dispatchEvent();
}
