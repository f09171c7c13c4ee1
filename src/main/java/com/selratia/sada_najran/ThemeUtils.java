package com.selratia.sada_najran;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Theme lookups: attributes to resource ids and colours, and the colours of a themed context. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource (e.g. a style) the theme gives the attribute, or 0 when it gives none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour (a toolbar theme's title colour). */
    public static int getPrimaryColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The base colour at the alpha of the theme's secondary text colour. */
    public static int getSecondaryColor(Context context, int baseColor) {
        int secondary = resolveColor(context, android.R.attr.textColorSecondary);
        return (Color.alpha(secondary) << 24) | (baseColor & 0x00FFFFFF);
    }

    /** The colour the theme gives the attribute (a colour list's default), or 0 when none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
