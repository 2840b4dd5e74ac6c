/*
 * Copy of the single app R.dimen id that the module uses.
 */
package sdk.core;

import flipboard.app.R;

/** The conversation module's dimen resources (R.dimen values). */
public final class ResDimen {
    public static final int activity_horizontal_margin_large = R.dimen.activity_horizontal_margin_large;
}
