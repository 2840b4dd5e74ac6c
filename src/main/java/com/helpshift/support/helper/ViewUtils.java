/*
 * Theme and view helpers for the support screens: resolving theme attributes, setting image alpha,
 * tinting the send icon and detecting a tablet.
 */
package com.helpshift.support.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.ImageView;

import com.helpshift.util.Styles;

import sdk.core.ResAttr;

public final class ViewUtils {
    /** The resource the theme attribute points at. */
    public static int getResourceIdForAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs set to true follows references to the final value; resourceId is the id that
        // value came from, and 0 if there is none.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    public static int getIntForAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // data holds the raw resolved value, such as an ARGB int for a colour attribute.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    public static void setImageAlpha(ImageView view, int alpha) {
        view.setImageAlpha(alpha);
    }

    /** An enabled send icon takes the option colour; a disabled one keeps its own. */
    public static void tintSendIcon(Context context, Drawable icon, boolean enabled) {
        if (enabled) {
            Styles.setColorFilter(context, icon, ResAttr.hs__selectableOptionColor);
        } else {
            icon.clearColorFilter();
        }
    }

    public static boolean isTablet(Context context) {
        // The tablet line is a smallest width of 600 dp, the same one ScreenMode uses.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
