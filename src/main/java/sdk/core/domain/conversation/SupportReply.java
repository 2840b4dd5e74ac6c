/*
 * Immutable once built: the typed or picked text, the picked option's id, and whether the question
 * was skipped.
 */
package sdk.core.domain.conversation;

/** The user's answer to the pending question, as sent to the support service. */
public class SupportReply {
    public final String body;
    public final String optionId;
    public final boolean skipped;

    public SupportReply(String body, String optionId, boolean skipped) {
        this.body = body;
        this.optionId = optionId;
        this.skipped = skipped;
    }
}
