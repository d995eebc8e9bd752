/*
 * Theme lookups for colours and resource ids. getThemeStyle sorts a style into light or dark
 * content by how bright its primary text colour is, and its result is the input getColorFromTheme
 * and tintColor expect for choosing content colours.
 */
package com.IxneNo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

/**
 * Reads colours and styles from the app's theme.
 */
public final class ThemeUtils {

    /** A style with dark content (text, icons) on a light background. */
    public static final int STYLE_LIGHT = 0;
    /** A style with light content (text, icons) on a dark background. */
    public static final int STYLE_DARK = 1;

    private ThemeUtils() {
    }

    /**
     * Returns the colour a theme attribute holds in the context's theme, 0 if it holds none.
     */
    public static int getThemeColor(Context context, int attr) {
        // A one-element attribute array, so index 0 is attr. recycle returns the TypedArray for
        // reuse, so it must not be touched afterwards.
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * Returns the resource id a theme attribute refers to in the context's theme (for example the
     * style named by R.attr.toolbar_theme), 0 if it refers to none.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * Returns whether a style (such as a toolbar theme overlay) puts light or dark content on its
     * background: {@link #STYLE_DARK} when its android:textColorPrimary is a light colour,
     * {@link #STYLE_LIGHT} otherwise.
     */
    public static int getThemeStyle(Context context, int themeResId) {
        // Reads from the given style resource itself rather than from the context's current theme.
        TypedArray a = context.obtainStyledAttributes(themeResId,
            new int[] {android.R.attr.textColorPrimary});
        // A style with no textColorPrimary falls back to black, with luminance 0, and so counts as
        // STYLE_LIGHT.
        int textColor = a.getColor(0, Color.BLACK);
        a.recycle();
        // White text has luminance 1 and gives STYLE_DARK; black has 0 and gives STYLE_LIGHT.
        return ColorUtils.calculateLuminance(textColor) > 0.5 ? STYLE_DARK : STYLE_LIGHT;
    }

    /**
     * Returns the content colour for a style from {@link #getThemeStyle}: near-white on a dark
     * style, near-black on a light one.
     */
    public static int getColorFromTheme(int style) {
        // ARGB values whose alpha byte is 0xdf (white) or 0xde (black).
        return style == STYLE_DARK ? 0xdfffffff : 0xde000000;
    }

    /**
     * Returns the colour dimmed for secondary content (idle icons) against a style from
     * {@link #getThemeStyle}: 70% opaque on a dark style, 54% on a light one.
     */
    public static int tintColor(int style, int color) {
        // Replaces any alpha the colour already has and keeps its RGB. For example, 0xdfffffff on
        // STYLE_DARK gives 0xb3ffffff.
        return ColorUtils.setAlphaComponent(color, style == STYLE_DARK ? 0xb3 : 0x8a);
    }
}
