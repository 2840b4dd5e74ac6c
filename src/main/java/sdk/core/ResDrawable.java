/*
 * Copy of the one app R.drawable id the module uses.
 */
package sdk.core;

import flipboard.app.R;

/** The conversation module's drawable resources (R.drawable values). */
public final class ResDrawable {
    public static final int hs__network_error = R.drawable.hs__network_error;
}
