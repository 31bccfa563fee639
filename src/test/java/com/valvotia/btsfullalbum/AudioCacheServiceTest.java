/*
 * Tests AudioCacheService end to end. Downloads hit a local HTTP server whose responses are fixed,
 * missing or deliberately stalled, while deliverStarts routes every start intent the app issues to
 * one live instance per helper service. runUntil acts as the test's clock: it repeatedly delivers
 * starts, sleeps so real worker threads progress, and advances the main looper so posted work and
 * local broadcasts run, stopping once a condition holds. Local broadcasts land in a list that
 * received searches by action and extra. The cache maps are set through static calls, so tearDown
 * clears them, and the restart test clears them by hand to mimic a fresh process.
 */
package com.valvotia.btsfullalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * AudioCacheService driven as the screens drive it (intents and the bound service), with its
 * downloads served by an HTTP server on 127.0.0.1. The services it starts are delivered to one
 * instance per class, as the system would; their worker threads run for real.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix that every action, extra and broadcast name built below starts with.
     */
    private static final String P = "com.example.btsfullalbum.";
    /**
     * Body of every /track response; a stored file must match it byte for byte.
     */
    private static final byte[] BODY = "not really audio, but bytes to keep".getBytes();

    /**
     * Per-test folder that setUp installs as java.io.tmpdir; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reaches zero once the /slow handler has written its first half, which tells a test the
     * download is mid-body.
     */
    private final CountDownLatch inBody = new CountDownLatch(1);
    /**
     * Holds the /slow handler before its second half until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Live services keyed by class name; deliverStarts reuses an entry instead of building a
     * second instance, and tearDown destroys each one.
     */
    private final Map<String, Service> running = new HashMap<>();
    /**
     * Start intents for services outside the four that deliverStarts builds, such as the autoplay
     * start for AudioService, kept for assertions rather than run.
     */
    private final List<Intent> others = new ArrayList<>();
    /**
     * Cache broadcasts in arrival order; the receiver adds to it while runUntil idles the main
     * looper.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private String tmpdir;
    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService service;
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Android points java.io.tmpdir at the app's cache directory.
        tmpdir = System.getProperty("java.io.tmpdir");
        // The old value is kept in tmpdir and restored in tearDown, since the property is global
        // to the JVM.
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        // Port 0 lets the system pick a free port, which is read back below to form base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool gives each exchange its own thread, so the stalled /slow handler cannot
        // hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track", ex -> send(ex, 200, BODY, false));
        server.createContext("/missing", ex -> send(ex, 404, BODY, false));
        // 100000 zero bytes, so the first 50000 are written before the handler waits.
        server.createContext("/slow", ex -> send(ex, 200, new byte[100000], true));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Listing CATEGORY_DEFAULT lets broadcasts that carry that category match; a category the
        // filter lacks makes a broadcast miss.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Every test begins with the cache service created and bound, as a screen would leave it.
        service = startCacheService();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Each service's onDestroy runs before the next test.
        for (Service s : running.values()) {
            s.onDestroy();
        }
        // Frees a /slow handler that is still waiting, so its thread can finish instead of staying
        // blocked.
        release.countDown();
        server.stop(0);
        // The cache maps are set through static calls and outlive the service instances, so both
        // files' entries are cleared for the next test.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Audio466760_cache.dat", null);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    // Serves the body; a slow answer sends its first part, then waits for the test.
    private void send(HttpExchange ex, int code, byte[] body, boolean slow) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
        // The length is fixed in the headers, so a stalled /slow body stays incomplete to the
        // client until the second half is written; a 404 still sends the body.
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            // For /slow, half is 50000: bytes 0 to 49999 go out, the handler waits, then bytes
            // 50000 to 99999 follow; otherwise the second write is empty.
            int half = slow ? body.length / 2 : body.length;
            out.write(body, 0, half);
            // The flush puts the first half on the wire before inBody signals the test.
            out.flush();
            if (slow) {
                inBody.countDown();
                release.await();
            }
            out.write(body, half, body.length - half);
        } catch (InterruptedException e) {
            // An interrupted wait is rethrown as an IOException, the checked exception the handler
            // is allowed to throw.
            throw new IOException(e);
        }
    }

    private AudioCacheService startCacheService() {
        AudioCacheService s = Robolectric.buildService(AudioCacheService.class).create().get();
        // Registered before binding, so deliverStarts hands later cache intents to this instance
        // rather than creating another.
        running.put(AudioCacheService.class.getName(), s);
        // The screens bind and take the service from the binder.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder =
                (ServiceBinder<AudioCacheService>) s.onBind(new Intent(app, AudioCacheService.class));
        // Tests call the service through the instance the binder holds, the same path the screens
        // use.
        return binder.service.get();
    }

    /** Delivers each service start the app asked for to that service's running instance. */
    private void deliverStarts() {
        Intent intent;
        // Drains Robolectric's record of startService calls, including those made by sent
        // PendingIntents, in the order they were made.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // An intent without a component gets an empty name, matches no service and ends up in
            // others.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            Service s = running.get(name);
            if (s == null) {
                Class<? extends Service> type = null;
                for (Class<? extends Service> c : new Class[] {FileDownloader.class,
                        AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class}) {
                    if (c.getName().equals(name)) {
                        type = c;
                    }
                }
                // Starts for any other service, such as AudioService, are recorded and not run.
                if (type == null) {
                    others.add(intent);
                    continue;
                }
                // The first start of a helper builds and creates it with that intent; later starts
                // reuse the instance.
                s = Robolectric.buildService(type, intent).create().get();
                running.put(name, s);
            }
            // Each delivery gets a new, increasing start id, counted across all services.
            s.onStartCommand(intent, 0, ++startId);
        }
    }

    private void runUntil(Callable<Boolean> done) throws Exception {
        // With 2000 rounds and a 2 ms sleep in each, worker threads get at least four seconds
        // before the test fails.
        for (int i = 0; i < 2000; i++) {
            deliverStarts();
            // The sleep lets real download threads and the HTTP server make progress between
            // looper passes.
            Thread.sleep(2);
            // Advances the main looper's clock by 10 ms and runs what is due, which delivers
            // posted results and local broadcasts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The condition is checked after each round, so starts queued during the last pass are
            // delivered on the next one.
            if (done.call()) {
                return;
            }
        }
        fail("timed out");
    }

    private Intent received(String name, String extra, String value) {
        for (Intent intent : broadcasts) {
            // Returns the first broadcast whose action and string extra both match, or null if
            // none has arrived.
            if ((P + "AudioCache.broadcast." + name).equals(intent.getAction())
                    && value.equals(intent.getStringExtra(P + "extra." + extra))) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Returns only after the DOWNLOADED broadcast for this uri, so the file and its entry are in
     * place.
     */
    private void download(AudioCacheService s, String uri) throws Exception {
        s.downloadFile(uri);
        runUntil(() -> received("DOWNLOADED", "FROM_URI", uri) != null);
    }

    @Test
    public void downloadIntentStoresFileAndFiresAutoplayIntent() throws Exception {
        String uri = base + "/track";
        PendingIntent play = PendingIntent.getService(app, 1,
                new Intent(P + "AudioService.action.PLAY").setClassName(app,
                        "com.valvotia.btsfullalbum.AudioService"), PendingIntent.FLAG_IMMUTABLE);
        // Goes through the start queue like a screen's intent; deliverStarts hands it to the bound
        // instance registered in setUp.
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app,
                AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play));
        runUntil(() -> received("DOWNLOADED", "FROM_URI", uri) != null);

        // One more pass delivers the autoplay start sent after the DOWNLOADED broadcast; it lands
        // in others because AudioService is not built here.
        deliverStarts();
        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertArrayEquals(BODY, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertEquals(P + "AudioService.action.PLAY", others.get(0).getAction());
        // The download notification was shown and went with the last download.
        assertEquals(R.id.audio_download_notification,
                shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        // A second request for the stored file downloads nothing and shows no notification.
        assertTrue(service.downloadFile(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = base + "/slow";
        service.downloadFile(uri);
        // Waits until the server has sent half the body, so the cancel reaches a download in
        // progress.
        runUntil(() -> inBody.getCount() == 0);
        service.cancelDownload(uri);
        // Delivers any start the cancel issued before the stalled server is freed.
        deliverStarts();
        // Lets the server finish the body so the download thread can end; the entry must then
        // settle at CANCELLED.
        release.countDown();
        runUntil(() -> service.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);

        assertFalse(service.isDownloaded(uri));
        // The partial file must not be left behind.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteIntentRemovesFileAndResetsEntry() throws Exception {
        String uri = base + "/track";
        download(service, uri);
        File file = new File(service.getFilePath(uri));
        // A stored file is deleted offline too.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        app.startService(new Intent(P + "AudioCache.action.DELETE", null, app,
                AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
        runUntil(() -> received("DELETED", "FROM_URI", uri) != null);

        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        // The entry stays in the cache, back at READY, rather than being dropped.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void failedDownloadReachesErrorBroadcast() throws Exception {
        String uri = base + "/missing";
        service.downloadFile(uri);
        // On a 404, ERROR is the first broadcast, with the uri under FILE and the status in the
        // message.
        runUntil(() -> !broadcasts.isEmpty());

        Intent error = broadcasts.get(0);
        assertEquals(P + "AudioCache.broadcast.ERROR", error.getAction());
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void downloadsMadeBeforeTheFirstFileIsSetStayInIt() throws Exception {
        String uri = base + "/track";
        download(service, uri);
        service.setCurrentFile("audio_cache.dat");
        // Waits until every start caused by setting the file has been delivered, then checks that
        // the earlier download is still recorded.
        runUntil(() -> shadowOf(app).peekNextStartedService() == null);
        assertTrue(service.isDownloaded(uri));
    }

    @Test
    public void cacheIndexIsSavedLoadedAfterRestartAndMerged() throws Exception {
        // The query strings make two distinct URIs that the single /track handler serves.
        String screenUri = base + "/track?screen";
        String indexUri = base + "/track?index";
        // A screen's own cache file, then the shared index; each download saves its file.
        service.setCurrentFile("Audio466760_cache.dat");
        download(service, screenUri);
        runUntil(() -> received("SAVED", "FILENAME", "Audio466760_cache.dat") != null);
        // Old SAVED broadcasts are dropped, so the next wait sees one sent after the switch.
        broadcasts.clear();
        service.setCurrentFile("audio_cache.dat");
        // Switching to the shared index saves the screen's file once more.
        runUntil(() -> received("SAVED", "FILENAME", "Audio466760_cache.dat") != null);
        download(service, indexUri);
        // The index itself must then be saved with the second download in it.
        runUntil(() -> received("SAVED", "FILENAME", "audio_cache.dat") != null);

        // A new process: the service starts again with nothing in memory.
        running.remove(AudioCacheService.class.getName()).onDestroy();
        // Only the cache service is destroyed and forgotten. Clearing both static maps leaves the
        // restarted service nothing but what is on disk.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Audio466760_cache.dat", null);
        AudioCacheService restarted = startCacheService();
        restarted.setCurrentFile("audio_cache.dat");
        // The index loads from disk; the screen's download is absent because it was recorded only
        // in the screen's file.
        runUntil(() -> restarted.isCached(indexUri));
        assertTrue(restarted.isDownloaded(indexUri));
        assertFalse(restarted.isCached(screenUri));

        // getFileStreamPath gives the path in the app's private files directory where the screen's
        // cache file was saved.
        File screenFile = app.getFileStreamPath("Audio466760_cache.dat");
        restarted.mergeCache("Audio466760_cache.dat");
        // Merging must bring the screen's entries into the current map and then delete the
        // screen's file.
        runUntil(() -> restarted.isCached(screenUri) && !screenFile.exists());
        assertTrue(restarted.isDownloaded(screenUri));
        assertTrue(restarted.isDownloaded(indexUri));
        // The merged entry still points at the audio file that was downloaded before the restart.
        assertTrue(new File(restarted.getFilePath(screenUri)).exists());
    }
}
