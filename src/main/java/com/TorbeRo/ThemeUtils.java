/*
 * Static helpers over the context's theme: resolving an attribute to its resource id, wrapping a
 * context in another theme, and reading a colour attribute through obtainStyledAttributes. Each
 * colour reader recycles the TypedArray once the value is taken.
 */
package com.TorbeRo;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and themes from theme attributes. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** Returns the theme resource an attribute points at, 0 when it is not set. */
    static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references from one attribute to the next until a resource is
        // reached.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** The colour of icons in this theme. */
    static int getIconColor(Context context) {
        return getColor(context, R.attr.colorControlNormal);
    }

    /** The colour of secondary icons in this theme, or the default when it has none. */
    static int getSecondaryIconColor(Context context, int defaultColor) {
        TypedArray array = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        int color = array.getColor(0, defaultColor);
        array.recycle();
        return color;
    }

    static int getColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        // An attribute the theme doesn't define gives 0, which is fully transparent black.
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }
}
