/*
 * Re-exports the app's R.string ids under ResString with equal values, so the module's texts come
 * from the app's resources.
 */
package sdk.core;

import flipboard.app.R;

/** The conversation module's string resources (R.string values). */
public final class ResString {
    public static final int hs__chat_hint = R.string.hs__chat_hint;
    public static final int hs__csat_submit_toast = R.string.hs__csat_submit_toast;
    public static final int hs__picker_options_expand_header_voice_over = R.string.hs__picker_options_expand_header_voice_over;
    public static final int hs__network_reconnecting_error = R.string.hs__network_reconnecting_error;
    public static final int hs__no_internet_error = R.string.hs__no_internet_error;
    /**
     * The two voice-over strings cover the jump button with a new message and without one.
     */
    public static final int hs__jump_button_with_new_message_voice_over = R.string.hs__jump_button_with_new_message_voice_over;
    public static final int hs__jump_button_voice_over = R.string.hs__jump_button_voice_over;
    public static final int hs__conversation_detail_error = R.string.hs__conversation_detail_error;
    /**
     * The validation messages come in pairs for each input kind (email, number and date). In each
     * pair the landscape variant is declared before the plain one.
     */
    public static final int hs__landscape_email_input_validation_error = R.string.hs__landscape_email_input_validation_error;
    public static final int hs__email_input_validation_error = R.string.hs__email_input_validation_error;
    public static final int hs__landscape_number_input_validation_error = R.string.hs__landscape_number_input_validation_error;
    public static final int hs__number_input_validation_error = R.string.hs__number_input_validation_error;
    public static final int hs__landscape_date_input_validation_error = R.string.hs__landscape_date_input_validation_error;
    public static final int hs__date_input_validation_error = R.string.hs__date_input_validation_error;
    /**
     * A landscape-only dialog title goes with the landscape validation messages above it.
     */
    public static final int hs__landscape_input_validation_dialog_title = R.string.hs__landscape_input_validation_dialog_title;
    public static final int hs__file_not_found = R.string.hs__file_not_found;
    public static final int hs__no_apps_for_attachment = R.string.hs__no_apps_for_attachment;
    public static final int hs__agent_typing = R.string.hs__agent_typing;
}
