/*
 * Contract between the conversation views and the logic behind them. It covers typing, sending,
 * skipping, picking and filtering options, message taps, accessibility while the picker is open,
 * flags and resume events.
 */
package com.helpshift.support.view;

import java.util.Map;

import sdk.core.domain.conversation.message.ConversationMessage;
import sdk.core.domain.options.OptionItem;

/** What the user does on the conversation screen, handed to the conversation's logic. */
public interface ConversationListener {
    /**
     * Takes the same arguments as TextWatcher.onTextChanged.
     */
    void onTextChanged(CharSequence s, int start, int before, int count);

    void onSendButtonClick();

    void onSkipClicked();

    /** A picked option, or (null, true) when the options question is skipped. */
    void onOptionPicked(OptionItem option, boolean isSkip);

    /**
     * The query typed in the picker's search, used to narrow the options.
     */
    void filterOptions(String query);

    /** A tap on a message with an attachment or a link. */
    void onMessageClicked(ConversationMessage message);

    /** The rest of the screen is hidden from accessibility while the picker sheet is expanded. */
    void updateAccessibility(int importantForAccessibility);

    void resetAccessibility();

    void updateFlags(Map<String, Boolean> flags);

    /** The screen came (back) to the front: the conversation is brought up to date. */
    void onEvent();
}
