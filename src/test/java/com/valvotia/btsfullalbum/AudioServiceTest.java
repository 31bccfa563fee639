/*
 * Tests AudioService as the album screens use it. setUp creates and binds the service with a START
 * intent, play hands it the playlist through the binder, and send delivers action intents through
 * onStartCommand and then runs the main looper. ShadowMediaPlayer supplies four remote tracks of
 * LENGTH milliseconds, so advancing the looper clock moves playback, ends tracks or fires
 * scheduled errors. Every state, position, track and error broadcast is logged for the helpers to
 * read. The last tests send a play intent for a list the service lacks, which it answers by
 * sending the playlist manager's load intent.
 */
package com.valvotia.btsfullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService driven as the album screens drive it: bound with the START intent, handed a list
 * through the binder, then played by intents; the device's player is ShadowMediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the action, extra and broadcast names used here.
     */
    private static final String APP = "com.example.btsfullalbum";
    /**
     * Duration in ms of every fake track; idling this long plays a track to its end.
     */
    private static final int LENGTH = 10000;

    private final List<Intent> broadcasts = new ArrayList<>();
    private Application context;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private int startId;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // With no cached copies, the four remote tracks are streamed.
        AudioCacheService.putCache("audio_cache.dat", null);
        String[] files = new String[4];
        String[] titles = new String[4];
        for (int i = 0; i < 4; i++) {
            files[i] = "http://127.0.0.1/track" + i + ".mp3";
            titles[i] = "Track " + i;
            // Registers each URL with the fake player, LENGTH ms long and prepared without delay,
            // so Preparing turns to Playing within one idle.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new MediaInfo(LENGTH, 0));
        }
        playlist = new Playlist.PlaylistBuilder(context, "Test/list", "Test list")
                .addTracks(files, titles, new String[] {"", "", "", ""},
                        new String[] {"remote", "remote", "remote", "remote"})
                .build();
        IntentFilter filter = new IntentFilter(APP + ".broadcast.STATE_CHANGED");
        for (String action : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(APP + ".broadcast." + action);
        }
        // Listing CATEGORY_DEFAULT lets broadcasts that carry that category match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        Intent start = new Intent(APP + ".audio.action.START", null, context, AudioService.class);
        start.putExtra(APP + ".extra.PLAYER_TYPE", 0);
        // create runs onCreate with the START intent; the service is then bound rather than
        // started.
        controller = Robolectric.buildService(AudioService.class, start).create();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) controller.get().onBind(start);
        // Tests call the service directly through the instance the binder holds.
        service = binder.service.get();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index sends no TRACK_INDEX extra, for actions that act on the current track.
        if (trackIndex >= 0) {
            intent.putExtra(APP + ".extra.TRACK_INDEX", trackIndex);
        }
        // Runs onStartCommand with a new start id, then idles once so posted player callbacks and
        // broadcasts happen before the caller checks.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle(0);
    }

    private void play(int index) {
        // play sets the playlist every time, so a test that rebuilt playlist plays the new one;
        // the track comes from the index in the play intent.
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoStart(false);
        send(service.getPlayAction(), index);
    }

    private void idle(long millis) {
        // Advances the main looper clock, which the fake player follows, and runs what is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                // Collects the STATE extras of STATE_CHANGED broadcasts in arrival order, for
                // example [Preparing, Playing] after one play.
                states.add(intent.getStringExtra(APP + ".extra.STATE"));
            }
        }
        return states;
    }

    private String lastExtra(String action, String extra) {
        String value = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(APP + ".broadcast." + action)) {
                value = intent.getStringExtra(APP + ".extra." + extra);
            }
        }
        // The last matching broadcast wins, so after two errors the later message is returned;
        // null if none arrived.
        return value;
    }

    private int currentTrack() {
        // Index of the service's current item within the test's playlist.
        return playlist.indexOf(service.getCurrentItem());
    }

    @Test
    public void playsTheChosenTrack() {
        play(2);
        assertEquals("[Preparing, Playing]", states().toString());
        // Streaming is expected because the URLs are remote and no copy is cached.
        assertTrue(service.isPlaying() && service.hasCurrentTrack() && service.isStreaming());
        assertEquals(2, currentTrack());
        assertEquals("Track 2", lastExtra("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals("Track 2", service.getNowPlayingText());
        assertEquals(LENGTH, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
    }

    @Test
    public void pausesAndResumesWhereItWas() {
        play(1);
        // Plays for 3000 ms, so the paused position is at least 3000.
        idle(3000);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Three more seconds while paused must not move the position.
        idle(3000);
        int position = service.getCurrentPosition();
        // Resuming sends the current index back with the play action.
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());
        assertEquals(position, service.getCurrentPosition());
        assertTrue(position >= 3000);
    }

    @Test
    public void stops() {
        play(0);
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        // After a stop, the position reads -1 and no track is current.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    @Test
    public void seeks() {
        play(0);
        // The seek goes straight through the binder; idle(0) lets it finish, and the last
        // broadcast must then be POSITION_CHANGED with 6000.
        service.seekTo(6000);
        idle(0);
        assertEquals(6000, service.getCurrentPosition());
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(APP + ".broadcast.POSITION_CHANGED", last.getAction());
        assertEquals(6000, last.getIntExtra(APP + ".extra.SEEK_POSITION", -1));
    }

    @Test
    public void nextAndPreviousInOrder() {
        play(1);
        // Starting from 1, next gives 2 and two prevs reach 0.
        send(service.getNextAction(), -1);
        assertEquals(2, currentTrack());
        assertTrue(service.isPlaying());
        send(service.getPrevAction(), -1);
        send(service.getPrevAction(), -1);
        assertEquals(0, currentTrack());
        // Without repeat there is nothing before the first track.
        send(service.getPrevAction(), -1);
        assertEquals(0, currentTrack());
    }

    @Test
    public void nextAndPreviousShuffled() {
        // shuffle() fixes the order before play, so next and prev follow it instead of list order.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        play(0);
        List<Integer> visited = new ArrayList<>();
        visited.add(currentTrack());
        for (int i = 1; i < 4; i++) {
            send(service.getNextAction(), -1);
            visited.add(currentTrack());
        }
        // Four distinct indexes mean the three nexts visited every track once.
        assertEquals(4, new HashSet<>(visited).size());
        send(service.getPrevAction(), -1);
        // Prev returns to visited.get(2), the third track visited, which is one step back along
        // the shuffled order rather than the list order.
        assertEquals(visited.get(2).intValue(), currentTrack());
    }

    @Test
    public void advancesAtTrackEndByRepeatMode() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(3);
        // Idling one full LENGTH plays track 3 to its end; under ONE_TRACK it plays again.
        idle(LENGTH);
        assertEquals(3, currentTrack());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS, the end of track 3, the last one, wraps to track 0.
        idle(LENGTH);
        assertEquals(0, currentTrack());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF at the last track, the end stops playback and leaves track 3 current.
        play(3);
        idle(LENGTH);
        assertTrue(service.isStopped());
        assertEquals(3, currentTrack());
    }

    @Test
    public void playsAssetTracksAndCachedCopiesFromTheDevice() throws Exception {
        // The provider answers for any source, because the temp file and the asset are not
        // registered by URL.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(LENGTH, 0));
        File copy = File.createTempFile("track1", ".mp3");
        // Track 1 is marked downloaded at the temp file in a map installed as the shared cache, so
        // playback must use the file and isStreaming is false.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(playlist.getUri(1), copy.getPath());
        cache.setDownloaded(playlist.getUri(1), true);
        AudioCacheService.putCache("audio_cache.dat", cache);
        play(1);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // An asset-type list, whose playback must also be local.
        playlist = new Playlist.PlaylistBuilder(context, "Test/assets", "Assets")
                .addTracks(new String[] {"Audio466760_track1.wav"}, new String[] {"Asset"},
                        new String[] {""}, new String[] {"asset"})
                .build();
        play(0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // The broadcast list serves as the failure message, showing what arrived instead.
        assertTrue(broadcasts.toString(), lastExtra("ERROR", "ERROR_MESSAGE") == null);
    }

    @Test
    public void playerErrorReachesErrorBroadcast() {
        String bad = "http://127.0.0.1/broken.mp3";
        MediaInfo info = new MediaInfo(LENGTH, 0);
        // The fake player raises an IO error 1000 ms into playback.
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bad), info);
        playlist = new Playlist.PlaylistBuilder(context, "Test/bad", "Bad")
                .addTracks(new String[] {bad}, new String[] {"Bad"}, new String[] {""},
                        new String[] {"remote"})
                .build();
        play(0);
        // 2000 ms passes the error point; the service must stop and report its generic error
        // string.
        idle(2000);
        assertTrue(service.isStopped());
        assertEquals(context.getString(R.string.audio_service_error),
                lastExtra("ERROR", "ERROR_MESSAGE"));
    }

    @Test
    public void missingPlaylistIsLoadedThenPlayed() {
        // Load intent aimed at Audio466760_PlaylistManager, wrapped below as a PendingIntent
        // because the service receives it as an extra.
        Intent load = new Intent(APP + ".Audio466760.PlaylistManager.action.LOAD")
                .setClassName(context, "com.valvotia.btsfullalbum.Audio466760_PlaylistManager");
        Intent intent = new Intent(APP + ".audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra(APP + ".extra.TRACK_INDEX", 2);
        intent.putExtra(APP + ".extra.PLAYLIST_ID", "Test/list");
        intent.putExtra(APP + ".extra.TITLE", "Track 2");
        intent.putExtra(APP + ".extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The service lacks "Test/list", so it must start the load intent and show the TITLE extra
        // as the now-playing text while it waits.
        controller.withIntent(intent).startCommand(0, ++startId);
        assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());
        assertEquals("Track 2", service.getNowPlayingText());
        // What the album's manager calls once it has loaded the list.
        AudioService.onPlaylistLoaded(playlist);
        // The waiting start then runs, and track 2 of the loaded list plays.
        idle(0);
        assertTrue(service.isPlaying());
        assertEquals(playlist, service.getPlaylist());
        assertEquals(2, currentTrack());
    }

    /** A play intent for a list the service lacks, with the album's load intent and manager. */
    private void playMissing(String playlistId, int index) {
        Intent load = Audio466760_PlaylistManager.buildLoadIntent(context, "Audio466760_playlist.json");
        Intent intent = new Intent(APP + ".audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra(APP + ".extra.TRACK_INDEX", index);
        intent.putExtra(APP + ".extra.PLAYLIST_ID", playlistId);
        // Unlike the test above, this intent carries the manager's action prefix and a load intent
        // built by the manager for its JSON file.
        intent.putExtra(APP + ".extra.PLAYLIST_MANAGER_PREFIX", Audio466760_PlaylistManager.getActionPrefix());
        intent.putExtra(APP + ".extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the album manager's intents the service and the test started, in order. */
    private void runManager() {
        for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; ) {
            // Each queued start is handled synchronously by a new Audio466760_PlaylistManager,
            // then the looper idles so the results reach the service.
            Robolectric.buildIntentService(Audio466760_PlaylistManager.class, intent).create().handleIntent();
            idle(0);
        }
    }

    @Test
    public void pendingStartIsDroppedWhenTheManagerCannotLoad() {
        playMissing("Test/list", 2);
        runManager();
        // The manager's failed load reaches the service, which reports its generic error.
        assertEquals(context.getString(R.string.audio_service_error), lastExtra("ERROR", "ERROR_MESSAGE"));
        // A list that arrives afterwards must not start playback, showing that the waiting start
        // was dropped.
        AudioService.onPlaylistLoaded(playlist);
        idle(0);
        assertFalse(service.isPlaying());
    }
}
