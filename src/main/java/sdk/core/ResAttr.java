/*
 * Re-exports the app's R.attr ids as constants of the module's own class, so the module's code
 * names them through ResAttr. Each field holds exactly the same int as its R entry.
 */
package sdk.core;

import flipboard.app.R;

/** The conversation module's attr resources (R.attr values). */
public final class ResAttr {
    public static final int hs__messageSendIcon = R.attr.hs__messageSendIcon;
    public static final int hs__reply_button_disabled_alpha = R.attr.hs__reply_button_disabled_alpha;
    public static final int hs__selectableOptionColor = R.attr.hs__selectableOptionColor;
    public static final int hs__expandedPickerIconColor = R.attr.hs__expandedPickerIconColor;
    public static final int hs__collapsedPickerIconColor = R.attr.hs__collapsedPickerIconColor;
    public static final int hs__errorTextColor = R.attr.hs__errorTextColor;
}
