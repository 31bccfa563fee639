/*
 * Drives the app under Robolectric the way a person at the launcher would, and records what its
 * screens show. launch resolves the app's MAIN/LAUNCHER activity from the manifest and builds it
 * through its full lifecycle. start shows that home screen. Only when the album property is set
 * and non-empty does it hand the name to TestDevice.openAlbum, which launches its own home screen,
 * taps the entry and returns the album screen to show. show lays each screen out at a fixed 480 by
 * 800, writes it as a PNG under target, and prints every visible non-empty text in tree order.
 */
package com.valvotia.btsfullalbum;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, as the launcher would: saves a screenshot of the home
 * screen and prints its texts; with -Dalbum=Audio466760 (or another album) it then taps that
 * album's entry and does the same for the album's screen. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  /** Launches the activity that the manifest marks MAIN/LAUNCHER. */
  static Activity launch() {
    // setPackage limits the query to this app, so get(0) takes the first launcher activity the app
    // declares; with none declared, get(0) throws IndexOutOfBoundsException.
    final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
        .queryIntentActivities(main, 0).get(0);
    // Giving the intent the resolved component makes it an explicit launcher intent, and the built
    // activity receives that intent.
    main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    try {
      // setup() runs create, start, postCreate, resume and visible, so the returned activity has
      // already inflated its content.
      return Robolectric.buildActivity(
          Class.forName(info.activityInfo.name).asSubclass(Activity.class), main).setup().get();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  public void start() throws Exception {
    final Activity home = launch();
    show(home, "home");
    final String album = System.getProperty("album");
    if (album == null || album.isEmpty()) {
      return;
    }
    // The album opens from the home screen with the app's services running, as on a device.
    show(new TestDevice().openAlbum(album), album);
  }

  private static void show(final Activity activity, final String name) throws Exception {
    final View root = activity.getWindow().getDecorView();
    // Measuring with EXACTLY specs and then laying out by hand fixes the screenshot at 480 by 800,
    // whatever layout pass is pending. The bitmap has the same size, so draw covers it edge to
    // edge.
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 480, 800);
    final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    root.draw(new android.graphics.Canvas(bitmap));
    // The file is named after the screen, so home.png or, for album Audio466760, Audio466760.png.
    // The target directory must already exist, or FileOutputStream throws FileNotFoundException.
    final File file = new File("target", name + ".png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("== " + activity.getTitle() + " (screenshot " + file.getAbsolutePath() + ")");
    printTexts(root);
  }

  /**
   * Walks depth-first in child order, so texts print in view-tree order. isShown skips a TextView
   * hidden by its own visibility or an ancestor's, and empty texts are left out.
   */
  private static void printTexts(final View view) {
    if (view instanceof TextView && view.isShown()
        && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
