/*
 * Turns theme attributes into resource ids and ARGB colours. Every colour read goes through
 * getAttributeColor, which asks the given context's theme for one attribute. getThemeColor first
 * puts a theme resource over the context with a ContextThemeWrapper, so the attribute comes from
 * that theme. getForegroundColor and getDimmedColor expect a context that is already wrapped this
 * way. The class keeps no state.
 */
package com.cymelin.alghayte;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours of the player controls from the theme: the toolbar theme's foreground colour
 * for active controls, and the same colour dimmed by that theme's disabled alpha for inactive ones;
 * or, from the bar's colour, its contrast colour for active controls and a blend for inactive ones.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, or 0 when the theme doesn't set it. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference to another attribute is followed through to its final
        // value before the resource id is read.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static int getAttributeColor(Context context, int attr) {
        // The one-element array puts this attribute at index 0 of the result, resolved through the
        // context's theme.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        // Black is the fallback when the theme leaves the attribute unset.
        int color = values.getColor(0, Color.BLACK);
        // This returns the TypedArray to its pool, and it must not be read afterwards, which is
        // why the colour is copied out first.
        values.recycle();
        return color;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour, which its icons share. */
    public static int getForegroundColor(Context themedContext) {
        return getAttributeColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** The colour of a theme's bar, its colorPrimary. */
    public static int getThemeColor(Context context, int themeResId) {
        // The wrapper puts themeResId over the context's own theme, so colorPrimary is read from
        // that theme and not from the caller's.
        return getAttributeColor(getThemedContext(context, themeResId), R.attr.colorPrimary);
    }

    /** Black or white, whichever reads better on the colour. */
    public static int getContrastColor(int color) {
        // calculateLuminance runs from 0 for black to 1 for white on a linearised scale. Mid grey
        // #808080 comes out near 0.22, so it gets white, while pale colours above 0.5 get black.
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** Half way between the two colours, for inactive controls on the bar. */
    public static int blend(int barColor, int activeColor) {
        // Each channel, alpha included, is averaged. A black bar with white controls gives a grey
        // of about 127 in each colour channel.
        return ColorUtils.blendARGB(barColor, activeColor, 0.5f);
    }

    /**
     * Keeps the colour's RGB and scales its alpha by the theme's disabledAlpha, or by 0.5 when the
     * theme sets none. Opaque white at 0.5 gets alpha Math.round(127.5) = 128.
     */
    public static int getDimmedColor(Context themedContext, int color) {
        TypedArray values = themedContext.obtainStyledAttributes(
                new int[] {android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color),
                Color.green(color), Color.blue(color));
    }
}
