package sdk.core.domain.conversation.message.input;

/** The state of a question's reply field once it no longer takes input. */
public enum ReplyFieldState {
    /** The reply (or skip) is sent; the box stays closed until the next question. */
    ANSWERED
}
