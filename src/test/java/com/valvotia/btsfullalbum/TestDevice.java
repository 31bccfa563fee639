/*
 * Stands in for a device so the app's screens can be opened and driven in Robolectric tests. The
 * constructor creates AudioService and AudioCacheService once and registers their binders. create
 * records every service it makes in running, so service() and run() later reach those same
 * instances. openAlbum, rotate and turnAPausedScreenAndAPendingLookup keep the current activity in
 * screen, which rotate and rows read, so a screen must be opened first. run drains the main looper
 * and the started-service queue in turns, runUntil repeats that while real time passes for other
 * threads, and serve lazily starts one local HTTP server that stop shuts down.
 */
package com.valvotia.btsfullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.widget.AdapterView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

/**
 * The device as the app's screens need it under Robolectric: the app's bound services created
 * and their binders handed to bindService, started services run when the app starts them,
 * the main looper run, and web files served on 127.0.0.1 (a download runs on the downloader's
 * own thread: wait for it with runUntil). Shared by the screens' tests.
 */
final class TestDevice {
  static final String APP = "com.example.btsfullalbum";

  final Application app = RuntimeEnvironment.getApplication();
  private final ShadowApplication shadowApp = shadowOf(app);
  /**
   * Keyed by service class, so each class has one instance, and run starts commands on that
   * instance instead of making another.
   */
  private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
  /** The album screen openAlbum opened last. */
  ActivityController<? extends Activity> screen;
  private HttpServer server;
  /**
   * Incremented before each startCommand, so every start the device delivers gets a new id,
   * beginning at 1.
   */
  private int startId;

  /** The screens bind AudioService (by its actions) and AudioCacheService (by its class). */
  TestDevice() {
    // The player and tags reader know an opened asset by its offset ("fd@3277"): JDK 17 keeps a
    // FileDescriptor's number from Robolectric's default key.
    DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
    // The binders come from onBind on the instances create keeps, so a screen that binds talks to
    // the same objects that service() returns and run() starts.
    shadowApp.setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioService.class),
        create(AudioService.class, new Intent(app, AudioService.class)).onBind(null));
    final Intent cache = new Intent(app, AudioCacheService.class);
    shadowApp.setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
        create(AudioCacheService.class, cache).onBind(cache));
  }

  private Service create(final Class<? extends Service> type, final Intent intent) {
    final ServiceController<? extends Service> controller =
        Robolectric.buildService(type, intent).create();
    running.put(type, controller);
    return controller.get();
  }

  @SuppressWarnings("unchecked")
  <T extends Service> T service(final Class<T> type) {
    return (T) running.get(type).get();
  }

  /**
   * Opens an album from the home screen as a user would, and lets it settle.
   */
  @SuppressWarnings("unchecked")
  <T extends Activity> T openAlbum(final String album) throws Exception {
    // Opens a new launcher activity and clicks every row whose activity_000_children entry ends
    // with a dot and the album name; for Audio466760 that is an entry ending in .Audio466760. The
    // row index equals the array index.
    final Activity home = StartApp.launch();
    final String[] children = home.getResources().getStringArray(R.array.activity_000_children);
    for (int i = 0; i < children.length; i++) {
      if (children[i].endsWith("." + album)) {
        shadowOf((AdapterView<?>) home.findViewById(R.id.albums)).performItemClick(i);
      }
    }
    // The click only records the started intent with the shadow. The album activity is built here
    // from that intent's class and intent, so it gets the same extras a real start would.
    final Intent intent = shadowOf(home).getNextStartedActivity();
    screen = Robolectric.buildActivity(
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
        .setup();
    // Lets the services the new screen started during setup do their work before the screen is
    // returned.
    run();
    return (T) screen.get();
  }

  /**
   * Turns the screen as a device does: it stops and goes, and a new one starts from its intent and
   * saved state. The ids name its managed dialogs that show, which a device keeps in that state too.
   */
  @SuppressWarnings("unchecked")
  <T extends Activity> T rotate(final int... dialogs) {
    final Bundle state = new Bundle();
    // Pause then saveInstanceState follows the order of a device recreating an activity. The
    // managed-dialog keys below go into the same bundle, so the new activity's restore shows those
    // dialogs again.
    screen.pause().saveInstanceState(state);
    final Bundle shown = new Bundle();
    shown.putIntArray("android:savedDialogIds", dialogs);
    for (final int id : dialogs) {
      // Every id is given the saved state of the latest dialog ShadowDialog knows.
      shown.putBundle("android:dialog_" + id, ShadowDialog.getLatestDialog().onSaveInstanceState());
    }
    state.putBundle("android:savedDialogs", shown);
    screen.stop().destroy();
    // The new controller reuses the old activity's class and intent and runs setup with the saved
    // state, so the restore sees it. screen then points at the new activity.
    screen = Robolectric.buildActivity(screen.get().getClass(), screen.get().getIntent()).setup(state);
    return (T) screen.get();
  }

  /**
   * Turns an album screen as a user may: started with its second track to play, which the user
   * pauses, it is turned while its manager loads (it shows the list the manager holds, and the
   * track stays paused), then while its first row's asset lookup runs, before its list is loaded
   * again (the new screen goes on with the lookup).
   * @return the screen last made, its info dialog showing.
   */
  @SuppressWarnings("unchecked")
  <T extends Activity> T turnAPausedScreenAndAPendingLookup(final String album) throws Exception {
    // The album name is taken as a class in AudioService's package. AutoPlayTrack 1 must start the
    // track titled Track 2, as the assertion checks.
    screen = Robolectric.buildActivity(Class.forName(AudioService.class.getPackage().getName() + "."
        + album).asSubclass(Activity.class), new Intent().putExtra("AutoPlayTrack", 1)).setup();
    run();
    final AudioService player = service(AudioService.class);
    assertEquals("Track 2", player.getCurrentItem().title);
    screen.get().findViewById(R.id.pause).performClick();
    run();
    final int rows = rows();
    // With the manager marked LOADING before the turn, the new screen sees a load in progress. The
    // unchanged row count shows it displays the list already held rather than an empty one.
    managerStatus(album, "LOADING");
    rotate();
    assertEquals(rows, rows());
    run();
    assertTrue(player.isPaused());
    managerStatus(album, "FRESH");
    // Selecting a context item with group 6 and item id 0 starts the lookup. rotate(3) keeps
    // dialog 3 showing across the turn, and runUntil waits for the latest dialog to have a
    // title_text view.
    final RoboMenuItem info = new RoboMenuItem(0);
    info.setGroupId(6);
    screen.get().onContextItemSelected(info);
    rotate(3);
    runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    return (T) screen.get();
  }

  private int rows() {
    return ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter().getItemCount();
  }

  /** Sets the status an album's playlist manager keeps, as it does while it works. */
  void managerStatus(final String album, final String status) {
    app.getSharedPreferences(APP + "." + album + ".PlaylistManager", Context.MODE_PRIVATE).edit()
        .putString("STATUS", status).commit();
  }

  /**
   * Runs the main looper and every service the app started, until nothing is left to do.
   */
  void run() throws Exception {
    // Each round idles the main looper, then delivers one started-service intent, and returns once
    // the queue is empty. After 100 rounds it returns even with work left, so services that keep
    // starting each other cannot loop forever.
    for (int round = 0; round < 100; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      final Intent intent = shadowApp.getNextStartedService();
      if (intent == null) {
        return;
      }
      if (intent.getAction() == null
          && AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
        // Robolectric lists bindService's intents as started too; the screens start
        // AudioCacheService only with an action, so this one was only bound. (AudioCacheService
        // itself starts its downloader, loader and saver without one.)
        continue;
      }
      final Class<?> type = Class.forName(intent.getComponent().getClassName());
      // FileDownloader's requests run on its own worker thread, as on a device: a CANCEL reaches
      // the running instance (its onStartCommand) while a download is still under way.
      if (IntentService.class.isAssignableFrom(type) && type != FileDownloader.class) {
        Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create()
            .handleIntent();
      } else {
        // Ordinary services and FileDownloader keep one instance across starts: it is created on
        // the first start, and each intent then reaches onStartCommand with flags 0 and the next
        // start id.
        if (!running.containsKey(type)) {
          create(type.asSubclass(Service.class), intent);
        }
        running.get(type).withIntent(intent).startCommand(0, ++startId);
      }
    }
  }

  /**
   * Runs the device until the condition holds (background tasks finish on their threads).
   */
  void runUntil(final Callable<Boolean> condition) throws Exception {
    // Polls for up to 10 seconds of wall time, checking the condition first after one run. Each
    // later pass sleeps 20 ms for other threads, advances the main looper's clock 20 ms so delayed
    // messages come due, and runs the device again.
    final long end = System.currentTimeMillis() + 10000;
    run();
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      run();
    }
  }

  /**
   * Serves body at path on 127.0.0.1.
   * @return the address of path.
   */
  String serve(final String path, final String type, final byte[] body) throws IOException {
    if (server == null) {
      // Port 0 lets the system choose a free port. The server starts once and later calls only add
      // contexts, so one port serves every path.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.start();
    }
    // Each request matching path by HttpServer's prefix rule gets status 200 with the given type
    // and the whole body. Registering the same path twice makes createContext throw
    // IllegalArgumentException.
    server.createContext(path, exchange -> {
      exchange.getResponseHeaders().add("Content-Type", type);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    // The port in the returned address is the one the system chose, read back from the bound
    // server.
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  void stop() {
    if (server != null) {
      // stop(0) shuts the server down without waiting for exchanges still in progress.
      server.stop(0);
    }
  }
}
