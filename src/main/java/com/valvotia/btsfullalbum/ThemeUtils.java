/*
 * Resolves attributes of a context's theme into resource ids and colours. Each lookup follows
 * references to the final value and returns 0 when the theme lacks the attribute.
 */
package com.valvotia.btsfullalbum;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours of the screens' themes, e.g. the toolbar theme's, for tinting the player
 * controls.
 */
public final class ThemeUtils {
  private ThemeUtils() {
  }

  /**
   * @param attr a theme attribute holding a reference, e.g. R.attr.toolbar_theme.
   * @return the resource the context's theme gives that attribute, or 0 when it gives none.
   */
  public static int getThemeRes(final Context context, final int attr) {
    final TypedValue value = new TypedValue();
    // The true argument resolves references, so resourceId names the final resource rather than an
    // intermediate attribute.
    if (context.getTheme().resolveAttribute(attr, value, true)) {
      return value.resourceId;
    }
    return 0;
  }

  /**
   * @return the context with the theme themeResId laid over its own.
   */
  public static Context resolveTheme(final Context context, final int themeResId) {
    return new ContextThemeWrapper(context, themeResId);
  }

  /**
   * @return the colorPrimary of the context's theme.
   */
  public static int getPrimaryColor(final Context context) {
    return getAttrColor(context, R.attr.colorPrimary);
  }

  /**
   * @return activeColor faded by the theme's disabled alpha, the colour of an inactive control.
   */
  public static int getInactiveColor(final Context context, final int activeColor) {
    final TypedValue value = new TypedValue();
    // 0.5 is used when the theme gives no disabledAlpha.
    float alpha = 0.5f;
    if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)) {
      alpha = value.getFloat();
    }
    // Only the alpha changes. Example: an opaque colour (alpha 255) with disabledAlpha 0.3 gets
    // alpha round(76.5) = 77 and keeps its red, green and blue.
    return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor),
        Color.green(activeColor), Color.blue(activeColor));
  }

  /**
   * @param attr a colour attribute, e.g. R.attr.colorPrimary.
   * @return the colour the context's theme gives that attribute, or 0 when it gives none.
   */
  public static int getAttrColor(final Context context, final int attr) {
    final TypedValue value = new TypedValue();
    if (!context.getTheme().resolveAttribute(attr, value, true)) {
      return 0;
    }
    // A colour stored inline in the theme comes back in data. Anything else is treated as a
    // resource reference.
    if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT
        && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
      return value.data;
    }
    // A colour state list: its default colour.
    return context.getResources().getColor(value.resourceId);
  }
}
