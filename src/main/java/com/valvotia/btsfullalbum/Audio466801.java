/*
 * Shows a playlist of audio tracks with player controls and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-track cache states that CacheSyncTask
 * brings up to date. A fixed playlist is built here from resource arrays. An expandable one is
 * loaded, expanded and saved by Audio466801_PlaylistManager, whose local broadcasts hand the
 * result to PlaylistManagerReceiver. onStart binds both services and registers three receivers,
 * and onStop undoes all of it, so audioService may be null or left over from an earlier binding
 * and callers check it. Player broadcasts update the seek bar, title and buttons, while the
 * context menu handlers set ringtones, share, download and open a track info dialog filled by
 * background tasks.
 */
package com.valvotia.btsfullalbum;

import android.Manifest;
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
 * Receives clicks from the control buttons in onClick, row taps from the list adapter in
 * onItemSelected and row long presses in onCreateItemContextMenu. refreshPlaylistAdapter creates
 * that adapter and passes this activity to it three times.
 */
public class Audio466801 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    // Top level parent class names read from settings array
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // SharedPreferences name
    private static final String PREFERENCES_NAME = "com.example.btsfullalbum.AudioActivity";

    // SharedPreferences keys
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Repeat and shuffle modes are kept as enum names in the named preferences file from
     * getAppPreferences. setRepeatMode and setShuffleMode write them, and getRepeatMode and
     * getShuffleMode parse them back with valueOf, so a stored name that no longer matches a
     * constant makes valueOf throw.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Unlike the two keys above, these are written to the activity's own getPreferences file by
     * savePlaybackState. They sit next to the listIndex row that refreshPlaylistAdapter reads back
     * to restore the scroll position.
     */
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";

    /**
     * Bundle keys for state kept across recreation: onSaveInstanceState writes them and onCreate
     * reads them back. The pending item is stored only while a track info request is in flight.
     * Its presence on restore counts as track info pending, which makes onCreate load the playlist
     * with a max age of 0.
     */
    private static final String SAVED_INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_FAILED_URL_KEY = "LastBad7Html";
    private static final String SAVED_INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String SAVED_INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Written only when the info dialog is showing and its view exists. onCreate reads it with a
     * default of 0, so a missing entry restores the top of the description.
     */
    private static final String SAVED_INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    // Refresh action active
    private static final String SAVED_INSTANCE_REFRESH_ACTION_ACTIVE = "StartProgressWhenActionReady";
    // Refresh action needed
    private static final String SAVED_INSTANCE_REFRESH_ACTION_NEEDED = "NeedRefreshAction";
    // Playlist is expandable
    private static final String SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    // Saved status text
    private static final String SAVED_INSTANCE_STATUS_TEXT = "StatusText";

    // Dialogs

    // Track info dialog
    private static final int DIALOG_TRACK_INFO = 2;
    // Getting track info dialog
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Request id for write settings permission request
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu set ringtone item
    private static final int CONTEXT_MENU_RINGTONE = 1;
    // Context menu set notification sound item
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    // Context menu set alarm sound item
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    // Context menu share item
    private static final int CONTEXT_MENU_SHARE = 4;
    // Context menu view track info item
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    // Context menu download and play item
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    // Context menu download file item
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    // Context menu cancel download item
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    // Context menu play item
    private static final int CONTEXT_MENU_PLAY = 14;
    // Context menu streaming item
    private static final int CONTEXT_MENU_STREAM = 15;
    // Context menu pause item
    private static final int CONTEXT_MENU_PAUSE = 16;
    // Context menu stop item
    private static final int CONTEXT_MENU_STOP = 17;
    // Context menu reset progress item
    private static final int CONTEXT_MENU_RESET_PROGRESS = 18;
    // Context menu delete file item
    private static final int CONTEXT_MENU_DELETE_FILE = 19;

    // Background color of the music controls
    private int toolbarColor;
    // App color index, or -1 if none
    int colorIndex = -1;
    // Color of the player controls
    private int normalColor = -536870913;
    // Color of the inactive shuffle/repeat indicators
    private int activeColor = -536870913;
    // Pending permission request code
    private int pendingRequestCode = -1;
    // Pending ringtone item position
    private int pendingRingtoneType = -1;
    // Pending autoplay track index (-1 = none)
    private int pendingTrackIndex = -1;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // Playlist
    private Playlist playlist;

    // Broadcast receiver/manager
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is registered in onStart only while its field is null, then unregistered and
     * nulled in onStop. A start after a stop therefore registers a new instance, and no receiver
     * is registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    // Audio service
    private boolean playerBound = false;
    /**
     * bindRequested is set as soon as bindService is called, before onServiceConnected sets
     * playerBound, so onStart does not bind a second time while a connection is pending. onStop
     * unbinds when either flag is set and clears both.
     */
    private boolean bindRequested = false;
    /**
     * Set on connection and cleared only in onDestroy. After a disconnect or onStop it may still
     * hold the previous service object, so code that needs a live binding also checks playerBound,
     * as playTrackAt does.
     */
    private AudioService audioService;

    // Audio cache service
    private boolean cacheBound;
    /**
     * Set when the cache connection arrives. Context menu actions call it directly when it is
     * non-null; otherwise most of them start AudioCacheService with an intent carrying the same
     * request, so they still work before the binding completes.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheBinding;

    // Playlist is expandable/reloadable
    private boolean playlistExpandable;
    // Autoplay the first track once the playlist is ready
    private boolean pendingAutoPlay;
    // Set while the activity is retained for a configuration change
    private boolean configChanging;

    // Progress bar on options menu
    private MenuItem refreshItem;
    // Start progress after refresh action is ready
    private boolean refreshProgressActive;
    // Refresh action is needed for this request
    private boolean refreshActionNeeded;

    // RecyclerView
    protected RecyclerView recyclerView;
    // Layout manager
    protected LinearLayoutManager layoutManager;

    // Is track info showing
    boolean trackInfoShowing;
    // Track info view
    private View trackInfoView;
    // Metadata info
    String trackInfoTitle;
    /**
     * Text sections of the track info dialog. setTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog shows a section only when its
     * string is non-empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Current track info scroll position
    int trackInfoScrollY;
    // Last bad HTML URL
    volatile String lastFailedUrl;

    // Item for getting more info
    AudioItem pendingItem;
    // Task for getting more info
    TrackInfoTask trackInfoTask;

    // Cache sync task
    private CacheSyncTask cacheSyncTask;

    /**
     * Holds the last text passed to setTrackTitle, even when the title view is missing. Several
     * paths compare it with the no_track string to decide whether the title may be overwritten or
     * cleared, and it is saved in the bundle.
     */
    private String statusText;
    /**
     * These views are looked up lazily and cached. onStop nulls titleView and progressBar, and
     * playTrackAt nulls titleView, so the next use looks them up again in the current layout.
     */
    private TextView titleView;
    private SeekBar progressBar;
    private TextView currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;

    /**
     * One Toast is created on first use and reused by showToast, so a new message replaces the
     * text of the one on screen rather than queueing another.
     */
    private Toast toast = null;

    /**
     * Feature switches, all true here, that decide which context menu and options menu items are
     * added and whether their handlers act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;
    // Show time on blink
    private boolean timeVisible = false;

    /**
     * Created with the activity on the main thread. Work that may run inside a dialog callback is
     * posted here, so it runs after that callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured at the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * On connection the binder's service reference is taken, the controls are refreshed and the
     * two playlists are reconciled. A non-empty service playlist that isSamePlaylist with ours
     * replaces our instance, so both sides share one object. A missing or empty service playlist
     * is replaced by ours, and a service holding a different list is left alone. Any pending
     * autoplay then runs, because playTrackAt needs the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the ServiceBinder field's get(), which may give null; every
            // later step here checks audioService for that reason.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            playerBound = true;
            updateControlsFromService();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A service already paused on this playlist starts the current-time blink right
                // away, matching what the Paused broadcast does in AudioServiceReceiver.
                startTimeBlink();
            }

            // Get playlist from service, or set the service's
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's instance of the same playlist
                        playlist = servicePlaylist;
                        // Like most hand-overs in this class, startIndex is reset to 0 and auto
                        // start is turned off. Playback here starts only through the play intents
                        // sent by playTrackAt and onClick.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Set the playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Do delayed play
                if (pendingTrackIndex >= 0) {
                    playTrackAt(pendingTrackIndex);
                    pendingTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Update indicators
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, and playTrackAt uses the
            // false flag to bind again.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is first pointed at the shared default cache file and then merges
            // this activity's own cache file into it. startCacheSync runs right after, so the rows
            // reflect cache states as soon as the service is bound.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;

            // Set the current file to the default
            audioCacheService.setCurrentFile("audio_cache.dat");

            // Merge the cache file of this activity
            audioCacheService.mergeCache("Audio466801_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Blinks the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the label's visibility, so the time blinks at the timer's rate.
            // startTimeBlink and resetTimeBlink start and stop the timer, and resetTimeBlink
            // forces the label visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the service once a second while it plays. Each run shows the current position;
            // a position of -1 resets the bar and shows 0:00.
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The runnable reposts itself only while the service reports playing, so the
                    // chain ends by itself on pause or stop. updateControlsFromService starts it
                    // again.
                    if (audioService.isPlaying()) {
                        // Post the timer again
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // *** private methods ***

    private String buildNowPlayingText(AudioItem item) {
        // Builds the share text for a row. Any of artist, album and year follow the title in
        // parentheses, joined by commas in that order, and playable items get the URI appended.
        // For title "Song", artist "A" and album "B" the text before the URI is "Song (A, B)";
        // with only a year "Y" it is "Song (Y)". The result always goes through the listening_to
        // format string.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                // Append url if it shows (ie if it's not a local track)
                if (item.isPlayable()) {
                    // The title is non-empty on this branch, so a space always separates it from
                    // the URI.
                    nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlaying = title;
                }
            } else {
                // Without a title the URI is used bare, with no parentheses. A null or empty URI
                // leaves the text empty before formatting.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // Add prefix: "Listening to [title]"
        return getString(R.string.listening_to, nowPlaying);
    }

    // Sets the ringtone once storage permission is granted
    private void setRingtoneIfPermitted(int requestCode, int position) {
        // The pending values are stored before any permission check, because a permission request
        // finishes later in onRequestPermissionsResult, which reads the row from
        // pendingRingtoneType. The context menu group code doubles as the permission request code.
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        // Check for permission first
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the explanation dialog asks first.
            // OK requests the permission with the stored request code; Cancel, any other button or
            // dismissing the dialog clears both pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio466801.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // The permission is already granted, so the request code picks the ringtone type; for
        // example CONTEXT_MENU_NOTIFICATION_SOUND maps to TYPE_NOTIFICATION. Any other code does
        // nothing, and the pending values are cleared afterwards in every case.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Reset pending
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent(
                "com.example.btsfullalbum.Audio466801.PlaylistManager.action.LOAD", null, this,
                Audio466801_PlaylistManager.class);
        intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.FILENAME",
                "Audio466801_playlist.json");
        intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    // Fills the track info fields from the item and its metadata
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Metadata that is neither null nor the instance returned by TrackMetadata.empty() adds
        // its summary to the title after a blank line. It also builds a five-line statistics
        // block: online or offline by a non-zero status, current and unique listeners, peak,
        // maximum and bitrate. Otherwise only the item title is used and the statistics section
        // stays empty.
        String shoutcastInfo;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSummary().length() > 0 ?
                    item.title + newLine + newLine + metadata.getSummary() :
                    item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(newLine)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(newLine)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always cleared, so onPrepareDialog hides those three
        // sections. The description always comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item first, so a later onSaveInstanceState does not store a
     * request that has already finished.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;

        // Must use handler since this can be called from a dialog callback
        if (handler != null) {
            // Inside the posted runnable the progress dialog is removed before the info dialog is
            // shown. trackInfoShowing is set first because onPrepareDialog fills the views only
            // while that flag is true.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss any existing progress dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);

                    // Init scroll position
                    trackInfoScrollY = 0;

                    // Set flag before showing dialog
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    // Set shuffle indicator
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // The shuffle icon keeps one drawable and shows the mode by tint. SEQUENTIAL uses
        // activeColor, which applyThemeColors derives as the inactive color, and SHUFFLE uses
        // normalColor; any other value also falls back to activeColor.
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int colorFilter;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    // The icon is the same, the color changes
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = activeColor;
                    break;
                case SHUFFLE:
                    colorFilter = normalColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toast) {
        if (playlist != null) {
            // Our playlist takes the mode first and is reshuffled when shuffle is switched on.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist gets the same mode but is reshuffled only when it is not equal to
        // ours. After onServiceConnected adopts the service's instance both fields hold one
        // object, already shuffled above, so a second shuffle is skipped.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !servicePlaylist.equals(playlist);
                }
                if (shuffle) servicePlaylist.shuffle();
            }
        }

        // Set indicator
        updateShuffleIndicator(shuffleMode);

        // The mode is stored by name, and commit writes it synchronously. A null or empty toast
        // text, as the options menu passes, shows nothing.
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null &&
                toast.length() > 0) {
            showToast(toast);
        }
    }

    // Set repeat indicator
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Repeat state is shown by icon and tint. OFF shows the plain icon in activeColor, and
        // ONE_TRACK shows the repeat-one icon in normalColor. ALL_TRACKS shows the plain icon in
        // normalColor, because the filter set after the switch replaces the one set inside that
        // case.
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int colorFilter;
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = activeColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = normalColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorFilter = normalColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toast) {
        // The service gets the mode through its setter and our playlist through its field, so both
        // follow the change even when they are different objects. The indicator, stored preference
        // and optional toast follow, as in setShuffleMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Set indicator
        updateRepeatIndicator(repeatMode);

        // Save pref
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null &&
                toast.length() > 0) {
            showToast(toast);
        }
    }

    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener okCancelListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. The
        // separate cancel listener covers back presses and touches outside the dialog.
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, okCancelListener)
                .setNegativeButton(android.R.string.cancel, okCancelListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only when playing is true and the
        // service holds this playlist, so a service playing another list leaves the play button
        // showing here.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean cacheFileExists(String path) {
        // Resolves the cache-relative path through the cache service. Returns false when the
        // service is not bound or the path is null or empty.
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * onPrepareDialog uses this to decide whether a live stream's info is fetched or the dialog
     * opens straight away with empty metadata.
     */
    private boolean isNewUrl(String url) {
        // Returns true for any non-null url while lastFailedUrl is still null.
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Stores the pending request as setRingtoneIfPermitted does, explains, and on OK opens the
     * system write-settings screen for this package. The result returns in onActivityResult under
     * REQUEST_WRITE_SETTINGS, which retries setRingtoneIfPermitted and may then ask for storage
     * permission too, so one ringtone can need two grants in a row.
     */
    private void requestWriteSettingsPermission(int requestCode,
                                                int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompts the user for permission to write settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    // Hands the new playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist pl) {
        // Hands pl to the service while keeping the track the service is on. A service playlist
        // that is a different object and not the same playlist is left untouched. Otherwise the
        // service list's index is kept if it still points at the service's current item; failing
        // that, the item is searched in pl by item and then by URI. For example, if the current
        // track moved from row 3 to row 5, pl gets index 5.
        if (audioService != null && pl != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(pl)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Find the current item in the new playlist
                            index = pl.indexOf(currentItem);
                            if (index == -1) {
                                index = pl.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto pl before the hand-over.
                pl.playbackState = audioService.getPlaybackState();
            }
            // With no service playlist, pl is handed over without any index or state taken from
            // the service.
            audioService.setPlaylist(pl);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String text) {
        if (text != null &&
                text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Apply the player control colors, -1 resolves the color from the toolbar theme
    private void applyThemeColors(int activityTint) {
        // A tint of -1, as onCreate passes, takes the primary color of the toolbar theme; with no
        // toolbar theme set, normalColor keeps its current value. activeColor starts equal to
        // normalColor and becomes the theme's inactive color, derived from normalColor, when a
        // toolbar theme exists.
        if (activityTint == -1) {
            int primaryThemeId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
            if (primaryThemeId != 0) {
                activityTint = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, primaryThemeId));
                normalColor = activityTint;
            }
        } else {
            normalColor = activityTint;
        }

        activeColor = normalColor;
        int toolbarThemeId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            activeColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarThemeId), normalColor);
        }

        // Buttons and time labels get normalColor, while both mode indicators get activeColor
        // until updateShuffleIndicator or updateRepeatIndicator repaints them for their mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(normalColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(normalColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(normalColor);
    }

    private void setRingtoneFromItem(int position,
                                     int type) {
        // Checks run in a fixed order, each ending with a long toast: external storage mounted, a
        // playlist, a valid row with an item, not a live stream, and, for TYPE_RINGTONE only, a
        // device with a phone type. Notification and alarm sounds are allowed on devices without a
        // phone.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            // ERROR: No Playlist
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }

        if (item == null) {
            // Could not get item
            Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.trackType.isLive()) {
            // Livestream - cannot set ringtone
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones need a phone
        if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // start the set ringtone service
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The service receives the item, the playlist's folder and the ringtone type. Its result
        // is broadcast as RINGTONE_SET or ERROR, which SetRingtoneReceiver listens for.
        intent.putExtra("com.example.btsfullalbum.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.example.btsfullalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.example.btsfullalbum.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void playTrackAt(int index) {
        // Marks the row as current in our playlist, then reads the item from the adapter. Only
        // when that item exists and a service object is held does anything go to the service,
        // which then gets our playlist and a play intent with the track index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem plItem = null;
        if (plAdapter != null) {
            plItem = plAdapter.getItem(index);
        }
        if (plItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.example.btsfullalbum.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next setTrackTitle look the view up again.
            titleView = null;

            // audioService is kept after a disconnect or onStop, so it can be non-null while
            // unbound. Binding with the same intent lets onServiceConnected refresh the controls,
            // and this method returns without doing so itself.
            if (!playerBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControlsFromService();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        // Lower-cases the fixed word and appends the suffix, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Names the ringtone kind for toast messages. Types other than the three RingtoneManager
     * constants throw IllegalArgumentException; each caller here passes one of those three.
     */
    private String getRingtoneTypeName(int type) {
        int strId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(strId);
    }

    private void setTrackTitle(String text) {
        // Keep the status text in case it has to be restored
        statusText = text;
        // A null titleView, as after onStop or playTrackAt, is looked up again; without the view
        // only statusText changes.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Registers a playlist built without tracks, carrying the fixed id and the current modes, as
     * the manager's current playlist. It then asks the manager service to expand that playlist
     * from the four resource arrays and save it to the playlist file afterwards. The refresh
     * spinner runs until PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING, stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.example.btsfullalbum.Audio466801.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio466801_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio466801/playlist_894736_495624_466801";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClass = getClass().getName();
        // Set the current playlist
        Audio466801_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio466801_track_files);
        intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio466801_track_titles);
        intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio466801_track_descriptions);
        intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio466801_track_types);
        intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.FILENAME",
                "Audio466801_playlist.json");
        intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    private void refreshPlaylistAdapter() {
        // Creates the adapter on first use and afterwards only swaps its playlist. It then
        // restarts the cache sync and scrolls to the row saved by savePlaybackState, or row 0 if
        // none was saved.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio466801));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        // Restore the list position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Pending autoplay needs both a playlist and the service; without the service the pending
        // values stay for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (pendingTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Since && binds tighter than ||, a track starts when the service is stopped, or
                // when it is paused on another playlist. A service paused on this list keeps its
                // paused track, and a playing service is not interrupted. pendingTrackIndex is
                // cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(pendingTrackIndex);
                }
                pendingTrackIndex = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * All instances share this one named file, so the stored modes apply to every start of the
     * activity.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // valueOf never returns null and the stored name defaults to OFF, so the fallbacks to our
        // playlist, the service and OFF are reached only when getAppPreferences gives null. A
        // stored name that is not a constant makes valueOf throw.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences
                    .getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, with SEQUENTIAL as the default name.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences
                    .getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when the method reports -1 because no row is
        // fully visible, as with an empty list. It also stores our playlist's state and current
        // index. Nothing is written without a layout manager, and commit writes synchronously.
        if (layoutManager != null) {
            int firstVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleRow == -1) {
                firstVisibleRow = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    // Persist list index (row)
                    editor.putInt("listIndex", firstVisibleRow);

                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds the same playlist, whatever its playback state, so a
        // stopped service holding this list counts too.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 the write-settings grant is a per-app toggle read through
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        // Can always write settings before Marshmallow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Can we set the ringtone - the device must be a phone
     */
    private boolean canSetRingtone() {
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, reported by devices
        // without telephony, rules ringtones out.
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshProgress() {
        // When the menu is not inflated yet, the request is remembered in refreshProgressActive.
        // onCreateOptionsMenu replays it, and onSaveInstanceState carries it across recreation.
        if (refreshItem != null) {
            refreshItem.expandActionView();
            refreshProgressActive = false;
        } else {
            // refresh button not loaded yet
            refreshProgressActive = true;
        }
    }

    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshProgress() {
        // Also clears the remembered request, so a later onCreateOptionsMenu does not restart the
        // spinner.
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        refreshProgressActive = false;
    }

    private void updateControlsFromService() {
        // The seek bar is looked up on every call. Without a service, or when the service holds
        // another playlist, all controls reset to the no_track state, the blink stops and the rows
        // redraw before returning.
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // No service yet or the service plays another playlist: reset whole UI
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            progressBar.setEnabled(true);

            if (audioService.hasCurrentTrack()) {
                progressBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when no title has been
                // shown or it still reads no_track. An error message set by AudioServiceReceiver
                // therefore stays up.
                if (titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String posStr;
                // A position or duration of -1 shows as 0:00, and the bar is set to 0.
                if (position != -1) {
                    progressBar.setProgress(position);
                    posStr = TimeFormat.format(position);
                } else {
                    progressBar.setProgress(0);
                    posStr = "0:00";
                }
                setCurrentTimeText(posStr);

                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                // The progress poll restarts only while playing, so a paused service shows a fixed
                // position.
                if (audioService.isPlaying()) {
                    // Restart the progress timer
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                progressBar.setProgress(0);
            }

            // A new listener replaces the previous one on each call. User drags seek the service
            // only when it holds this playlist, but the time label follows the thumb in either
            // case.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress,
                                                    boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Set buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager's current playlist is set to our instance before the SAVE request is sent, so
     * the service writes this object to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.example.btsfullalbum.Audio466801.PlaylistManager.action.SAVE", null, this,
                Audio466801_PlaylistManager.class);
        intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.FILENAME",
                "Audio466801_playlist.json");
        Audio466801_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetTimeBlink() {
        // Stops the blink and shows the label; nothing happens while currentTimeView is still
        // null.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            // Always show text
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateIndicators() {
        // Repaints both indicators from the stored modes.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemSelected(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Item ids carry the row position and group ids carry the action, and
        // onContextItemSelected reads both back. An invalid position leaves the menu empty. The
        // ringtone entry also requires a phone, as setRingtoneFromItem does.
        if (playlist != null &&
                playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && canSetRingtone()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio466801_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity classes are read from a resource array.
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
    protected boolean isParentReachable() {
        // Delegates to the static checker shared by all instances.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Returns from the system write-settings screen. With the grant given and a request
        // pending, meaning neither value is -1, the ringtone flow resumes; without the grant both
        // pending values are cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneIfPermitted(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            // Play hands our playlist to the service and starts the current track, or row 0
            // without a playlist. Nothing happens before the service is connected.
            if (id == R.id.play) {
                // Set the playlist on the service
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.example.btsfullalbum.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.btsfullalbum.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                // Stop the service, it will broadcast update when it has been stopped
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go through the service when it holds this playlist. Otherwise only
                // our selection moves and the rows redraw, and without a playlist an error toast
                // shows.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    // Not the service's playlist, only move the selection
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // ERROR: No Playlist
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    // Not the service's playlist, only move the selection
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // ERROR: No Playlist
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF to ONE_TRACK
                // to ALL_TRACKS and back to OFF, with a toast for each change.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; -1 marks items not built
        // there, and those go to the base class.
        final int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int menuGroup = item.getGroupId();

        // Track info only records the item and opens the progress dialog; onPrepareDialog for that
        // dialog starts the fetch.
        if (menuGroup == CONTEXT_MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    trackItem.trackType.isLive();
                    pendingItem = trackItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        // Each of the three ringtone groups checks the write-settings grant first and then goes
        // through setRingtoneIfPermitted, which checks storage permission.
        switch (menuGroup) {
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneIfPermitted(CONTEXT_MENU_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneIfPermitted(CONTEXT_MENU_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneIfPermitted(CONTEXT_MENU_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, position);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String nowPlaying = buildNowPlayingText(shareItem);
                            String message = nowPlaying.length() == 0 ?
                                    getString(R.string.listening_to,
                                            AccentColorResolver.resolveName(this, colorIndex)) :
                                    nowPlaying;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            // Could not get selected item
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // ERROR: No Playlist
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.trackType.isLive()) {
                        // Two request codes are taken from RequestCodes.next, one for the play
                        // PendingIntent and one for the playlist reload PendingIntent, so the two
                        // are kept apart. The play intent names the row, playlist id, manager
                        // prefix and title, and carries the reload intent for the saved playlist
                        // file.
                        int requestCode = RequestCodes.next();
                        Playlist pl = playlist;
                        String title = downloadItem.title;

                        // Intent that plays the item once it has been downloaded
                        Intent playIntent = new Intent("com.example.btsfullalbum.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.example.btsfullalbum.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.example.btsfullalbum.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.example.btsfullalbum.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.example.btsfullalbum.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio466801_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.example.btsfullalbum.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio466801_PlaylistManager.createLoadIntent(this,
                                "Audio466801_playlist.json");
                        playIntent.putExtra("com.example.btsfullalbum.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent aborts with a toast before any download starts.
                        if (playPendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is requested directly with
                        // the play PendingIntent. Otherwise a DOWNLOAD intent with autoplay extras
                        // starts the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.download(downloadItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.example.btsfullalbum.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.btsfullalbum.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.example.btsfullalbum.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.example.btsfullalbum.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    // A plain download is for cacheable, non-live items only, sent directly or
                    // through a DOWNLOAD intent with autoplay off.
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.trackType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(downloadItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.example.btsfullalbum.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.btsfullalbum.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.example.btsfullalbum.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null) {
                        audioCacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_STREAM:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only on the row that is current in the service's playlist,
                // and only when that playlist is ours.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_RESET_PROGRESS:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the track the service is on, playback seeks to 0 and the stored progress
                    // is reset. For any other row only the cache service's stored progress is
                    // reset. The rows redraw only when one of these happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_FILE:
                // Delete goes to the bound cache service or, when it is not bound, through a
                // DELETE intent.
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.example.btsfullalbum.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.example.btsfullalbum.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // broadcastManager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio466801_activity_title);

        // Initialize the player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub. onToolbarSwatchReady looks the controls up by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton stop = (ImageButton) findViewById(R.id.stop);
        if (stop != null) {
            stop.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The list view is used without a null check here and in later methods, so the layout must
        // contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorIndex == -1) {
            colorIndex = AccentColorResolver.resolve(this);
        }

        // Set when track info is shown or being fetched
        boolean trackInfoPending;
        // Restored fields come back before the playlist is loaded, because the track info flags
        // choose the max age below and a saved status text is shown at once.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO);
            trackInfoShowing = trackInfoPending;
            lastFailedUrl = savedInstanceState.getString(LAST_FAILED_URL_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_INSTANCE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressActive = savedInstanceState.getBoolean(SAVED_INSTANCE_REFRESH_ACTION_ACTIVE);
            refreshActionNeeded = savedInstanceState.getBoolean(SAVED_INSTANCE_REFRESH_ACTION_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        // Check if a track should be played automatically
        Intent intent = getIntent();
        // Only a first start plays the extra's track; a recreated screen has played it.
        if (intent != null && savedInstanceState == null) {
            pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded from its file and arrives by
        // broadcast, while a fixed one is built here from the resource arrays and shown at once.
        if (!Audio466801_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio466801_track_types,
                    R.array.Audio466801_track_files);

            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Load a playlist up to a day old, unless track info is being restored
                loadPlaylistWithMaxAge(!trackInfoShowing && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Build the playlist from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio466801/playlist_894736_495624_466801";
                builder = builder.addTracks(this,
                        R.array.Audio466801_track_files,
                        R.array.Audio466801_track_titles,
                        R.array.Audio466801_track_descriptions,
                        R.array.Audio466801_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClass = getClass().getName();
                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the flags, whereas a recreated
            // activity keeps the restored ones. The spinner starts if an expand is running.
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio466801_track_types,
                                R.array.Audio466801_track_files);
            }

            if (Audio466801_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
            // A list the manager already holds shows until its running work reports.
            playlist = Audio466801_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshPlaylistAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create/show ads on content layout
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady applies them again with
        // a real tint.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog's view is kept in trackInfoView for onPrepareDialog and
        // onSaveInstanceState, and OK and cancel both clear trackInfoShowing. Cancelling the
        // progress dialog aborts the running fetch and clears the pending item, but only while a
        // task exists.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog,
                                                              int whichButton) {
                                        trackInfoShowing = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Abort task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is pinned to the toolbar as an icon, or removed. The refresh entry is
        // kept only when refreshActionNeeded, and a spinner request remembered before the menu
        // existed starts now.
        if (shareIconEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater, the menu and false to the base class overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch and drops the service reference; unbinding already
        // happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean select;
        switch (item.getItemId()) {
            // goto_current_track always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                select = true;
                break;
            case R.id.refresh:
                // Save playback state, and kick off the playlist manager
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                select = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat choices need a playlist; without one, select stays false and the base
                // class handles the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    select = true;
                } else {
                    select = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    select = true;
                } else {
                    select = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    select = true;
                } else {
                    select = false;
                }
                break;
            case R.id.share: {
                String nowPlaying = "";
                // With a current service track, the now-playing text is used unless it reads
                // no_track, and a playable item's URI is appended after a space. Otherwise our
                // playlist's current row is described by buildNowPlayingText.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    // Tag on now playing url
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isPlayable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                String message = nowPlaying.length() == 0 ?
                        getString(R.string.listening_to,
                                AccentColorResolver.resolveName(this, colorIndex)) :
                        nowPlaying;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                select = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // select stays false here, so the base class also receives these two items after
                // the mode change.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                select = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                select = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                select = true;
                break;
            default:
                select = false;
                break;
        }

        if (!select) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saves the list position and playback state on every pause, and clears configChanging,
        // which onRetainCustomNonConfigurationInstance sets.
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled only while trackInfoShowing is set and its view exists. Each
        // of the five sections shows its heading, divider and text when its string is non-empty
        // and hides all three otherwise. The title falls back to track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (trackInfoShowing && trackInfoView != null) {
                // Title
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                }

                // Artist
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Album
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Year
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // SHOUTcast
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Description
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out;
                            // ScrollView clamps scrollTo to the content, so an earlier call could
                            // stop short.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // For the progress dialog the fetch starts here, with the task kept in trackInfoTask
            // so cancelling the dialog can abort it. Live streams use DownloadHelper, local assets
            // use AssetInfoLoader and other items use RemoteInfoTask. Each task reports to a
            // callback object built from this activity and the item.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isLive()) {
                    // Live items are queried with DownloadHelper only when the URL differs from
                    // lastFailedUrl. A repeat of that URL shows the dialog with empty metadata right
                    // away.
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        DownloadHelper downloadTask = new DownloadHelper(new Audio466801_StreamInfoCallback(this, item));
                        trackInfoTask = downloadTask;
                        downloadTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                pendingItem = item;
                TaskCallbackListener listener = new Audio466801_AssetInfoCallback(this, item);
                if (item.isLocalAsset()) {
                    AssetInfoLoader assetTask = new AssetInfoLoader(listener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path gets a non-empty playlist folder in front: folder "audio"
                        // and URI "a.mp3" give "audio/a.mp3", while a null or empty folder uses
                        // the URI alone. openFd throws for missing assets and for assets stored
                        // compressed, and both cases land in the catch.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        // On failure the request is dropped, and the item's own info is posted to
                        // the handler instead.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio466801_ItemInfoRunnable(this, item));
                        }
                    }
                    return;
                }
                // Items that are neither live nor local assets are looked up remotely by URI.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(item.uri);
                return;
            }
            // With no pending item the progress dialog is removed and the error toast shown, posted
            // so the removal runs after this prepare call.
            if (handler != null) {
                handler.post(new Audio466801_InfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes; any repeat mode other than
        // ONE_TRACK and ALL_TRACKS checks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes here are the ringtone context menu groups passed by
        // setRingtoneIfPermitted. Only the first result is read, because a single permission was
        // requested, and the row comes from pendingRingtoneType. Both pending values are cleared
        // after any result, including codes passed to the base class.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a restart. An EXPANDED status re-runs the expand, a
        // SAVED status reloads the file if it is under 86,400,000 ms (24 hours) old, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio466801_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in the next onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only while a fetch is in flight; onCreate treats its
        // presence as pending track info.
        if (pendingItem != null) {
            outState.putParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_FAILED_URL_KEY, lastFailedUrl);
        outState.putBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO, trackInfoShowing);

        // The scroll offset is read from the live dialog view, so it is saved only while the
        // dialog shows. Otherwise the key is absent and the offset restores to 0.
        if (trackInfoShowing && trackInfoView != null) {
            // Save current track info scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SAVED_INSTANCE_REFRESH_ACTION_ACTIVE, refreshProgressActive);
        outState.putBoolean(SAVED_INSTANCE_REFRESH_ACTION_NEEDED, refreshActionNeeded);
        outState.putBoolean(SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(SAVED_INSTANCE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get player preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service if not already bound
        if (!playerBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if needed, and the connection result arrives in onServiceConnected.
            Intent intent = new Intent("com.example.btsfullalbum.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.example.btsfullalbum.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound becomes true only in the cache connection's onServiceConnected.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // All three receivers use local broadcasts. The first hears playback state, now-playing
        // text, position, track changes and errors; the second hears results from
        // SetRingtoneService; the third hears load, save, expand and error results from the
        // playlist manager.
        if (audioServiceReceiver == null) {
            // Register for broadcast updates about changes to media playback
            IntentFilter intentFilter = new IntentFilter("com.example.btsfullalbum.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.btsfullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.btsfullalbum.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.btsfullalbum.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.btsfullalbum.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.btsfullalbum.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.btsfullalbum.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.example.btsfullalbum.Audio466801.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.btsfullalbum.Audio466801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.btsfullalbum.Audio466801.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.btsfullalbum.Audio466801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.btsfullalbum.Audio466801.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls with whatever audioService holds now; onServiceConnected
        // refreshes them again once the binding completes.
        updateControlsFromService();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if it is not being saved or expanded
        if (playlistExpandable &&
                !Audio466801_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache task
        if (cacheSyncTask != null) {
            // Cancelling stops the sync loop at its next item and skips its onPostExecute.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // bindRequested also triggers unbinding, which covers a bind whose connection never
        // arrived.
        if (playerBound || bindRequested) {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear views
        titleView = null;
        // The nulled views are looked up again on next use, and stopRefreshProgress also drops any
        // remembered spinner request.
        progressBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor,
                                        int tertiaryColor) {
        // -1 means the primary color did not change
        if (primaryColor != -1) {
            // The controls bar takes the toolbar color as its background.
            toolbarColor = primaryColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // tertiaryColor is applied even when the primary color is unchanged; a -1 there makes
        // applyThemeColors use the toolbar theme again.
        applyThemeColors(tertiaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for the base class; onCreate looks up the controls stub, the list
        // and the ad container in it.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.example.btsfullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.btsfullalbum.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_SAVED is registered in onStart but has no branch here, so it is ignored.
            final String action = intent.getAction();

            if ("com.example.btsfullalbum.Audio466801.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to a service that has none or the same one
                boolean setAutoPlay = true;
                // Decided before our playlist is replaced, with && binding tighter than ||. It is
                // true only for a connected service that has no playlist, or that holds the same
                // playlist as our previous instance.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    setAutoPlay = false;
                }

                // Get repeat/shuffle modes to set on new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list takes the stored modes, picks up the service's current position,
                // is shown and is saved back. The service then gets the list when that was
                // allowed.
                Playlist loaded = Audio466801_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateIndicators();
                    savePlaylist();

                    if (setAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControlsFromService();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.example.btsfullalbum.Audio466801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist items and save back to storage
                expandPlaylist();
            } else if ("com.example.btsfullalbum.Audio466801.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the load branch, except that the list is not saved here, because
                // expandPlaylist asked the manager to save after expanding. The spinner stops in
                // every case.
                boolean setAutoPlay = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    setAutoPlay = false;
                }

                // Get repeat/shuffle modes to set on new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Audio466801_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateIndicators();

                    if (setAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop our pending action (button)
                stopRefreshProgress();
            } else if ("com.example.btsfullalbum.Audio466801.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING stops the
                // spinner, and the other errors are ignored.
                String statusStr = intent.getStringExtra("com.example.btsfullalbum.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Stop our pending action (button)
                            stopRefreshProgress();
                            break;
                        default:
                            break;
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are dropped unless the service holds this playlist, which also covers a
            // null service.
            final String action = intent.getAction();

            // Ignore broadcasts for the player of another playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.example.btsfullalbum.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name; valueOf throws for null or
                // unknown text.
                String stateVal = intent.getStringExtra("com.example.btsfullalbum.extra.STATE");
                intent.getIntExtra("com.example.btsfullalbum.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateVal)) {
                    // Preparing shows the pause button and resets the position. Stopped resets,
                    // shows play and clears the title unless it already reads no_track. Playing
                    // refreshes everything from the service, and Paused shows play and blinks the
                    // time. Every state then redraws the rows and restarts the cache sync.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // Clear now playing
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControlsFromService();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.example.btsfullalbum.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The SEEK_POSITION extra defaults to 0.
                    int position = intent.getIntExtra("com.example.btsfullalbum.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.example.btsfullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. A non-empty text is blanked when the
                // service is stopped and the title currently shows something other than no_track.
                String text = intent.getStringExtra("com.example.btsfullalbum.extra.NOW_PLAYING_TEXT");
                if (text != null &&
                        text.length() != 0) {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.example.btsfullalbum.broadcast.ERROR".equals(action)) {
                // The error message becomes the title and stays there, since
                // updateControlsFromService only replaces a title that reads no_track.
                String message = intent.getStringExtra("com.example.btsfullalbum.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items up to date
    /**
     * Starts a CacheSyncTask (after any running one) so the rows' cache entries follow the list,
     * the player and the network; onStop cancels it.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // cancel only flags the old task, whose loop ends at its next item check. Each new task
        // gets the activity reference, because it reads the activity's fields from its background
        // thread.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Runs in the background and brings each playlist row's cache entry into line with the file
     * system, the network and the service's current track. doInBackground returns whether any
     * entry changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio466801 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean anyChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // wifiOk gates every downloaded-file check, while downloadsOk gates only the start
                // of queued downloads.
                boolean wifiOk = NetworkState.isWifi();
                boolean downloadsOk = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean samePl = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, cursor is AudioItem.empty(), and the
                    // samePl checks below keep rows of this list from being treated as current.
                    AudioItem cursor = samePl ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCursor = AudioItem.isSame(item, cursor);

                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A downloaded entry stays complete only while on wifi and while
                                // its file exists; a present file checked on mobile data is marked
                                // incomplete. An entry in state DOWNLOADED but not yet marked is
                                // completed or reset to NONE by the same test.
                                if (cacheItem.downloaded) {
                                    // The file must still exist
                                    if (!(wifiOk && activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setComplete(url, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiOk && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when connected, for cacheable
                                // non-live items only. Playing or streaming entries that are not
                                // the service's current track of this list are set to STOPPED.
                                if (downloadsOk && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!samePl || !isCursor)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    anyChanged = true;
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. Any other service state
                            // skips the entry without a change.
                            if (samePl && isCursor) {
                                CacheItem.CacheState cursorState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cursorState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cursorState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cursorState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, cursorState);
                                anyChanged = true;
                            }
                        }
                    }
                } else {
                    // Not bound to the audio service yet, only check the cache states
                    int count = activity.playlist.size();
                    // Without the player service only the downloaded checks run, using the same
                    // wifi and file test. No download starts and no playing state changes.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (wifiOk && activity.cacheFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiOk && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                anyChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(anyChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Unboxes the result; the list redraws only for an uncancelled run that changed
            // something, and only while the list view exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
