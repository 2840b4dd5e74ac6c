/*
 * Re-exports the app's R.id ids under ResId, each field equal to its R entry, so the module finds
 * its views without naming the app's R class.
 */
package sdk.core;

import flipboard.app.R;

/** The conversation module's id resources (R.id values). */
public final class ResId {
    public static final int replyBoxLayout = R.id.replyBoxLayout;
    public static final int scroll_jump_button = R.id.scroll_jump_button;
    public static final int skipBubbleTextView = R.id.skipBubbleTextView;
    public static final int skipOuterBubble = R.id.skipOuterBubble;
    public static final int errorReplyTextView = R.id.errorReplyTextView;
    /**
     * The network error footer has four ids here: the footer itself and, further down, its text,
     * progress bar and icon.
     */
    public static final int networkErrorFooter = R.id.networkErrorFooter;
    public static final int replyBoxLabelLayout = R.id.replyBoxLabelLayout;
    public static final int hs__conversation_cardview_container = R.id.hs__conversation_cardview_container;
    public static final int hs__messageText = R.id.hs__messageText;
    public static final int hs__sendMessageBtn = R.id.hs__sendMessageBtn;
    public static final int replyFieldLabel = R.id.replyFieldLabel;
    public static final int networkErrorFooterText = R.id.networkErrorFooterText;
    public static final int networkErrorProgressBar = R.id.networkErrorProgressBar;
    public static final int networkErrorIcon = R.id.networkErrorIcon;
    /**
     * From here on, the ids named for the picker follow: its two shadows, the header actions, the
     * two headers with their texts, the option list and the empty view.
     */
    public static final int hs__picker_collapsed_shadow = R.id.hs__picker_collapsed_shadow;
    public static final int hs__picker_expanded_shadow = R.id.hs__picker_expanded_shadow;
    public static final int hs__optionsList = R.id.hs__optionsList;
    public static final int hs__picker_action_search = R.id.hs__picker_action_search;
    public static final int hs__picker_action_clear = R.id.hs__picker_action_clear;
    public static final int hs__picker_action_collapse = R.id.hs__picker_action_collapse;
    public static final int hs__picker_action_back = R.id.hs__picker_action_back;
    public static final int hs__picker_header_search = R.id.hs__picker_header_search;
    public static final int hs__expanded_picker_header_text = R.id.hs__expanded_picker_header_text;
    public static final int hs__picker_expanded_header = R.id.hs__picker_expanded_header;
    public static final int hs__picker_collapsed_header = R.id.hs__picker_collapsed_header;
    public static final int hs__collapsed_picker_header_text = R.id.hs__collapsed_picker_header_text;
    public static final int hs__empty_picker_view = R.id.hs__empty_picker_view;
    public static final int hs__picker_action_expand = R.id.hs__picker_action_expand;
    /**
     * The last four ids name the message list, the ended-conversation view, and the jump button's
     * container and new-message indicator.
     */
    public static final int hs__messagesList = R.id.hs__messagesList;
    public static final int hs__conversationEnded = R.id.hs__conversationEnded;
    public static final int hs__jumpButtonContainer = R.id.hs__jumpButtonContainer;
    public static final int hs__newMessageIndicator = R.id.hs__newMessageIndicator;
}
