/*
 * Shows one audio playlist as a list and controls its playback through a bound AudioService. A
 * bound AudioCacheService tracks a downloaded copy of each track. onCreate either builds the
 * playlist from resource arrays or asks Audio466783_PlaylistManager to load or expand it. The
 * manager's results arrive as local broadcasts, which replace the playlist field, pass it to the
 * service and refresh the RecyclerView adapter. onStart binds both services and registers three
 * receivers, and onStop saves, cancels the cache sync task, unbinds and unregisters, so the
 * bindings exist only between those calls. Buttons, the options menu and per-row context menus
 * send action intents to the services, and shuffle and repeat modes persist in a shared
 * preferences file.
 */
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
import android.os.Handler;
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
 * Acts as the click listener for the transport buttons and as the row-click and context-menu
 * listener for PlaylistAdapter; refreshAdapter passes this activity in all three roles when it
 * creates the adapter.
 */
public class Audio466783 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Used as the id of each playlist this screen builds, both in onCreate for fixed track lists
     * and in expandPlaylist for lists the manager fills.
     */
    protected static final String PLAYLIST_KEY = "Audio466783/playlist_894736_495624_466783";
    private static final String MEDIA_TYPES = "Audio";
    private static boolean defaultEnabled = true;
    /**
     * One ParentChecker is shared by all instances of this screen; isParentReachable asks it with
     * this activity and the string "material".
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the options menu keeps the refresh item; set for expandable playlists and carried
     * across recreation under the saved key NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show refresh progress made before onCreateOptionsMenu has found the
     * refresh item; onCreateOptionsMenu replays it and hideRefreshMenu clears it.
     */
    private boolean progressWhenReady;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested marks a bindService
     * call made before that callback, so onStart does not bind twice and onStop still unbinds a
     * pending request.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy; the methods below
     * check it for null before each use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync task is kept: startCacheSync cancels the previous task before storing a new
     * one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Tint for the play, pause, skip buttons and time texts; applyToolbarColors replaces this
     * starting value from the toolbar theme or from the swatch color.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyToolbarColors
     * derives it from activeColor through the toolbar theme, or copies activeColor when no theme
     * resolves.
     */
    private int inactiveColor = -536870913;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog; onSaveInstanceState reads it from the open
     * dialog, and onPrepareDialog posts a scroll back to it.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track-info dialog sections; fillStreamTrackInfo or a lookup callback fills
     * them, onPrepareDialog shows them, and the saved state carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is pending; onContextItemSelected sets it before showDialog(3),
     * onPrepareDialog starts the lookup for it, and the saved state keeps it under
     * GettingTrackInfo.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask infoTask;
    /**
     * Uri checked by isNewUrl: a live stream whose uri equals it skips the network fetch in
     * onPrepareDialog; the saved state carries it under LastBad7Html.
     */
    volatile String lastFailedUrl;
    /**
     * True while the info dialog is open; set just before showDialog(2) and cleared by its OK
     * button or cancel, and onPrepareDialog fills the view only when it is true.
     */
    boolean showingTrackInfo;
    private MenuItem refreshItem;
    /**
     * True when the track types and files resource arrays make the list expandable; it selects the
     * manager path in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both playlist and service exist; onCreate sets it false, and
     * onServiceConnected and refreshAdapter clear it after acting.
     */
    private boolean reloadPending;
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, -1 for none; whichever of onServiceConnected and
     * refreshAdapter first sees both playlist and service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing; code compares it with
     * the no_track string to decide whether a title may be replaced, and it is saved under
     * StatusText.
     */
    private String statusText;
    private Playlist playlist;
    private AudioCacheApi cacheHandle;
    /**
     * -1 means not yet resolved; onCreate resolves it once, and both share paths pass it to
     * AccentColorResolver.resolveName for their fallback text.
     */
    int accentColor = -1;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) of a ringtone request that waits on
     * a dialog, the system settings screen or a permission result; -1 means none is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index paired with pendingRequestCode; set and cleared together with it, and
     * onRequestPermissionsResult reads it once the permission is granted.
     */
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the first showToast call and reused afterwards, so each new message is set on the
     * same Toast object and shown again.
     */
    private Toast toast = null;
    /**
     * These switches gate both the context-menu entries and their handlers; each starts true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Blink phase: the next BlinkTimer tick makes currentTimeView visible when true and invisible
     * when false, then flips the flag.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that builds it; showTrackInfo and
     * onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs when the bind from onStart or playTrack completes: takes the service, refreshes the
        // controls, then aligns the service's playlist with this screen's and plays any pending
        // track.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder wraps the service behind get(); if that yields null, audioService stays
            // null and the null checks below skip the playlist sync.
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            Audio466783.this.audioService = (AudioService) serviceBinder.service.get();
            Audio466783.this.serviceBound = true;
            Audio466783.this.refreshPlaybackUi();
            // A track paused in this same playlist starts the elapsed-time blink, matching the
            // Paused handling of AudioServiceReceiver.
            if (Audio466783.this.audioService != null && Audio466783.this.isPlayingCurrentPlaylist()
                    && Audio466783.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio466783.this.startBlinking();
            }
            if (!(Audio466783.this.playlist == null || Audio466783.this.audioService == null)) {
                Playlist playlist = Audio466783.this.audioService.getPlaylist();
                // A service with no list or an empty list takes this screen's list without
                // starting playback.
                if (playlist == null || playlist.size() == 0) {
                    Audio466783.this.audioService.setPlaylist(Audio466783.this.playlist);
                    Audio466783.this.audioService.startIndex = 0;
                    Audio466783.this.audioService.setAutoStart(false);
                } else if (Audio466783.this.playlist.isSamePlaylist(playlist)) {
                    Audio466783.this.playlist = playlist;
                    Audio466783.this.audioService.startIndex = 0;
                    Audio466783.this.audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio466783.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // A pending auto-play track takes priority over a reload request, and both flags
                // are consumed here, so a later refreshAdapter call does not play again.
                if (Audio466783.this.autoPlayTrack >= 0) {
                    Audio466783.this.playTrack(Audio466783.this.autoPlayTrack);
                    Audio466783.this.autoPlayTrack = -1;
                    Audio466783.this.reloadPending = false;
                } else if (Audio466783.this.reloadPending) {
                    Audio466783.this.playTrack(0);
                    Audio466783.this.reloadPending = false;
                }
            }
            Audio466783.this.updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio466783.this.serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            Audio466783.this.cacheService = (AudioCacheService) serviceBinder.service.get();
            Audio466783.this.cacheBound = true;
            Audio466783.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio466783.this.cacheService.mergeCache("Audio466783_cache.dat");
            Audio466783.this.startCacheSync();
        }

        // Clears the bound flag and cacheHandle; cacheService keeps its reference.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio466783.this.cacheBound = false;
            Audio466783.this.cacheHandle = null;
        }
    };
    private BlinkTimer blinkHelper;
    private Runnable progressRunnable;

    /**
     * Both runnables are built once per instance; they read view fields that stay null until the
     * lookup methods find the views.
     */
    public Audio466783() {
        super();
        this.blinkHelper = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Ticks do nothing until setCurrentTime has looked up currentTimeView.
                if (Audio466783.this.currentTimeView != null) {
                    TextView view;
                    int visibility;
                    if (Audio466783.this.blinkVisible) {
                        view = Audio466783.this.currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        view = Audio466783.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    view.setVisibility(visibility);
                    Audio466783.this.blinkVisible = !Audio466783.this.blinkVisible;
                }
            }
        });
        // Updates the seekbar and elapsed time once a second; it reposts itself only while the
        // service reports playing, so pausing or stopping ends the loop, and refreshPlaybackUi
        // starts it again.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Audio466783.this.audioService != null) {
                    if (Audio466783.this.progressBar != null) {
                        int position = Audio466783.this.audioService.getCurrentPosition();
                        // -1 means the service has no position; the elapsed text then shows 0:00.
                        if (position != -1) {
                            Audio466783.this.progressBar.setProgress(position);
                            Audio466783.this.setCurrentTime(TimeFormat.format(position));
                        } else {
                            Audio466783.this.progressBar.setProgress(position);
                            Audio466783.this.setCurrentTime("0:00");
                        }
                        if (Audio466783.this.audioService.isPlaying()) {
                            Audio466783.this.progressBar.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Lower-cases the literal, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text as "title (artist, album, year)" with empty parts left out, adds the uri
     * for a playable item, and uses the bare uri when there is no title. The result is wrapped in
     * listening_to, so a null item or one with neither title nor uri yields listening_to with
     * empty text.
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one detail exists; a title with no
                // artist, album or year stays unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    // With an artist, album and year follow after commas; for example, artist "X"
                    // and year "Y" with no album give "Title (X, Y)".
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // title is never empty here, so a playable item yields title, a space and the uri,
                // for example "Song (Live) u"; a non-playable one yields the title alone.
                text = audioItem.isPlayable() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Looks the view up on first use and caches it; does nothing when the layout has no such view.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Asks the manager service to load the saved JSON file, passing maxAge as MAX_AGE_MILLISECS;
     * PlaylistManagerReceiver receives the loaded or not-loaded result.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.example.btsfullalbum.Audio466783.PlaylistManager.action.LOAD", null, this,
                Audio466783_PlaylistManager.class);
        intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.FILENAME", "Audio466783_playlist.json");
        intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through setCurrentPlaylist, before the intent, which
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.btsfullalbum.Audio466783.PlaylistManager.action.SAVE", null, this,
                Audio466783_PlaylistManager.class);
        intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.FILENAME", "Audio466783_playlist.json");
        Audio466783_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Hands the manager a playlist with this screen's id, source, modes and activity class but no
     * tracks added, plus the resource array ids to fill it from. SAVE_AFTER_EXPANDING has the
     * manager write the JSON file, and PLAYLIST_EXPANDED later reaches PlaylistManagerReceiver.
     * Refresh progress shows from here until hideRefreshMenu runs.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.btsfullalbum.Audio466783.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio466783_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClass = getClass().getName();
        Audio466783_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio466783_track_files);
        intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio466783_track_titles);
        intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio466783_track_descriptions);
        intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio466783_track_types);
        intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.FILENAME", "Audio466783_playlist.json");
        intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, restarts the cache sync
     * pass and restores the scroll position; it then acts on a pending auto-play or reload
     * request.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio466783));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        startCacheSync();
        // listIndex comes from savePlaybackState, which stores the first fully visible row in
        // onPause; 0 when nothing was stored.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Plays only when the service is stopped, or paused on a different list; a track paused in
        // this same list is left alone. The request is consumed either way: autoPlayTrack becomes
        // -1 and reloadPending false.
        if (!(this.playlist == null || this.audioService == null)) {
            boolean samePlaylist;
            if (this.autoPlayTrack >= 0) {
                samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.reloadPending) {
                samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so nothing plays and no flag changes.
                return;
            }
            this.reloadPending = false;
        }
    }

    /**
     * This preferences file is shared by name. It is separate from getPreferences(MODE_PRIVATE),
     * which is keyed to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.btsfullalbum.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE from the shared file with SEQUENTIAL as default; the fallbacks to the
     * playlist, then the service, then SEQUENTIAL run only when getPrefs returns null.
     * Enum.valueOf throws for a stored name that matches no ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to this screen's list and to the service's list, then updates the icon,
     * stores the name under PLAYLIST_MODE and optionally shows message. The service's list is
     * reshuffled only when there is no screen list or the service's list differs from it, so a
     * list this screen has just shuffled is not shuffled again.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !servicePlaylist.isSamePlaylist(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference synchronously before the toast appears.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup as getShuffleMode, using REPEAT_MODE with OFF as default; the fallbacks apply
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The service receives the mode through its setter, and this screen's list through its field;
     * the icon, the stored name and the optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Redraws both indicators from the stored modes; called after binding and after each playlist
     * load or expansion.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Shows the refresh progress now, or remembers to show it once the menu item exists.
    private void updateRefreshMenu() {
        boolean pending;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressWhenReady = pending;
    }

    /**
     * Collapses the refresh item if it exists and drops any deferred request, so
     * onCreateOptionsMenu does not reopen the progress.
     */
    private void hideRefreshMenu() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Looks the seekbar up again on each call, since onStop drops it. With no service, or with the
     * service on another list, the controls reset to an idle state. Otherwise they mirror the
     * service's track, position and duration, and a new seek listener is attached.
     */
    private void refreshPlaybackUi() {
        this.progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.progressBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.progressBar.setEnabled(false);
                this.progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Relies on onCreate having set recyclerView; redrawing lets rows drop any playing
                // marks.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.progressBar.setEnabled(true);
            if (this.audioService.hasCurrentTrack()) {
                this.progressBar.setMax(this.audioService.getDuration());
                // The service's now-playing text replaces the title only when no title view is
                // cached, no text was set, or the text is still the no_track placeholder;
                // playTrack clears trackTitleView, which forces this update.
                if (this.trackTitleView == null || this.statusText == null
                        || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                String currentTime;
                if (position != -1) {
                    this.progressBar.setProgress(position);
                    currentTime = TimeFormat.format(position);
                } else {
                    this.progressBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);
                int duration = this.audioService.getDuration();
                // -1 duration, like -1 position, shows as 0:00.
                setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                // Starts the once-a-second progress loop only while the service plays.
                if (this.audioService.isPlaying()) {
                    this.progressBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.progressBar.setProgress(0);
            }
            // Only drags by the user seek; the service seeks only when it plays this list, while
            // the elapsed text follows the thumb in both cases.
            this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio466783.this.audioService != null) {
                        if (Audio466783.this.isPlayingCurrentPlaylist()) {
                            Audio466783.this.audioService.seekTo(progress);
                        }
                        Audio466783.this.setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Resets the bar and elapsed time to zero, looking the bar up if onStop has dropped it.
     */
    private void resetProgress() {
        if (this.progressBar == null) {
            this.progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True when the service's list matches this screen's by isSamePlaylist, false with no service
     * or no list; it gates the seekbar, prev and next routing and every AudioServiceReceiver
     * broadcast.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Records the text in statusText even when the layout has no title view, so it is still saved
     * and compared.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void startBlinking() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Runs only once currentTimeView is known, and makes the time visible again so a stop in
     * mid-blink does not leave it hidden.
     */
    private void stopBlinking() {
        if (!(this.blinkHelper == null || this.currentTimeView == null)) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False for a null uri or for the uri stored in lastFailedUrl, true for any other.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastFailedUrl);
    }

    /**
     * Resolves path through the cache service and checks that the file exists; false without a
     * cache service or for a null or empty path.
     */
    private boolean isCachedFileAvailable(String path) {
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * Throws IllegalArgumentException for any value other than the three RingtoneManager types;
     * the callers map groups 1 to 3 to those types before calling.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * index is a track index, ringtoneType a RingtoneManager type. Checks run in order: external storage
     * mounted, playlist present, valid index, not a live stream, and telephony present when a
     * ringtone is requested. The file is written by SetRingtoneService.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        // Environment.getExternalStorageState returns "mounted" only when external storage is
        // usable.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {
            AudioItem audioItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
            if (audioItem != null) {
                // The live-stream check runs before the telephony check, so a live stream is
                // refused for every ringtone type.
                if (audioItem.trackType.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The item travels parcelled in the intent with the playlist folder and the
                    // type; SetRingtoneService receives no other data from this screen.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.btsfullalbum.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.example.btsfullalbum.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.example.btsfullalbum.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a reported phone type of
     * PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Settings.System.canWrite exists from API 23; below that the permission is granted at install
     * time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Both buttons share onClickListener, which tells them apart by its which argument
     * (BUTTON_POSITIVE is -1, BUTTON_NEGATIVE is -2); a back press or outside touch goes to
     * onCancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Stores the pending pair, then asks the user; OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult resumes from the stored pair. Any
     * other answer or a cancel clears the pair.
     */
    private void requestWriteSettingsPermission(int group, int index) {
        this.pendingRequestCode = group;
        this.pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Audio466783.this.pendingRequestCode = -1;
                        Audio466783.this.pendingIndex = -1;
                        return;
                    // OK keeps the pair, since onActivityResult needs it after the settings screen
                    // returns.
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:" + Audio466783.this.getPackageName()));
                        Audio466783.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio466783.this.pendingRequestCode = -1;
                        Audio466783.this.pendingIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio466783.this.pendingRequestCode = -1;
                Audio466783.this.pendingIndex = -1;
            }
        });
    }

    /**
     * group is the context-menu group: 1 ringtone, 2 notification, 3 alarm. It doubles as the
     * permission request code, and index is the track index. The pair stays in the pending fields
     * while a dialog or permission request is outstanding, and is cleared once the ringtone is set
     * directly.
     */
    private void requestRingtonePermission(int group, int index) {
        this.pendingRequestCode = group;
        this.pendingIndex = index;
        // WRITE_EXTERNAL_STORAGE must be held first; the group doubles as the request code, so
        // onRequestPermissionsResult can rebuild the ringtone type from it.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the dialog's OK sends the request with the
            // stored code; declining or cancelling clears the pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case -2:
                                Audio466783.this.pendingRequestCode = -1;
                                Audio466783.this.pendingIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio466783.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio466783.this.pendingRequestCode);
                                return;
                            default:
                                Audio466783.this.pendingRequestCode = -1;
                                Audio466783.this.pendingIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio466783.this.pendingRequestCode = -1;
                        Audio466783.this.pendingIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, group);
            return;
        }
        // Permission held: group 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
        // TYPE_ALARM, whose platform value is 4, so the group and the type value differ for
        // alarms; other groups give 0 and nothing is set.
        int ringtoneType;
        switch (group) {
            case 1:
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                break;
            case 2:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                break;
            case 3:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                break;
            default:
                ringtoneType = 0;
                break;
        }
        if (ringtoneType > 0) {
            setAsRingtone(index, ringtoneType);
        }
        this.pendingRequestCode = -1;
        this.pendingIndex = -1;
    }

    /**
     * This uses the same group-to-type mapping as requestRingtonePermission. An empty grant array,
     * which occurs when the request is interrupted, or a denial leaves ringtoneType 0: nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int ringtoneType = 0;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                }
                break;
            // Request codes other than 1 to 3 belong to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Uses the index stored when the request was made, since the permission callback carries
        // only the code.
        if (ringtoneType > 0) {
            setAsRingtone(this.pendingIndex, ringtoneType);
        }
        this.pendingRequestCode = -1;
        this.pendingIndex = -1;
    }

    /**
     * Marks the index current in this screen's list, hands the whole list to the service and sends
     * a play intent with TRACK_INDEX. Nothing happens when the adapter has no item at that index
     * or no service is set.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.example.btsfullalbum.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi take the new now-playing
            // text.
            this.trackTitleView = null;
            // When not bound, binding with the same play intent lets onServiceConnected refresh
            // the controls; when bound, the refresh runs at once.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Builds dialog text for a live stream: the title, with the metadata summary two line
     * separators below it when non-empty, and a five-line block of online state, current and
     * unique listeners, peak, maximum and bitrate. Artist, album and year are emptied, so
     * onPrepareDialog hides their sections.
     */
    private void fillStreamTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        String shoutcastInfo;
        // Both null and the shared TrackMetadata.empty() instance, compared by reference, count as
        // no metadata: the title stands alone and the status block is empty.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSummary().length() > 0
                    ? audioItem.title + separator + separator + metadata.getSummary() : audioItem.title;
            // A non-zero status selects the online text, zero the offline text; each line is
            // joined with the platform line separator.
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the lookup state at once, then, on the handler's thread, removes the progress dialog
     * (id 3) and opens the info dialog (id 2). showingTrackInfo must be true before showDialog(2),
     * because onPrepareDialog fills the view only then; the scroll position is reset to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        clearTrackInfo();
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio466783.this.removeDialog(3);
                    Audio466783.this.fillStreamTrackInfo(audioItem, metadata);
                    Audio466783.this.prepareTrackInfoDialog();
                    Audio466783.this.showingTrackInfo = true;
                    Audio466783.this.showDialog(2);
                    Audio466783.this.isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Ends the lookup: its task and pending item are dropped, so a cancel or a recreation no
     * longer restarts it.
     */
    void clearTrackInfo() {
        this.infoTask = null;
        this.pendingTrackItem = null;
    }

    /**
     * The info dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    // Adopts the loaded playlist in the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            // With no list in the service, the new list is simply set.
            if (current != null) {
                // When the service holds this screen's own instance, only the playback state is
                // copied; a service list that differs from the new one stays untouched.
                if (current != this.playlist) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finds the service's current item in the new list: the old list's current
                    // index is reused when it still points at that item, otherwise the item is
                    // searched by equality and then by uri. For example, if old index 3 holds the
                    // playing item, the new list's current index becomes 3 when valid.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so rows and saved state show the list as
                // playing or paused.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Wires the controls and the list, restores the saved dialog and menu state, then gets a
     * playlist in one of three ways: it takes the manager's in-flight list, starts a load for an
     * expandable list, or builds the list at once from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio466783_activity_title);
        // NO_ID leaves the inflated controls with the id from their own layout instead of one set
        // by the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each of the seven control buttons routes to onClick; any button missing from the layout
        // is skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.stop);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // recyclerView must exist in audio_main; later methods call getAdapter on it without a
        // null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AccentColorResolver.resolve(this);
        }
        boolean restoredTrackInfo;
        // restoredTrackInfo becomes true when the info dialog was open or a lookup was pending;
        // the playlist load below then uses a max age of 0.
        if (savedInstanceState != null) {
            restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoredTrackInfo;
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoredTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // The saved menu flags are restored before the options menu is built, so
            // onCreateOptionsMenu keeps the refresh item and replays pending progress.
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredTrackInfo = false;
        }
        Intent intent = getIntent();
        // Only a first start plays the extra's track; a recreated screen has played it.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh screen starts with no reload request; only the auto-play extra can start a
        // track.
        this.reloadPending = false;
        // A load already in progress, for example across recreation, is not started again. The
        // expandable flags are recomputed only on a fresh start, since a restored savedInstanceState already
        // holds them.
        if (Audio466783_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio466783_track_types,
                        R.array.Audio466783_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            // A running expansion shows refresh progress, deferred to onCreateOptionsMenu when the
            // menu is not built yet.
            if (Audio466783_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
            // A list the manager already holds shows until its running work reports.
            this.playlist = Audio466783_PlaylistManager.getCurrentPlaylist();
            if (this.playlist != null) {
                refreshAdapter();
            }
        } else {
            // With no load in progress, expandable lists go to the manager with a max age of
            // 86400000 ms (24 hours), or 0 when track info was open or pending. Fixed lists are
            // built at once from the four resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio466783_track_types,
                    R.array.Audio466783_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !restoredTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_KEY;
                Playlist.PlaylistBuilder builder2 = builder.addTracks(this, R.array.Audio466783_track_files,
                        R.array.Audio466783_track_titles, R.array.Audio466783_track_descriptions,
                        R.array.Audio466783_track_types);
                // The remaining settings go on the builder that addTracks returns.
                builder2.source = Playlist.PlaylistSource.AUTOMATIC;
                builder2.shuffleMode = getShuffleMode();
                builder2.repeatMode = getRepeatMode();
                builder2.activityClass = getClass().getName();
                this.playlist = builder2.build();
                refreshAdapter();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE; the rotation is stored at creation.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Loads the content ad into the same layout as onCreate, after the base class's delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return MEDIA_TYPES;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio466783_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    /**
     * Parent screens are named by the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * color is the swatch color and -1 means none. statusBarColor goes to applyToolbarColors, where
     * -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int statusBarColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as the layout for the base class to set.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the managed dialogs: id 2 is the track-info dialog, id 3 the indeterminate progress
     * shown during a lookup. Managed dialogs are built once per id and reused, so changing content
     * goes in onPrepareDialog; the id 2 view is kept in trackInfoView for that.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Audio466783.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio466783.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the lookup task, clears its state and
                // removes the dialog, so the next showDialog(3) builds a fresh one; with no task
                // running, nothing changes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio466783.this.infoTask != null) {
                            Audio466783.this.infoTask.cancel(true);
                            Audio466783.this.infoTask = null;
                            Audio466783.this.pendingTrackItem = null;
                            Audio466783.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog call. For id 2 it fills the info view; for id 3 it starts the
     * lookup for pendingTrackItem, so each showDialog(3) begins a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each optional section is hidden with its heading and divider (GONE) when its text
            // is null or empty.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title text, while other
                    // sections are hidden instead.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll back to the saved offset is posted, so it runs after the
                        // dialog has been laid out; only a shown description section triggers it.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio466783.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLive()) {
                    // A stream whose metadata came back null earlier has its uri stored in
                    // lastFailedUrl. It skips the network fetch and shows the basic info at once.
                    if (isNewUrl(audioItem.uri)) {
                        // The task is stored in infoTask, so cancelling the progress dialog or
                        // onDestroy can stop it.
                        this.pendingTrackItem = audioItem;
                        DownloadHelper shoutcastTask = new DownloadHelper(new Audio466783_StreamInfoCallback(this, audioItem));
                        this.infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                // Non-live items share one tag callback; local assets are read through a file
                // descriptor and other uris by RemoteInfoTask.
                this.pendingTrackItem = audioItem;
                Audio466783_AssetInfoCallback tagListener = new Audio466783_AssetInfoCallback(this, audioItem);
                if (audioItem.isLocalAsset()) {
                    AssetInfoLoader assetTask = new AssetInfoLoader(tagListener);
                    this.infoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        // Asset path example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                        // null or empty folder leaves "a.mp3".
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed. Both cases show the item's own title and description.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The failed lookup is cleared before posting, so a recreated screen does
                        // not retry it.
                        this.infoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio466783_ItemInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                this.infoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, the error runnable is posted instead of a lookup.
            if (this.handler != null) {
                this.handler.post(new Audio466783_InfoErrorRunnable(this));
            }
        }
    }

    /**
     * Share shows as an icon in the action bar when enabled; the refresh item is kept only when
     * needRefreshAction is set, and a deferred progress request is replayed once the item is
     * found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                findItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes; any repeat mode other than ONE_TRACK
     * and ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int checkedId;
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }
                findItem = subMenu.findItem(checkedId);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (findItem != null) {
            SubMenu subMenu2 = findItem.getSubMenu();
            if (subMenu2 != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                findItem = subMenu2.findItem(checkedId);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled != 0 means done here. The shuffle cases leave it at 0, so super.onOptionsItemSelected
     * still decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.ShuffleMode shuffleMode;
        int handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            // Saves the scroll position and current track first, then rebuilds the list from
            // resources through the manager.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = 1;
                break;
            // With a service track, the text is listening_to of the now-playing text, followed by
            // a space and the uri of a playable current item, for example now-playing "Song" and
            // uri "u". Otherwise the list's current item goes through buildShareText, and empty
            // text falls back to listening_to of the accent color name.
            case R.id.share:
                String text = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isPlayable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildShareText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AccentColorResolver.resolveName(this, this.accentColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = 1;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = 1;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = 0;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = 0;
                break;
            // Without a playlist the repeat choices are not applied and fall through to the base
            // class.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                } else {
                    handled = 0;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                } else {
                    handled = 0;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                } else {
                    handled = 0;
                }
                break;
            default:
                handled = 0;
                break;
        }
        if (handled != 0 || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL restores the plain drawable with the inactive tint, while SHUFFLE keeps the
     * current drawable and tints it active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS both use the plain
     * drawable and differ by tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing is true and the
     * service plays this list, so playback of another list shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * -1 takes activeColor from the toolbar theme's primary color, leaving it unchanged when no
     * theme attribute resolves; any other value is used directly. inactiveColor derives from
     * activeColor through the theme. Play, pause, prev, next, title and both times get the active
     * tint, shuffle and repeat the inactive one, until their update methods retint them.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId),
                    this.activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * The item id carries the track index and the group carries the action; an id of -1 and
     * unknown groups go to the base class, and handled groups return true even when their checks
     * fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent;
        switch (menuItem.getGroupId()) {
            case 1:
                // On API 23 and later, write-settings access comes first;
                // requestWriteSettingsPermission stores the pair, and onActivityResult calls
                // requestRingtonePermission once access is granted.
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String trackText = buildShareText(audioItem);
                            String shareText = trackText.length() == 0
                                    ? getString(R.string.listening_to, AccentColorResolver.resolveName(this, this.accentColor))
                                    : trackText;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // pendingTrackItem must be set before showDialog(3), because onPrepareDialog starts
            // the lookup from it.
            case 6:
                if (this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(itemId);
                    if (infoItem != null) {
                        infoItem.trackType.isLive();
                        this.pendingTrackItem = infoItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a cacheable non-live track and plays it afterwards. The play intent
            // carries index, player type 0, playlist id, manager prefix, optional title and a
            // PendingIntent that reloads the playlist file; each PendingIntent takes its own
            // RequestCodes.next() code.
            case 11:
                if (this.playlist != null) {
                    AudioItem streamItem = this.playlist.getItem(itemId);
                    if (streamItem != null && streamItem.isCacheable() && !streamItem.trackType.isLive()) {
                        int requestId = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = streamItem.title;
                        Intent playIntent = new Intent("com.example.btsfullalbum.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.example.btsfullalbum.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.example.btsfullalbum.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.example.btsfullalbum.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.example.btsfullalbum.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio466783_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.example.btsfullalbum.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio466783_PlaylistManager.createLoadIntent(this, "Audio466783_playlist.json");
                        playIntent.putExtra("com.example.btsfullalbum.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (service != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent starts
                            // the service.
                            if (this.cacheService != null) {
                                this.cacheService.download(streamItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.example.btsfullalbum.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.btsfullalbum.extra.FROM_URI", streamItem.uri);
                                downloadIntent.putExtra("com.example.btsfullalbum.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.btsfullalbum.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null PendingIntent shows an error toast but still reports the item as
                        // handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Download only: the bound cache service is used when present, otherwise a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.trackType.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(downloadItem.uri);
                            return true;
                        }
                        intent = new Intent("com.example.btsfullalbum.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.example.btsfullalbum.extra.FROM_URI", downloadItem.uri);
                        intent.putExtra("com.example.btsfullalbum.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it the item falls
            // through to return true with nothing done.
            case 13:
                if (!(this.playlist == null || this.cacheService == null)) {
                    AudioItem cachedItem = this.playlist.getItem(itemId);
                    if (cachedItem != null) {
                        this.cacheService.cancelDownload(cachedItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause acts only on the track currently playing from this same list; any other row
            // does nothing.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // Restarts a track from zero: the current track also seeks to 0, and any other track
            // only has its stored cache progress reset; rows redraw when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(itemId);
                    if (deleteItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteFile(deleteItem.uri);
                            return true;
                        }
                        intent = new Intent("com.example.btsfullalbum.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.example.btsfullalbum.extra.FROM_URI", deleteItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For expandable lists, status EXPANDED runs the expansion again and SAVED reloads with the
     * 24-hour max age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio466783_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes to the activity's own preferences, not the shared mode file; -1 from
     * findFirstCompletelyVisibleItemPosition, meaning no row is fully visible, is stored as 0.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The dialog scroll offset is read from the open dialog only while it is shown; otherwise the
     * key is left out, and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player with the START action and player type 0, setting bindRequested first so a
     * second onStart before the callback does not bind again. The three receivers use
     * LocalBroadcastManager, so only broadcasts from this process reach them; refreshPlaybackUi
     * shows idle controls until the bind completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!(this.serviceBound || this.bindRequested)) {
            this.bindRequested = true;
            Intent intent = new Intent("com.example.btsfullalbum.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.btsfullalbum.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.btsfullalbum.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.btsfullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.btsfullalbum.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.btsfullalbum.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.btsfullalbum.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.btsfullalbum.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.btsfullalbum.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.example.btsfullalbum.Audio466783.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.btsfullalbum.Audio466783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.btsfullalbum.Audio466783.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.btsfullalbum.Audio466783.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.btsfullalbum.Audio466783.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable lists are saved on stop unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio466783_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        // A requested bind is unbound even before its callback has run, since bindService
        // registers the connection at once.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // With progressBar null, a progress tick already posted finds no bar and does not repost;
        // onStart finds both views again.
        this.trackTitleView = null;
        this.progressBar = null;
        hideRefreshMenu();
    }

    /**
     * Stops any running info lookup and drops the service reference before the base class tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen; returning with
        // access granted replays the stored ringtone request, otherwise the pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingIndex != -1) {
                    requestRingtonePermission(this.pendingRequestCode, this.pendingIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                // Play hands the service this screen's list and its current index, or 0 without a
                // list, so pressing play switches the service to this list.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.example.btsfullalbum.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.btsfullalbum.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays another list, prev and next only move this list's current
                // index and redraw the rows; nothing plays.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                // each.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Adds entries whose groups match onContextItemSelected, using the track index as item id; an
     * invalid index adds nothing, the info entry needs an item, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist == null || !this.playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = this.playlist.getItem(index);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneEnabled && hasTelephony()) {
            contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Registered in onStart for the result and error actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.example.btsfullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.btsfullalbum.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED replace this screen's list with the manager's current one, keeping the
     * stored repeat and shuffle modes; NOT_LOADED falls back to expanding from resources; an ERROR
     * with status ERROR_EXPANDING collapses the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.example.btsfullalbum.Audio466783.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean pushToService = true;
            // The new list is pushed to the service only when a service exists and it holds no
            // list or the same list; a service playing another list keeps it.
            if (loaded) {
                if (Audio466783.this.audioService == null || Audio466783.this.audioService.getPlaylist() != null
                        && !Audio466783.this.audioService.getPlaylist().isSamePlaylist(Audio466783.this.playlist)) {
                    pushToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio466783.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio466783.this.getShuffleMode();
                Playlist playlist = Audio466783_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio466783.this.playlist = playlist;
                    Audio466783.this.playlist.repeatMode = repeatMode;
                    Audio466783.this.playlist.shuffleMode = shuffleMode;
                    Audio466783.this.syncServicePlaylist(Audio466783.this.playlist);
                    Audio466783.this.refreshAdapter();
                    Audio466783.this.updateModeIcons();
                    // LOADED saves the list back at once, while EXPANDED does not, since its
                    // request already carried SAVE_AFTER_EXPANDING.
                    Audio466783.this.savePlaylist();
                    if (pushToService) {
                        Audio466783.this.audioService.setPlaylist(Audio466783.this.playlist);
                        Audio466783.this.audioService.startIndex = 0;
                    }
                    Audio466783.this.refreshPlaybackUi();
                    if (Audio466783.this.audioService != null && Audio466783.this.isPlayingCurrentPlaylist()
                            && Audio466783.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio466783.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.example.btsfullalbum.Audio466783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio466783.this.expandPlaylist();
                return;
            }
            if ("com.example.btsfullalbum.Audio466783.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio466783.this.audioService == null || Audio466783.this.audioService.getPlaylist() != null
                        && !Audio466783.this.audioService.getPlaylist().isSamePlaylist(Audio466783.this.playlist)) {
                    pushToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio466783.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio466783.this.getShuffleMode();
                Playlist playlist = Audio466783_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio466783.this.playlist = playlist;
                    Audio466783.this.playlist.repeatMode = repeatMode;
                    Audio466783.this.playlist.shuffleMode = shuffleMode;
                    Audio466783.this.syncServicePlaylist(Audio466783.this.playlist);
                    Audio466783.this.refreshAdapter();
                    Audio466783.this.updateModeIcons();
                    if (pushToService) {
                        Audio466783.this.audioService.setPlaylist(Audio466783.this.playlist);
                        Audio466783.this.audioService.startIndex = 0;
                    }
                }
                // Expansion is finished, so the refresh progress collapses whether or not a list
                // arrived.
                Audio466783.this.hideRefreshMenu();
                return;
            }
            if (!"com.example.btsfullalbum.Audio466783.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.btsfullalbum.Audio466783.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.example.btsfullalbum.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio466783.this.hideRefreshMenu();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored while the service plays another list or none, so playback started
     * elsewhere leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio466783.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.example.btsfullalbum.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.example.btsfullalbum.extra.STATE");
                intent.getIntExtra("com.example.btsfullalbum.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title with the pause button and zeroed time; Stopped
                // resets the controls and blanks a real title; Playing refreshes everything;
                // Paused shows play and starts the blink.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing:
                        if (Audio466783.this.audioService != null) {
                            Audio466783.this.setTrackTitle(Audio466783.this.audioService.getNowPlayingText());
                        }
                        Audio466783.this.updatePlayPauseButtons(true);
                        Audio466783.this.stopBlinking();
                        if (Audio466783.this.progressBar != null) {
                            Audio466783.this.progressBar.setProgress(0);
                        }
                        Audio466783.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio466783.this.resetProgress();
                        Audio466783.this.updatePlayPauseButtons(false);
                        Audio466783.this.stopBlinking();
                        if (Audio466783.this.statusText != null
                                && !Audio466783.this.statusText.equals(Audio466783.this.getString(R.string.no_track))) {
                            Audio466783.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio466783.this.refreshPlaybackUi();
                        Audio466783.this.updatePlayPauseButtons(true);
                        Audio466783.this.stopBlinking();
                        break;
                    case Paused:
                        Audio466783.this.updatePlayPauseButtons(false);
                        Audio466783.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows and restarts the cache sync, so cache states
                // follow the player.
                RecyclerView.Adapter adapter = Audio466783.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                Audio466783.this.startCacheSync();
                return;
            }
            if ("com.example.btsfullalbum.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio466783.this.progressBar != null) {
                    int position = intent.getIntExtra("com.example.btsfullalbum.extra.SEEK_POSITION", 0);
                    Audio466783.this.progressBar.setProgress(position);
                    Audio466783.this.setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            // Empty text shows the no_track placeholder; while the service is stopped, non-empty
            // text is replaced by an empty title unless the placeholder is showing.
            if ("com.example.btsfullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.btsfullalbum.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio466783.this.audioService != null
                            && Audio466783.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio466783.this.statusText != null
                            && !Audio466783.this.statusText.equals(Audio466783.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio466783.this.getString(R.string.no_track);
                }
                Audio466783.this.setTrackTitle(text);
                return;
            }
            // An ERROR broadcast shows its message in the title line; other actions change
            // nothing.
            if (!"com.example.btsfullalbum.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.btsfullalbum.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.example.btsfullalbum.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio466783.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Starts a CacheSyncTask (after any running one) so the rows' cache entries follow the list,
     * the player and the network; onStop cancels it.
     */
    private void startCacheSync() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        // The activity must be set before execute, because doInBackground reads all its data
        // through it.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    // Reconciles cached item states with the files on disk and with the player's current track.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the background pass reads this activity's playlist
         * and services through it.
         */
        Audio466783 activity;

        /**
         * For each list item with a cache entry, checks that the flag for a finished download
         * agrees with the file on disk. With a bound player it also starts queued downloads and
         * stops stale playing marks, then marks the player's current item. Returns whether any
         * state changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // Both network checks are taken once per pass; storageAvailable comes from
                // NetworkState.isWifi and downloadAllowed from NetworkState.isConnected.
                boolean storageAvailable = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = AudioItem.isSame(audioItem, currentItem);
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A download marked finished whose file cannot be confirmed is
                                // marked incomplete.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued cacheable, non-live items start downloading when
                                // connected; an item marked PLAYING or STREAMING that is not the
                                // player's current item becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current item takes STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other player state it keeps its
                            // entry.
                            if (samePlaylist && isCurrent) {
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
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; for example, a finished entry
                    // whose file is gone is marked incomplete and changed becomes true.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
