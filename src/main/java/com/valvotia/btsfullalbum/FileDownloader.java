/*
 * Downloads files on the IntentService worker thread, one queued request at a time, and reports
 * each step as a local broadcast whose action is the broadcast prefix plus the step name. Cancels
 * take a different path: onStartCommand runs on the main thread as the intent arrives and records
 * the cancel time per uri in a concurrent map. The worker checks that map before connecting and
 * after every read, and a request counts as cancelled when a cancel for its uri is at least as
 * recent as its own timestamp.
 */
package com.valvotia.btsfullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a uri to a file, one request at a time, and reports DOWNLOADING, PROGRESS and then
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts. Each broadcast carries the request's
 * extras. A CANCEL request stops downloads of its uri that were requested before it.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.example.btsfullalbum.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";

    // Time of the latest CANCEL for each uri. Written on the main thread, read by the worker.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must act now, not after the download it cancels; it is still queued so
        // IntentService stops itself as usual.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // A cancel with no timestamp is stored as Long.MAX_VALUE, so it matches every
                // request for that uri, later ones too, until another cancel for the uri replaces
                // it.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // For example, a request stamped 1000 and a cancel stamped 1500 give true, while a new
        // request stamped 2000 gives false. A request with no timestamp counts as 0 and so loses
        // to any cancel.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void broadcast(Intent request, String name, String extra, String value) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, including uri, path and timestamp, so receivers can
        // tell which download the broadcast is about.
        intent.putExtras(request);
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancel intents were already acted on in onStartCommand and only pass through the queue
        // here; a null intent is ignored.
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        if (fromUri == null || toPath == null) {
            return;
        }
        // Checked only after the null checks above, because the concurrent map does not accept a
        // null key.
        if (isCancelled(request)) {
            broadcast(request, "CANCELLED", null, null);
            return;
        }
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // A non-200 response becomes an IOException, so it takes the ERROR path below.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                    request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String bad : unacceptable) {
                    // Prefix match: an entry "text/html" rejects a content type of "text/html;
                    // charset=UTF-8".
                    if (type.startsWith(bad)) {
                        throw new IOException("Unacceptable type " + type + " " + fromUri);
                    }
                }
            }
            broadcast(request, "DOWNLOADING", null, null);
            // -1 when the server gives no length; receivers get that value as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // Checked after each read of up to 16 KB, so a cancel stops the download
                    // within one buffer, and the chunk just read is not written.
                    if (isCancelled(request)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // At most four progress broadcasts a second.
                    if (now - lastProgress >= 250) {
                        lastProgress = now;
                        Intent progress = new Intent(BROADCAST + "PROGRESS");
                        progress.addCategory(Intent.CATEGORY_DEFAULT);
                        progress.putExtras(request);
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // The partial file is removed before CANCELLED is sent.
                file.delete();
                broadcast(request, "CANCELLED", null, null);
            } else {
                broadcast(request, "DOWNLOADED", null, null);
            }
        } catch (IOException ex) {
            // Also reached after a partial write, so no incomplete file is left; the message sent
            // is the exception's toString().
            file.delete();
            broadcast(request, "ERROR", PREFIX + "extra.ERROR_MESSAGE", ex.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
