/*
 * Resolves theme attributes. getResourceId returns the referenced resource id, or 0 when the
 * attribute does not resolve. readColor, which backs the colour getters, accepts a literal colour
 * or a colour resource and returns the fallback otherwise.
 */
package com.mivorio.dev614192.app679668;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme; -1 (or the given fallback) when unresolved.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copies the context's theme first, so the applied style only overrides the attributes it
        // sets. Passing force as true lets it replace values already present.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    static int getTextColor(Resources.Theme theme) {
        return readColor(theme, android.R.attr.textColorPrimary, -1);
    }

    static int getIndicatorColor(Resources.Theme theme, int fallback) {
        return readColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    static int resolveColor(Context context, int attr) {
        return readColor(context.getTheme(), attr, -1);
    }

    private static int readColor(Resources.Theme theme, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, true))
            return fallback;
        // A colour literal is returned as its ARGB int. A reference to a colour or selector
        // resource goes through getColorStateList and yields its default colour.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        if (value.resourceId != 0) {
            try {
                return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
            } catch (Resources.NotFoundException e) {
                return fallback;
            }
        }
        return fallback;
    }
}
