package com.valvotia.btsfullalbum;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player control buttons and as the item-click and context-menu
 * listener for the PlaylistAdapter rows.
 */
public class Audio466790 extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Toolbar swatch colour from onToolbarSwatchReady, painted behind the music controls; a
     * callback value of -1 leaves it unchanged.
     */
    private int swatchColor;
    /**
     * Text last written to the title view through setTrackTitle, saved under "StatusText" and
     * restored in onCreate. Several paths compare it with the no_track string to decide whether a
     * real title is already on screen and should be kept or cleared.
     */
    private String statusText;
    /**
     * Set when the playback binder connects and cleared in onDestroy; onServiceDisconnected leaves
     * it set and only clears serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The one CacheSyncTask this screen keeps a handle on; startCacheSync cancels it before
     * replacing it, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    /**
     * Root of the inflated track-info dialog layout, set in onCreateDialog(2);
     * applyTrackInfoFields fills it and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, saved across recreation and applied by a posted
     * scrollTo when the description shows; refreshTrackInfoView zeroes it so new info opens at the
     * top.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track-info dialog's sections; a null or empty value hides its section in
     * applyTrackInfoFields, and all of them are saved and restored with the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info lookup is pending. While non-null it is saved under "GettingTrackInfo", and
     * on restore it makes onCreate load the playlist with a maximum age of 0; onPrepareDialog(3)
     * starts the lookup for it.
     */
    AudioItem trackInfoItem;
    /**
     * Running info lookup; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by clearTrackInfoCache.
     */
    TrackInfoTask infoTask;
    /**
     * URL compared by isNewUrl: a live item whose URI equals it skips the network lookup and gets
     * empty metadata. Being volatile, a write on any thread is seen by later reads on other
     * threads.
     */
    volatile String lastFailedUrl;

    /**
     * True when the track list comes through the playlist manager service rather than being built
     * in memory; it gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When set, track 0 plays once both the service and the playlist are ready; each path that
     * acts on it clears it afterwards.
     */
    private boolean autoPlayFirst;

    private boolean retaining;
    /**
     * -1 means not yet resolved; onCreate fills it from AccentColorResolver, and the share
     * fallback text passes it to AccentColorResolver.resolveName.
     */
    int accentColor = -1;
    protected RecyclerView recycler;
    /**
     * Used to scroll back to, and to save, the list position kept under "listIndex".
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu, or null when the menu lacks it or hasn't been built
     * yet; starting and stopping the refresh animation go through it.
     */
    private MenuItem refreshItem;

    /**
     * Records that the refresh animation was requested while refreshItem was null, so
     * onCreateOptionsMenu can start it once the item exists.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is up; applyTrackInfoFields does nothing without it,
     * scroll saving depends on it, and on restore it makes onCreate load the playlist with a
     * maximum age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Sound request waiting on a permission or settings round trip: type 1, 2 or 3 (ringtone,
     * notification, alarm) plus the row index; -1 in both means nothing is pending.
     */
    private int requestedType = -1;
    private int requestedIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private android.widget.Toast toast = null;
    /**
     * Colours for active controls and for the shuffle and repeat indicators; applyTheme replaces
     * both.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true when the playback connection reports; serviceBinding marks a
     * bindService call made but not yet answered. onStart binds only when both are false, and
     * onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches checked both when the row context menu is built and again when one of its
     * items is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the action bar; when false it is removed from the
     * menu.
     */
    private boolean showShareAction = true;
    /**
     * Visibility the next blink tick gives the current-time label; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the main looper; dialog updates from lookups go
     * through it.
     */
    private final android.os.Handler handler = new android.os.Handler();
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. Whichever of
     * onServiceConnected and updatePlaylistView first finds both the service and the list present
     * consumes it and resets it to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Playback-service connection. On connect it publishes the service, refreshes the player
     * views, then reconciles playlists: an empty service list is replaced by this screen's, a list
     * isSamePlaylist reports as the same is adopted as this screen's, and a different list is left
     * alone. Pending auto-play runs last so it acts on the reconciled list.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            final ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.service.get();
            serviceBound = true;

            Audio466790.this.refreshPlayerUi();
            // A paused service that plays this list stops the blinking time label, as the Paused
            // broadcast does.
            if (audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.stop();
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // The service holds nothing yet, so it takes this screen's list without
                // auto-starting.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // An index from the launching intent wins over autoPlayFirst; both are cleared
                // afterwards so neither fires again.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators follow the saved preferences rather than the modes the service
            // reports.
            Audio466790.this.updateShuffleIndicator(Audio466790.this.getSavedShuffleMode());
            Audio466790.this.updateRepeatIndicator(Audio466790.this.getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Cache-service connection. It points the service at its shared cache file, merges this
     * screen's cache file into it and then starts a cache sync, since CacheSyncTask skips every
     * row while cacheService is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            final ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.service.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio466790_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            // Cleared so onStart binds again and onStop skips unbinding.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Turns playback-service broadcasts into view updates. A broadcast is dropped unless the
     * service is playing this screen's playlist, so playback of another list never touches these
     * views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.example.btsfullalbum.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.example.btsfullalbum.extra.STATE");
                intent.getIntExtra("com.example.btsfullalbum.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws when the extra is missing or isn't a state name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Stopped resets the seek bar and time to zero, shows the play button and
                    // starts the blink; the title is blanked unless it already shows the no_track
                    // text.
                    case Stopped:
                        // onStop clears seekBar, so this case looks the view up again itself
                        // before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        Audio466790.this.setCurrentTime("0:00");
                        Audio466790.this.updateControls(false);
                        Audio466790.this.startBlinking();
                        if (Audio466790.this.statusText != null && !Audio466790.this.statusText.equals(getString(R.string.no_track))) {
                            Audio466790.this.setTrackTitle("");
                        }
                        break;
                    // Paused shows the play button and stops the blinking.
                    case Paused:
                        Audio466790.this.updateControls(false);
                        if (blinkTimer != null) blinkTimer.stop();
                        break;
                    // refreshPlayerUi reads duration and position and posts the once-a-second
                    // position polling again.
                    case Playing:
                        Audio466790.this.refreshPlayerUi();
                        Audio466790.this.updateControls(true);
                        Audio466790.this.startBlinking();
                        break;
                    // Preparing shows the service's now-playing text and the pause button, with
                    // the position back at zero.
                    case Preparing:
                        if (audioService != null) {
                            Audio466790.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio466790.this.updateControls(true);
                        Audio466790.this.startBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        Audio466790.this.setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // After any state change the rows are redrawn and the cache sync rerun, so row
                // marks such as playing or paused follow the service.
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                startCacheSync();
            } else if ("com.example.btsfullalbum.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions that arrive while seekBar is null, as after onStop, are ignored.
                if (seekBar == null) return;
                final int position = intent.getIntExtra("com.example.btsfullalbum.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                Audio466790.this.setCurrentTime(TimeFormat.format(position));
            } else if ("com.example.btsfullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.btsfullalbum.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text is
                // blanked while the service is stopped and the title shows something other than
                // no_track, matching the blank title the Stopped case leaves.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                Audio466790.this.setTrackTitle(text);
            } else if ("com.example.btsfullalbum.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here
            } else if ("com.example.btsfullalbum.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a broadcast without a message
                // changes nothing.
                final String error = intent.getStringExtra("com.example.btsfullalbum.extra.ERROR_MESSAGE");
                if (error != null) Audio466790.this.setTrackTitle(error);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!"com.example.btsfullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.btsfullalbum.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. Load and expand replies replace this screen's
     * playlist with the manager's current one, reapply the saved modes and push the list to the
     * service; a failed load falls back to expanding, and an expand reply or expand error ends the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.example.btsfullalbum.Audio466790.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // switchPlaylist is worked out against the old list, before playlist is replaced:
                // it stays true only when the service is bound and holds either no list or the
                // same list, so the service may take the new one.
                boolean switchPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    switchPlaylist = false;
                }
                // The saved modes override whatever the loaded list carries.
                final Playlist.RepeatMode repeatMode = Audio466790.this.getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio466790.this.getSavedShuffleMode();
                final Playlist loaded = Audio466790_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may carry the service's current index and playback state
                    // into the new list before the adapter shows it.
                    Audio466790.this.syncServicePlaylist(playlist);
                    Audio466790.this.updatePlaylistView();
                    Audio466790.this.updateShuffleIndicator(Audio466790.this.getSavedShuffleMode());
                    Audio466790.this.updateRepeatIndicator(Audio466790.this.getSavedRepeatMode());
                    // The loaded list is written back through the manager.
                    Audio466790.this.requestSavePlaylist();
                    if (switchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    Audio466790.this.refreshPlayerUi();
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.stop();
                    }
                }
            } else if ("com.example.btsfullalbum.Audio466790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio466790.this.expandPlaylist();
            } else if ("com.example.btsfullalbum.Audio466790.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean switchPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    switchPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = Audio466790.this.getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio466790.this.getSavedShuffleMode();
                final Playlist expanded = Audio466790_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio466790.this.syncServicePlaylist(playlist);
                    Audio466790.this.updatePlaylistView();
                    Audio466790.this.updateShuffleIndicator(Audio466790.this.getSavedShuffleMode());
                    Audio466790.this.updateRepeatIndicator(Audio466790.this.getSavedRepeatMode());
                    if (switchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation ends even when no expanded list came back.
                Audio466790.this.stopRefreshAnimation();
            } else if ("com.example.btsfullalbum.Audio466790.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist has been saved
            } else if ("com.example.btsfullalbum.Audio466790.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus, or valueOf throws. Only
                // ERROR_EXPANDING has an effect here, ending the refresh animation.
                final String statusText = intent.getStringExtra("com.example.btsfullalbum.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio466790.this.stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Starts a CacheSyncTask (after any running one) so the rows' cache entries follow the list,
     * the player and the network; onStop cancels it.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            // A cancelled task stops at its next loop check and gets onCancelled instead of
            // onPostExecute, so it cannot redraw the rows.
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reads every input through this field, so it is set before execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Background reconciliation of the cache service's per-URL entries with the files on disk and
     * with the playback service. doInBackground walks the playlist and returns whether any entry
     * changed, and onPostExecute redraws the rows only in that case. The task reads the activity's
     * fields directly from its worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio466790 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without both a playlist and a bound cache service there is nothing to compare, and
            // the result is false.
            if (currentPlaylist != null && activity.cacheService != null) {
                // A downloaded entry counts only while NetworkState.isWifi() holds and its file
                // exists; queued downloads start only while NetworkState.isConnected() holds.
                final boolean offlineAllowed = NetworkState.isWifi();
                final boolean meteredConnection = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // When the service plays this list, its current item is matched against each
                    // row; otherwise the comparison uses AudioItem.empty().
                    boolean playingLastTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem lastTrack;
                    if (playingLastTrack) {
                        lastTrack = activity.audioService.getCurrentItem();
                    } else {
                        lastTrack = AudioItem.empty();
                    }
                    for (int index = 0, playlistSize = activity.playlist.size(); index < playlistSize && !isCancelled(); ++index) {
                        final AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String url = track.uri;
                            boolean currentTrackMatches = AudioItem.isSame(track, lastTrack);
                            // Reconciles the downloaded flag with the disk. Example: an entry
                            // flagged downloaded whose file was deleted gets setComplete(url,
                            // false); one in state DOWNLOADED but not flagged gets
                            // setComplete(url, true) when its file exists, or state NONE when it
                            // doesn't. Each such change marks the result as changed.
                            if (activity.cacheService.isCached(url)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(offlineAllowed && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.cacheService.setComplete(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (offlineAllowed && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setComplete(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // A queued entry starts downloading only while connected and only
                                // for cacheable, non-live tracks. A PLAYING or STREAMING mark on a
                                // row that isn't the service's current track of this list is reset
                                // to STOPPED, clearing stale marks.
                                if (meteredConnection && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.trackType.isLive()) {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingLastTrack || !currentTrackMatches)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while the
                            // service plays, or PAUSED while it is paused; in any other service
                            // state that row is left as it is.
                            if (playingLastTrack && currentTrackMatches) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the downloaded flags are reconciled, by
                    // the same rules as above; continue skips rows that need no change, so changed
                    // is set only for rows that were updated.
                    for (int index = 0, playlistSize = activity.playlist.size(); index < playlistSize && !isCancelled(); ++index) {
                        final AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.cacheService.isCached(url)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (offlineAllowed && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setComplete(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (offlineAllowed && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setComplete(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.cacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only for a task that wasn't cancelled and changed something, and
            // only while the list view exists.
            final Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Flips the current-time label between visible and invisible on each tick, making it blink.
     * startBlinking starts it for the stopped, playing and preparing states, and the paused paths
     * stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service's position once a second and reposts itself only while the service is
     * playing, so polling ends on pause or stop until refreshPlayerUi posts it again. A position
     * of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                final int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    Audio466790.this.setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    Audio466790.this.setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    // Builds the "listening to" text from the title plus artist, album and year when present,
    // followed by the URL if the item has one; without a title only the URL is used.
    private String getNowPlayingText(AudioItem item) {
        // Example: title "T" with artist "R" and year "Y" but no album gives "T (R, Y)"; with only
        // album "L" it gives "T (L)"; a title with none of the three stays "T".
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlaying = title;
                // The URI follows the title, after a space, only for items isPlayable accepts.
                if (item.isPlayable()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else {
                // Without a title the URI alone is used, when there is one.
                String url = item.uri;
                if (url != null && url.length() > 0) nowPlaying = item.uri;
            }
        }
        // The built text always goes through the listening_to format string before it is returned.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets the track at `index` as ringtone, notification or alarm sound (type 1, 2 or 3) once the
     * storage permission is held. The pending type and index are stored first because the request
     * is answered later, and the type doubles as the permission request code so
     * onRequestPermissionsResult knows which sound to set. If the permission is already held the
     * sound is set at once and the pending request cleared.
     */
    private void setSoundWithPermission(int type, int index) {
        requestedType = type;
        requestedIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog explains it first; OK
            // starts the permission request, and any other button or a cancel drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio466790.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestedType);
                                break;
                            default:
                                requestedType = -1;
                                requestedIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                requestedType = -1;
                                requestedIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        requestedType = -1;
                        requestedIndex = -1;
                    }
                });
            } else {
                // Without a rationale the system prompt appears directly and the pending request
                // stays for the result callback.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Types other than 1 to 3 set nothing but still clear the pending request.
            switch (type) {
                case 1: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            requestedType = -1;
            requestedIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist from its JSON file, passing
     * maxAgeMillis along. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver. Callers pass 0 or 86400000, which is 24 × 60 × 60 ×
     * 1000 ms, one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent serviceIntent = new Intent("com.example.btsfullalbum.Audio466790.PlaylistManager.action.LOAD", null, this, Audio466790_PlaylistManager.class);
        serviceIntent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.FILENAME", "Audio466790_playlist.json");
        serviceIntent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Shows the track-info dialog for `item`, built from `metadata` when there is any. The pending
     * lookup is cleared at once, and the dialog work is posted to the main-thread handler, so the
     * dialog calls run on the main looper whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        clearTrackInfoCache();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so it isn't restored
                    // with the activity's dialog state.
                    Audio466790.this.removeDialog(3);
                    String shoutcast = "";
                    // A reference comparison: only null or the object TrackMetadata.empty()
                    // returns counts as no metadata, and then the title is the item's title alone.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackTitle = item.title;
                    } else {
                        final String newline = System.getProperty("line.separator");
                        // A non-empty summary follows the title after a blank line.
                        if (metadata.getSummary().length() > 0) {
                            trackTitle = item.title + newline + newline + metadata.getSummary();
                        } else {
                            trackTitle = item.title;
                        }
                        // Stream status lines: online or offline by whether status is nonzero,
                        // then current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, one per line.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackShoutcast = shoutcast;
                    // Artist, album and year are always cleared here, so only the title, status
                    // and description sections can show.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    Audio466790.this.refreshTrackInfoView();
                    // The flag is set before showDialog(2) because onPrepareDialog fills the
                    // fields only while it is true.
                    Audio466790.this.showingTrackInfo = true;
                    Audio466790.this.showDialog(2);
                    Audio466790.this.isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Drops the finished lookup's task and item, so onSaveInstanceState does not resume it.
     */
    void clearTrackInfoCache() {
        infoTask = null;
        trackInfoItem = null;
    }

    void refreshTrackInfoView() {
        // Zeroed so the next info shown opens scrolled to the top.
        trackInfoScrollY = 0;
    }

    // Takes the position of the currently playing track over into the new playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service holds the object in the playlist field, the index transfer is
                // skipped and only the playback state is copied below.
                if (servicePlaylist != playlist) {
                    // A service list that isn't the same playlist is left alone, and the new list
                    // is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only if the item there is still
                    // the service's current item; otherwise the current item is searched in the
                    // new list, first as an item and then by URI. Example: the item at index 3 is
                    // no longer the service's current one, which sits at 5 in the new list, so the
                    // new list's index becomes 5. The index is set only when isValidIndex accepts
                    // it.
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistIndex = newPlaylist.indexOf(currentItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The service's playback state is copied so the new list reports the same state as
                // the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list, which then takes the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean cachedFileExists(String path) {
        // False without a bound cache service or for a null or empty path; the path is resolved
        // through the cache service before the existence check.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Codes 1 to 3 are the sound types that setSoundWithPermission used as request codes. The
     * pending request is cleared for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults, as after an interrupted request, counts as denied and
                // sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(requestedIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(requestedIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(requestedIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        requestedType = -1;
        requestedIndex = -1;
    }

    /**
     * Paints the shuffle button: SHUFFLE keeps the current drawable in the active colour;
     * SEQUENTIAL and any other mode reset the shuffle drawable in the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's, reordering on SHUFFLE,
     * then repaints the indicator and saves the mode under "PLAYLIST_MODE", where
     * getSavedShuffleMode reads it. A toast appears only for non-empty text; the options menu
     * passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            // The assignment sets the mode in every case; only SHUFFLE also reorders the list.
            if ((playlist.shuffleMode = shuffleMode) == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled here only when there is no screen list or
            // isSamePlaylist reports a different one, so a service list matching this screen's is
            // not shuffled again by this call.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSamePlaylist(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference before returning.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Paints the repeat indicator: the repeat-one icon in the active colour for ONE_TRACK, and the
     * plain repeat icon in the inactive colour for OFF or in the active colour for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, this screen's list and the indicator, and saves it
     * under "REPEAT_MODE" for getSavedRepeatMode; like setShuffleMode it shows a toast only for
     * non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) this.showToast(toast);
    }

    /**
     * One listener serves both buttons and tells them apart by its `which` argument; the cancel
     * listener covers dismissal by back press.
     */
    private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause when `visible` holds and the service is playing this list, and play otherwise,
     * so one of the two buttons shows at a time. Both are looked up on first use.
     */
    private void updateControls(boolean visible) {
        visible = (visible && isServicePlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URL and for the URL held in lastFailedUrl, true otherwise.
     */
    private boolean isNewUrl(final String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Stores the pending sound request and, once the user confirms, opens the system screen for
     * granting this app write-settings access with request code 50. onActivityResult picks the
     * request up again; declining or cancelling the dialog drops it.
     */
    private void requestWriteSettings(int type, int index) {
        requestedType = type;
        requestedIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.example.btsfullalbum"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        requestedType = -1;
                        requestedIndex = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        requestedType = -1;
                        requestedIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                requestedType = -1;
                requestedIndex = -1;
            }
        });
    }

    @Override
    public final void onItemSelected(final int adapterPosition) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (adapterPosition < 0) return;
        playTrack(adapterPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
        if (playlist != null) {
            if (playlist.isValidIndex(adapterPosition)) {
                final AudioItem item = playlist.getItem(adapterPosition);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the row has an item; without one the header
                    // falls back to a generic title.
                    menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Setting a ringtone is offered only on devices with telephony.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Shows `text` as the track title and keeps statusText equal to it; the view is looked up
     * lazily because onStop and playTrack drop the cached reference.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTime(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio466790_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. If writing
        // is now allowed and a sound is pending, setSoundWithPermission resumes it and goes on to
        // the storage permission; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (requestedType != -1 && requestedIndex != -1) {
                    setSoundWithPermission(requestedType, requestedIndex);
                }
            } else {
                requestedType = -1;
                requestedIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // The intent names the service's own class and play action, so it reaches the
                    // same service instance this screen is bound to.
                    final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio466790.this, audioService.getClass());
                    serviceIntent.putExtra("com.example.btsfullalbum.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.example.btsfullalbum.extra.PLAYER_TYPE", 0);
                    Audio466790.this.startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio466790.this, audioService.getClass());
                    Audio466790.this.startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio466790.this, audioService.getClass());
                    Audio466790.this.startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    final Intent serviceIntent = new Intent(audioService.getPrevAction(), null, Audio466790.this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio466790.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    final Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio466790.this, audioService.getClass());
                    Audio466790.this.startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio466790.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The saved preference, not the list's field, decides the toggle: SEQUENTIAL
                // becomes SHUFFLE and any other mode becomes SEQUENTIAL.
                final Playlist.ShuffleMode mode = getSavedShuffleMode();
                final Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                Playlist.ShuffleMode newMode;
                if (mode == shuffleOff) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    Audio466790.this.setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    Audio466790.this.setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                final Playlist.RepeatMode mode = getSavedRepeatMode();
                Playlist.RepeatMode newMode;
                switch (mode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        Audio466790.this.setRepeatMode(newMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        Audio466790.this.setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        Audio466790.this.setRepeatMode(newMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int chapterIndex = item.getItemId();
        if (chapterIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent;
        AudioItem track;
        PendingIntent play;
        String title;
        switch (groupId) {
            case 1:
                // A disabled action does nothing. Otherwise, without write-settings access the
                // request first goes through requestWriteSettings; with it, setSoundWithPermission
                // goes on to the storage permission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, chapterIndex);
                        break;
                    } else {
                        requestWriteSettings(1, chapterIndex);
                        break;
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, chapterIndex);
                        break;
                    } else {
                        requestWriteSettings(2, chapterIndex);
                        break;
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, chapterIndex);
                        break;
                    } else {
                        requestWriteSettings(3, chapterIndex);
                        break;
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Share text comes from getNowPlayingText for the row's item; a missing
                    // playlist or item shows an error toast and sends nothing.
                    intent = null;
                    if (playlist != null) {
                        track = playlist.getItem(chapterIndex);
                        if (track != null) {
                            String shareString = getNowPlayingText(track);
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to, AccentColorResolver.resolveName(Audio466790.this, accentColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareString);
                        } else {
                            Toast.makeText(Audio466790.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio466790.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                }
                break;
            case 11:
                // Acts only on cacheable, non-live tracks. A PendingIntent for playing this index,
                // carrying a second PendingIntent that reloads the playlist file, is passed with
                // the download request, directly when the cache service is bound or in a DOWNLOAD
                // intent otherwise.
                if (playlist != null) {
                    track = playlist.getItem(chapterIndex);
                    if (track != null && track.isCacheable() && !track.trackType.isLive()) {
                        // Two separate request codes from RequestCodes keep the play PendingIntent
                        // and the load PendingIntent apart. PendingIntents with the same target,
                        // action and request code match, and with flags 0 an existing match is
                        // returned with its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist tempPlaylist = playlist;
                        title = track.title;
                        intent = new Intent("com.example.btsfullalbum.audio.action.PLAY", null, Audio466790.this, AudioService.class);
                        intent.putExtra("com.example.btsfullalbum.extra.TRACK_INDEX", chapterIndex);
                        intent.putExtra("com.example.btsfullalbum.extra.PLAYER_TYPE", 0);
                        if (tempPlaylist != null) {
                            intent.putExtra("com.example.btsfullalbum.extra.PLAYLIST_ID", tempPlaylist.id);
                        }
                        intent.putExtra("com.example.btsfullalbum.extra.PLAYLIST_MANAGER_PREFIX", Audio466790_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.example.btsfullalbum.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio466790_PlaylistManager.createLoadIntent(Audio466790.this, "Audio466790_playlist.json");
                        play = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("com.example.btsfullalbum.extra.PLAYLIST_LOAD_INTENT", play);
                        PendingIntent pendingIntent = PendingIntent.getService(Audio466790.this, requestCode, intent, 0);
                        // A null PendingIntent shows an error toast and sends no download request.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.example.btsfullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.btsfullalbum.extra.FROM_URI", track.uri);
                                intent.putExtra("com.example.btsfullalbum.extra.AUTOPLAY", true);
                                intent.putExtra("com.example.btsfullalbum.extra.AUTOPLAY_INTENT", pendingIntent);
                                Audio466790.this.startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(Audio466790.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    track = playlist.getItem(chapterIndex);
                    // Same eligibility as group 11, but the download request carries no play
                    // action.
                    if (track != null && track.isCacheable() && !track.trackType.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(track.uri);
                            return true;
                        } else {
                            intent = new Intent("com.example.btsfullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.btsfullalbum.extra.FROM_URI", track.uri);
                            intent.putExtra("com.example.btsfullalbum.extra.AUTOPLAY", false);
                            Audio466790.this.startService(intent);
                            return true;
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens and the
                // group still returns true.
                if (playlist != null && cacheService != null) {
                    track = playlist.getItem(chapterIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            case 14:
            // Both groups play the row's track from this screen's list.
            case 15:
                playTrack(chapterIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop apply only when the service plays this playlist and the index
                    // is its current track.
                    boolean serviceValidTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(chapterIndex);
                    if (serviceValidTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, Audio466790.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    // Same rule as pause: only the service's current track of this list can be
                    // stopped.
                    boolean serviceValidTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(chapterIndex);
                    if (serviceValidTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, Audio466790.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // Rewind: the service's current track of this list is seeked to 0 and its
                    // saved cache progress reset; any other row only has its cache progress reset,
                    // which needs the cache service. The rows are then redrawn.
                    boolean serviceValidTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(chapterIndex);
                    boolean handled = false;
                    if (serviceValidTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(chapterIndex), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(chapterIndex), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    track = playlist.getItem(chapterIndex);
                    // The cached file is deleted directly through the bound service, or with a
                    // DELETE intent to the cache service otherwise.
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(track.uri);
                            return true;
                        }
                        intent = new Intent("com.example.btsfullalbum.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.example.btsfullalbum.extra.FROM_URI", track.uri);
                        Audio466790.this.startService(intent);
                        return true;
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    track = playlist.getItem(chapterIndex);
                    if (track != null) {
                        track.trackType.isLive();
                        // The pending item plus dialog 3 start the lookup: onPrepareDialog(3)
                        // picks the loader for the item.
                        trackInfoItem = track;
                        this.showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Handled groups return true even when their action found nothing to do.
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Intent intent;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio466790_activity_title);
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton stop = (ImageButton) findViewById(R.id.stop);
        if (stop != null) {
            stop.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the list view; it is used here without a null check.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio466790.this);
        recycler.setLayoutManager(layoutManager);
        // The colour is looked up only while it is still unresolved (-1).
        if (accentColor == -1) {
            accentColor = AccentColorResolver.resolve(this);
        }
        boolean startProgress = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // A lookup pending when the state was saved also makes the playlist load with a
                // maximum age of 0.
                startProgress = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        // Only a first start plays the extra's track; a recreated screen has played it.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        if (!Audio466790_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track-type and file arrays, and the refresh action
            // appears only for expandable lists.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio466790_track_types,
                    R.array.Audio466790_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age 0 while track info was showing or pending, else 86400000 ms, one
                // day.
                loadPlaylist(showingTrackInfo || startProgress ? 0L : 86400000L);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same fixed id that expandPlaylist uses, so both paths build lists carrying
                // one id.
                builder.id = "Audio466790/playlist_894736_495624_466790";
                final Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio466790_track_files,
                        R.array.Audio466790_track_titles,
                        R.array.Audio466790_track_descriptions,
                        R.array.Audio466790_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.activityClass = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a first start expandability is worked out here, since there is no saved state
                // to restore it from.
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio466790_track_types,
                        R.array.Audio466790_track_files);
            }
            // A manager still expanding gets the refresh animation, deferred through
            // progressPending until the menu exists.
            if (Audio466790_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
            // A list the manager already holds shows until its running work reports.
            playlist = Audio466790_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                updatePlaylistView();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyTheme derive the colours from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(Audio466790.this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // Closing by OK or by cancel clears the flag, so filling and
                                // scroll saving stop treating the dialog as shown.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            Audio466790.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. The refresh item is
     * kept only while needRefreshAction is set, and an animation requested before the menu existed
     * starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Get the menu inflater
        final MenuInflater inflater = getMenuInflater();

        // Add custom menu items
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
             refreshItem = menu.findItem(R.id.refresh);
             if (progressPending) this.startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the pending item and the service reference; unbinding has
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu. Share builds its text from the service's current track when there is one,
     * otherwise from this list's current item; stop, the shuffle and repeat modes, "go to current
     * track" and refresh are handled here, and anything else goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String shareString = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The service's text is used unless it is the no_track string; a playable
                    // current item adds its URI after a space.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isPlayable()) {
                        if (shareString.length() > 0) shareString += " ";
                        shareString += currentItem.uri;
                    }
                } else {
                    final Playlist p = this.playlist;
                    if (p != null && p.getCurrentIndex() != -1) {
                        final AudioItem i = playlist.getCurrentItem();
                        shareString = getNowPlayingText(i);
                    }
                }
                // With nothing else to share, the text is the listening_to format filled with
                // AccentColorResolver.resolveName's result.
                if (shareString.length() == 0)
                    shareString = getString(R.string.listening_to, AccentColorResolver.resolveName(this, accentColor));
                final Intent sharingIntent = new Intent("android.intent.action.SEND");
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra("android.intent.extra.TEXT", shareString);
                startActivity(sharingIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(serviceIntent);
                }
                handled = true;
                break;
            // The shuffle items leave handled false, so the base class also sees them and its
            // result is returned.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items act only with a playlist; without one they fall through to the base
                // class.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This item always answers with the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expand replaces the list.
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Starts the blink only after the current-time view has been looked up, beginning from a
     * visible label.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onPause() {
        // Saves the scroll position, playback state and current index each time the screen leaves
        // the foreground.
        super.onPause();
        saveListState();
        retaining = false;
    }

    /**
     * Fills the info dialog's views from the track-info fields while it shows. Each section's
     * heading, divider line and text are hidden together when its field is empty.
     */
    void applyTrackInfoFields() {
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty or null title shows the track_has_no_title text instead of a blank
                    // line.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        text.setText(trackTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                final TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (artist != null) artist.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (album != null) album.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (year != null) year.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackDescription);
                        description.setVisibility(View.VISIBLE);
                        ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            final ScrollView scrollView = sv;
                            // The saved scroll is applied in a posted runnable, so it runs after
                            // the description text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (description != null) description.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Dialog 2 is filled from the track-info fields each time it shows. For dialog 3 a lookup
     * starts for the pending item: a live stream with a new URL is fetched with DownloadHelper, a
     * live stream whose URL equals lastFailedUrl gets empty metadata at once, a local asset is
     * read with AssetInfoLoader, and any other item with RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                applyTrackInfoFields();
                break;
            case 3:
                final AudioItem pendingItem = this.trackInfoItem;
                if (pendingItem != null) {
                    if (pendingItem.trackType.isLive()) {
                        if (isNewUrl(pendingItem.uri)) {
                            this.trackInfoItem = pendingItem;
                            final DownloadHelper streamLoader = new DownloadHelper(new TrackInfoDownloadCallback(this, pendingItem));
                            infoTask = streamLoader;
                            streamLoader.execute(new String[]{pendingItem.uri});
                        } else {
                            showTrackInfo(pendingItem, TrackMetadata.empty());
                        }
                    } else {
                        this.trackInfoItem = pendingItem;
                        final TaskCallbackListener callback = new Audio466790_AssetInfoCallback(this, pendingItem);
                        if (pendingItem.isLocalAsset()) {
                            final AssetInfoLoader assetLoader = new AssetInfoLoader(callback);
                            infoTask = assetLoader;
                            try {
                                String relativePath = pendingItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist's folder prefixes the asset path: folder "f" and
                                // URI "a.mp3" open "f/a.mp3"; without a folder the URI is used as
                                // it is.
                                if (folder != null && !"".equals(folder)) {
                                    relativePath = folder + "/" + relativePath;
                                }
                                assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(relativePath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                this.trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, pendingItem));
                                }
                            }
                        } else {
                            final RemoteInfoTask remoteLoader = new RemoteInfoTask(callback);
                            infoTask = remoteLoader;
                            remoteLoader.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else {
                    // Nothing is pending, so the progress dialog is removed, with the failure toast, on
                    // a later loop pass rather than inside its own prepare call.
                    if (handler != null) {
                        handler.post(new Audio466790_InfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ticks the submenu items that match the saved shuffle and repeat modes each time the menu is
     * prepared; any repeat mode other than ALL_TRACKS and ONE_TRACK ticks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                final int shuffleId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem modeItem = shuffleMenu.findItem(shuffleId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                final MenuItem modeItem = repeatMenu.findItem(repeatId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio466790_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    // Asks the playlist manager to expand the playlist from the resource arrays
    private void expandPlaylist() {
        final Intent serviceIntent = new Intent("com.example.btsfullalbum.Audio466790.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio466790_PlaylistManager.class);
        // Before the expand request goes out, the manager's current playlist is set to one with
        // this screen's fixed id, saved modes and activity class, built with no tracks added. The
        // reply arrives as PLAYLIST_EXPANDED, and the request carries SAVE_AFTER_EXPANDING set to
        // true.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio466790/playlist_894736_495624_466790";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.activityClass = this.getClass().getName();
        Audio466790_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio466790_track_files);
        serviceIntent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio466790_track_titles);
        serviceIntent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio466790_track_descriptions);
        serviceIntent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio466790_track_types);
        serviceIntent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.FILENAME", "Audio466790_playlist.json");
        serviceIntent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // The animation runs until PLAYLIST_EXPANDED or an expand error arrives.
        startRefreshAnimation();
    }

    private void updatePlaylistView() {
        // Puts the current playlist into the list view, creating the adapter on first use and
        // swapping its list afterwards, reruns the cache sync and scrolls to the position saved
        // under "listIndex". Pending auto-play runs here only once the service is bound; otherwise
        // onServiceConnected handles it.
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio466790));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        startCacheSync();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Without a saved position the list scrolls to row 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist == null || audioService == null) return;
        if (autoPlayIndex >= 0) {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Auto-play runs only when the service is stopped, or paused on a different playlist.
            // The index is consumed either way.
            if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
        } else if (autoPlayFirst) {
            // autoPlayFirst follows the same rule with track 0.
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayFirst = false;
    }

    private SharedPreferences getPrefs() {
        // One preferences file holds the shuffle and repeat modes; the list position and player
        // state go to getPreferences, which is private to this activity.
        return getSharedPreferences("com.example.btsfullalbum.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        // Reads the saved repeat mode, OFF when none is stored. valueOf throws for a stored name
        // that isn't a mode, and the playlist, service and OFF fallbacks apply only when the
        // preferences object is null.
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Same as getSavedRepeatMode, for the shuffle mode, with SEQUENTIAL as the default.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private void saveListState() {
        // Saves the first fully visible row, or 0 when none is fully visible (-1), plus the list's
        // playback state and current index.
        final LinearLayoutManager llm = layoutManager;
        if (llm != null) {
            int index = llm.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Saves what onCreate restores, under the same keys; the dialog's scroll offset is read
        // only while the track-info dialog shows.
        super.onSaveInstanceState(state);
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastFailedUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    private void applyTheme(int themeColor) {
        // With themeColor -1 the active colour becomes the toolbar theme's primary colour, or
        // stays as it is when no toolbar theme is set; any other value is taken as the active
        // colour. The inactive colour is derived from the theme and the active colour. Transport
        // buttons and the title and time texts take the active colour, the shuffle and repeat
        // indicators the inactive one.
        if (themeColor == -1) {
            int themeResId;
            themeResId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResId));
                activeColor = themeColor;
            }
        } else {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;
        int themeResId;
        themeResId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeResId), activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.example.btsfullalbum.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.example.btsfullalbum.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; playbackConnection's
            // onServiceConnected then publishes it.
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The receivers are registered with LocalBroadcastManager, so only broadcasts sent
            // within this app reach them.
            IntentFilter filter = new IntentFilter("com.example.btsfullalbum.broadcast.STATE_CHANGED");
            filter.addAction("com.example.btsfullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.btsfullalbum.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.btsfullalbum.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.btsfullalbum.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                AudioServiceReceiver receiver = audioServiceReceiver;
                broadcastManager.registerReceiver(receiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.btsfullalbum.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.btsfullalbum.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                SetRingtoneReceiver receiver = ringtoneReceiver;
                broadcastManager.registerReceiver(receiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.btsfullalbum.Audio466790.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.btsfullalbum.Audio466790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.btsfullalbum.Audio466790.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.btsfullalbum.Audio466790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.btsfullalbum.Audio466790.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                PlaylistManagerReceiver receiver = playlistReceiver;
                broadcastManager.registerReceiver(receiver, filter);
            }
        }
        this.refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio466790_PlaylistManager.isSavingOrExpanding(this)) {
            requestSavePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // unbindService throws IllegalArgumentException for a connection that is not bound, so
        // unbinding is gated on a completed or pending bind.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            LocalBroadcastManager manager = broadcastManager;
            AudioServiceReceiver receiver = audioServiceReceiver;
            manager.unregisterReceiver(receiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            LocalBroadcastManager manager = broadcastManager;
            SetRingtoneReceiver receiver = ringtoneReceiver;
            manager.unregisterReceiver(receiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            LocalBroadcastManager manager = broadcastManager;
            PlaylistManagerReceiver receiver = playlistReceiver;
            manager.unregisterReceiver(receiver);
            playlistReceiver = null;
        }
        // The cached title and seek bar views are dropped, so the next use looks them up again.
        titleView = null;
        seekBar = null;
        this.stopRefreshAnimation();
    }

    private boolean isServicePlayingPlaylist() {
        // True only with a bound service whose playlist isSamePlaylist reports as this screen's.
        boolean isServicePlaylist = false;
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist != null && playlist.isSamePlaylist(servicePlaylist)) {
                isServicePlaylist = true;
            }
        }
        return isServicePlaylist;
    }

    private boolean canWriteSettings() {
        // Below API 23 writing system settings needs no runtime grant, so this stays true; from 23
        // Settings.System.canWrite decides.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        // Only a phone type of NONE counts as no telephony; a missing TelephonyManager counts as
        // telephony.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index holds an
     * item, the item isn't a live stream and, for a ringtone, the device has telephony, with a
     * toast for the first check that fails. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setAsSound(int index, final int type) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else {
            AudioItem trackItem = null;
            if (playlist.isValidIndex(index)) {
                trackItem = playlist.getItem(index);
            }
            if (trackItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (trackItem.trackType.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.example.btsfullalbum.SetRingtoneService.AUDIO_ITEM", trackItem);
                serviceIntent.putExtra("com.example.btsfullalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.example.btsfullalbum.SetRingtoneService.RINGTONE_TYPE", type);
                startService(serviceIntent);
            }
        }
    }

    private void showToast(String msg) {
        // Reuses one Toast and replaces its text, so repeated toggles don't stack messages; null
        // or empty text is ignored.
        android.widget.Toast toast;
        if (msg != null) {
            if (msg.length() > 0) {
                toast = this.toast;
                if (toast == null) {
                    toast = android.widget.Toast.makeText(this, "", Toast.LENGTH_SHORT);
                    this.toast = toast;
                }
                if (toast != null) {
                    this.toast.setText(msg);
                    this.toast.show();
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int darkVibrant, final int themeColor) {
        if (darkVibrant != -1) {
            swatchColor = darkVibrant;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyTheme(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Moves this list's cursor to `index` and, when the adapter has an item there and the service
     * is connected, hands the list to the service and sends it a play intent for that index. The
     * title view is dropped so the next title update finds it again; the service is bound again if
     * the connection isn't up, otherwise the player views refresh at once.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem trackItem = null;
        final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(index);
        }
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, Audio466790.this, audioService.getClass());
            serviceIntent.putExtra("com.example.btsfullalbum.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void startRefreshAnimation() {
        // Before the options menu exists the request is only recorded in progressPending, which
        // onCreateOptionsMenu honours later.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        // The pending request is cleared as well, so a menu built later won't start the animation.
        if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    /**
     * Syncs the player views with the service. When it plays this list the seek bar is enabled,
     * scaled to the duration and set to the position, the title and times are shown, polling
     * starts while playing and user seeks go to the service. Otherwise the bar is disabled,
     * everything resets to zero, the title shows no_track, the time label blinks and the rows are
     * redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView != null) {
                        // A cached title view already showing a real title keeps it; otherwise the
                        // service's now-playing text is shown.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                    } else {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getCurrentPosition();
                    // -1 means there is no position yet and shows "0:00"; a duration of -1 does
                    // the same for the total.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only the user's drags seek, and only while the service plays this list;
                        // the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void requestSavePlaylist() {
        // Sets this screen's list as the manager's current playlist and asks the manager to save
        // it under the fixed JSON file name; the PLAYLIST_SAVED reply needs no handling.
        final Intent intent = new Intent("com.example.btsfullalbum.Audio466790.PlaylistManager.action.SAVE", null, this, Audio466790_PlaylistManager.class);
        intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.FILENAME", "Audio466790_playlist.json");
        Audio466790_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
