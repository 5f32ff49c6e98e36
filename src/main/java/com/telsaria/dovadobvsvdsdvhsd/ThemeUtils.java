package com.telsaria.dovadobvsvdsdvhsd;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours and styles from the current theme, for the control bar.
 */
public class ThemeUtils {

    /** The colour a theme attribute (such as R.attr.colorPrimary) holds, 0 when unset.
     */
    public static int resolveColorAttribute(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /** The resource a theme attribute (such as R.attr.toolbar_theme) refers to, 0 when unset.
     */
    public static int resolveAttributeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** context with the style laid over its theme.
     */
    public static Context getThemedContext(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    /** The theme's primary text colour: the colour of "on" icons and labels.
     */
    public static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, a dimmer one for "off" indicators; fallback when unset.
     */
    public static int getSecondaryColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int defValue) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, defValue);
        a.recycle();
        return color;
    }
}
