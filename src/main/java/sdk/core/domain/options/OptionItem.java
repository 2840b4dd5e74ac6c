/*
 * Gson fills both fields; lists of these go to ConversationRenderer.showPicker and
 * updatePickerOptions.
 */
package sdk.core.domain.options;

/** One choice of an options question. */
public class OptionItem {
    public String id;
    public String title;
}
