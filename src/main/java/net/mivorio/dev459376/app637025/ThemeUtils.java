/*
 * Small static helpers for the screens' colours. They resolve a theme attribute to a resource id,
 * read colorPrimary from a style laid over the current theme, and pick black or white text for a
 * background by its weighted brightness.
 */
package net.mivorio.dev459376.app637025;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the screens' themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource the context's theme gives attr, for example the style of R.attr.toolbar_theme;
     * 0 when the theme gives none.
     */
    public static int resolveAttr(final Context context, final int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, a reference chain is followed down to the final resource.
        // An unresolved attribute returns 0, which callers can test for.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The toolbar colour (colorPrimary) of the style themeRes laid over the context's theme.
     */
    public static int getThemeColor(final Context context, final int themeRes) {
        // A new Theme copied from the context's theme, so applyStyle never changes the theme the
        // context's own views use.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // force true lets the style's values replace those already set in the copy.
        theme.applyStyle(themeRes, true);
        TypedArray values = theme.obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        // Black is returned when the merged theme has no colorPrimary.
        int color = values.getColor(0, Color.BLACK);
        // The TypedArray is recycled only after the colour has been read from it.
        values.recycle();
        return color;
    }

    /**
     * Black or white, whichever reads better on color: white on a dark colour, black on a light
     * one.
     */
    public static int getContrastColor(final int color) {
        // Weighted sum of the channels, range 0 to 255. Pure red gives 0.299 × 255 ≈ 76.2, which
        // is 128 or less and so gets white; light grey (200, 200, 200) gives 200 and gets black.
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance > 128 ? Color.BLACK : Color.WHITE;
    }
}
