/*
 * Copies of the app's R.layout ids for the module's two layouts, reachable through ResLayout.
 */
package sdk.core;

import flipboard.app.R;

/** The conversation module's layout resources (R.layout values). */
public final class ResLayout {
    public static final int hs__picker_layout = R.layout.hs__picker_layout;
    public static final int hs__conversation_fragment = R.layout.hs__conversation_fragment;
}
