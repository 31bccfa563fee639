package com.valvotia.btsfullalbum;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN: the app's ad service is not rebuilt. This plain stand-in shows no ad: it hides the
 * screens' ad space and does nothing else.
 */
public final class AdManager {
  private AdManager() {
  }

  /**
   * Would load an ad into the screen's ad space; hides the space instead.
   */
  public static void loadInto(final Activity activity, final LinearLayout adLayout) {
    if (adLayout != null) {
      adLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Would resume the ads of a screen that comes back; does nothing.
   */
  public static void resume() {
  }
}
