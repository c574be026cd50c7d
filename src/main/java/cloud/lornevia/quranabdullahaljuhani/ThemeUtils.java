/*
 * Static helpers for reading the current theme: the resource id of an attribute, a context wrapped
 * in another theme, and the primary text color.
 */
package cloud.lornevia.quranabdullahaljuhani;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values of the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id that the theme gives the attribute, 0 when none.
     */
    public static int getThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Gives 0 when the theme lacks the attribute, and also when the attribute holds a plain
        // value instead of a resource reference.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context wrapWithTheme(Context context, int themeResId) {
        // A themeResId of 0, as getThemeResource returns when nothing is found, gives a wrapper
        // with no theme applied.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text color, black when it has none.
     */
    public static int getTextColor(Context context) {
        // The array has one entry, so index 0 below reads textColorPrimary.
        TypedArray array = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = array.getColor(0, Color.BLACK);
        // Recycling returns the array to the shared pool, so it has to come after getColor, and
        // the array must not be read afterwards.
        array.recycle();
        return color;
    }
}
