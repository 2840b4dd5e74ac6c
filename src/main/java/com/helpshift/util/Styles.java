/*
 * Colour helpers that resolve theme attributes to colours and apply them to views and drawables;
 * the tinting methods rely on getColor.
 */
package com.helpshift.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

/** Colours from the theme applied to the support screen's views and drawables. */
public final class Styles {
    public static void setGradientBackground(View view, int startColor, int endColor, GradientDrawable.Orientation orientation) {
        view.setBackground(new GradientDrawable(orientation, new int[]{startColor, endColor}));
    }

    /** Tints the drawable with the colour the theme attribute names. */
    public static void setColorFilter(Context context, Drawable drawable, int colorAttr) {
        // SRC_IN keeps the drawable's shape and alpha and replaces its colour.
        drawable.setColorFilter(getColor(context, colorAttr), PorterDuff.Mode.SRC_IN);
    }

    public static void setColoredImage(Context context, ImageView view, int drawableResId, int colorAttr) {
        // mutate() gives this drawable its own state, so tinting it leaves other uses of the same
        // resource unchanged.
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId).mutate();
        setColorFilter(context, drawable, colorAttr);
        view.setImageDrawable(drawable);
    }

    public static float dpToPx(Context context, float dp) {
        // applyDimension multiplies dp by the density; 12 dp at 3.0 gives 36 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getColor(Context context, int colorAttr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(colorAttr, value, true);
        // data is the resolved colour when the attribute is a colour.
        return value.data;
    }
}
