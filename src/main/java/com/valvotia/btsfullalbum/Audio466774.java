/*
 * Runs a screen that lists one album's tracks and drives playback through a bound AudioService,
 * with downloads tracked through a bound AudioCacheService. The track list either comes straight
 * from resource arrays or is loaded and expanded by the Audio466774_PlaylistManager service. That
 * service answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist,
 * adapter refresh and service hand-off. AudioServiceReceiver follows player state broadcasts to
 * update the seek bar, times, title and play/pause buttons, and CacheSyncTask reconciles each
 * row's cache entry on a background thread. onStart binds both services and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters, so every service call is
 * guarded against an unbound (null) service. Shuffle and repeat modes persist in shared
 * preferences, and the track info dialog runs through showDialog(DIALOG_WAIT), onPrepareDialog's
 * lookup tasks and showTrackInfo.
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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows. Rows report their position, which doubles as the
 * playlist index in playTrackAt and as the menu item id in the context menu.
 */
public class Audio466774 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day. loadPlaylist passes it on as the playlist's
     * maximum age on a normal create and on restart, while onCreate passes 0 when the track info
     * dialog is showing or being restored.
     */
    private static final long MAX_PLAYLIST_AGE_MILLIS = 86400000L;
    private static boolean logEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent screen can
     * be reached from here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set as the id of every playlist this activity builds, both from resource arrays in onCreate
     * and as the empty shell handed to the manager in expandPlaylist.
     */
    static final String PLAYLIST_ID = "Audio466774/playlist_894736_495624_466774";
    private static final String ANALYTICS_EVENT_TITLE = "Audio";
    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds each one and
     * onPrepareDialog fills or starts it every time it is shown.
     */
    private static final int DIALOG_DESCRIPTION = 2;
    private static final int DIALOG_WAIT = 3;
    /**
     * Passed as the mode to getPreferences; 0 is Context.MODE_PRIVATE, so the scroll position and
     * last track stay in this activity's own preference file.
     */
    private static final int MODE_ID = 0;
    /**
     * These three bundle keys carry refreshSpinning, needRefresh and playlistExpandable through
     * onSaveInstanceState into onCreate.
     */
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Intent extra naming a track index to start at once; onCreate reads it only when there is no
     * saved state, and -1 means none.
     */
    private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AccentColorResolver, and both share paths
     * pass it to AccentColorResolver.resolveName for their fallback text.
     */
    int themeColor = -1;
    /**
     * Together with pendingTrackIndex, remembers which tone was asked for (1 ringtone, 2
     * notification, 3 alarm) and for which row while a permission dialog or the settings screen is
     * open. -1 means nothing is pending, and every outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /** Text of the status message shown as the track title. */
    private String statusText;
    /**
     * Created once and reused by showToast, so a new message replaces the text of the one on
     * screen instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Both colors start with the same value and are overwritten by applyThemeColors; the active
     * one tints the transport buttons and texts, the inactive one the shuffle and repeat
     * indicators when they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Bound audio playback service.
     */
    private AudioService audioService;
    /**
     * True if audioService is bound.
     */
    private boolean serviceBound;
    /**
     * Set to true if we are waiting for the serviceConnection to bind.
     */
    private boolean serviceBinding = false;
    /**
     * Listens for messages from AudioService.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Allows interaction with the AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * True if cacheService is bound.
     */
    private boolean cacheBound;
    /**
     * Determines whether users can select a track as a ringtone.
     */
    private boolean ringtoneEnabled = true;
    /**
     * Determines whether users can select a track as a notification sound.
     */
    private boolean notificationEnabled = true;
    /**
     * Determines whether users can select a track as an alarm sound.
     */
    private boolean alarmEnabled = true;
    /**
     * Non-null exactly while registered with localBroadcast, between onStart and onStop; the same
     * null check guards the other two receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Determines whether users can share a track from the context menu.
     */
    private boolean shareEnabled = true;
    /**
     * True if share option is enabled in menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * TextView showing text of "current time".
     */
    private TextView currentTimeView;
    /**
     * TextView showing the total time of the current track.
     */
    private TextView totalTimeView;
    /**
     * TextView showing the title of the current track.
     */
    private TextView trackTitleView;
    /**
     * ImageButton that starts playback.
     */
    private ImageButton playButton;
    /**
     * ImageButton that pauses playback.
     */
    private ImageButton pauseButton;
    /** True if currently blinking. */
    private boolean blinkOn = false;
    /** Handler used to post work to the UI thread. */
    private final Handler uiHandler = new Handler();
    /** Display rotation when the activity was created. */
    private int rotation = -1;
    /**
     * Handles messages from the playlist manager.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /** Index of the track to play automatically, or -1. */
    private int autoPlayTrack = -1;
    /**
     * Obtained first thing in onCreate; onStart and onStop use it for all three receivers, so it
     * must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Created in onCreate; many methods call recycler.getAdapter() without a null check, which
     * relies on onCreate having found the view.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /** True if the user can force an update of the playlist. */
    private boolean playlistExpandable;
    /**
     * The refresh menu item, kept only while needRefresh is true. While it is null,
     * updateRefreshAction cannot spin it and records refreshSpinning instead, which
     * onCreateOptionsMenu replays.
     */
    private MenuItem refreshItem;
    /** True if the refresh progress should start once the refresh menu item exists. */
    private boolean refreshSpinning;
    /** True if the refresh action icon needs to exist. */
    private boolean needRefresh;
    /**
     * True if there is an existing service binding waiting to start playing a track
     * in the newly loaded playlist.
     */
    private boolean autoPlayPending;
    /**
     * Set when the system asks for a retained non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels it outright.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheApi boundTask;
    /** View holding metadata information about the selected track. */
    private View trackInfoView;
    /** Track whether or not track info dialog is currently showing. */
    boolean trackInfoShowing;
    /** Saved value of track info scroll position. */
    int trackInfoScrollY;
    /** Title value to be displayed in track info dialog. */
    String trackInfoTitle;
    /** Album value to be displayed in track info dialog. */
    String trackInfoAlbum;
    /** Artist value to be displayed in track info dialog. */
    String trackInfoArtist;
    /** Year value to be displayed in track info dialog. */
    String trackInfoYear;
    /** Shoutcast metadata value to be displayed in track info dialog. */
    String trackInfoShoutcast;
    /** Description value to be displayed in track info dialog. */
    String trackInfoDescription;
    /** Item retrieving track info for. Needed for saving state. */
    AudioItem pendingItem;
    /** AsyncTask currently retrieving track info. Needed for cleanup. */
    TrackInfoTask pendingTask;
    /** Address of the last live stream whose track info lookup failed. */
    volatile String lastFailedUrl;
    /**
     * Looked up again on each updateControls call and cleared in onStop, so it never points at a
     * view from before a restart.
     */
    private SeekBar seekBar;
    /**
     * Connection for AudioService. onStart and playTrackAt bind it, and onStop unbinds it while
     * either serviceBound or serviceBinding is set.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder; the code below still guards audioService against
            // null.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            updateControls();

            // Check if we need to start the blinker since an onResume()
            // does not occur after a configuration change
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles lists. If the service already holds this playlist, the activity adopts
            // the service's own instance so both share one current index and playback state. If it
            // holds none, it is given the activity's list.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        // Every hand-off or adoption resets startIndex to 0 and turns auto start
                        // off, the same pair of calls made in playTrackAt and in the context
                        // menu's pause and stop cases.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter) recycler.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service has no playlist yet, so give it this one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A track from the launching intent wins over autoPlayPending. Both are cleared
                // here so the request plays only once, even if the connection is made again later.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the stored preferences rather than the service's modes, since
            // getShuffleMode and getRepeatMode read preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes and audioService keeps its reference, so a later playTrackAt
            // sees serviceBound false and binds again.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Order matters: the current cache file is set before this activity's own cache file
            // is merged in. The sync then runs so rows show cache state as soon as the service is
            // available.
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio466774_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnect clears the bound flag and boundTask but keeps cacheService, and onStop
            // only unbinds while cacheBound is true.
            cacheBound = false;
            boundTask = null;
        }
    };

    /**
     * Toggles the visibility of the current time text.
     */
    private final Runnable blinkRunnable() {
        // Each run flips the time text between visible and invisible, and BlinkTimer calls it
        // repeatedly while playback is paused. stopBlinking stops the timer and forces the text
        // visible again, so it never stays hidden.
        return new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        };
    }

    /**
     * The timer that controls the blinking of the current time text
     * while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(blinkRunnable());

    /**
     * Runnable to update the progress bar. Run it in app's main message loop.
     */
    private Runnable progressUpdater = new Runnable() {
        // Repeats itself once a second through seekBar.postDelayed while the service reports
        // playing, and stops rescheduling as soon as it does not. updateControls starts it again
        // on the next play.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position to report, so the time text shows 0:00
                    // instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Continue update in 1 second
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item. Example: title "Song", performers "Band" and album "Live"
     * give "Song (Band, Live)"; with only an album, "Song (Live)". When isPlayable is true,
     * the URL follows after a space. An empty title falls back to the URL. A null item gives an
     * empty description, still wrapped in listening_to.
     */
    private String describeNowPlaying(AudioItem item) {
        // Stays empty for a null item or for an item with neither a title nor a URI, so the caller
        // still gets the listening_to text wrapped around an empty description.
        String description = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String performers = item.artist;
                boolean showPerformers = ((performers != null) && (performers.length() > 0));

                String album = item.album;
                boolean showAlbum = ((album != null) && (album.length() > 0));

                String year = item.year;
                boolean showYear = ((year != null) && (year.length() > 0));

                // Show (performers, album, year) if any of these values are present
                if (showPerformers || showAlbum || showYear) {
                    // Worked cases: title "Song" with performers "Band" and year "2015" but no
                    // album gives "Song (Band, 2015)"; with only a year it gives "Song (2015)".
                    title += " (";
                    if (showPerformers) {
                        title += performers;

                        if (showAlbum) {
                            title += ", " + album;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showAlbum) {
                        title += album;
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isPlayable()) {
                    // The title is non-empty here, so a space always separates it from the
                    // appended URI, as in "Song (Band) " followed by the URI.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title = title + item.uri;
                }
                description = title;
            } else {
                // Without a title, the URI alone is the description, and no performer, album or
                // year text is added.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    description = item.uri;
                }
            }
        }

        // "Listening to <description>"
        return getString(R.string.listening_to, description);
    }

    /**
     * Second step of setting a tone, after write-settings access. It records the request, then
     * checks storage write permission. If it is granted, the tone is set at once. Otherwise either
     * a rationale dialog runs first or the permission is requested directly, and
     * onRequestPermissionsResult finishes the job using pendingTrackIndex.
     */
    private void setToneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            String title = getString(R.string.file_save_permission_request);

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                String[] permissionArray = new String[]{permission};
                                // The request code sent is pendingRequestCode (1, 2 or 3), which
                                // onRequestPermissionsResult switches on to pick the tone type.
                                ActivityCompat.requestPermissions(Audio466774.this,
                                        permissionArray, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, drops the pending request so a
                                // later settings or permission result does not act on it.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Request the permission. The result will be received in onRequestPermissionsResult()
                String[] permissionArray = new String[]{permission};
                ActivityCompat.requestPermissions(this, permissionArray, requestCode);
            }

        } else {
            // With permission already granted, the code maps 1 to ringtone, 2 to notification and
            // 3 to alarm. Any other code sets nothing, but the pending state is still cleared.
            switch (requestCode) {
                case 1:
                    setTrackAsTone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsTone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsTone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to allow this app to modify system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // First step of setting a tone when the app may not change system settings. On OK it opens
        // the system screen for that access with request code 50, and onActivityResult resumes
        // with setToneWithPermission if access was granted.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // This action string is the value of
                        // Settings.ACTION_MANAGE_WRITE_SETTINGS.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.example.btsfullalbum"));
                        // The result is handled in onActivityResult()
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist, with
     * maxAgeMillis passed through as an extra. The reply comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second one makes PlaylistManagerReceiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.example.btsfullalbum.Audio466774.PlaylistManager.action.LOAD",
                null, this, Audio466774_PlaylistManager.class);
        intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.FILENAME", "Audio466774_playlist.json");
        intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * True only for a non-null URL that differs from lastFailedUrl; null always gives false.
     */
    private boolean isNewUrl(String url) {
        // Worked case: with lastFailedUrl "u1", isNewUrl("u1") is false and isNewUrl("u2") is
        // true; while lastFailedUrl is null, any non-null URL counts as new.
        boolean newSrc = false;

        if (url != null) {
            if (!url.equals(lastFailedUrl)) {
                newSrc = true;
            }
        }

        return newSrc;
    }

    /**
     * True only with a bound cache service and a non-empty name whose path from getFilePath exists
     * on disk. CacheSyncTask uses it to decide whether a downloaded entry may stay marked
     * complete.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * The group id of each entry encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and the item id carries the row position; onContextItemSelected decodes both. An
     * invalid position leaves the menu empty, and the ringtone entry appears only on devices with
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is offered only when the row has an item; without one, the menu
                // gets a generic title and only the tone and share entries.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Shows a dialog with OK and Cancel buttons that both report to the given listener.
     */
    private void showConfirmDialog(String title,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons report to the same listener, which tells them apart by the which argument.
        // The cancel listener covers closing the dialog with back or a tap outside.
        new AlertDialog.Builder(this).
                setMessage(title).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    private boolean isPlayingThisPlaylist() {
        // False while either the service or the activity list is missing, so the controls and
        // receivers treat an unbound service like playback of another playlist.
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Only Android 6.0 (API 23, M) and later gate writing system settings, so older versions
        // always report true here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        // Turn shuffle indicator on or off
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            // SHUFFLE only changes the tint and keeps whatever drawable the button already shows;
            // every other mode resets the drawable and dims it.
            switch (shuffle) {
                case SEQUENTIAL:
                    // Shuffle is off
                    image.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    // Shuffle is on
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    // Show that shuffle is off
                    image.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Requests the playlist to shuffle or not.
     * @param mode shuffle mode to change to.
     * @param message if not null or a zero-length string, displays message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Mode changes apply to the activity's list, which is reshuffled when shuffle is switched
        // on, and then to the service's list.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // The service's list is reshuffled separately only when it is not the same playlist as
            // the activity's, or when there is no activity list. Example: turning shuffle on while
            // the service plays another playlist reshuffles both lists.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !serviceList.isSamePlaylist(playlist))) {
                serviceList.shuffle();
            }
        }

        // Update the UI.
        updateShuffleIcon(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new PLAYLIST_MODE value
                // at once, for example when onPrepareOptionsMenu checks the matching submenu item.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF and any unknown mode show the plain repeat icon dimmed. ONE_TRACK switches to the
     * repeat-one icon in the active color, and ALL_TRACKS keeps the plain icon in the active
     * color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeat) {
                case OFF:
                    image.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same shape as setShuffleMode but with no reshuffling: it updates the service, the list, the
     * icon and REPEAT_MODE in preferences, then shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // If the service is bound, update it.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update the current playlist.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the UI.
        updateRepeatIcon(mode);

        // Update the preferences
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Gives newList to the service while keeping the track it is on. If the service holds another
     * object that is a different playlist, the method returns and leaves the service alone. If it
     * is a different object of the same playlist, the current index is carried over. Whenever the
     * service had a list, newList takes its playback state before the hand-off.
     */
    private void mergePlaylist(Playlist newList) {
        if ((audioService != null) && (newList != null)) {
            /* Determine the current track to preserve should it change. */
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (serviceList != playlist) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    int currentTrack = serviceList.getCurrentIndex();
                    // The service list's own index is trusted only while it still points at the
                    // service's current item. Otherwise the item is searched in newList, first
                    // with indexOf and then by URI. Example: index -1, current item found only by
                    // URI at 5, so newList's current index becomes 5.
                    if ((currentTrack == -1) ||
                            (!AudioItem.isSame(serviceList.getItem(currentTrack),
                                    audioService.getCurrentItem()))) {
                        // The playing track is not at the current index; look it up in the new list.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newList.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = newList.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // A failed search leaves -1 and newList keeps its own current index.
                    if (newList.isValidIndex(currentTrack)) {
                        newList.setCurrentIndex(currentTrack);
                    }
                }

                newList.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Starts the refresh spinner by expanding the menu item's action view. Before the menu exists,
     * it only sets refreshSpinning, which onCreateOptionsMenu and onSaveInstanceState carry
     * forward until the item appears.
     */
    private void updateRefreshAction() {
        boolean needStartRefresh = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            needStartRefresh = false;
        }
        refreshSpinning = needStartRefresh;
    }

    /**
     * Clears refreshSpinning in every case, so a menu built later does not restart a spinner for
     * work that has ended.
     */
    private void stopRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Empty or null text shows nothing. Otherwise the single shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid item at the index, a
     * non-live track, and for ringtones a telephony device. Each failure shows a long toast naming
     * the reason. Only when all pass does SetRingtoneService get the item, the playlist folder and
     * the tone type.
     */
    private void setTrackAsTone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.trackType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        if (!isPhoneDevice() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            // Devices without telephony cannot use a ringtone.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.example.btsfullalbum.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.example.btsfullalbum.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.example.btsfullalbum.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private boolean isPhoneDevice() {
        // Starts as true, so a device where no TelephonyManager is returned still counts as a
        // phone; only PHONE_TYPE_NONE marks a device without telephony.
        boolean isPhone = true;
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = false;
            }
        }
        return isPhone;
    }

    private void setTotalTimeText(String text) {
        // The view is looked up on first use and cached; setCurrentTimeText and setTrackTitle use
        // the same pattern.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays the selected track.
     *
     * @param position the position of the selected item.
     */
    @Override
    public void onItemSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
        // bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Lowercases the event title and adds a suffix: "Audio" becomes "audio_event".
     */
    private static String analyticsEventName() {
        return ANALYTICS_EVENT_TITLE.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio466774_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_EVENT_TITLE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of this screen's possible parent activities, read from a string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The decision belongs to the shared static checker, which gets this activity and the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        // Only the three RingtoneManager types used by setTrackAsTone are accepted; any other
        // value throws IllegalArgumentException before getString is reached.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.btsfullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.example.btsfullalbum.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Sets the text shown as the current track title.
     */
    private void setTrackTitle(String title) {
        // statusText keeps the last text shown so updateControls, the Stopped and
        // NOW_PLAYING_TEXT_CHANGED broadcast branches and onSaveInstanceState can compare it with
        // the no_track string.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts playing a track.
     *
     * @param index the location of the track in the playlist.
     */
    private void playTrackAt(int index) {
        // The index is set on the list first, then the item is read through the adapter at the
        // same index. Nothing plays when the adapter has no item there or when no service has
        // connected yet.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter playlistAdapter =
                (PlaylistAdapter) recycler.getAdapter();
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // The service gets this activity's playlist before the play request, so the
                // TRACK_INDEX extra refers to this list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent audioIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                audioIntent.putExtra("com.example.btsfullalbum.extra.TRACK_INDEX", index);
                // Sent through startService as well as through the binding, so playback can
                // outlive the binding that onStop releases.
                startService(audioIntent);

                // Clearing the cached view makes updateControls replace the title with the
                // service's now-playing text even if a title is already shown.
                trackTitleView = null;

                // If the service is not bound, bind it; the connection updates the user interface.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Update the currentTime textbox to provide visual feedback.
     */
    private void setCurrentTimeText(String text) {
        // Also sets currentTimeView, which stopBlinking needs before it will stop the blinker.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * @return shared preferences holding the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPrefs() {
        // Preferences for shuffle and repeat, in a file named for the audio activity rather than
        // this class.
        return getSharedPreferences("com.example.btsfullalbum.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Loads the repeat mode from preferences, if available, or the repeat mode from the
     * playlist, or a default of RepeatMode.OFF.
     * @return repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The preference lookup supplies OFF as its default, so the fallback to the list's or
        // service's mode below runs only if getAudioPrefs returns null. A stored name that is no
        // RepeatMode constant makes valueOf throw IllegalArgumentException.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String defaultState = Playlist.RepeatMode.OFF.name();
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", defaultState));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;

            } else if (audioService != null) {
                mode = audioService.getRepeatMode();

            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Loads the shuffle mode from preferences, if available, or the shuffle mode from the
     * playlist, or a default of ShuffleMode.SEQUENTIAL.
     * @return shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Mirrors getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as the default.
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                // Default to sequential.
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the list scroll position and the current track to preferences.
     */
    private void savePlaybackState() {
        // Nothing is saved before onCreate has made the layout manager. When no row is fully
        // visible, position 0 is stored so refreshPlaylistAdapter scrolls back to the top.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_ID);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    // Save the last playing track.
                    if (playlist != null) {
                        // The track and state are stored only with a playlist, and the keys are
                        // left as they were when there is none.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void expandPlaylist() {
        // Starts a rebuild of the playlist from the resource arrays. An empty playlist with this
        // screen's id, modes and activity class becomes the manager's current list, and the EXPAND
        // request names the arrays and the JSON file to save afterwards. The manager answers with
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status, both of which stop the spinner started
        // here.
        Intent intent = new Intent("com.example.btsfullalbum.Audio466774.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio466774_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = PLAYLIST_ID;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClass = getClass().getName();
        // Set before startService, so the manager already holds this shell when it handles the
        // request.
        Audio466774_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio466774_track_files);
        intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio466774_track_titles);
        intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio466774_track_descriptions);
        intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio466774_track_types);
        intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.FILENAME",
                "Audio466774_playlist.json");
        intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshAction();
    }

    private void refreshPlaylistAdapter() {
        // Builds the adapter on first use, passing the activity as its three listeners. Later
        // calls only swap in the current playlist, so scroll and row views survive a reload.
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio466774));
        } else {
            PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter) recycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Each new or swapped list needs its cache states reconciled, so a fresh sync replaces any
        // running one.
        startCacheSync();

        // Restore scroll position
        SharedPreferences prefs = getPreferences(MODE_ID);
        if (prefs != null) {
            // Restores the first fully visible row saved by savePlaybackState, or the top when
            // nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                // Auto play a new playlist
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play starts only if the service is stopped, or paused on a different
                // playlist. Example: with autoPlayTrack 2 while another playlist is playing,
                // nothing starts, but the request is still cleared to -1.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a requested track, playback from the first row starts only if
                // autoPlayPending was set; otherwise the method ends here.
                if (!autoPlayPending) {
                    return;
                }
                // Use the default track
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Synchronizes the seek bar, times, title and buttons with the audio service.
     */
    private void updateControls() {
        // Everything depends on the seek bar being in the layout; without it none of the controls
        // are touched.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        boolean isThisPlaylistPlaying = isPlayingThisPlaylist();
        // Shows an idle player whenever the service plays another playlist or is unbound: a
        // disabled bar at 0, 0:00 times, no_track title, no blinking, and redrawn rows.
        if ((audioService == null) || !isThisPlaylistPlaying) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
            if (recyclerAdapter != null) {
                recyclerAdapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasCurrentTrack()) {
            // The maximum is set before any progress so a position beyond the old track's length
            // is not clamped to the previous maximum.
            seekBar.setMax(audioService.getDuration());

            // Update the track title
            if ((trackTitleView == null) || (statusText == null) ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Synch seek bar and update current track time
            String timeString;
            int millis = audioService.getCurrentPosition();
            if (millis != -1) {
                seekBar.setProgress(millis);
                timeString = TimeFormat.format(millis);
            } else {
                seekBar.setProgress(0);
                timeString = "0:00";
            }
            setCurrentTimeText(timeString);

            // Display total track time
            millis = audioService.getDuration();
            if (millis != -1) {
                timeString = TimeFormat.format(millis);
            } else {
                timeString = "0:00";
            }
            setTotalTimeText(timeString);

            // Start progress update if playing
            if (audioService.isPlaying()) {
                // Update progress bar every second
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        // The listener is replaced on every call. A user drag seeks only while this playlist is
        // playing, but the time text follows the thumb whenever a service is present.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        // Continuously update the display as we scroll
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Update UI - start/stop buttons
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void savePlaylist() {
        // Registers the activity's list as the manager's current playlist before sending SAVE, so
        // the manager writes this list to the JSON file.
        Intent saveIntent = new Intent("com.example.btsfullalbum.Audio466774.PlaylistManager.action.SAVE",
                null, this, Audio466774_PlaylistManager.class);
        saveIntent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.FILENAME",
                "Audio466774_playlist.json");
        Audio466774_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows either the "Play" or the "Pause" button.
     * @param playing true if the stream is currently playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when the service plays this playlist; in every other case Play is
        // shown, so exactly one of the two buttons is visible.
        boolean showPause = (playing && isPlayingThisPlaylist());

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

    private void stopBlinking() {
        // Does nothing until setCurrentTimeText or updateControls has looked up currentTimeView;
        // otherwise it stops the timer and leaves the time visible.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * -1 means take the active color from the toolbar theme. Without a toolbar theme, activeColor
     * keeps its previous value. The inactive color is derived from the toolbar theme and the active color;
     * without a theme it equals the active color.
     */
    private void applyThemeColors(int newColor) {
        int resId;

        // onCreate passes -1 to take the toolbar theme's primary color, while onToolbarSwatchReady
        // passes the status bar color it receives.
        if (newColor == -1) {
            // Use the default
            resId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
            if (resId != 0) {
                int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, resId));
                newColor = primaryColor;
                activeColor = newColor;
            }
        } else {
            activeColor = newColor;
        }

        // The inactive color starts equal to the active one and is only changed when a toolbar
        // theme exists, through ThemeUtils.getInactiveColor derived from the active color.
        inactiveColor = activeColor;
        // Derive the inactive color from the toolbar theme.
        resId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, resId), activeColor);
        }

        // Update colors of controls
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(activeColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    /**
     * The lookup is over: a later cancel of the wait dialog finds no task, as in showTrackInfo.
     */
    static void clearPendingTask(Audio466774 activity) {
        activity.pendingTask = null;
    }

    /**
     * Forgets the pending item, as showTrackInfo does, so onSaveInstanceState saves the info
     * shown rather than a lookup to restart.
     */
    static void clearPendingItem(Audio466774 activity) {
        activity.pendingItem = null;
    }

    /**
     * The info dialog's views start at the top for the new fields, as in showTrackInfo;
     * onPrepareDialog fills them when the dialog shows.
     */
    static void resetTrackInfoScroll(Audio466774 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Called by the live stream callback, and for a stream that failed before. It clears the pending task
     * and item first, so a later cancel of the wait dialog finds nothing to cancel.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Pending state is cleared on the calling thread before anything is posted, so a cancel of
        // the wait dialog in between finds no task to cancel.
        pendingTask = null;
        pendingItem = null;

        // The dialog work is posted to uiHandler, created on the main thread, so showTrackInfo may
        // be called from a task's callback as well as from onPrepareDialog.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes and discards the managed wait dialog before the info dialog opens.
                    removeDialog(DIALOG_WAIT);

                    // TrackMetadata.empty() is compared by reference, so only that exact instance,
                    // or null, counts as no metadata.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String newline = System.getProperty("line.separator");
                        String baseTitle = item.title;
                        // With a summary, the title becomes the item title, two line separators
                        // and the summary; with an empty summary, only the item title.
                        if (metadata.getSummary().length() > 0) {
                            trackInfoTitle = baseTitle + newline + newline + metadata.getSummary();
                        } else {
                            trackInfoTitle = baseTitle;
                        }

                        // A nonzero status selects the online text and zero the offline text.
                        // Listener counts, peak, maximum and bitrate each follow on their own
                        // line.
                        int stringId = (metadata.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline;

                        trackInfoShoutcast =
                                getString(stringId) + newline +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners,
                                                metadata.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank for this path, so onPrepareDialog
                    // hides those three sections of the info dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;   // Reset the scroll when the dialog first opens
                    trackInfoShowing = true;
                    // showDialog leads to onPrepareDialog, which copies the trackInfo fields into
                    // the dialog's views.
                    showDialog(DIALOG_DESCRIPTION);

                    isNewUrl(item.uri);
                }
            });

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system settings
        // screen. Once writing is allowed and a request is remembered, the flow goes on to the
        // storage permission step; otherwise the request is dropped.
        if (requestCode == 50) {
            // Returning from the write settings screen.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setToneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play hands the service this playlist and asks it to start at the list's current index,
        // or 0 without a list. Pause and stop are plain action intents to the service class.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.example.btsfullalbum.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                audioIntent.putExtra("com.example.btsfullalbum.extra.PLAYER_TYPE", 0);
                startService(audioIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While this playlist plays, prev and next are delegated to the service. Otherwise
            // only the list's own cursor moves and the rows are redrawn, and with no list a toast
            // reports it.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes based on the stored mode, with a toast naming
            // the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
            // each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position and the group id the action, as set in
        // onCreateItemContextMenu. An id of -1 belongs to another menu and goes to the superclass.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId != 6) {
            Intent shareIntent = null;
            boolean changed = false;
            // The outer switch is labelled so inner cases can leave both switches with break
            // groupSwitch and reach the final return true. A plain break leaves only the inner
            // switch and falls through to the analytics lines after it.
            groupSwitch:
            switch (groupId) {
                case 1:
                    // Each tone option first needs write-settings access, then storage permission.
                    // Both steps remember the request code and row in pendingRequestCode and
                    // pendingTrackIndex.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setToneWithPermission(1, itemId);
                            return true;
                        }
                        requestWriteSettingsPermission(1, itemId);
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setToneWithPermission(2, itemId);
                            return true;
                        }
                        requestWriteSettingsPermission(2, itemId);
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setToneWithPermission(3, itemId);
                            return true;
                        }
                        requestWriteSettingsPermission(3, itemId);
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                String description = describeNowPlaying(selected);
                                // describeNowPlaying builds the share text; only when that comes
                                // back empty is a line built from AccentColorResolver.resolveName
                                // used instead.
                                String text = description.length() == 0
                                        ? getString(R.string.listening_to,
                                        AccentColorResolver.resolveName(this, themeColor)) : description;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // A share chooser starts only when an intent was built; the toast cases
                        // break out to the final return true.
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                default: {
                    switch (groupId) {
                        case 11:
                            // Download the track and play it when done.
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null && selected.isCacheable()
                                        && !selected.trackType.isLive()) {
                                    // Each PendingIntent gets its own request code from
                                    // RequestCodes.next(), which keeps the play and load
                                    // PendingIntents from being matched to an earlier one.
                                    int playRequestCode = RequestCodes.next();
                                    Playlist currentList = playlist;
                                    String title = selected.title;
                                    Intent playIntent = new Intent("com.example.btsfullalbum.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    playIntent.putExtra("com.example.btsfullalbum.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.example.btsfullalbum.extra.PLAYER_TYPE", 0);
                                    if (currentList != null) {
                                        playIntent.putExtra("com.example.btsfullalbum.extra.PLAYLIST_ID",
                                                currentList.id);
                                    }
                                    playIntent.putExtra("com.example.btsfullalbum.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio466774_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.example.btsfullalbum.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Audio466774_PlaylistManager.createLoadIntent(this,
                                            "Audio466774_playlist.json");
                                    playIntent.putExtra("com.example.btsfullalbum.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                    PendingIntent playPendingIntent =
                                            PendingIntent.getService(this, playRequestCode, playIntent, 0);
                                    if (playPendingIntent != null) {
                                        // With the cache service bound, it takes the download
                                        // directly. Otherwise a DOWNLOAD intent carries the URI
                                        // and the play PendingIntent to the service, which starts
                                        // it for this request.
                                        if (cacheService != null) {
                                            cacheService.download(selected.uri, false, true,
                                                    playPendingIntent);
                                            break;
                                        }
                                        Intent downloadIntent = new Intent(
                                                "com.example.btsfullalbum.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.example.btsfullalbum.extra.FROM_URI",
                                                selected.uri);
                                        downloadIntent.putExtra("com.example.btsfullalbum.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.example.btsfullalbum.extra.AUTOPLAY_INTENT",
                                                playPendingIntent);
                                        startService(downloadIntent);
                                        break;
                                    }
                                    // Reached only when PendingIntent.getService returned null;
                                    // the request is reported and counted as handled.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            break groupSwitch;
                        case 12:
                            // Download the track without playing it.
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null && selected.isCacheable()
                                        && !selected.trackType.isLive()) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(selected.uri);
                                        return true;
                                    }
                                    Intent downloadIntent = new Intent(
                                            "com.example.btsfullalbum.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.example.btsfullalbum.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("com.example.btsfullalbum.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    return true;
                                }
                            }
                            break groupSwitch;
                        case 13:
                            // Cancelling needs a bound cache service, since there is no intent
                            // fallback for it here.
                            if (playlist != null && cacheService != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null) {
                                    cacheService.cancelDownload(selected.uri);
                                    return true;
                                }
                            }
                            break groupSwitch;
                        case 14:
                        case 15:
                            playTrackAt(itemId);
                            break;
                        case 16:
                            // Pause and stop act only on the row the service is currently playing
                            // in this playlist; any other row leaves the player untouched.
                            if (audioService != null && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemId)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                startService(new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass()));
                                return true;
                            }
                            break groupSwitch;
                        case 17:
                            if (audioService != null && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemId)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                startService(new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass()));
                                return true;
                            }
                            break groupSwitch;
                        case 18:
                            // Restarting resets the stored progress to 0. The playing row of this
                            // playlist also seeks the player to the start, while any other row
                            // needs the bound cache service. Rows are redrawn only when something
                            // changed.
                            if (audioService != null && playlist != null) {
                                if (playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoStart(false);
                                    audioService.seekTo(0);
                                    if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUri(itemId), 0);
                                    }
                                    changed = true;
                                } else if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(itemId), 0);
                                    changed = true;
                                }
                                if (changed) {
                                    RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
                                    if (recyclerAdapter != null) {
                                        recyclerAdapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break groupSwitch;
                        case 19:
                            // Delete the downloaded file.
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null) {
                                    if (cacheService != null) {
                                        cacheService.deleteFile(selected.uri);
                                        return true;
                                    }
                                    Intent deleteIntent = new Intent(
                                            "com.example.btsfullalbum.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.example.btsfullalbum.extra.FROM_URI", selected.uri);
                                    startService(deleteIntent);
                                    return true;
                                }
                            }
                            break groupSwitch;
                        default:
                            return super.onContextItemSelected(menuItem);
                    }
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
        } else if (playlist != null) {
            // Track info
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null) {
                selected.trackType.isLive();
                // The info entry stores the item and shows the wait dialog, and onPrepareDialog
                // for DIALOG_WAIT starts the lookup that fills pendingTask.
                pendingItem = selected;
                showDialog(DIALOG_WAIT);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onStart registers the receivers with it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio466774_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep its own root id instead of taking the
            // stub's; a failed inflate hides the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields and reused by updatePlayPauseButtons; the other
        // controls only need their click listener.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AccentColorResolver.resolve(this);
        }

        boolean restoringTrackInfo;
        // A saved pendingItem means a track info lookup was running, so the screen counts as
        // restoring track info even if the dialog itself was not showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once; updateControls later keeps it unless it is the
            // no_track placeholder.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Only a first start plays the extra's track; a recreated screen has played it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its JSON file with an
        // age limit of one day, or 0 while track info is involved. A fixed playlist is built
        // synchronously from the four resource arrays.
        if (!Audio466774_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio466774_track_types,
                    R.array.Audio466774_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!trackInfoShowing && !restoringTrackInfo ? MAX_PLAYLIST_AGE_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio466774_track_files,
                        R.array.Audio466774_track_titles,
                        R.array.Audio466774_track_descriptions,
                        R.array.Audio466774_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClass = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a first start both flags get the same expandability result; a recreated
                // screen already restored them from the bundle.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio466774_track_types,
                        R.array.Audio466774_track_files);
            }
            // While the manager is busy, its current list, if any, is shown at once, and the
            // spinner resumes if an expansion is running.
            if (Audio466774_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
            // A list the manager already holds shows until its running work reports.
            playlist = Audio466774_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshPlaylistAdapter();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady may apply them again
        // later with the palette color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_DESCRIPTION:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position. OK and cancel both mark the dialog as no longer
                // showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
            case DIALOG_WAIT: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling dismisses the progress dialog. If a lookup is pending, it is
                        // also cancelled and the dialog removed, so the next info request builds a
                        // fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show or hide sharing menu item depending on whether it should be available.
        if (shareMenuEnabled) {
            // The share item is pinned to the action bar with its icon; with sharing off it is
            // removed from the menu.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only while needRefresh is set. A spinner requested before the
        // menu existed, recorded in refreshSpinning, is started here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position and current track are saved before the list is rebuilt, so
                // refreshPlaylistAdapter can return to the same row afterwards.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text plus URL, then a
                // description of this list's current item, then a line built from
                // AccentColorResolver.resolveName.
                String listeningTo = "";
                // Worked case: with the service on a playable track whose now-playing text is
                // "Song", the text is listening_to of "Song", then a space and the track URI.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String statusText = audioService.getNowPlayingText();
                    if ((statusText != null) && (statusText.length() > 0) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        listeningTo = getString(R.string.listening_to, statusText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isPlayable())) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + currentItem.uri;
                    }

                } else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    listeningTo = describeNowPlaying(currentItem);
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            AccentColorResolver.resolveName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle items leave handled false, so their result comes from
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat options count as handled only with a playlist; without one they also go
                // on to the superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled, and the service reference and pending item are
        // dropped, so no callback works on a destroyed screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the scroll position and last track are stored even if the
        // process is ended before onStop.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_DESCRIPTION) {
            // Each section's heading, divider and text are shown only when its field is non-empty
            // and hidden otherwise; an empty title falls back to the track_has_no_title text.
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position once laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WAIT) {
            // Chooses the metadata source for pendingItem. A live stream is queried for stream
            // metadata, an asset is read from the app's assets, and anything else is fetched by
            // URL. Each task reports to its callback, which fills and shows the info dialog.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A URL that already failed is not queried again: showTrackInfo opens the dialog
                // with empty metadata at once.
                if (item.trackType.isLive()) {
                    // A stream URL equal to lastFailedUrl is not queried again; the dialog opens
                    // with empty metadata instead.
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        ItemResultListener streamListener = new ItemResultListener(this, item);
                        DownloadHelper streamTask = new DownloadHelper(streamListener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoLoadedCallback fileListener = new TrackInfoLoadedCallback(this, item);
                if (item.isLocalAsset()) {
                    AssetInfoLoader assetTask = new AssetInfoLoader(fileListener);
                    pendingTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins a non-empty playlist folder and the file name:
                        // folder "audio" with "t1.mp3" gives "audio/t1.mp3". A null or empty
                        // folder uses the name alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                // Anything that is neither live nor a local asset is fetched by URL; the callback
                // then fills and shows the info dialog.
                RemoteInfoTask remoteTask = new RemoteInfoTask(fileListener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, the wait dialog is removed, with a toast, in a posted message
            // rather than while it is still being prepared.
            if (uiHandler != null) {
                uiHandler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored shuffle and repeat modes each time the
        // menu is prepared, so they follow changes made with the indicator buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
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
        // Codes 1 to 3 come from setToneWithPermission. On a grant, the tone is set for the
        // remembered row, and any other code goes to the superclass. The pending state is cleared
        // after every result, denied ones included.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsTone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsTone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsTone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a restart. The manager's stored status chooses the
        // step: EXPANDED expands again, SAVED reloads with the one-day limit, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio466774_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A lookup in flight is saved so onCreate can treat the screen as restoring track info.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll position is read from the live dialog only while it is showing; otherwise no
        // scroll value is saved and onCreate restores 0.
        if (trackInfoShowing && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS, refreshSpinning);
        savedInstanceState.putBoolean(NEED_REFRESH, needRefresh);
        savedInstanceState.putBoolean(IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int statusBarColor) {
        // -1 means no toolbar color. The controls background keeps its color, but statusBarColor
        // is still applied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // statusBarColor may be -1, in which case applyThemeColors takes the active color from the
        // toolbar theme.
        applyThemeColors(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a changed preference takes effect the next time the screen
        // becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding keeps a second bindService from starting while a bind from this method or
        // playTrackAt is still pending.
        if (!serviceBound && (!serviceBinding)) {
            // Activate and bind audioService
            serviceBinding = true;
            Intent audioIntent = new Intent("com.example.btsfullalbum.audio.action.START", null,
                    this, AudioService.class);
            audioIntent.putExtra("com.example.btsfullalbum.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound independently, and its connection starts the first cache
        // sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop nulls the fields,
        // so every start registers each receiver exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.btsfullalbum.broadcast.STATE_CHANGED");
            filter.addAction("com.example.btsfullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.btsfullalbum.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.btsfullalbum.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.btsfullalbum.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            localBroadcast.registerReceiver(audioReceiver, filter);
        }

        // Register for ringtone service messages
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.btsfullalbum.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.btsfullalbum.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.btsfullalbum.Audio466774.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.btsfullalbum.Audio466774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.btsfullalbum.Audio466774.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.btsfullalbum.Audio466774.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.btsfullalbum.Audio466774.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcast.registerReceiver(playlistReceiver, filter);
        }

        // Shows the idle or current state right away; the service connection calls it again once
        // the service arrives.
        updateControls();
    }

    /**
     * Saves the playlist, unbinds the audio service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist
        if (playlistExpandable) {
            // The playlist is saved only when the manager is not already saving or expanding, and
            // only for expandable playlists.
            boolean running = Audio466774_PlaylistManager.isSavingOrExpanding(this);
            if (!running) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbinds a completed or pending binding, and resets serviceBinding with it.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Deregister for audio player messages
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next lookups fetch them again, and makes
        // updateControls take the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAction();
    }

    /**
     * Follows AudioService's local broadcasts, ignoring any that arrive while the service plays
     * another playlist or is not bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.example.btsfullalbum.broadcast.STATE_CHANGED".equals(action)) {
                // AudioService's state changed
                String playerStateString =
                        intent.getStringExtra("com.example.btsfullalbum.extra.STATE");
                intent.getIntExtra("com.example.btsfullalbum.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateString);
                switch (playerState) {
                    // Preparing shows the now-playing text, the Pause button and a reset time at
                    // 0:00 before playback starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Stopped: {
                        // User clicked Stop or playback finished
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        // Set the play button to "Play"
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped clears the title unless the no_track placeholder is showing; the
                        // seek bar is looked up again since onStop may have cleared it.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;

                    // Paused shows Play and starts the blinking time, which the Preparing, Stopped
                    // and Playing branches stop again.
                    case Paused: {
                        // Set the play button to "Play"
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    break;

                    default:
                        break;
                }
                // After any state change, rows are redrawn and the cache states resynced so the
                // playing and paused markers follow the player.
                RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
                startCacheSync();

            } else if ("com.example.btsfullalbum.broadcast.POSITION_CHANGED".equals(action)) {
                // Position of current track has changed
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.btsfullalbum.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }

            } else if ("com.example.btsfullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("com.example.btsfullalbum.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text is replaced by ""
                // while the service is stopped and a title other than no_track is showing, so an
                // error title is not overwritten.
                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        // Discard message while nothing playing --- stopped after an error
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);

            } else if (!"com.example.btsfullalbum.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.btsfullalbum.broadcast.ERROR".equals(action)) {
                String error =
                        intent.getStringExtra("com.example.btsfullalbum.extra.ERROR_MESSAGE");
                // The service's error message replaces the title and stays until the next title
                // change.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Starts a CacheSyncTask (after any running one) so the rows' cache entries follow the list,
     * the player and the network; onStop cancels it.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Runs on a background thread but reads the activity's playlist and services directly, which
     * is why each loop checks isCancelled and onPostExecute checks it again.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity managing this task.
         */
        Audio466774 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist currentList = activity.playlist;
            boolean itemChanged = false;

            // Needs both a playlist and the cache service. Downloads are kept only on Wi-Fi, and
            // queued downloads start only with a connection.
            if ((currentList != null) && (activity.cacheService != null)) {
                boolean retainDownloads = NetworkState.isWifi();
                boolean modifyDownloads = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean serviceListCurrent =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so no row counts as playing.
                    AudioItem currentItem = serviceListCurrent
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int trackNumber = 0; (trackNumber < trackCount) && (!isCancelled());
                            ++trackNumber) {
                        AudioItem item = activity.playlist.getItem(trackNumber);
                        if (item != null) {
                            String uri = item.uri;
                            // See if this item is currently playing.
                            boolean isCurrentItem = AudioItem.isSame(item, currentItem);

                            // See if item is in cache.
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // An entry flagged downloaded stays complete only on Wi-Fi with
                                // its file on disk. Example: on mobile data, retainDownloads is
                                // false, so the entry is marked incomplete and the rows are
                                // redrawn.
                                if (cacheItem.downloaded) {
                                    if (!(retainDownloads && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.cacheService.setComplete(uri, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (retainDownloads && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued entries start downloading once connected, but only for
                                // cacheable, non-live tracks.
                                if (modifyDownloads && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.trackType.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }

                                } else if (((itemState == CacheItem.CacheState.PLAYING) ||
                                        (itemState == CacheItem.CacheState.STREAMING))
                                        && (!serviceListCurrent || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }

                            // Sync current item with AudioService's state.
                            if (serviceListCurrent && isCurrentItem) {
                                CacheItem.CacheState playerState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playerState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playerState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, playerState);
                                itemChanged = true;
                            }
                        }
                    }

                } else {
                    // Without a service, only the download-completion rules above run, and playing
                    // markers are left as they are.
                    int trackCount = activity.playlist.size();
                    for (int trackNumber = 0; (trackNumber < trackCount) && (!isCancelled()); ++trackNumber) {
                        AudioItem item = activity.playlist.getItem(trackNumber);
                        if (item != null) {
                            String uri = item.uri;
                            // See if item is in cache.
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (retainDownloads && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (retainDownloads && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemChanged = true;
                            }
                        }
                    }
                }
            }

            // Reports whether any entry changed, so the rows are redrawn only when needed.
            return Boolean.valueOf(itemChanged);
        }

        @Override
        protected void onPostExecute(Object changed) {
            boolean invalidate = (Boolean) changed;
            // A cancelled or unchanged run leaves the adapter alone.
            if (!isCancelled() && invalidate && activity.recycler != null) {
                RecyclerView.Adapter recyclerAdapter = activity.recycler.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Listen for messages from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.btsfullalbum.Audio466774.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if it plays this playlist or none.
                boolean updateService = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // The stored modes override those in the loaded file, so the loaded list follows
                // the user's current shuffle and repeat choice.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedList = Audio466774_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back at once through the manager.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // A paused player of this playlist shows the blinking time again after the
                    // reload.
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.example.btsfullalbum.Audio466774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With nothing loadable, the list is rebuilt from the resource arrays instead.
                expandPlaylist();

            } else if ("com.example.btsfullalbum.Audio466774.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist expandedList = Audio466774_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops after an expansion even when the manager had no list to hand
                // over.
                stopRefreshAction();

            } else if (!"com.example.btsfullalbum.Audio466774.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.example.btsfullalbum.Audio466774.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.example.btsfullalbum.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion error changes the screen, by stopping the spinner; saving
                    // and loading errors leave it unchanged.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
