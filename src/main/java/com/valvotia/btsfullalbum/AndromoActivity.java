package com.valvotia.btsfullalbum;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The base class of every screen: a toolbar as the action bar above the screen's own layout, its
 * title, and up navigation to the parent screen that getParentClassNamesArray names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /**
   * Tells whether a screen can navigate up to its parent.
   */
  public static class ParentChecker {
    /**
     * @param activity the screen.
     * @param style the screen's navigation style; only "material" shows the up arrow.
     * @return true when the style shows the up arrow and the first parent class exists.
     */
    public boolean isReachable(final AndromoActivity activity, final String style) {
      return "material".equals(style) && activity.getParentClass() != null;
    }
  }

  private Toolbar toolbar;

  /**
   * Sets the screen's own layout, by calling setContentView(int).
   */
  protected abstract void setContentView();

  /**
   * @return the class names of the screens that this one navigates up to, the first one used.
   */
  public abstract String[] getParentClassNamesArray();

  protected boolean isParentReachable() {
    return false;
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * @return true for a screen that shows one item of a list: it always offers up navigation.
   */
  protected boolean isDetailActivity() {
    return false;
  }

  protected String getActivityTitleForAnalytics() {
    return String.valueOf(getTitle());
  }

  protected String getActivityTypeForAnalytics() {
    return getClass().getSimpleName();
  }

  /**
   * @return true when the screen colours the window itself; the base then leaves it alone.
   */
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Called once the toolbar is set up, with the colours taken from its artwork, or -1 when it
   * has none and the theme's colours stand.
   */
  protected void onToolbarSwatchReady(final int color, final int statusBarColor) {
  }

  /**
   * Called after the screen is shown, to fill its ad space.
   */
  public void onDelayedAdLoad() {
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    if (toolbar != null) {
      setSupportActionBar(toolbar);
      final ActionBar actionBar = getSupportActionBar();
      if (actionBar != null && (isDetailActivity() || isParentReachable())) {
        actionBar.setDisplayHomeAsUpEnabled(true);
      }
    }
    getWindow().getDecorView().post(new Runnable() {
      @Override
      public void run() {
        if (!isFinishing()) {
          onDelayedAdLoad();
        }
      }
    });
  }

  @Override
  protected void onPostCreate(final Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    if (toolbar != null) {
      onToolbarSwatchReady(-1, -1);
    }
  }

  /**
   * Puts the layout below the toolbar when the screen has one.
   */
  @Override
  public void setContentView(final int layoutResID) {
    if (!isToolbarEnabled()) {
      super.setContentView(layoutResID);
      return;
    }
    final LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    final TypedValue theme = new TypedValue();
    getTheme().resolveAttribute(R.attr.toolbar_theme, theme, true);
    toolbar = new Toolbar(new ContextThemeWrapper(this, theme.resourceId));
    toolbar.setId(R.id.toolbar);
    getTheme().resolveAttribute(R.attr.colorPrimary, theme, true);
    toolbar.setBackgroundColor(theme.data);
    root.addView(toolbar, LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    final View content = LayoutInflater.from(this).inflate(layoutResID, root, false);
    root.addView(content, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    super.setContentView(root);
  }

  protected void setToolbarTitle(final int titleRes) {
    setTitle(titleRes);
  }

  /**
   * The screens' shared part of onCreateOptionsMenu, after they have inflated their own items.
   * @param showDefaultItems unused: the base has no items of its own.
   */
  public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu,
                                     final boolean showDefaultItems) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      final Class<?> parent = getParentClass();
      if (parent != null) {
        final Intent intent = new Intent(this, parent);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
      }
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  Class<?> getParentClass() {
    final String[] names = getParentClassNamesArray();
    if (names == null || names.length == 0) {
      return null;
    }
    try {
      return Class.forName(names[0]);
    } catch (ClassNotFoundException e) {
      return null;
    }
  }
}
