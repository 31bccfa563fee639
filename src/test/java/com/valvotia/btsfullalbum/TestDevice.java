package com.valvotia.btsfullalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The device as the app's screens need it under Robolectric: the app's bound services created
 * and their binders handed to bindService, started services run when the app starts them,
 * the main looper run, and web files served on 127.0.0.1. Shared by the screens' tests.
 */
final class TestDevice {
  static final String APP = "com.example.btsfullalbum";

  final Application app = RuntimeEnvironment.getApplication();
  private final ShadowApplication shadowApp = shadowOf(app);
  private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
  private HttpServer server;
  private int startId;

  /**
   * The screens bind AudioService, and AudioCacheService by its START intent; the other services
   * run when started.
   */
  TestDevice() {
    shadowApp.setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioService.class),
        create(AudioService.class, new Intent(app, AudioService.class)).onBind(null));
    shadowApp.setComponentNameAndServiceForBindServiceForIntent(
        new Intent(APP + ".AudioCache.action.START", null, app, AudioCacheService.class),
        new ComponentName(app, AudioCacheService.class),
        create(AudioCacheService.class, new Intent(app, AudioCacheService.class)).onBind(null));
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
    final Activity home = StartApp.launch();
    final String[] children = home.getResources().getStringArray(R.array.activity_000_children);
    for (int i = 0; i < children.length; i++) {
      if (children[i].endsWith("." + album)) {
        shadowOf((AdapterView<?>) home.findViewById(R.id.albums)).performItemClick(i);
      }
    }
    final Intent intent = shadowOf(home).getNextStartedActivity();
    final T screen = (T) Robolectric.buildActivity(
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
        .setup().get();
    run();
    return screen;
  }

  /**
   * Runs the main looper and every service the app started, until nothing is left to do.
   */
  void run() throws Exception {
    for (int round = 0; round < 100; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      final Intent intent = shadowApp.getNextStartedService();
      if (intent == null) {
        return;
      }
      final Class<?> type = Class.forName(intent.getComponent().getClassName());
      if (IntentService.class.isAssignableFrom(type)) {
        Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create()
            .handleIntent();
      } else {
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
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.start();
    }
    server.createContext(path, exchange -> {
      exchange.getResponseHeaders().add("Content-Type", type);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  void stop() {
    if (server != null) {
      server.stop(0);
    }
  }
}
