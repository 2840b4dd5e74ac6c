/*
 * Handed to ConversationRenderer.setOptionsState to say whether the pending options question is
 * answered in the picker.
 */
package sdk.core.domain.conversation.message;

/** How the pending options question takes its answer. */
public enum OptionsState {
    NONE,
    /** In the option picker sheet. */
    PICKER
}
