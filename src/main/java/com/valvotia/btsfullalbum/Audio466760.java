/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService through
 * intents and direct calls, keeping the transport buttons, seek bar, time labels and
 * shuffle/repeat indicators in step with the service's local broadcasts. The playlist is either
 * built at once from resource arrays or, when it is expandable, loaded, expanded and saved through
 * Audio466760_PlaylistManager, whose results arrive as broadcasts and are collected with
 * getLastPlaylist. A second bound service, AudioCacheService, holds per-track cache state that
 * CacheSyncTask reconciles in the background after list, player or cache changes. Long-press
 * actions set ringtone, notification or alarm sounds after a write-settings grant and a storage
 * permission, share a track, manage cached downloads and open a track-info dialog filled by
 * asynchronous loaders. Bindings and receivers are set up in onStart and released in onStop.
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
 * The activity is its own click listener for the transport buttons and mode indicators, and the
 * adapter reports row taps and long-press menus back to it through the two PlaylistAdapter
 * listener interfaces.
 */
public class Audio466760 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener{
  /**
   * Set from onToolbarSwatchReady when a swatch color other than -1 arrives, and painted onto the
   * music controls bar.
   */
  int toolbarColor;
  /**
   * -1 means not yet resolved; onCreate fills it from AccentColorResolver, and both share
   * fallbacks pass it to AccentColorResolver.resolveName.
   */
  int themeColor = -1;
  private String statusText;
  private static boolean enabled = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
   * for the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker =
      new AndromoActivity.ParentChecker();
  /**
   * Action code of a sound request (1 ringtone, 2 notification, 3 alarm) kept while the
   * write-settings screen or the storage permission prompt is open; -1 means nothing is pending.
   * The same value is passed as the permission request code.
   */
  private int pendingRequestCode = -1;
  /**
   * Playlist index that goes with pendingRequestCode; every path that finishes or abandons the
   * request resets both to -1 together.
   */
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Tint for the transport controls, time labels and indicators that are switched on;
   * applyThemeColors replaces the 0xdfffffff starting value.
   */
  private int activeTint = 0xdfffffff;
  /**
   * Tint for the shuffle and repeat indicators while their mode is off; applyThemeColors derives
   * it from activeTint through the toolbar theme.
   */
  private int inactiveTint = 0xdfffffff;
  /**
   * Address of a live stream whose info is not fetched again; onPrepareDialog checks it through
   * isNewUrl and onSaveInstanceState keeps it across recreation. Being volatile, a write from any
   * thread is visible to the others.
   */
  volatile String lastFailedUrl;
  /**
   * True from onServiceConnected until onStop or onServiceDisconnected; playTrackAt binds again
   * when it is false.
   */
  private boolean serviceBound = false;
  /**
   * Set when bindService is requested and cleared only in onStop, so onStart does not bind a
   * second time while a connection is pending and onStop still unbinds when the connection never
   * completed.
   */
  private boolean serviceBinding = false;
  /**
   * These four flags gate the ringtone, notification, alarm and share entries both when the
   * long-press menu is built and again when an entry is chosen.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  /**
   * When false onCreateOptionsMenu removes the share item; when true the item is pinned to the
   * toolbar with a share icon.
   */
  private boolean shareMenuShown = true;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;
  
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Non-null once the cache connection is up; CacheSyncTask and the cache actions call it directly
   * and otherwise fall back to intents that start AudioCacheService.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;
  /**
   * At most one sync is kept: startCacheSync cancels the previous task before starting another,
   * and onStop cancels it.
   */
  private CacheSyncTask syncTask;
  /**
   * Layout of the track-info dialog, inflated once in onCreateDialog(2) and refilled by
   * onPrepareDialog every time the dialog is shown.
   */
  private View trackInfoView;
  /**
   * True while the track-info dialog is meant to be visible; onPrepareDialog fills nothing without
   * it, and the dialog's scroll offset is saved only in that case.
   */
  boolean trackInfoShowing;
  /**
   * Refresh toolbar item whose action view is expanded as a spinner while the playlist is
   * expanding; null before the menu is built or when refreshNeeded is false.
   */
  private MenuItem refreshItem;
  private boolean progressBlinkOn = false;
  /**
   * Remembers a spinner request made before refreshItem existed, so onCreateOptionsMenu can expand
   * the action view once the menu is built; saved across recreation.
   */
  private boolean progressStartPending;
  /**
   * Whether the toolbar keeps the refresh item; it is only set true for expandable playlists.
   */
  private boolean refreshNeeded;
  /**
   * True when the resource arrays describe a playlist that Audio466760_PlaylistManager must
   * expand, which routes loading, saving and refreshing through the manager.
   */
  private boolean playlistExpandable;
  /**
   * When true and no autoPlayTrack is waiting, a service connection or refreshAdapter plays track
   * 0 and clears it.
   */
  private boolean refreshPending;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Created on the thread that constructs the activity, so runnables posted to it run on that
   * thread; loader callbacks use it to remove the progress dialog and show the info dialog.
   */
  private final Handler mainHandler = new Handler();
  /**
   * Display rotation captured in onCreate; -1 until read.
   */
  private int rotation = -1;
  
  private Playlist playlist;
  /**
   * Track index from the AutoPlayTrack extra on a first start; -1 means none. Consumed by
   * onServiceConnected or refreshAdapter, whichever can play it first.
   */
  private int autoPlayTrack = -1;
  
  private AudioService.PlaybackState playerStatus;
  private AudioService audioService;
  /**
   * Binding to AudioService. On connect it reconciles this screen's playlist with the one the
   * service holds, redraws the controls and plays any pending track.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // The binder exposes the service through a reference that may be empty, so audioService can
      // still be null after a successful connection; the following steps check for that.
      audioService = (AudioService) binder.service.get();
      serviceBound = true;
      refreshPlayerUi();
      // A paused track of this playlist makes the current-time label blink again.
      if (audioService != null && isPlayingThisPlaylist()) {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no tracks takes this screen's playlist, positioned at the start and
        // without starting playback.
        if (servicePlaylist == null ||
            servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          PlaylistAdapter adapter =
              (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // A pending auto-play index wins over refreshPending; both are cleared so the play happens
        // once.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          refreshPending = false;
        } else if (refreshPending) {
          playTrackAt(0);
          refreshPending = false;
        }
      }
      // The indicators are redrawn from the stored shuffle and repeat modes once the player is
      // known.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  
  /**
   * Binding to AudioCacheService; once it connects, the cache file names are handed to the service
   * and a first CacheSyncTask runs, since the task does nothing while cacheService is null.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.service.get();
      cacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeCache("Audio466760_cache.dat");
      startCacheSync();
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Losing the cache connection clears cacheBound so onStart binds again.
      cacheBound = false;
      playerStatus = null;
    }
  };
  
  /**
   * Drives the paused-state blink: each tick flips progressBlinkOn and shows or hides
   * currentTimeView. stopTimeBlink stops it and leaves the label visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(
      new Runnable() {
        @Override
        public void run() {
          if (currentTimeView != null) {
            currentTimeView
                .setVisibility(progressBlinkOn ? View.VISIBLE :
                    View.INVISIBLE);
            progressBlinkOn = !progressBlinkOn;
          }
        }
      }
  );
  
  /**
   * Ticks the seek bar and current-time label from the service position; it re-posts itself one
   * second later only while the service is playing, so a pause or stop ends the loop.
   * refreshPlayerUi starts it.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar == null) {
        return;
      }
      int pos = audioService.getCurrentPosition();
      // -1 means there is no position; the bar is handed -1, which the SeekBar clamps to its
      // minimum, and the label reads 0:00.
      if (pos != -1) {
        seekBar.setProgress(pos);
        setCurrentTime(TimeFormat.format(pos));
      } else {
        seekBar.setProgress(pos);
        setCurrentTime("0:00");
      }
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressRunnable, 1000);
      }
    }
  };
  
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  
  private TextView titleView;
  
  private ImageButton playButton;
  private ImageButton pauseButton;
  
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingTrackItem;
  TrackInfoTask trackInfoTask;
  
  @Override
  public String[] getParentClassNamesArray() {
    return getResources()
        .getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio466760_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }
  
  /**
   * Builds the analytics event name, which is "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }
  
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  
  @Override
  protected void onUserLeaveHint() {
  }
  
  /**
   * Request code 50 is the system write-settings screen opened by requestWriteSettingsPermission.
   * Its result code is ignored; canWriteSettings is asked again, and if the grant now holds the
   * pending sound request continues to the storage permission step, otherwise the request is
   * dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode,
                                  Intent data) {
    switch (requestCode) {
      case 50: {
        if (canWriteSettings()) {
          int requestedType = pendingRequestCode;
          int requestedTrack = pendingTrackIndex;
          if (requestedType != -1 && requestedTrack != -1) {
            saveToStorageWithPermission(requestedType,
                requestedTrack);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  /**
   * Builds the screen in order: views and listeners, restored dialog and toolbar state, the
   * auto-play extra, then the playlist. The playlist comes by one of three paths: a saved or
   * expanded copy requested from the manager, a list built straight from the resource arrays, or
   * the list the manager already holds while it is busy.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio466760_activity_title);
    // The controls layout replaces the stub; NO_ID leaves the id of the inflated layout's root as
    // it is in the layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflatedView = stub.inflate();
      if (inflatedView == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Buttons are looked up once and cached; updatePlayPauseButtons repeats the lookup when they
    // are still null.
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
    ImageButton shuffleIndicator = (ImageButton)
        findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator = (ImageButton)
        findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // A fixed size lets the RecyclerView skip measuring itself again when only the adapter
    // contents change.
    recyclerView.setHasFixedSize(true);
    
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    if (themeColor == -1) {
      themeColor = AccentColorResolver.resolve(this);
    }
    boolean restoring = false;
    // Restores the dialog, metadata and toolbar flags written by onSaveInstanceState; a pending
    // track item alone also counts as restoring, because its info was being loaded.
    if (savedInstanceState != null) {
      restoring = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoShowing = restoring;
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      restoring = restoring || pendingTrackItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The saved title is shown straight away rather than waiting for the service to report it.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    // Only a first start plays the extra's track; a recreated screen has played it.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    refreshPending = false;
    // When the manager is idle this screen decides how to get the list; otherwise it takes the
    // manager's current result and, if an expansion is running, shows the spinner.
    if (! Audio466760_PlaylistManager.isBusy(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio466760_track_types,
          R.array.Audio466760_track_files);
      // Expandable lists go through the manager: LOAD is sent and PlaylistManagerReceiver installs
      // the result or asks for an expansion.
      if (playlistExpandable) {
        refreshNeeded = true;
        // A freshly started screen accepts a saved playlist up to one day old
        long expiration = restoring ?
            0L : 86400000L;
        loadPlaylistWithMaxAge(expiration);
      } else {
        // A fixed list is built synchronously from the four resource arrays under the same id that
        // openPlaylistExpand uses, with the stored shuffle and repeat modes.
        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);
        builder.id = "Audio466760/playlist_894736_495624_466760";
        builder = builder.addTracks(this,
            R.array.Audio466760_track_files,
            R.array.Audio466760_track_titles,
            R.array.Audio466760_track_descriptions,
            R.array.Audio466760_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClass = this.getClass().getName();
        playlist = builder.build();
        refreshAdapter();
      }
    } else {
      // Only a first start recomputes expandability here; after recreation the saved flags are
      // kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio466760_track_types,
            R.array.Audio466760_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Audio466760_PlaylistManager.isExpanding(this)) {
        updateRefreshMenu();
      }
      // A list the manager already holds shows until its running work reports.
      playlist = Audio466760_PlaylistManager.getLastPlaylist();
      if (playlist != null) {
        refreshAdapter();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadInto(this, (LinearLayout)
        findViewById(R.id.contentAdLayout));
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 asks applyThemeColors to take the tint from the toolbar theme until a toolbar swatch
    // arrives.
    applyThemeColors(-1);
  }
  
  /**
   * Dialog 2 shows track info from the trackInfo fields; dialog 3 is an indeterminate progress
   * dialog shown while a loader fetches that info.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2: {
        trackInfoView = LayoutInflater.from(this)
            .inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog,
                                  int which) {
                // Cleared on OK or cancel so a later save does not record the dialog as showing.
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
      }
      case 3: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running loader and forgets the pending item;
        // removeDialog discards the instance so the next showDialog(3) builds a fresh one.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        return dialog;
      }
    }
    return super.onCreateDialog(id);
  }
  
  /**
   * Called when the toolbar color is known; -1 leaves the controls bar as it is, while the
   * status-bar color always goes to applyThemeColors.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int statusBarColor) {
    if (color != -1) {
      toolbarColor = color;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(statusBarColor);
  }
  
  /**
   * Adjusts the inflated menu: share is pinned or removed, and refresh is kept only when
   * refreshNeeded, replaying a spinner that was requested before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuShown) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressStartPending) {
        updateRefreshMenu();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadInto(this, (LinearLayout)
        findViewById(R.id.contentAdLayout));
  }
  
  @Override
  protected void onDestroy() {
    // The loader is cancelled and the service reference dropped before the base class tears the
    // screen down.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  /**
   * Menu actions change a mode, share the current track, refresh the playlist or stop the player;
   * an item counts as handled only when itemHandled is set, and unhandled items go to the base
   * class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean itemHandled = false;
    int id = item.getItemId();
    
    switch (id) {
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          itemHandled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          itemHandled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          itemHandled = true;
        }
        break;
      
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        itemHandled = true;
        break;
      
      case R.id.share: {
        // Text comes from the service's now-playing title and current item when it has one, else
        // from this list's current item; for example title "Song" with a playable item at uri u
        // gives the listening_to text for "Song", a space, then u.
        String nowPlayingText = "";
        String trackTitle;
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null &&
              title.length() > 0 &&
              ! title.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isPlayable()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += currentItem.uri;
          }
        } else if (playlist != null &&
            playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          nowPlayingText = buildNowPlayingText(currentItem);
        }
        
        // When nothing could be built, the share text falls back to the listening_to format around
        // a name resolved from themeColor.
        if (nowPlayingText.length() == 0) {
          trackTitle =
              AccentColorResolver.resolveName(this, themeColor);
          nowPlayingText = getString(R.string.listening_to, trackTitle);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);
        itemHandled = true;
        break;
      }
      
      case R.id.refresh: {
        // The scroll position and player state are saved before the manager rebuilds the list.
        savePlaybackState();
        openPlaylistExpand();
        itemHandled = true;
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      // Stop is sent as an intent to the service's own class so it reaches the running instance.
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        itemHandled = true;
        break;
      default:
        itemHandled = false;
    }
    
    if (! itemHandled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    // Saves the scroll position and playback state each time the screen leaves the foreground.
    savePlaybackState();
    retainingInstance = false;
  }
  
  /**
   * Fills a managed dialog just before it shows. For dialog 2 each section's heading, divider and
   * text are shown only when that field has text; for dialog 3 it starts the loader whose callback
   * replaces the progress dialog with dialog 2.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: {
        // Nothing is filled when the dialog is not meant to be showing or its view was never
        // inflated.
        if (! trackInfoShowing || trackInfoView == null) {
          return;
        }
        View dialogLayout = trackInfoView;
        TextView titleText = (TextView)
            dialogLayout.findViewById(R.id.title_text);
        if (titleText != null) {
          if (trackInfoTitle != null &&
              trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        
        View artistHeading = dialogLayout
            .findViewById(R.id.artist_heading);
        View artistLine = dialogLayout
            .findViewById(R.id.artist_line);
        TextView artistText = (TextView)
            dialogLayout.findViewById(R.id.artist_text);
        if (trackInfoArtist != null &&
            trackInfoArtist.length() > 0) {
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
        
        View albumHeading = dialogLayout
            .findViewById(R.id.album_heading);
        View albumLine = dialogLayout
            .findViewById(R.id.album_line);
        TextView albumText = (TextView)
            dialogLayout.findViewById(R.id.album_text);
        if (trackInfoAlbum != null &&
            trackInfoAlbum.length() > 0) {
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
        
        View yearHeading = dialogLayout
            .findViewById(R.id.year_heading);
        View yearLine = dialogLayout
            .findViewById(R.id.year_line);
        TextView yearText = (TextView)
            dialogLayout.findViewById(R.id.year_text);
        if (trackInfoYear != null &&
            trackInfoYear.length() > 0) {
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
        
        View shoutcastHeading = dialogLayout
            .findViewById(R.id.shoutcast_heading);
        View shoutcastLine = dialogLayout
            .findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)
            dialogLayout.findViewById(R.id.shoutcast_text);
        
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
        
        View descriptionHeading = dialogLayout
            .findViewById(R.id.description_heading);
        View descriptionLine = dialogLayout
            .findViewById(R.id.description_line);
        TextView descriptionText = (TextView)
            dialogLayout.findViewById(R.id.description_text);
        if (trackInfoDescription != null &&
            trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            
            final ScrollView scrollview = (ScrollView)
                dialogLayout.findViewById(R.id.scrollview);
            if (scrollview != null) {
              // The scroll is posted because the dialog has not laid out its content yet, so an
              // immediate scroll would have nothing to move.
              scrollview.post(new Runnable() {
                @Override
                public void run() {
                  scrollview.scrollTo(0, trackInfoScrollY);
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
        break;
      }
      case 3: {
        final AudioItem item = pendingTrackItem;
        // With no item to load, the progress dialog is removed on a later turn of the main thread,
        // since it is still being prepared at this point.
        if (item == null) {
          if (mainHandler != null) {
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }
            });
          }
          return;
        }
        // Live streams get server metadata through DownloadHelper and RemoteTaskCallbackListener;
        // other tracks go through AssetTaskCallbackListener and either a local-asset loader or a
        // remote one.
        if (item.trackType.isLive()) {
          // A live stream whose address equals lastFailedUrl is not fetched again; the dialog opens
          // with empty metadata instead.
          if (isNewUrl(item.uri)) {
            pendingTrackItem = item;
            RemoteTaskCallbackListener listener =
                new RemoteTaskCallbackListener(this, item);
            DownloadHelper downloader =
                new DownloadHelper(listener);
            trackInfoTask = downloader;
            downloader.execute(new String[] {item.uri});
          } else {
            showTrackInfo(item, TrackMetadata.empty());
          }
        } else {
          pendingTrackItem = item;
          AssetTaskCallbackListener listener = new
              AssetTaskCallbackListener(this, item);
          if (item.isLocalAsset()) {
            AssetInfoLoader trackInfoLoader =
                new AssetInfoLoader(listener);
            trackInfoTask = trackInfoLoader;
            try {
              String uri = item.uri;
              // Asset paths are relative to the playlist folder when one is set: folder "music"
              // and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens the uri as is.
              String folder = playlist != null ? playlist.folder : null;
              String path = (folder != null && ! "".equals(folder)) ?
                  folder + "/" + uri : uri;
              AssetFileDescriptor afd = getAssets().openFd(path);
              trackInfoLoader.execute(new AssetFileDescriptor[] {afd});
            } catch (IOException exception) {
              exception.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                    showTrackInfo(item,
                        TrackMetadata.empty());
                  }
                });
              }
            }
          } else {
            RemoteInfoTask trackInfoTask =
                new RemoteInfoTask(listener);
            this.trackInfoTask = trackInfoTask;
            trackInfoTask.execute(new String[] {item.uri});
          }
        }
      }
    }
  }
  
  /**
   * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
   * opens; any repeat mode other than ONE_TRACK and ALL_TRACKS maps to the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    SubMenu shuffleSubmenu = null;
    MenuItem selectedShuffleMenuItem = null;
    
    if (shuffleMenuItem != null) {
      shuffleSubmenu = shuffleMenuItem.getSubMenu();
      if (shuffleSubmenu != null) {
        int shuffleMenuItemId = (getShuffleMode() ==
            Playlist.ShuffleMode.SEQUENTIAL
        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        selectedShuffleMenuItem =
            shuffleSubmenu.findItem(shuffleMenuItemId);
      }
    }
    if (selectedShuffleMenuItem != null) {
      selectedShuffleMenuItem.setChecked(true);
    }
    
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    SubMenu repeatSubmenu = null;
    MenuItem selectedRepeatMenuItem = null;
    
    if (repeatMenuItem != null) {
      repeatSubmenu = repeatMenuItem.getSubMenu();
      if (repeatSubmenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatMenuItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:  repeatMenuItemId = R.id.repeat_mode_single; break;
          case ALL_TRACKS: repeatMenuItemId = R.id.repeat_mode_all; break;
        }
        selectedRepeatMenuItem =
            repeatSubmenu.findItem(repeatMenuItemId);
      }
    }
    if (selectedRepeatMenuItem != null) {
      selectedRepeatMenuItem.setChecked(true);
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Request codes 1 to 3 are the action types that saveToStorageWithPermission passes as request
   * codes, so each maps to its RingtoneManager type; an empty result grants nothing. The pending
   * request is cleared after every result.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode,
            permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }
  
  /**
   * An expandable list is rechecked on return: an EXPANDED status asks for a fresh expansion and
   * SAVED reloads the file if it is at most one day (86,400,000 ms) old.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status =
          Audio466760_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        openPlaylistExpand();
      } else if (status == PlaylistStatus.SAVED) {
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
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Writes the keys onCreate reads back. The info dialog's scroll offset is captured from its
   * ScrollView only while the dialog is showing and its view exists.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
    if (trackInfoShowing && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription",
        trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady",
        progressStartPending);
    outState.putBoolean("NeedRefreshAction",
        refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable",
        playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  /**
   * Binds both services and registers the three local receivers, each guarded so a repeated call
   * does not bind or register twice; refreshPlayerUi then draws the controls from whatever service
   * reference is held.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (! serviceBound && ! serviceBinding) {
      serviceBinding = true;
      // BIND_AUTO_CREATE creates the service if needed; the START action and player-type extra 0
      // travel with the binding intent.
      Intent intent = new Intent("com.example.btsfullalbum.audio.action.START",
          null, this, AudioService.class);
      intent.putExtra("com.example.btsfullalbum.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (! cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection,
          Context.BIND_AUTO_CREATE);
    }
    // Receivers are registered with LocalBroadcastManager, so they hear only broadcasts sent
    // through it within this app's process.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.btsfullalbum.broadcast.STATE_CHANGED");
      filter.addAction("com.example.btsfullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.example.btsfullalbum.broadcast.POSITION_CHANGED");
      filter.addAction("com.example.btsfullalbum.broadcast.TRACK_CHANGED");
      filter.addAction("com.example.btsfullalbum.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      broadcastManager.registerReceiver(audioReceiver, filter);
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.btsfullalbum.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.example.btsfullalbum.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.btsfullalbum.Audio466760.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.example.btsfullalbum.Audio466760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.example.btsfullalbum.Audio466760.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.example.btsfullalbum.Audio466760.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.example.btsfullalbum.Audio466760.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      broadcastManager.registerReceiver(playlistReceiver, filter);
    }
    refreshPlayerUi();
  }
  
  /**
   * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
   * expanding, cancels the cache sync, unbinds both services and unregisters the receivers.
   * titleView and seekBar are dropped so they are looked up again on the next start.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (! Audio466760_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    
    titleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Builds the long-press menu for a row: the group id encodes the action (6 info, 1 ringtone, 2
   * notification, 3 alarm, 4 share) and the item id carries the row index, which
   * onContextItemSelected reads back. Invalid indexes get no menu.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu contextMenu,
                                      int index) {
    if (playlist == null) {
      return;
    }
    if (! playlist.isValidIndex(index) ) {
      return;
    }
    AudioItem item = playlist.getItem(index);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone is offered only on devices with a phone radio.
      if (ringtoneAllowed && hasPhoneService()) {
        contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
      }
  }

  /**
   * A row tap plays that row; negative indexes are ignored.
   */
  @Override
  public void onItemSelected(int index) {
    if (index < 0) {
      return;
    }
    playTrackAt(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Decodes the group id as the action and the item id as the playlist index; group 6 opens the
   * info flow and unknown groups go to the base class. Handled actions return true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    String nowPlayingText;
    int index = item.getItemId();
    if (index != -1) {
      int type = item.getGroupId();
      if (type != 6) {
        Intent intent;
        switch (type) {
          // Ringtone, notification and alarm share one two-step grant: write-settings first, then
          // the storage permission inside saveToStorageWithPermission.
          case 1:
            if (ringtoneAllowed) {
              if (canWriteSettings()) {
                saveToStorageWithPermission(1, index);
              } else {
                requestWriteSettingsPermission(1, index);
              }
            }
            break;
          case 2:
            if (notificationAllowed) {
              if (canWriteSettings()) {
                saveToStorageWithPermission(2, index);
              } else {
                requestWriteSettingsPermission(2, index);
              }
            }
            break;
          case 3:
            if (alarmAllowed) {
              if (canWriteSettings()) {
                saveToStorageWithPermission(3, index);
              } else {
                requestWriteSettingsPermission(3, index);
              }
            }
            break;
          // Share text for the chosen row uses the same fallback as the toolbar share; a missing
          // playlist or item shows a toast instead.
          case 4:
            if (! shareAllowed) {
              break;
            }
            intent = null;
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(index);
              if (selectedItem != null) {
                nowPlayingText = buildNowPlayingText(selectedItem);
                if (nowPlayingText.length() == 0) {
                  String trackTitle =
                      AccentColorResolver.resolveName(this, themeColor);
                  nowPlayingText = getString(R.string.listening_to, trackTitle);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
              } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
            break;
          // Download then play: only cacheable, non-live tracks qualify.
          case 11: {
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(index);
              if (selectedItem != null &&
                      selectedItem.isCacheable() &&
                      ! selectedItem.trackType.isLive()) {
                // Two request codes are drawn so the PLAY and LOAD PendingIntents stay distinct.
                int requestCode = RequestCodes.next();
                Playlist targetPlaylist = playlist;
                String title = selectedItem.title;
                // Builds the intent the cache service fires after the download: it plays this
                // index of this playlist and carries a PendingIntent for the manager's LOAD of the
                // playlist file.
                Intent playIntent = new Intent("com.example.btsfullalbum.audio.action.PLAY",
                        null, this, AudioService.class);
                playIntent.putExtra("com.example.btsfullalbum.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.example.btsfullalbum.extra.PLAYER_TYPE", 0);
                if (targetPlaylist != null) {
                  playIntent.putExtra("com.example.btsfullalbum.extra.PLAYLIST_ID",
                     targetPlaylist.id);
                }
                playIntent.putExtra("com.example.btsfullalbum.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio466760_PlaylistManager.getActionPrefix());
                if (title != null && ! title.isEmpty()) {
                  playIntent.putExtra("com.example.btsfullalbum.extra.TITLE", title);
                }
                Intent loadIntent =
                        Audio466760_PlaylistManager.buildLoadIntent(this,
                                "Audio466760_playlist.json");
                playIntent.putExtra("com.example.btsfullalbum.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent autoPlayIntent =
                        PendingIntent.getService(this, requestCode, playIntent, 0);
                // A null PendingIntent ends the action with a toast and nothing is downloaded.
                if (autoPlayIntent == null) {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                          Toast.LENGTH_LONG).show();
                  return true;
                } else {
                  // A bound cache service is called directly; otherwise the same download is
                  // requested through an intent that starts AudioCacheService.
                  if (cacheService != null) {
                    cacheService.download(selectedItem.uri, false, true, autoPlayIntent);
                  } else {
                    intent = new Intent("com.example.btsfullalbum.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.example.btsfullalbum.extra.FROM_URI",
                            selectedItem.uri);
                    intent.putExtra("com.example.btsfullalbum.extra.AUTOPLAY",
                            true);
                    intent.putExtra("com.example.btsfullalbum.extra.AUTOPLAY_INTENT",
                            autoPlayIntent);
                    startService(intent);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
                }
              }
            }
            break;
          }
          // Download without playing, for cacheable, non-live tracks.
          case 12: {
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(index);
              if (selectedItem != null &&
                      selectedItem.isCacheable() &&
                      ! selectedItem.trackType.isLive()) {
                if (cacheService != null) {
                  cacheService.downloadFile(selectedItem.uri);
                } else {
                  intent = new Intent("com.example.btsfullalbum.AudioCache.action.DOWNLOAD",
                          null, getApplicationContext(),
                          AudioCacheService.class);
                  intent.putExtra("com.example.btsfullalbum.extra.FROM_URI",
                          selectedItem.uri);
                  intent.putExtra("com.example.btsfullalbum.extra.AUTOPLAY",
                          false);
                  startService(intent);
                }
              }
            }
            break;
          }
          // Cancelling a download needs a bound cache service; there is no intent fallback.
          case 13: {
            if (playlist != null && cacheService != null) {
              AudioItem selectedItem = playlist.getItem(index);
              if (selectedItem != null) {
                cacheService.cancelDownload(selectedItem.uri);
              }
            }
            break;
          }
          // Both groups play the row.
          case 14:
          case 15:
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;
          // Pause and stop apply only when the service plays this playlist and the row is its
          // current track.
          case 16:
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index)) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              intent = new Intent(audioService.getPauseAction(),
                      null, this, audioService.getClass());
              startService(intent);
            }
            break;
          case 17:
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index)) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              intent = new Intent(audioService.getStopAction(),
                      null, this, audioService.getClass());
              startService(intent);
            }
            break;
          // Resets the saved progress of the row to 0; for the current track of this playlist the
          // player also seeks to the start. The rows are redrawn when anything changed.
          case 18:
            if (audioService != null && playlist != null) {
              boolean changed = false;
              if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                      playlist.isCurrentIndex(index)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                audioService.seekTo(0);
                if (cacheService != null) {
                  cacheService.setProgress(playlist.getUri(index), 0);
                }
                changed = true;
              } else if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(index), 0);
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
          // Deletes the row's cached file, directly or through a DELETE intent.
          case 19: {
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(index);
              if (selectedItem != null) {
                if (cacheService != null) {
                  cacheService.deleteFile(selectedItem.uri);
                } else {
                  intent = new Intent("com.example.btsfullalbum.AudioCache.action.DELETE",
                          null, getApplicationContext(),
                          AudioCacheService.class);
                  intent.putExtra("com.example.btsfullalbum.extra.FROM_URI",
                          selectedItem.uri);
                  startService(intent);
                }
              }
            }
            break;
          }
          default:
            return super.onContextItemSelected(item);
        }
      } else if (playlist != null) {
        AudioItem selectedItem = playlist.getItem(index);
        if (selectedItem != null) {
          selectedItem.trackType.isLive();
          pendingTrackItem = selectedItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }
  
  /**
   * Builds share text as title, then "(album, artist, year)" with the present parts, then the uri
   * if playable, all fed to listening_to. For title "Song", empty album, artist "B", year "2001"
   * and playable uri u: "Song (B, 2001) u". Without a title only the uri is used; a null item
   * formats an empty string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlayingText = "";
    if (item != null) {
      String text = item.title;
      if (text != null && text.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean albumPresent = album != null && album.length() > 0;
        boolean artistPresent = artist != null && artist.length() > 0;
        boolean yearPresent = year != null && year.length() > 0;
        if (albumPresent ||
            artistPresent ||
            yearPresent) {
          String details = text + " (";
          if (albumPresent) {
            details += album;
            if (artistPresent) {
              details += ", " + artist;
            }
            if (yearPresent) {
              details += ", " + year;
            }
          } else if (artistPresent) {
            details += artist;
            if (yearPresent) {
              details += ", " + year;
            }
          } else if (yearPresent) {
            details += year;
          }
          text = details + ")";
        }
        if (item.isPlayable()) {
          nowPlayingText = (text.length() > 0 ? text + " " : text) + item.uri;
        } else {
          nowPlayingText = text;
        }
      } else {
        String link = item.uri;
        if (link != null && link.length() > 0) {
          nowPlayingText = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlayingText);
  }
  
  /**
   * Tints the transport controls and time labels with activeTint and the mode indicators with
   * inactiveTint. defaultColor -1 takes the primary color of the toolbar theme when that attribute
   * resolves; inactiveTint is then derived from activeTint by that theme, or equals it when no
   * theme is found.
   */
  private void applyThemeColors(int defaultColor) {
    if (defaultColor == -1) {
      int themeResId = ThemeUtils.getThemeRes(this,
          R.attr.toolbar_theme);
      if (themeResId != 0) {
        Context themeContext =
            ThemeUtils.resolveTheme(this, themeResId);
        defaultColor = ThemeUtils.getPrimaryColor(themeContext);
        activeTint = defaultColor;
      }
    } else {
      activeTint = defaultColor;
    }
    inactiveTint = activeTint;
    int themeResId = ThemeUtils.getThemeRes(this,
        R.attr.toolbar_theme);
    if (themeResId != 0) {
      Context themeContext =
          ThemeUtils.resolveTheme(this, themeResId);
      inactiveTint = ThemeUtils.getInactiveColor(themeContext,
          activeTint);
    }
    
    ImageView imageView;
    imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    TextView textView;
    textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeTint);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeTint);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeTint);
    }
  }
  
  /**
   * Before Android M there is no write-settings grant, so it counts as held.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * Shuffle on keeps the current icon in activeTint; any other mode resets the icon and uses
   * inactiveTint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton indicatorView = (ImageButton)
        findViewById(R.id.indicator_shuffle);
    if (indicatorView != null) {
      switch (mode) {
        case SHUFFLE: {
          indicatorView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SEQUENTIAL:
        default:
          indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  /**
   * Repeat one shows the repeat-one icon in activeTint, repeat all the plain repeat icon in
   * activeTint, and off the plain icon in inactiveTint; in the ALL_TRACKS case the later
   * setColorFilter call replaces the earlier one.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView indicatorView = (ImageView)
        findViewById(R.id.indicator_repeat);
    if (indicatorView != null) {
      switch (mode) {
        case ONE_TRACK: {
          indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicatorView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          int color = ThemeUtils.getAttrColor(this,
              R.attr.colorPrimary);
          indicatorView.setColorFilter(color);
          indicatorView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        case OFF:
        default:
          indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  
  /**
   * A device without TelephonyManager is treated as having a phone; otherwise phone type NONE
   * means no phone.
   */
  private boolean hasPhoneService() {
    TelephonyManager manager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (manager == null) {
      return true;
    }
    return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  /**
   * Remembers the request, then asks the user; OK opens the system write-settings screen for this
   * package with request code 50, handled in onActivityResult, while Cancel or dismissing the
   * dialog drops the request.
   */
  private void requestWriteSettingsPermission(int type, int index) {
    pendingRequestCode = type;
    pendingTrackIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.example.btsfullalbum"));
                startActivityForResult(intent, 50);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }
  
  /**
   * Second step of a sound request: with storage permission granted it sets the sound now and
   * clears the pending request; otherwise it asks, showing a rationale dialog first when the
   * platform says to. The request code is the action type, so onRequestPermissionsResult knows
   * which sound to set.
   */
  private void saveToStorageWithPermission(int type, final int index) {
    pendingRequestCode = type;
    pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
        PackageManager.PERMISSION_GRANTED) {
      switch (type) {
        case 1:
          setRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                  ActivityCompat.requestPermissions(Audio466760.this,
                      new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      pendingRequestCode);
                  break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                default: {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
                }
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          });
    } else {
        ActivityCompat.requestPermissions(this,
        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
    }
  }
  
  /**
   * One listener serves both buttons; its which argument tells them apart.
   */
  private void showConfirmDialog(String message ,
                                 DialogInterface.OnClickListener buttonListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder =
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok,
                buttonListener)
            .setNegativeButton(android.R.string.cancel,
                buttonListener)
            .setOnCancelListener(cancelListener);
    builder.create()
        .show();
  }
  
  /**
   * Receives an asset loader's result, an AudioItem with tag data, and shows it in the info
   * dialog. A null result falls back to the original item; the description always comes from the
   * original item and the stream section is emptied.
   */
  private class AssetTaskCallbackListener implements TaskCallbackListener {
    
    Audio466760 activity;
    AudioItem item;
    
    public AssetTaskCallbackListener(Audio466760 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }
    
    @Override
    public void onTaskComplete(Object result) {
      final AudioItem assetItem = result != null ? (AudioItem) result : item;
      activity.trackInfoTask = null;
      activity.pendingTrackItem = null;
      if (activity.mainHandler != null) {
        activity.mainHandler.post(new Runnable() {
          @Override
          public void run() {
            activity.removeDialog(3);
            activity.trackInfoTitle = assetItem.title;
            activity.trackInfoAlbum = assetItem.album;
            activity.trackInfoArtist = assetItem.artist;
            activity.trackInfoYear = assetItem.year;
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.trackInfoShowing = true;
            activity.showDialog(2);
          }
        });
      }
    }
  }
  
  /**
   * Passes a live stream's metadata to showTrackInfo; the result is cast to TrackMetadata and may
   * be null.
   */
  private class RemoteTaskCallbackListener implements
      TaskCallbackListener {
    
    Audio466760 activity;
    AudioItem item;
    
    public RemoteTaskCallbackListener(Audio466760 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }
    
    @Override
    public void onTaskComplete(Object result) {
      activity.showTrackInfo(item, (TrackMetadata) result);
    }
  }
  
  /**
   * True for a non-null address other than lastFailedUrl.
   */
  private boolean isNewUrl(String url) {
    return (url != null && ! url.equals(lastFailedUrl));
  }
  
  /**
   * True only when the cache service is bound, the path is non-empty and a file exists at the
   * service's full path for it.
   */
  private boolean hasCachedFile(String path) {
    return cacheService != null && path != null && path.length() > 0 &&
        new File(cacheService.getFilePath(path)).exists();
  }
  
  /**
   * Fills the info fields for a stream. Real metadata, compared by identity with
   * TrackMetadata.empty(), adds its summary under the title after a blank line and builds the
   * stream section: online or offline, listeners, peak, maximum and bitrate, one per line. Artist,
   * album and year are emptied, so their sections stay hidden.
   */
  private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
    String shoutcast;
    if (metadata != null && metadata != TrackMetadata.empty()) {
      String separator = System.getProperty("line.separator");
      if (metadata.getSummary().length() > 0) {
        trackInfoTitle = item.title + separator + separator +
            metadata.getSummary();
      } else {
        trackInfoTitle = item.title;
      }
      // Any non-zero status counts as online.
      int statusStringId = metadata.status != 0 ?
          R.string.metadata_status_online : R.string.metadata_status_offline;
      shoutcast = getString(statusStringId) +
          separator +
          getString(R.string.metadata_current_listeners,
          metadata.currentListeners,
          metadata.uniqueListeners) +
          separator +
          getString(R.string.metadata_peak_listeners,
          metadata.peakListeners) +
          separator +
          getString(R.string.metadata_max_listeners,
          metadata.maxListeners) +
          separator +
          getString(R.string.metadata_bitrate,
          metadata.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }
  
  /**
   * Finishes a track-info load: forgets the task and item at once, then on the main thread swaps
   * the progress dialog for a freshly filled info dialog scrolled to the top.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          setTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          trackInfoShowing = true;
          showDialog(2);
          isNewUrl(item.uri);
        }
      });
    }
  }
  
  /**
   * Maps a RingtoneManager type to its display name; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    String ringtoneTypeName;
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        ringtoneTypeName = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        ringtoneTypeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_RINGTONE:
        ringtoneTypeName = getString(R.string.ringtone);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return ringtoneTypeName;
  }
  
  /**
   * Checks in order: external storage mounted, a playlist, a valid index, a non-live track and,
   * for ringtones, a phone radio; each failure shows its own toast. Passing all,
   * SetRingtoneService gets the item, the playlist folder and the type.
   */
  private void setRingtone(int index, int type) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      AudioItem item = null;
      Playlist targetPlaylist = null;
      if (playlist != null) {
        targetPlaylist = playlist;
      }
      if (targetPlaylist != null) {
        if (targetPlaylist.isValidIndex(index)) {
          item = targetPlaylist.getItem(index);
        }
        if (item != null) {
          if (item.trackType.isLive()) {
            Toast toast =
                Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG);
            toast.show();
          } else if (! hasPhoneService() &&
              type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.example.btsfullalbum.SetRingtoneService.AUDIO_ITEM",
                item);
            intent.putExtra("com.example.btsfullalbum.SetRingtoneService.AUDIO_FOLDER",
                targetPlaylist.folder);
            intent.putExtra("com.example.btsfullalbum.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(type)),
          Toast.LENGTH_LONG)
          .show();
    }
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (! "com.example.btsfullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.example.btsfullalbum.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  
  /**
   * Applies results of the playlist manager. LOADED and EXPANDED install the manager's list with
   * the stored modes and hand it to the service; NOT_LOADED asks for an expansion; an expanding
   * error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.example.btsfullalbum.Audio466760.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it compares the service with the old list; a
        // service holding no playlist also counts.
        boolean isPlaying = audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // getLastPlaylist hands over the manager's result; a null means it has none, and nothing
        // changes.
        Playlist loadedPlaylist =
                Audio466760_PlaylistManager.getLastPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithService(playlist);
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // A freshly loaded list is written back through the manager straight away.
          savePlaylist();
          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlayerUi();
          if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      } else if ("com.example.btsfullalbum.Audio466760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With nothing loaded, the list is rebuilt by expansion instead.
        openPlaylistExpand();
      } else if ("com.example.btsfullalbum.Audio466760.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isPlaying = audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist =
                Audio466760_PlaylistManager.getLastPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithService(playlist);
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The spinner stops whether or not a playlist arrived.
        stopRefreshSpinner();
      } else if ("com.example.btsfullalbum.Audio466760.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.example.btsfullalbum.Audio466760.PlaylistManager.broadcast.ERROR".equals(action)) {
        String stringStatus = intent.getStringExtra("com.example.btsfullalbum.PlaylistManager.extra.STATUS");
        if (stringStatus != null) {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant.
          PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
          }
        }
      }
    }
  }
  
  /**
   * Mirrors service broadcasts onto the controls, but only while the service plays this screen's
   * playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (! isPlayingThisPlaylist()) {
        return;
      }
      if ("com.example.btsfullalbum.broadcast.STATE_CHANGED".equals(action)) {
        String stateString =
            intent.getStringExtra("com.example.btsfullalbum.extra.STATE");
        intent.getIntExtra("com.example.btsfullalbum.extra.PLAYER_TYPE", 0);
        // The state arrives as an enum name; a missing or unknown name makes valueOf throw.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
        
          // Preparing shows the new title, switches to the pause button and resets the bar and
          // clock; Playing redraws everything; Paused starts the clock blinking; Stopped resets
          // and clears any shown title.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Playing:
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          case Stopped:
            // seekBar is null after onStop until refreshPlayerUi runs, so it is looked up here to
            // reset the bar.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopTimeBlink();
            if (statusText != null &&
                ! statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        // Every state change rechecks the cache entries, since the playing row's cache state
        // follows the player.
        startCacheSync();
      } else if ("com.example.btsfullalbum.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int progress = intent.getIntExtra("com.example.btsfullalbum.extra.SEEK_POSITION", 0);
          seekBar.setProgress(progress);
          setCurrentTime(TimeFormat.format(progress));
        }
      } else if ("com.example.btsfullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // This local statusText shadows the field; Audio466760.this.statusText is the title shown
        // now. An empty text shows the no-track string, and while stopped a real title is blanked
        // instead.
        String statusText =
            intent.getStringExtra("com.example.btsfullalbum.extra.NOW_PLAYING_TEXT");
        if (statusText == null || statusText.length() == 0) {
          statusText = getString(R.string.no_track);
        } else if (audioService != null &&
            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
            Audio466760.this.statusText != null &&
            ! Audio466760.this.statusText.equals(getString(R.string.no_track))) {
          statusText = "";
        }
        setTrackTitle(statusText);
      } else if ("com.example.btsfullalbum.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.example.btsfullalbum.broadcast.ERROR".equals(action)) {
        String statusText = intent.getStringExtra("com.example.btsfullalbum.extra.ERROR_MESSAGE");
        if (statusText != null) {
          setTrackTitle(statusText);
        }
      }
    }
  }
  
  /**
   * Keeps the text in statusText too, so it survives recreation and refreshPlayerUi can tell
   * whether a title is showing.
   */
  private void setTrackTitle(String trackTitle) {
    statusText = trackTitle;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(trackTitle);
    }
  }
  
  /**
   * Moves this list's cursor to index, then, if the adapter has an item there and a service is
   * held, gives the service the list and sends a PLAY intent for that index. Without a binding it
   * binds again; with one it redraws the controls.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter =
        (PlaylistAdapter) recyclerView.getAdapter();
    // The item comes from the adapter; an index it cannot resolve ends the call after the cursor
    // has already moved.
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item == null) {
      return;
    }
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      intent.putExtra("com.example.btsfullalbum.extra.TRACK_INDEX", index);
      startService(intent);
      // titleView is dropped so the next setTrackTitle looks the view up again.
      titleView = null;
      if (! serviceBound) {
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlayerUi();
      }
    }
  }
  
  /**
   * Handles the transport buttons and the two mode indicators. Prev and next go to the service
   * only when it plays this list; otherwise they just move this list's cursor and redraw the rows.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    Intent intent = null;
    switch (view.getId()) {
      case R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          intent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
          // Play resumes at this list's current index, or 0 without a list.
          intent.putExtra("com.example.btsfullalbum.extra.TRACK_INDEX", playlist != null ?
              playlist.getCurrentIndex() : 0);
          intent.putExtra("com.example.btsfullalbum.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          intent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.prev:
        if (isPlayingThisPlaylist()) {
          intent = new Intent(audioService.getPrevAction(),
              null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
        break;
      case R.id.next:
        if (isPlayingThisPlaylist()) {
          intent = new Intent(audioService.getNextAction(),
              null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
        break;
      case R.id.indicator_repeat:
        // Each tap steps the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
        // toast naming the new mode.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          }
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          }
        }
        break;
      case R.id.indicator_shuffle:
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
        break;
    }
  }
  
  /**
   * Collapses the refresh action view and forgets any spinner request waiting for the menu.
   */
  private void stopRefreshSpinner() {
    if (refreshItem != null) {
      refreshItem.collapseActionView();
    }
    progressStartPending = false;
  }
  
  /**
   * Pause shows and play hides only when the caller reports playing or preparing and the service
   * holds this playlist; otherwise the reverse.
   */
  private void updatePlayPauseButtons(boolean isPlayingOrPreparing) {
    boolean playingVisible = isPlayingOrPreparing &&
        isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playingVisible) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playingVisible) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * Starts a CacheSyncTask (after any running one) so the rows' cache entries follow the list,
   * the player and the network; onStop cancels it.
   */
  private void startCacheSync() {
    // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the newest task
    // redraws the list.
    if (syncTask != null) {
      syncTask.cancel(true);
    }
    syncTask = new CacheSyncTask();
    syncTask.activity = this;
    syncTask.execute();
  }
  
  /**
   * Reconciles cache entries with files on disk, the network and the player, off the main thread;
   * it reads the activity's fields directly and returns whether anything changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio466760 activity;
    
    @Override
    protected Object doInBackground(Object[] objects) {
      Playlist playlist = activity.playlist;
      boolean isCacheChanged = false;
      if (playlist != null && activity.cacheService != null) {
        // Wi-Fi and connectivity are read once per run.
        boolean wifi = NetworkState.isWifi();
        boolean network = NetworkState.isConnected();
        if (activity.audioService != null) {
          // Only when the service plays this list is its current item the selected one; otherwise
          // an empty item matches no row.
          boolean isCurrentPlaylist =
              activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem selectedItem = isCurrentPlaylist ?
              activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // The loop stops early once the task is cancelled.
          for (int i = 0; i < count && ! isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            boolean isSelected = AudioItem.isSame(item, selectedItem);
            if (activity.cacheService.isCached(uri)) {
              CacheItem cacheItem =
                  activity.cacheService
                      .getCacheItem(uri);
              // A completed entry stays complete only while on Wi-Fi with its file present;
              // otherwise it is marked incomplete.
              if (cacheItem.downloaded) {
                if (! (wifi && activity.hasCachedFile(cacheItem.filePath))) {
                  activity.cacheService.setComplete(uri, false);
                  isCacheChanged = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (wifi && activity.hasCachedFile(cacheItem.filePath)) {
                  activity.cacheService.setComplete(uri, true);
                } else {
                  activity.cacheService.setStatus(uri,
                      CacheItem.CacheState.NONE);
                }
                isCacheChanged = true;
              }
              CacheItem.CacheState state = cacheItem.state;
              // A queued row starts downloading once there is a network, unless it is live or not
              // cacheable; rows left PLAYING or STREAMING that are not the player's current track
              // become STOPPED.
              if (network && state == CacheItem.CacheState.QUEUED) {
                if (item.isCacheable() &&
                    ! item.trackType.isLive()) {
                  activity.cacheService.downloadFile(item.uri);
                }
              } else if ((state == CacheItem.CacheState.PLAYING ||
                  state == CacheItem.CacheState.STREAMING) &&
                  (! isCurrentPlaylist || ! isSelected)) {
                activity.cacheService.setStatus(uri,
                    CacheItem.CacheState.STOPPED);
                isCacheChanged = true;
              }
            }
            // The selected row takes the player's state: STREAMING or PLAYING while playing,
            // PAUSED while paused; in any other state it is left as it is.
            if (isCurrentPlaylist && isSelected) {
              CacheItem.CacheState newState;
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  newState = CacheItem.CacheState.STREAMING;
                } else {
                  newState = CacheItem.CacheState.PLAYING;
                }
              } else {
                if (! activity.audioService.isPaused()) {
                  continue;
                }
                newState = CacheItem.CacheState.PAUSED;
              }
              activity.cacheService.setStatus(uri, newState);
              isCacheChanged = true;
            }
          }
        } else {
          // With no player, only completed and DOWNLOADED entries are checked against Wi-Fi and
          // the file on disk.
          int count = activity.playlist.size();
          for (int i = 0; i < count && ! isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            if (activity.cacheService.isCached(uri)) {
              CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
              if (cacheItem.downloaded) {
                if (wifi && activity.hasCachedFile(cacheItem.filePath)) {
                  continue;
                }
                activity.cacheService.setComplete(uri, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (wifi && activity.hasCachedFile(cacheItem.filePath)) {
                  activity.cacheService.setComplete(uri, true);
                } else {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
              }
              isCacheChanged = true;
            }
          }
        }
      }
      return Boolean.valueOf(isCacheChanged);
    }
    
    /**
     * Redraws the rows only when the run changed something and was not cancelled.
     */
    @Override
    protected void onPostExecute(Object result) {
      Boolean cacheChanged = (Boolean) result;
      if (! isCancelled() && cacheChanged && activity.recyclerView != null) {
        RecyclerView.Adapter adapter =
            activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    
    @Override
    protected void onCancelled() {
    }
  }
  
  /**
   * Asks the manager to rebuild the list from the resource arrays: it first receives, through
   * setLastPlaylist, a list with this screen's id, source, modes and class, then EXPAND with the
   * array ids and file name, with saving requested afterwards. The spinner starts at once.
   */
  private void openPlaylistExpand() {
    Intent intent =
        new Intent("com.example.btsfullalbum.Audio466760.PlaylistManager.action.EXPAND",
            null, getApplicationContext(),
            Audio466760_PlaylistManager.class);
    Playlist.PlaylistBuilder builder =
        new Playlist.PlaylistBuilder(this);
    builder.id = "Audio466760/playlist_894736_495624_466760";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.activityClass = Audio466760.this.getClass().getName();
    Audio466760_PlaylistManager.setLastPlaylist(builder.build());
    intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio466760_track_files);
    intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio466760_track_titles);
    intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio466760_track_descriptions);
    intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio466760_track_types);
    intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.FILENAME", "Audio466760_playlist.json");
    intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshMenu();
  }
  
  /**
   * Sends LOAD for the playlist file with maxAge as MAX_AGE_MILLISECS; the answer comes back as a
   * PlaylistManagerReceiver broadcast.
   */
  private void loadPlaylistWithMaxAge(long maxAge) {
    Intent intent =
        new Intent("com.example.btsfullalbum.Audio466760.PlaylistManager.action.LOAD", null,
            this,
            Audio466760_PlaylistManager.class);
    intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.FILENAME", "Audio466760_playlist.json");
    intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }
  
  private void savePlaylist() {
    Intent intent = new Intent("com.example.btsfullalbum.Audio466760.PlaylistManager.action.SAVE", null,
        this, Audio466760_PlaylistManager.class);
    intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.FILENAME", "Audio466760_playlist.json");
    // The list is handed over through setLastPlaylist, which the SAVE action relies on.
    Audio466760_PlaylistManager.setLastPlaylist(playlist);
    startService(intent);
  }
  
  /**
   * Points the adapter at playlist, creating it on first use, restarts the cache sync and restores
   * the scroll position saved by savePlaybackState. With a service, a pending auto-play track
   * plays when the service is stopped, or paused on another list; paused on this list leaves it
   * paused, and autoPlayTrack is dropped either way.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio466760));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    startCacheSync();
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int position = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && ! samePlaylist) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Without an auto-play track nothing more happens unless refreshPending asks for track 0.
        if (! refreshPending) {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && ! samePlaylist) {
          playTrackAt(0);
        }
      }
      refreshPending = false;
    }
  }
  
  // Hands the freshly loaded playlist to the service, keeping the current track selected
  private void syncWithService(Playlist loadedPlaylist) {
    // When the service holds another instance of the same playlist, the loaded copy takes over its
    // current track: the service's index if its item is still the one playing, else the playing
    // item's position found by item and then by uri. A different playlist in the service leaves
    // everything unchanged.
    if (audioService != null && loadedPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        if (servicePlaylist != playlist) {
          if (! servicePlaylist.isSamePlaylist(loadedPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 ||
              ! AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = loadedPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = loadedPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (loadedPlaylist.isValidIndex(index)) {
            loadedPlaylist.setCurrentIndex(index);
          }
        }
        // The loaded copy also takes the service's playback state before the service switches to
        // it.
        loadedPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(loadedPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Stores the first fully visible row (0 when none) and, with a playlist, its state and current
   * index in the activity's private preferences; commit writes synchronously.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Expands the spinner now if the refresh item exists; otherwise marks it pending for
   * onCreateOptionsMenu.
   */
  private void updateRefreshMenu() {
    boolean startSpinner = true;
    if (refreshItem != null) {
      refreshItem.expandActionView();
      startSpinner = false;
    }
    progressStartPending = startSpinner;
  }
  
  /**
   * True when a service is held and its playlist is the same playlist as this screen's.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist());
  }
  
  /**
   * Redraws the player bar. When the service plays this list, the bar's range is the duration, the
   * title comes from the service if none is shown, position and duration are set, the ticker runs
   * while playing and user drags seek. Otherwise the bar is disabled and reset, the no-track title
   * shown and the rows redrawn.
   */
  private void refreshPlayerUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }
    if (audioService != null &&
        isPlayingThisPlaylist()) {
      seekBar.setEnabled(true);
      if (audioService.hasCurrentTrack()) {
        seekBar.setMax(audioService.getDuration());
        boolean statusPresent =
            titleView != null && statusText != null;
        if (! statusPresent ||
            statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        String progress = "";
        int position = audioService.getCurrentPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          progress = TimeFormat.format(position);
        } else {
          seekBar.setProgress(0);
          progress = "0:00";
        }
        setCurrentTime(progress);
        progress = "";
        int duration = audioService.getDuration();
        if (duration != -1) {
          progress = TimeFormat.format(duration);
        } else {
          progress = "0:00";
        }
        setTotalTime(progress);
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000);
        }
      } else {
        seekBar.setProgress(0);
      }
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Only user drags seek, and only within this list; the clock follows the thumb even when
          // no seek is sent.
          if (fromUser && audioService != null) {
            if (isPlayingThisPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormat.format(progress));
          }
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { }
      });
      updatePlayPauseButtons(audioService.isPlaying());
    } else {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTimeBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * The label is found once and cached.
   */
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }
  
  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * The label is made visible again in case the blink stopped while it was hidden.
   */
  private void stopTimeBlink() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Mode settings live in this named shared file, apart from the scroll and player state kept in
   * the activity's own preferences.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.example.btsfullalbum.AudioActivity",
        MODE_PRIVATE);
  }
  
  /**
   * Reads the stored shuffle mode, SEQUENTIAL by default; the playlist, service and default
   * fallbacks apply only when no preferences object is available. An unknown stored name makes
   * valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeName = prefs
          .getString("PLAYLIST_MODE",
              Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeName);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }
  
  /**
   * Applies a shuffle mode to this list, reshuffling it when turned on, and to the service's list,
   * which is reshuffled only when it is a different playlist. The mode is stored and, given text,
   * shown as a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ?
        audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        boolean differs = playlist != null ? ! servicePlaylist.isSamePlaylist(playlist) : true;
        if (differs) {
          servicePlaylist.shuffle();
        }
      }
    }
    
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE",
            mode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }
  
  /**
   * Works like getShuffleMode for the repeat mode, with OFF as the default.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeName = prefs
          .getString("REPEAT_MODE",
              Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeName);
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
   * Sets the repeat mode on the service and this list, redraws the indicator and stores the mode;
   * the toast shows only for non-empty text.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE",
            mode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }
  
  /**
   * One Toast is created and reused, so a new message replaces the text of the last one instead of
   * queueing another.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast
            .makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }
}
