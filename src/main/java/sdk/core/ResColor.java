/*
 * Same-valued copies of the app's R.color ids, so the module reaches its colors through ResColor.
 */
package sdk.core;

import flipboard.app.R;

/** The conversation module's color resources (R.color values). */
public final class ResColor {
    public static final int hs__color_40000000 = R.color.hs__color_40000000;
    public static final int hs__agent_bubble = R.color.hs__agent_bubble;
    public static final int hs__user_bubble = R.color.hs__user_bubble;
}
