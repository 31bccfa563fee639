package com.valvotia.btsfullalbum;

import android.content.Context;

/**
 * The screens' theme colour (the accent) and its name, which a share falls back to when nothing
 * plays.
 */
public final class AccentColorResolver {
  private AccentColorResolver() {
  }

  /**
   * @return the colorAccent of the context's theme.
   */
  public static int resolve(final Context context) {
    return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
  }

  /**
   * @return the colour's name, "#RRGGBB".
   */
  public static String resolveName(final Context context, final int color) {
    return String.format("#%06X", color & 0xFFFFFF);
  }
}
