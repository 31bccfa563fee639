/*
 * Shows a playlist of tracks and controls a bound AudioService, which plays them, by sending it
 * play, pause, stop, previous and next intents. The playlist is either built at once from resource
 * arrays or, when its track types need expanding, fetched through the Audio466785_PlaylistManager
 * service. That service reports its LOAD, EXPAND and SAVE work back by local broadcast and through
 * a shared last-playlist slot. onStart binds the player and cache services and registers three
 * receivers, and onStop undoes both. Shuffle and repeat modes live in a preferences file and are
 * pushed together to the playlist, the service and the icons, while CacheSyncTask aligns each
 * row's cache state in the background.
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
  * The activity is its own click listener for the transport buttons, and its own item-click and
  * context-menu listener for the PlaylistAdapter that refreshPlaylistView creates. Every user
  * action in the list or the control bar therefore comes back through onClick, onItemSelected,
  * onCreateItemContextMenu or onContextItemSelected.
  */
 public class  Audio466785  extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * The three receiver fields double as registration flags. onStart creates and registers a
	 * receiver only while its field is null, and onStop unregisters it and nulls the field again,
	 * so a non-null field means it is currently registered with broadcastManager.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Assigned at the start of onCreate, before anything can reach onStart or onStop, which both
	 * need it to register and unregister the receivers.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync task is referenced here. startCacheSync cancels the previous one before
	 * starting a new one, and onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Filled in by playerConnection once binding completes and cleared only in onDestroy. Until
	 * the connection arrives it is null, which is why nearly every use checks it first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Set when cacheConnection connects and cleared on disconnect or in onStop. onStart binds the
	 * cache service again only while this is false.
	 */
	private boolean cacheBound;
	private AudioCacheApi stateTracker;
	/**
	 * When the cache service connects, entries from this file are merged into the cache service's
	 * current file.
	 */
	private static final String cacheFileName = "Audio466785_cache.dat";
	private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

	/**
	 * These three keys live in the activity's own getPreferences file, not the named
	 * AUDIO_PREFS_NAME file. savePlaybackState writes all three, and refreshPlaylistView reads
	 * CurrentListItem back to restore the scroll position.
	 */
	private static final String CurrentListItem = "listIndex";
	private static final String CurrentTrackIndex = "currentTrack";
	private static final String PlayerState = "playerState";
	private static boolean enabled = true;	
	
	/**
	 * -1 means not resolved yet. onCreate replaces it with the accent colour from
	 * AccentColorResolver, and the share texts use it to build a fallback name.
	 */
	int themeColor = -1;
	private int toolbarColor;
	/**
	 * These two fields hold a ringtone, notification or alarm request (codes 1 to 3) while a
	 * permission dialog or the write-settings screen is open. -1 in either field means nothing is
	 * pending, and every path that ends a request resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Bundle keys for the flags that onSaveInstanceState writes and onCreate reads back after the
	 * activity is recreated.
	 */
	private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
	private static final String NeedRefreshAction = "NeedRefreshAction";
	private static final String PlaylistIsExpandable = "PlaylistIsExpandable";
	private static final String StatusText = "StatusText";	
	
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once by showToast and reused, so a new shuffle or repeat message replaces the text
	 * of the visible toast instead of queueing a second one.
	 */
	private Toast toast = null;
	/**
	 * These are placeholder tints. applyToolbarColors overwrites both, first from onCreate and
	 * again when onToolbarSwatchReady delivers toolbar colours.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;
	/**
	 * Holds a stream URL for which the info lookup is not repeated: onPrepareDialog shows empty
	 * metadata for it straight away. It is kept across recreation through LAST_FAILED_URL_KEY, and
	 * isNewUrl compares against it.
	 */
	volatile String lastFailedUrl;
	private static final String LAST_FAILED_URL_KEY = "LastBad7Html";
	/**
	 * The track whose info lookup is in progress. It is saved as a parcelable, and when onCreate
	 * finds it restored it treats track info as pending and asks for a playlist load with a
	 * maximum file age of 0.
	 */
	AudioItem pendingItem;
	private static final String GettingTrackInfo = "GettingTrackInfo";
	/**
	 * The running info lookup. Cancelling the progress dialog and onDestroy cancel it, and
	 * clearTrackInfo drops it once results arrive.
	 */
	TrackInfoTask metadataTask;
	/**
	 * True while the info dialog is open. It is set in showTrackInfo and cleared by the dialog's
	 * OK and cancel handlers, and it decides whether onPrepareDialog fills the dialog's views.
	 */
	boolean showingTrackInfo;
	private static final String ShowingTrackInfo = "ShowingTrackInfo";
	private View trackInfoView;
	/**
	 * The text sections of the info dialog. They are kept in fields and in the saved state so a
	 * recreated activity can rebuild the open dialog; an empty or null value hides that section.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	/**
	 * The info dialog's scroll offset. onSaveInstanceState reads it from the live ScrollView, and
	 * onPrepareDialog scrolls back to it once the description is laid out.
	 */
	int trackInfoScrollY;
	private static final String TrackInfoTitle = "TrackInfoTitle";
	private static final String TrackInfoAlbum = "TrackInfoAlbum";
	private static final String TrackInfoArtist = "TrackInfoArtist";
	private static final String TrackInfoYear = "TrackInfoYear";
	private static final String TrackInfoShoutcast = "TrackInfoShoutcast";
	private static final String TrackInfoDescription = "TrackInfoDescription";
	private static final String TrackInfoScrollY = "TrackInfoScrollY";
	/**
	 * serviceBinding marks a bind that has been requested but not yet connected, so onStart does
	 * not issue a second bind meanwhile. onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches read by onCreateItemContextMenu, onContextItemSelected and
	 * onCreateOptionsMenu. All are initialised to true here.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * True when the track types in the resource arrays mean the playlist must be produced by the
	 * playlist manager service rather than built inline. It controls refresh, onRestart reloading
	 * and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once both the playlist and the service are available: on
	 * connection or in refreshPlaylistView. It is reset after that one attempt.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity hands over a retained object for a configuration change, and cleared
	 * again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView; 
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton, pauseButton;
	/**
	 * Tracks the blink phase of the current-time text: each BlinkTimer tick shows or hides the
	 * text according to it and then flips it.
	 */
	private boolean progressVisible = false;
	/**
	 * Created on the thread that constructs the activity. It is used to move dialog work from task
	 * callbacks onto that thread's queue.
	 */
	private final Handler handler = new Handler();	
	/**
	 * Remembers that refresh progress was asked for while no refresh menu item existed yet.
	 * onCreateOptionsMenu replays it by calling showRefreshProgress once the item is found.
	 */
	private boolean progressStartPending;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
	 * removed because no refresh is pending.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it for expandable
	 * playlists, and it is saved and restored with the instance state.
	 */
	private boolean refreshPending;
	private int displayRotation = -1; /* surface rotation at last onCreate */
	/**
	 * Track index taken from the launch intent's AutoPlayTrack extra on a first start; -1 means
	 * none. Whichever of onServiceConnected or refreshPlaylistView handles it first resets it to
	 * -1, so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	private static final String AutoPlayTrack = "AutoPlayTrack";
	private static final String FromNotification = "fromNotification";

	// playlist
	private Playlist playlist;
	/**
	 * Named preferences file that holds the shuffle and repeat modes under the two keys below.
	 * getPrefs opens it, and getShuffleMode and getRepeatMode read it first.
	 */
	private static final String AUDIO_PREFS_NAME = "com.example.btsfullalbum.AudioActivity";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * File name passed to the playlist manager for load, expand and save, and used for the load
	 * intent inside the cache-then-play PendingIntent.
	 */
	private static final String PLAYLIST_FILENAME = "Audio466785_playlist.json";
	/**
	 * Used as the builder id both for the inline playlist and for the seed playlist in
	 * expandPlaylist, so either way the playlist carries the same id.
	 */
	private static final String PLAYLIST_NAME = "Audio466785/playlist_894736_495624_466785";
	/**
	 * Maximum age passed with a LOAD request. onCreate passes 0 instead while track info is
	 * showing or being restored, and onRestart passes this value after a save.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;

	/**
	 * These three request codes equal the context-menu group ids 1, 2 and 3. onContextItemSelected
	 * passes the group id straight through as the request code, and onRequestPermissionsResult
	 * maps it back to a ringtone type.
	 */
	private static final int SET_RINGTONE_RESULT_PERMISSIONS_CALLBACK = 1;
	private static final int SET_NOTIFICATION_RESULT_PERMISSIONS_CALLBACK = 2;
	private static final int SET_ALARM_RESULT_PERMISSIONS_CALLBACK = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches on it.
	 */
	private static final int MANAGE_WRITE_SETTINGS_CALLBACK = 50;

	/**
	 * The last text given to setTrackTitle. It is saved with the instance state, and
	 * updatePlaybackUi and the receivers compare it with the no_track string to decide whether to
	 * overwrite the title.
	 */
	private String statusText;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Lowercases the fixed type name and appends the suffix, so the result is always
	 * "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for one item. Given title "Song", artist "A", no album and year
	 * "2001", the text becomes "Song (A, 2001)"; a playable item then gets " " plus its uri
	 * appended. With no title the uri alone is used, and a null item or empty uri yields "". The
	 * result is always wrapped by the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			String trackName = item.title;
			if (trackName != null && trackName.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The parenthesis is added only when at least one of artist, album or year is
				// non-empty. The present ones are joined with ", " in artist, album, year order,
				// so album "X" with year "1999" alone gives " (X, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					trackName += " (";
					if (hasArtist) {
						trackName += artist;
						if (hasAlbum) {
							trackName += ", " + album;
						}
						if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasAlbum) {
						trackName += album;
						if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasYear) {
						trackName += year;
					}
					trackName += ")";
				}
				if (item.isPlayable()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.uri;
				}
				nowPlayingText = trackName;
			} else {
				// The branch without a title ignores artist, album and year and uses the uri on
				// its own.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Takes the service out of the binder's service holder. Afterwards the UI is redrawn
			// before the playlist reconciliation below, so the first draw reflects whatever
			// playlist the service already had.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.service.get();
			serviceBound = true;
			updatePlaybackUi();

			// If the service is paused on this screen's playlist when binding completes, the
			// current-time text starts blinking, just as a Paused broadcast would make it do.
			if (audioService != null
					&& isServicePlayingPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// if we get the service/application initialized before our
			// activity
			// is initialized then playlist can be null still.
			if (playlist != null && audioService != null) {
				// Reconciles the playlists. An empty service receives this activity's playlist. A
				// service holding the same playlist keeps its own instance, which the activity and
				// the adapter adopt so both share its index and state. A service holding a
				// different non-empty playlist is left untouched.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					RecyclerView.Adapter a = recyclerView.getAdapter();
					PlaylistAdapter adapter = (PlaylistAdapter) a;
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Autoplay runs only after the playlists are reconciled, so playTrackAt hands the
				// service the right list. An explicit autoPlayTrack index wins over
				// autoPlayPending, and both are cleared after one attempt.
				if ( autoPlayTrack >= 0 ) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if ( autoPlayPending ) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// The icons follow the stored modes, because getShuffleMode and getRepeatMode read the
			// preferences file before the playlist or service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here. audioService keeps its reference until onDestroy, so
			// the null checks elsewhere still pass afterwards.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// On connection the cache service is pointed at its working file, this screen's cache
			// file is merged into it, and a sync starts now that cached entries can be checked.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.service.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCache(cacheFileName);
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// stateTracker is dropped along with the binding.
			cacheBound = false;
			stateTracker = null;
		}
	};

	// this blink timer 'blinks' the current time text view for when the player
	// is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick sets the current-time text from progressVisible and then flips the flag,
			// so successive ticks alternate between visible and invisible. stopBlinking stops the
			// timer and leaves the text visible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility((progressVisible) ? View.VISIBLE
						: View.INVISIBLE);
				progressVisible = !progressVisible;
			}
		}

	});

	// update seek bar in UI
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Refreshes the seek bar and the time text from the service's position. The runnable
			// posts itself again after 1000 ms only while the service reports playing, so pausing
			// or stopping ends the chain; updatePlaybackUi starts it again. A position of -1 shows
			// "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();//pos 是当前的播放位置，AudioService信息
					if (pos != -1) {
						seekBar.setProgress(pos);//设置进度
						setCurrentTimeText(TimeFormat.format(pos));//设置时间
					} else {
						seekBar.setProgress(pos);//设置进度
						setCurrentTimeText("0:00");//设置时间
					}
					if ( audioService.isPlaying())//设置完后根据播放状态，决定是否继续进度更新
                    {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
				}
			}
		}
	};

	/**
	 * Ids for the managed dialogs: showDialog passes them to onCreateDialog once and to
	 * onPrepareDialog on every showing.
	 */
	private static final int INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio466785_activity_title);

		// Inflates the control bar into the stub. NO_ID leaves the inflated root with the id from
		// its own layout file, and when inflation yields no view the stub is hidden instead.
		ViewStub transportView = (ViewStub) findViewById(R.id.music_controls);
		if (transportView != null) {
			transportView.setLayoutResource(R.layout.music_controls);
			transportView.setInflatedId(View.NO_ID);
			View inflatedView = transportView.inflate();
			if (inflatedView == null) {
				transportView.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// their visibility on every state change; the other buttons only need their click listener
		// set once.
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.stop);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView: it is dereferenced without a null check here
		// and in several later methods.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AccentColorResolver.resolve(this);
		}

		// True when the saved state carried a pendingItem, meaning an info lookup was in progress
		// before recreation. It is combined with showingTrackInfo to pick a maximum file age of 0
		// below.
		boolean restoredTrackInfo = false;
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfo);
			lastFailedUrl = savedInstanceState.getString(LAST_FAILED_URL_KEY);
			pendingItem = savedInstanceState
					.getParcelable(GettingTrackInfo);
			if (pendingItem != null) {
				restoredTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState
					.getString(TrackInfoTitle);
			trackInfoAlbum = savedInstanceState
					.getString(TrackInfoAlbum);
			trackInfoArtist = savedInstanceState
					.getString(TrackInfoArtist);
			trackInfoYear = savedInstanceState
					.getString(TrackInfoYear);
			trackInfoShoutcast = savedInstanceState
					.getString(TrackInfoShoutcast);
			trackInfoDescription = savedInstanceState
					.getString(TrackInfoDescription);
			trackInfoScrollY = savedInstanceState.getInt(
					TrackInfoScrollY, 0);
			statusText = savedInstanceState.getString(StatusText);
            // The title is restored at once, so the control bar shows the previous text before the
            // service reconnects.
            if ( statusText != null ) {
                setTrackTitle(statusText);
            }
			
			// These three flags come back so the refresh menu item and its progress state can be
			// rebuilt by onCreateOptionsMenu after recreation.
			progressStartPending = savedInstanceState.getBoolean(StartProgressWhenActionReady);
			refreshPending = savedInstanceState.getBoolean(NeedRefreshAction);
			playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable);
		}

		Intent intent = getIntent();
		// Only a first start plays the extra's track; a recreated screen has played it.
		if ( intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra( AutoPlayTrack, -1);
			intent.getBooleanExtra(FromNotification, false);
		} 
		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is requested from it and a refresh is
		// marked pending. Otherwise the playlist is built directly from the track files, titles,
		// descriptions and types arrays, with the stored shuffle and repeat modes, and shown at
		// once.
		if ( !Audio466785_PlaylistManager.isLoadingOrExpanding( this) ) {
		    playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio466785_track_types,
                            R.array.Audio466785_track_files );
            if ( playlistExpandable ) {
                refreshPending = true;
		        // schedule a playlist refresh unless track info is showing now or being loaded
		        long maxFileAge = (showingTrackInfo || restoredTrackInfo) ? 0l : ONE_DAY_MILLIS;
		        // The playlist field stays null until the manager's PLAYLIST_LOADED or
		        // PLAYLIST_EXPANDED broadcast arrives and PlaylistManagerReceiver installs the
		        // manager's last playlist.
		        startPlaylistLoad( maxFileAge );
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_NAME;
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(
                        this,
                        R.array.Audio466785_track_files,
                        R.array.Audio466785_track_titles,
                        R.array.Audio466785_track_descriptions,
                        R.array.Audio466785_track_types );
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The playlist records which activity class built it.
                trackBuilder.activityClass = this.getClass().getName();
                playlist = trackBuilder.build();

				refreshPlaylistView();
            }
		} else {
			// With manager work already running, as after a rotation, no new request is sent.
			// Expandability is computed only on a first start, because on recreation it was
			// restored from the bundle above.
			if ( savedInstanceState == null ) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio466785_track_types,
                                R.array.Audio466785_track_files );
                refreshPending = playlistExpandable;
            }
			// While an expand is running the refresh progress is shown, or remembered in
			// progressStartPending until the menu exists.
			if ( Audio466785_PlaylistManager.isExpanding(this) ) {
				showRefreshProgress();
			}
			// A list the manager already holds shows until its running work reports.
			playlist = Audio466785_PlaylistManager.getLastPlaylist();
			if ( playlist != null ) {
				refreshPlaylistView();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the display rotation current when this instance was created.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null ) {
			displayRotation = display.getRotation();
		}
		// -1 means no accent colour is known yet, so applyToolbarColors resolves the tints from
		// the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Sends a LOAD request to the playlist manager with the playlist file name and a maximum file
	 * age. The answer comes back as PLAYLIST_LOADED, which installs the manager's last playlist,
	 * or as PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
	 */
	private void startPlaylistLoad(long maxFileAge) {
		Intent intent = new Intent("com.example.btsfullalbum.Audio466785.PlaylistManager.action.LOAD", null, this,
				Audio466785_PlaylistManager.class);
		intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
		startService(intent);
	}

	/**
	 * Asks the playlist manager to build the playlist from the resource arrays and to save it
	 * afterwards, then shows refresh progress. Success arrives as PLAYLIST_EXPANDED and failure as
	 * an ERROR broadcast with status ERROR_EXPANDING; both hide the progress again.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.example.btsfullalbum.Audio466785.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio466785_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_NAME;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClass = getClass().getName();
		// Before the request goes out, the manager's last-playlist slot receives a playlist with
		// no tracks added, carrying the id, source, modes and activity class.
		Audio466785_PlaylistManager.setLastPlaylist(builder.build());
		intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio466785_track_files);
		intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio466785_track_titles);
		intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio466785_track_descriptions);
		intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio466785_track_types);
		intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.example.btsfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Does nothing until the RecyclerView exists. The first call creates the adapter, and later
	 * calls hand the current playlist to the existing adapter.
	 */
	private void refreshPlaylistView() {

		if ( recyclerView == null ) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio466785));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Every playlist change restarts the cache sync, because the rows' cache states depend on
		// which items are in the list.
		startCacheSync();

		// Restore list position

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		// Restores the scroll position saved by savePlaybackState, which is the first fully
		// visible row or 0.
		if (preferences != null) {
			int currentItem = preferences.getInt(CurrentListItem, 0);
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition(currentItem);
			}
		}

		// Autoplay happens here only when it does not interrupt other playback: the service must
		// be stopped, or paused on another playlist. For example, if the service is paused on this
		// same playlist, nothing plays but autoPlayTrack is still reset to -1.
		if ( playlist != null && audioService != null ) {
			if ( autoPlayTrack >= 0 )
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist ) )
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if ( autoPlayPending ) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist) )
				{
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service. If the service already holds a
	 * different instance with another id, nothing changes. If it holds the same playlist, the new
	 * copy is pointed at the track the service is on and receives the service's playback state
	 * before the swap.
	 */
	private void attachPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// keep the track the service is on selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The state copy is skipped when the service has no playlist; the new playlist is
				// then set with its own state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty. Otherwise the name
	 * is mapped to a path by the cache service and checked for existence on disk. It runs on the
	 * CacheSyncTask background thread.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Redraws the control bar from the service. The seek bar is looked up on every call because
	 * onStop nulls it. When the service is not on this playlist, everything is reset to "0:00" and
	 * no_track, blinking stops, and the list is redrawn.
	 */
	private void updatePlaybackUi() {
		
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no title view is
					// cached yet, no text was set, or the title shows no_track. This keeps an
					// error message or an emptied title from being overwritten on every redraw.
					if ( titleView == null || statusText == null
						 || statusText.equals(getString(R.string.no_track)) ) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
                    // A duration of -1 means none is known and shows as "0:00"; the seek bar
                    // maximum above is still set from the raw value.
                    setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00"); //得到总时长

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is installed on each redraw, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {
						// Only user drags are forwarded, so setProgress calls from the updater and
						// from broadcasts do not seek. The service is sought only when it plays
						// this playlist, but the time text follows the drag either way.
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

				});

				updatePlayPauseButtons(audioService.isPlaying()); //播放时 pause button 可见，play button 不可见，暂停时相反
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shows exactly one of play and pause. The playing flag is forced to false when the service is
	 * on another playlist, so this screen then always offers play. The buttons are looked up
	 * lazily in case onCreate ran before they were inflated.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isServicePlayingPlaylist();
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
        if ( playButton != null ) {
            if ( playing ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if ( playing ) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the bound service holds a playlist that isSamePlaylist matches with this
	 * activity's playlist. Playback state is not checked, so a stopped or paused service on the
	 * same playlist also returns true.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null
			   && playlist != null
			   && playlist.isSamePlaylist(audioService
								 .getPlaylist());
	}

	/**
	 * Does nothing unless both the timer and the time view exist. Otherwise the timer stops and
	 * the text is left visible, so a stop never leaves it hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	// for 6.0 and higher we need to check if app can write system settings
	private boolean canWriteSettings() {
		// Below Android 6.0 the check is skipped and the result is true.
		boolean result = true;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Keeps the request in the pending fields and asks for confirmation. OK opens the system
	 * write-settings screen for the app package, and its result comes back to onActivityResult
	 * under MANAGE_WRITE_SETTINGS_CALLBACK. Negative, any other button and cancelling all drop the
	 * pending request.
	 */
	private void requestWriteSettingsPermission( final int requestCode, int trackIndex ) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(
				R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.example.btsfullalbum"));
								startActivityForResult(intent, MANAGE_WRITE_SETTINGS_CALLBACK);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen continues the request with the
		// storage-permission step only if writing is now allowed and a request is still pending;
		// otherwise the request is dropped. Every request code is also passed on to the
		// superclass.
		if (requestCode == MANAGE_WRITE_SETTINGS_CALLBACK) {
			if (canWriteSettings()) {
				if ( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    
	@Override
	public void onSaveInstanceState( Bundle outState ) {

		// pendingItem is stored only when a lookup is in progress, and its presence is what
		// onCreate uses to detect that. The scroll offset is read from the live dialog view only
		// while the info dialog is showing; otherwise no offset is saved and onCreate restores 0.
		super.onSaveInstanceState( outState );

		if ( pendingItem != null ) {
			outState.putParcelable( GettingTrackInfo, pendingItem );
		}
		outState.putString(LAST_FAILED_URL_KEY, lastFailedUrl);
		outState.putBoolean(ShowingTrackInfo, showingTrackInfo);
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TrackInfoScrollY, trackInfoScrollY);
			}
		}
		outState.putString(TrackInfoTitle, trackInfoTitle);
		outState.putString(TrackInfoAlbum, trackInfoAlbum);
		outState.putString(TrackInfoArtist, trackInfoArtist);
		outState.putString(TrackInfoYear, trackInfoYear);
		outState.putString(TrackInfoShoutcast, trackInfoShoutcast);
		outState.putString(TrackInfoDescription, trackInfoDescription);
		outState.putBoolean(StartProgressWhenActionReady, progressStartPending);
		outState.putBoolean(NeedRefreshAction, refreshPending);
		outState.putBoolean(PlaylistIsExpandable, playlistExpandable);
		outState.putString(StatusText, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Managed dialogs are created once per id and then reused. The progress dialog's cancel
	 * handler stops the lookup. The info dialog inflates its content into trackInfoView, which
	 * onPrepareDialog fills and onSaveInstanceState reads the scroll offset from, and both its
	 * buttons clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch ( id ) {
			case PROGRESS_DIALOG:
				ProgressDialog progressDlg = new ProgressDialog(this);
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling only cleans up when a task exists. If no task was started,
						// the dialog simply closes and pendingItem stays set.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				dialog = progressDlg;
				break;
			case INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = (View) inflater.inflate(
						R.layout.audio_track_info, null);
				AlertDialog.Builder infoDlg =
						new AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok,
										 new DialogInterface.OnClickListener() {
											 @Override
											 public void onClick( DialogInterface dialog, int whichButton ) {
												 showingTrackInfo = false;
											 }
										 })
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel( DialogInterface dialog ) {
										showingTrackInfo = false;
									}
								});
				dialog = infoDlg.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog. For the progress dialog it starts the lookup chosen by track type:
	 * a live stream with a URL other than lastFailedUrl is fetched by DownloadHelper, and any
	 * other live URL shows empty metadata at once. Local assets are opened from the assets folder,
	 * and remote files go to RemoteInfoTask. Without a pending item an error runnable is posted.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog ) {
		super.onPrepareDialog(id, dialog);

		switch ( id ) {
			case PROGRESS_DIALOG:
				final AudioItem item = pendingItem;
				if ( item != null ) {
					// A stream URL that failed before (lastFailedUrl) is not fetched again. Its info
					// shows at once with empty metadata.
					if ( item.trackType.isLive() ) {
						if ( isNewUrl(item.uri) )
						{
							pendingItem = item;
							// The callback receives the activity and the item, and results come
							// back through showTrackInfo.
							DownloadHelper downloadTask = new DownloadHelper(new Audio466785_StreamInfoCallback(this, item));
							metadataTask = downloadTask;
							downloadTask.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						pendingItem = item;
						Audio466785_AssetInfoCallback callback = new Audio466785_AssetInfoCallback(this, item);
						if (item.isLocalAsset()) {
							AssetInfoLoader assetTask = new AssetInfoLoader(
									callback);
							metadataTask = assetTask;
							AssetFileDescriptor fd = null;
							try {
								String url = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder is prefixed to the asset path. For
								// example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
								if ( folder != null && !"".equals(folder) ) {
									url = folder + "/" + url;
								}
								fd = this.getAssets().openFd(url);
								assetTask.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio466785_ItemInfoRunnable(this, item));
								}
								return;
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(
									callback);
							metadataTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				} else if (handler != null) {
					handler.post(new Audio466785_InfoErrorRunnable(this));
				}
				break;
			case INFO_DIALOG:
				// Fills the info dialog from the trackInfo fields only while it is meant to be
				// showing. Each of artist, album, year, stream statistics and description hides
				// its heading, divider and text when empty, and the title falls back to the
				// track_has_no_title string.
				if ( showingTrackInfo && trackInfoView != null ) {
					TextView titleText = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView
							.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView
							.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView
							.findViewById(R.id.album_heading);
					View albumLine = trackInfoView
							.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView
							.findViewById(R.id.year_heading);
					View yearLine = trackInfoView
							.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView
							.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView
							.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView
							.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// adjust position after everything is visible
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so that it runs after the newly visible
								// description has been laid out; scrolling immediately would be
								// clamped to the old content height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0,
												trackInfoScrollY);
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
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Fills the track info fields from the item and its shoutcast metadata
	 * and shows the track info dialog.
	 *
	 * @param item
	 * @param metadata
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// The lookup state is cleared synchronously, before the handler runs, so a cancel or
		// recreation that comes in between no longer restarts the lookup.
		clearTrackInfo();
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG);
					String newLine = System.getProperty("line.separator");
					String shoutCast = "";
					// Metadata that is null or the shared TrackMetadata.empty() instance (compared
					// by identity) yields the plain title and no statistics. Otherwise a non-empty
					// summary is appended after a blank line, and the statistics block lists
					// online status, current and unique listeners, peak, maximum and bitrate, one
					// per line.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						if ( metadata.getSummary().length() > 0 ) {
							trackInfoTitle = item.title + newLine + newLine + metadata.getSummary();
						} else {
							trackInfoTitle = item.title;
						}
						StringBuilder sb = new StringBuilder();
						// A status of 0 shows offline and any other value shows online.
						sb.append(getString( metadata.status!=0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine);
						sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newLine);
						sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newLine);
						sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newLine);
						sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						shoutCast = sb.toString();
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutCast;
					// Artist, album and year are always blanked on this path, so those sections of
					// the dialog stay hidden. The description comes from the item itself.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					prepareTrackInfoDialog();
					showingTrackInfo = true;
					showDialog(INFO_DIALOG);

					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the lookup: its task and pending item are dropped, so a cancel or a recreation no
	 * longer restarts it.
	 */
	void clearTrackInfo() {
		metadataTask = null;
		pendingItem = null;
	}

	/**
	 * The info dialog opens scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * True for any non-null URL that differs from lastFailedUrl. While lastFailedUrl is null,
	 * every non-null URL counts as new; a null URL never does.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// The list position and playback index are written on every pause, so they survive the
		// activity being killed while in the background.
		savePlaybackState();

        retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible. When a playlist
	 * exists, its playback state name and current index are saved too. commit writes
	 * synchronously, so the values are on disk before onPause returns.
	 */
	private void savePlaybackState() {
		if ( layoutManager != null ) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			int currentItem = position != RecyclerView.NO_POSITION ? position : 0;
			SharedPreferences preferences = getPreferences( MODE_PRIVATE );
			if ( preferences != null ) {
				SharedPreferences.Editor editor = preferences.edit();
				if ( editor != null ) {
	    			editor.putInt( CurrentListItem, currentItem );
					if ( playlist != null ) {
					    editor.putString(PlayerState, playlist.playbackState.name());
						editor.putInt(CurrentTrackIndex, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onStart() {
		
		super.onStart();

		// The player type is re-read on each start; the START intent below passes a fixed type of
		// 0.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding also starts the service with the START action when it is not running, because of
		// BIND_AUTO_CREATE. serviceBinding is raised first, so a second onStart before the
		// connection arrives does not bind twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
					"com.example.btsfullalbum.audio.action.START",
					null,
					this,
					AudioService.class );
			intent.putExtra(
					"com.example.btsfullalbum.extra.PLAYER_TYPE",
					0 );
			bindService(
					intent,
					playerConnection,
					Context.BIND_AUTO_CREATE );
		}
		// The cache service is bound on each start; its connection merges the cache file and
		// starts a sync.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Listens for the player's state, text, position, track and error broadcasts on the local
		// broadcast manager; AudioServiceReceiver handles them.
		if (audioReceiver == null ) {
			IntentFilter filter = new IntentFilter();
			filter.addAction( "com.example.btsfullalbum.broadcast.STATE_CHANGED" );
			filter.addAction( "com.example.btsfullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.example.btsfullalbum.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.example.btsfullalbum.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.example.btsfullalbum.broadcast.ERROR" );
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null ) {
				broadcastManager.registerReceiver(
					audioReceiver,
					filter
				);
			}
		}

		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter();
			filter.addAction( "com.example.btsfullalbum.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.example.btsfullalbum.SetRingtoneService.ERROR" );
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null ) {
				broadcastManager.registerReceiver(
					ringtoneReceiver,
					filter
				);
			}
		}

		if ( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.example.btsfullalbum.Audio466785.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.btsfullalbum.Audio466785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.btsfullalbum.Audio466785.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.btsfullalbum.Audio466785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.btsfullalbum.Audio466785.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null ) {
				broadcastManager.registerReceiver(
					playlistReceiver,
					filter
				);
			}
		}

		// audioService keeps its last reference through onStop, so this redraw can use the earlier
		// binding before the new connection arrives. When it is null, the bar is reset.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		// Only expandable playlists reload when the activity comes back to the foreground. A
		// manager status of EXPANDED triggers a fresh expand, SAVED triggers a load with a one-day
		// maximum file age, and any other status does nothing.
		super.onRestart();
		if ( playlistExpandable ) {
			AdManager.resume();
			PlaylistStatus status = Audio466785_PlaylistManager.getStatus(this);
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED ) {
				startPlaylistLoad(ONE_DAY_MILLIS);
			}
		}
	}

	@Override
	protected void onStop() {
		
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding, so a
		// save is not queued behind running work.
		if ( playlistExpandable && !
				Audio466785_PlaylistManager.isSavingOrExpanding( this) ) {
			savePlaylist();
		}

		// A running sync is cancelled before the cache service it reads is unbound.
		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Unbinds even when only a bind request is outstanding, so a connection that has not
		// arrived yet is not left attached to a stopped activity.
		if ( serviceBound || serviceBinding ) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if ( audioReceiver != null ) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if ( ringtoneReceiver != null ) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null ) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached title and seek bar references are dropped so the next start looks them up
		// again.
		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
        // A running lookup is cancelled and its item dropped, so no result is delivered to a
        // destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		// Checks the shuffle and repeat submenu entries that match the stored modes, so the menu
		// always reflects the preferences file rather than the service. Repeat defaults to the off
		// entry for any unknown mode.
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem itemToCheck = subMenu
					.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
										  R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
                int resId = R.id.repeat_mode_off;
				switch ( getRepeatMode() ) {
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
 				MenuItem itemToCheck = subMenu
						.findItem( resId );
               if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	protected void onToolbarSwatchReady( int toolbar, int accent )
	{
		// A toolbar colour of -1 means none was extracted, so the control bar keeps its
		// background; the accent is applied either way.
		if ( toolbar != -1 ) {
			toolbarColor = toolbar;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(accent);
	}

	/**
	 * An accent of -1 makes the active tint the toolbar theme's primary colour, and any other
	 * value is used as is. The inactive tint is derived from the toolbar theme and the active
	 * tint. The shuffle and repeat indicators start with the inactive tint, which
	 * updateShuffleIcon and updateRepeatIcon later replace per mode.
	 */
	private void applyToolbarColors( int accent ) {
		if ( accent == -1 ) {
			int attr = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
			if ( attr != 0 ) {
				activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, attr));
			}
		} else {
			activeTint = accent;
		}
		inactiveTint = activeTint;
		int attr = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
		if ( attr != 0 ) {
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, attr), activeTint);
		}
		ImageView playView = (ImageView) findViewById( R.id.play );
		if ( playView != null ) {
			playView.setColorFilter(activeTint,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById( R.id.pause );
		if ( pauseView != null ) {
			pauseView.setColorFilter(activeTint,
					PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById( R.id.track_title );
		if ( trackTitle != null ) {
			trackTitle.setTextColor(activeTint);
		}
		TextView timeCurrent = (TextView) findViewById( R.id.time_current );
		if ( timeCurrent != null ) {
			timeCurrent.setTextColor(activeTint);
		}
		ImageView play = (ImageView) findViewById( R.id.prev );
		if ( play != null ) {
            play.setColorFilter(activeTint,
                                     PorterDuff.Mode.SRC_IN);
		}
		play = (ImageView) findViewById( R.id.next );
		if ( play != null ) {
			play.setColorFilter(activeTint,
					PorterDuff.Mode.SRC_IN);
		}
		play = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( play != null ) {
			play.setColorFilter(inactiveTint,
					PorterDuff.Mode.SRC_IN);
		}
		play = (ImageView) findViewById( R.id.indicator_repeat );
		if ( play != null ) {
			play.setColorFilter(inactiveTint,
					PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeTint);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play always gives the service this activity's playlist and starts at the playlist's current
	 * index, or 0 without a playlist. Previous and next go to the service only when it is on this
	 * playlist; otherwise they move this playlist's selection locally and redraw, or show an error
	 * when there is no playlist.
	 */
	@Override
	public void onClick( View v ) {
		if (v != null) {
			int viewId = v.getId();
            if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent actionIntent = new Intent(
							audioService.getPlayAction(),
							null,
                            this,
							audioService.getClass());
					actionIntent.putExtra(
							"com.example.btsfullalbum.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					actionIntent.putExtra("com.example.btsfullalbum.extra.PLAYER_TYPE",
							0);
                    startService(actionIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent actionIntent = new Intent(
							audioService.getPauseAction(),
							null,
                            this,
							audioService.getClass());
                    startService(actionIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent actionIntent = new Intent(
							audioService.getStopAction(),
							null,
                            this,
							audioService.getClass());
                    startService(actionIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					Intent actionIntent = new Intent(
							audioService.getPrevAction(),
							null,
                            this,
							audioService.getClass()
					);
                    startService( actionIntent );
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
								   Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent actionIntent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass() );
                    startService( actionIntent );
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
								   Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								   getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								   getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Each press cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then
				// back to OFF, with a toast naming the new mode.
				switch (getRepeatMode()) {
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

    /**
     * statusText is updated even when the title view cannot be found, so saved state and later
     * comparisons still see the latest text.
     */
    private void setTrackTitle( String text )
    {
		statusText = text;
        if ( titleView == null ) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if ( titleView != null ) {
            titleView.setText(text);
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
	
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

	@Override
	public void onItemSelected( int trackIndex )
	{
		// Negative indexes from the adapter are ignored.
		if ( trackIndex < 0 ) {
			return;
		}
		playTrackAt(trackIndex);

		getAnalyticsEventName();
        getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem trackItem = playlist.getItem(trackIndex);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Expands the refresh action view if the menu item exists. Otherwise the request is remembered
	 * in progressStartPending so onCreateOptionsMenu can replay it.
	 */
	private void showRefreshProgress() {
		boolean startProgressWhenReady = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		progressStartPending = startProgressWhenReady;
	}

	/**
	 * Also clears progressStartPending, so a menu created later does not show progress again.
	 */
	private void hideRefreshProgress() {
		if ( refreshMenuItem != null ) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	/**
	 * Puts the current playlist into the manager's last-playlist slot and then sends a SAVE
	 * request with the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.example.btsfullalbum.Audio466785.PlaylistManager.action.SAVE", null, this, Audio466785_PlaylistManager.class);
		intent.putExtra( "com.example.btsfullalbum.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		Audio466785_PlaylistManager.setLastPlaylist(playlist);
		startService( intent );
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio466785_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {

		// The request code selects the ringtone type, and the track comes from pendingTrackIndex.
		// Only a non-empty, granted result starts the service. The pending fields are cleared
		// afterwards for every request code, including those handed to the superclass.
		switch ( requestCode ) {
			case SET_RINGTONE_RESULT_PERMISSIONS_CALLBACK:
				if ( grantResults.length > 0 &&
					 grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					// Permission Granted
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case SET_NOTIFICATION_RESULT_PERMISSIONS_CALLBACK:
				if ( grantResults.length > 0 &&
					 grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					// Permission Granted
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case SET_ALARM_RESULT_PERMISSIONS_CALLBACK:
				if ( grantResults.length > 0 &&
					 grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					// Permission Granted
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The first parameter is the request code 1, 2 or 3, which doubles as the ringtone type
	 * selector. With storage permission already granted, the service starts immediately and the
	 * pending fields are cleared. Otherwise the system prompt is shown, after an explanation
	 * dialog when the platform asks for one, and onRequestPermissionsResult finishes the request.
	 */
	private void setRingtoneWithPermission(
			final int RINGTONE_RESULT_PERMISSIONS_CALLBACK, final int trackIndex) {
		pendingRequestCode = RINGTONE_RESULT_PERMISSIONS_CALLBACK;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(
						R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request uses pendingRequestCode as read when OK is
										// pressed.
										ActivityCompat.requestPermissions(Audio466785.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);

										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
		});

			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						RINGTONE_RESULT_PERMISSIONS_CALLBACK);
			}
		} else {
			switch (RINGTONE_RESULT_PERMISSIONS_CALLBACK) {
				case SET_RINGTONE_RESULT_PERMISSIONS_CALLBACK:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_RESULT_PERMISSIONS_CALLBACK:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_RESULT_PERMISSIONS_CALLBACK:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The index is set on the playlist first, even when nothing else follows, so the selection and
	 * a later connection see it. Playback starts only when the adapter returns an item for that
	 * index and the service is known.
	 */
	private void playTrackAt(int trackIndex) {
		/*
		 * Set position so when we bind to the service it can update
		 * current item.
		 */
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = (adapter != null) ?
				 (AudioItem) adapter.getItem(trackIndex) :
										 null;

		if ( selectedItem != null
			 && audioService != null ) {

			audioService.setPlaylist( playlist );
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent actionIntent = new Intent(
					audioService.getPlayAction(),
					null,
                    this,
					audioService.getClass() );
			actionIntent.putExtra( "com.example.btsfullalbum.extra.TRACK_INDEX", trackIndex );
            startService(actionIntent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;

			// Binds with the same play intent when no connection exists, so onServiceConnected
			// redraws later; otherwise the bar is redrawn now.
			if ( !serviceBound ) {
				serviceBinding = true;
				bindService(
						actionIntent,
						playerConnection,
						Context.BIND_AUTO_CREATE );
			} else {
				updatePlaybackUi();
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
    protected boolean getHandleCustomWindowColor()
    {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {

		// The parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint() { }

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate( R.menu.audio_list_options_menu, menu );
		if ( shareMenuEnabled ) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			// We just remove the share item.
			menu.removeItem(R.id.share);
		}
		if ( refreshPending ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Share text prefers the service's current track: its now-playing text, unless empty or
		// no_track, plus the uri of a playable item. For example, "Song" with uri "u" gives the
		// listening_to text for "Song" followed by " u". Without a current track in the service,
		// the playlist's current item goes through buildNowPlayingText, and an empty result falls
		// back to the themed name.
		boolean result = true;
		int optionId = item.getItemId();
        if (optionId == R.id.share) {
			String trackName = "";
			if  ( audioService != null && audioService.hasCurrentTrack() ) {
				String nowPlaying = audioService.getNowPlayingText();
				if ( nowPlaying != null && nowPlaying.length() > 0
					&& !nowPlaying.equals(getString(R.string.no_track)) ) {
					trackName = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if ( audioItem != null && audioItem.isPlayable() ) {
					if (trackName.length() > 0) trackName += " ";
					trackName += audioItem.uri;
				}
			} else if ( playlist != null ) {
				int currentIndex = playlist.getCurrentIndex();
				if ( currentIndex != -1 ) {
					trackName = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			if ( trackName.length() == 0 ) {
				trackName = getString(R.string.listening_to, AccentColorResolver.resolveName(Audio466785.this, themeColor));
			}
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
			startActivity(sendIntent);
		} else if (optionId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
				.show();
		} else if (optionId == R.id.refresh) {
			/*
			 * Refresh by expanding the playlist again, remembering the
			 * current list position first.
			 */
			savePlaybackState();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		} else if (optionId == R.id.shuffle_mode_off) {
			// The menu shuffle entries set the mode without a toast and then also pass the item to
			// the superclass. The repeat entries are passed to the superclass only when there is
			// no playlist.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = super.onOptionsItemSelected( item );
		} else if (optionId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = super.onOptionsItemSelected( item );
		} else if (optionId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				result = super.onOptionsItemSelected( item );
			}
		} else if (optionId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				result = super.onOptionsItemSelected( item );
			}
		} else if (optionId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				result = super.onOptionsItemSelected( item );
			}
		} else if (optionId == R.id.stop) {
			if (audioService != null) {
				Intent actionIntent = new Intent(
						audioService.getStopAction(),
						null,
                        this,
						audioService.getClass());
                startService(actionIntent);
			}
		} else {
			result = super.onOptionsItemSelected( item );
		}

		return result;
	}

	/**
	 * This is the named file shared by the shuffle and repeat settings, separate from the
	 * activity's own getPreferences file used for list position and playback state.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences(
				AUDIO_PREFS_NAME,
				MODE_PRIVATE );
	}

	/**
	 * Counts as having telephony when no TelephonyManager is available or the phone type is
	 * anything but NONE.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean rc = telephony == null
					 || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return rc;
	}

	/**
	 * Reads the stored mode name, defaulting to SEQUENTIAL. valueOf never returns null, so the
	 * playlist, service and fixed fallbacks are reached only when getPrefs returns null. An
	 * unknown stored name would make valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(
					PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * The stored name defaults to OFF. As with shuffle, the playlist and service fallbacks apply
	 * only when the preferences file is unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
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
	 * Applies the mode to the service, to this playlist, to the icon and to the preferences file,
	 * in that order. A null or empty toast text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * This playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is reshuffled
	 * too unless isSamePlaylist matches it with this playlist, so a shared playlist is shuffled
	 * once. Choosing SEQUENTIAL only changes the mode field.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist AudioServicePlaylist = (audioService != null) ? audioService
				.getPlaylist() : null;
		if (AudioServicePlaylist != null) {
			AudioServicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffleServicePlaylist = (playlist != null) ?
						!AudioServicePlaylist.isSamePlaylist(playlist) :
						true;

				if (shuffleServicePlaylist) {
					AudioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {

				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * SEQUENTIAL restores the shuffle drawable with the inactive tint, and SHUFFLE keeps the
	 * drawable with the active tint. Any other mode also restores the drawable and inactive tint,
	 * returning early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( button != null ) {
			int color = 0;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveTint;
					break;
				case SHUFFLE:
					color = activeTint;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain repeat drawable in the inactive tint, ONE_TRACK the repeat-one drawable
	 * in the active tint, and ALL_TRACKS the plain drawable ending with the active tint from the
	 * final setColorFilter.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if ( button != null ) {
			int color = 0;
			switch (mode) {
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveTint;
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeTint;
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeTint;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by its which argument.
	 * Cancelling goes to the separate cancel listener.
	 */
	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener l,
		DialogInterface.OnCancelListener c )
	{
		new AlertDialog.Builder( this )
			.setMessage( message )
			.setPositiveButton( android.R.string.ok, l )
			.setNegativeButton( android.R.string.cancel, l )
			.setOnCancelListener( c )
			.create()
			.show();
	}

	/**
	 * Drops every broadcast, errors included, while the service is not on this activity's
	 * playlist. Each state change redraws the list and restarts the cache sync, because row cache
	 * states follow the player state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {

			String action = intent.getAction();

			if (!isServicePlayingPlaylist() )
			{
				return;
			}

			boolean isStateChanged = "com.example.btsfullalbum.broadcast.STATE_CHANGED".equals( action );
			if ( isStateChanged ) {

				String state = intent
						.getStringExtra("com.example.btsfullalbum.extra.STATE");

				intent.getIntExtra(
						"com.example.btsfullalbum.extra.PLAYER_TYPE",
						0 );

				switch ( AudioService.PlaybackState.valueOf(state) ) {

					// Playing redraws the whole bar, which also restarts the progress updater.
					// Paused only swaps the buttons and starts the blink, so position and title
					// stay as they were.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
                        stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Stopped resets the bar. The title becomes empty unless it already shows
					// no_track, so a stop does not replace no_track with a blank.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)) ) {
						setTrackTitle("");
						}
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				startCacheSync();
			} else if ("com.example.btsfullalbum.broadcast.POSITION_CHANGED".equals(action) ) {
				if (seekBar != null) {
					int pos = intent.getIntExtra(
							"com.example.btsfullalbum.extra.SEEK_POSITION",
							0
					);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
				}
			} else if ("com.example.btsfullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent
						.getStringExtra( "com.example.btsfullalbum.extra.NOW_PLAYING_TEXT" );
				// Empty text shows no_track. Non-empty text that arrives while the service is
				// stopped and the title shows something other than no_track blanks the title
				// instead, matching what the Stopped state shows.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ( "com.example.btsfullalbum.broadcast.TRACK_CHANGED".equals(action) ) {

			} else if ( "com.example.btsfullalbum.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.example.btsfullalbum.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both ringtone outcomes are matched, but neither branch changes anything here.
			if ("com.example.btsfullalbum.SetRingtoneService.RINGTONE_SET".equals(action) ) {
			} else if ( "com.example.btsfullalbum.SetRingtoneService.ERROR".equals(action) ) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
		}
	}

    /**
     * Handles the playlist manager's results. The manager hands over its playlist through
     * getLastPlaylist rather than in the broadcast. A failed load leads to an expand, and an
     * expand error or success hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.example.btsfullalbum.Audio466785.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				// This is computed before the playlist field is replaced, so it compares the
				// service's playlist with the previous one. It is true when the service has no
				// playlist or holds the same one, and false when no service is bound.
				boolean updateAudioServicePlaylist =
						(audioService != null) ?
						((audioService.getPlaylist() != null) ?
						 audioService.getPlaylist()
								 .isSamePlaylist(playlist) :
						 true) :
						false;

				Playlist.RepeatMode repeatMode = getRepeatMode(); //setting or audioService
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The loaded playlist takes the modes from the preferences file, overriding
				// whatever it was saved with.
				Playlist loadedPlaylist = Audio466785_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// A freshly loaded playlist is written back through the manager.
					savePlaylist();

					// The service receives the new instance only when it held no playlist or the
					// previous one; a service playing another playlist keeps it.
					if (updateAudioServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();

					if ( audioService != null
						 && isServicePlayingPlaylist()
						 && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
						if ( blinkTimer != null ) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.example.btsfullalbum.Audio466785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				expandPlaylist();
			} else if ("com.example.btsfullalbum.Audio466785.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {

				// Same reasoning as for a load: decided before the playlist field changes.
				boolean updateAudioServicePlaylist =
						(audioService != null) ?
						((audioService.getPlaylist() != null) ?
						 audioService.getPlaylist()
								 .isSamePlaylist(playlist) :
						 true) :
						false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio466785_PlaylistManager.getLastPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateAudioServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Progress is hidden even when the manager produced no playlist.
				hideRefreshProgress();
			} else if ("com.example.btsfullalbum.Audio466785.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// don't need to do anything
			} else if ("com.example.btsfullalbum.Audio466785.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Of the error statuses, only ERROR_EXPANDING has an effect: it hides the refresh
				// progress; load and save errors are ignored.
				String actionString = intent.getStringExtra("com.example.btsfullalbum.PlaylistManager.extra.STATUS");
				if (actionString != null) {
					PlaylistStatus errorAction = PlaylistStatus.valueOf(actionString);
					switch (errorAction) {
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;

						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index, and -1 falls through to the superclass. Handled
		// groups return true from their own branch or after the switch, while unknown groups go to
		// the superclass.
		int playlistIndex = item.getItemId();
		if (playlistIndex != -1) {
			boolean logEvent = false;
			int groupId = item.getGroupId();
			switch (groupId) {
				// Group 11 caches the track and plays it when done. A PLAY intent for the service
				// is built with the index, playlist id, manager prefix and title, plus a
				// PendingIntent that reloads the playlist, and it is wrapped as a PendingIntent
				// given to the cache download. Live and non-cacheable tracks are skipped.
				case 11: {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(playlistIndex);
						if (trackItem != null && trackItem.isCacheable()
							&& !trackItem.trackType.isLive()) {
							// Each PendingIntent gets its own request code from RequestCodes.next,
							// so two of them that differ only in extras are not merged into one by
							// the system.
							int callingIntentId = RequestCodes.next();
							Playlist activePlaylist = playlist;
							String actionIntentTitle = trackItem.title;
							Intent audioServiceActionIntent = new Intent(
									"com.example.btsfullalbum.audio.action.PLAY",
									null,
									Audio466785.this,
									AudioService.class
							);
							audioServiceActionIntent.putExtra(
									"com.example.btsfullalbum.extra.TRACK_INDEX",
									playlistIndex
							);
							audioServiceActionIntent.putExtra(
									"com.example.btsfullalbum.extra.PLAYER_TYPE",
									0
							);
							if (activePlaylist != null) {
								audioServiceActionIntent.putExtra(
										"com.example.btsfullalbum.extra.PLAYLIST_ID",
										activePlaylist.id
								);
							}
							audioServiceActionIntent.putExtra(
									"com.example.btsfullalbum.extra.PLAYLIST_MANAGER_PREFIX",
									Audio466785_PlaylistManager.getActionPrefix()
							);
							if (actionIntentTitle != null && !actionIntentTitle.isEmpty()) {
								audioServiceActionIntent.putExtra(
										"com.example.btsfullalbum.extra.TITLE",
										actionIntentTitle
								);
							}

							String fileName = PLAYLIST_FILENAME;
							Intent intent = Audio466785_PlaylistManager.createLoadIntent(
									Audio466785.this,
									fileName
							);
							PendingIntent pendingLoadIntent =
									PendingIntent.getService(
											Audio466785.this,
											RequestCodes.next(),
											intent,
											0
									);
							audioServiceActionIntent.putExtra(
									"com.example.btsfullalbum.extra.PLAYLIST_LOAD_INTENT",
									pendingLoadIntent
							);
							PendingIntent serviceActionIntent =
									PendingIntent.getService(
											Audio466785.this,
											callingIntentId,
											audioServiceActionIntent,
											0
									);

							if (serviceActionIntent != null) {
								// A bound cache service downloads directly. Otherwise a DOWNLOAD
								// intent carries the uri and the autoplay PendingIntent, so the
								// cache service can start playback itself once it is running.
								if (audioCacheService != null) {
									audioCacheService.download(
											trackItem.uri,
											false,
											true,
											serviceActionIntent
									);
								} else {
									// defer caching until the service
									// is available
									Intent cServiceIntent = new Intent(
											"com.example.btsfullalbum.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class
									);
									cServiceIntent.putExtra("com.example.btsfullalbum.extra.FROM_URI", trackItem.uri);
									cServiceIntent.putExtra("com.example.btsfullalbum.extra.AUTOPLAY", true);
									cServiceIntent.putExtra("com.example.btsfullalbum.extra.AUTOPLAY_INTENT", serviceActionIntent);
									startService(cServiceIntent);
								}
								logEvent = true;
							} else {
								Toast.makeText(
										Audio466785.this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG
								).show();
								return true;
							}
						}
					}
				}
				break;

				// Group 12 downloads only, through the bound service or a DOWNLOAD intent with
				// autoplay off; live and non-cacheable tracks are skipped.
				case 12: {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(playlistIndex);
						if (trackItem != null && trackItem.isCacheable()
							&& !trackItem.trackType.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(trackItem.uri);
							} else {
								Intent intent = new Intent("com.example.btsfullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.btsfullalbum.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.example.btsfullalbum.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
				}
				break;

				// Group 13 cancels a download, and does so only while the cache service is bound.
				case 13: {
					if (playlist != null && audioCacheService != null) {
						AudioItem trackItem = playlist.getItem(playlistIndex);
						if (trackItem != null) {
							audioCacheService.cancelDownload(trackItem.uri);
							return true;
						}
					}
				}
				break;

				// Groups 14 and 15 both play the chosen track.
				case 14:
				case 15: {
					playTrackAt(playlistIndex);
					logEvent = true;
				}
				break;

				// Group 16 pauses, and group 17 below stops, only when the chosen track is the
				// current one of the playlist the service is playing; for any other track they do
				// nothing.
				case 16: {
					if (audioService != null) {
						boolean currentPlaylist = (playlist != null) ? ((playlist
								.isSamePlaylist(audioService.getPlaylist()) && playlist
								.isCurrentIndex(playlistIndex)) ? true : false) : false;
						if (currentPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);

							Intent actionIntent = new Intent(
									audioService.getPauseAction(),
									null,
									Audio466785.this,
									audioService.getClass()
							);
							startService(actionIntent);
							return true;
						}
					}
				}
				break;

				case 17: {
					if (audioService != null) {
						boolean currentPlaylist = (playlist != null) ? ((playlist
								.isSamePlaylist(audioService.getPlaylist()) && playlist
								.isCurrentIndex(playlistIndex)) ? true : false) : false;
						if (currentPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);

							Intent actionIntent = new Intent(
									audioService.getStopAction(),
									null,
									Audio466785.this,
									audioService.getClass()
							);
							startService(actionIntent);
							return true;
						}
					}
				}
				break;

				// Group 18 restarts a track. The current track is sought to 0, and the saved cache
				// progress is reset to 0 for any track while the cache service is bound. The list
				// is redrawn only when something changed.
				case 18: {
					boolean playlistRefreshRequired = false;
					if (audioService != null && playlist != null) {
						boolean currentPlaylist = playlist
								.isSamePlaylist(audioService.getPlaylist()) && playlist
								.isCurrentIndex(playlistIndex);
						if (currentPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if ( audioCacheService != null ) {
								audioCacheService.setProgress(
										playlist.getUri(playlistIndex),
										0
										);
							}
							playlistRefreshRequired = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(playlistIndex),
									0
							);
							playlistRefreshRequired = true;
						}

						if (playlistRefreshRequired) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
				}
				break;

				// Group 19 deletes the cached file through the bound service, or through a DELETE
				// intent when it is not bound.
				case 19: {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(playlistIndex);
						if (trackItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(trackItem.uri);
							} else {
								Intent intent = new Intent(
										"com.example.btsfullalbum.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								intent.putExtra("com.example.btsfullalbum.extra.FROM_URI", trackItem.uri);
								startService(intent);
							}
							return true;
						}
					}
				}
				break;

				// Groups 1 to 3 use their group id as the request code. Write-settings access is
				// asked for first when missing, and storage permission is handled next by
				// setRingtoneWithPermission.
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
	 						setRingtoneWithPermission(2, playlistIndex);
						} else {
							requestWriteSettingsPermission(2, playlistIndex);
						}
						return true;
					}
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
	 						setRingtoneWithPermission(3, playlistIndex);
						} else {
							requestWriteSettingsPermission(3, playlistIndex);
						}
						return true;
					}
					break;

				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
 							setRingtoneWithPermission(1, playlistIndex);
						} else {
							requestWriteSettingsPermission(1, playlistIndex);
						}
						return true;
					}
					break;

				// Group 6 stores the track as pendingItem and shows the progress dialog;
				// onPrepareDialog then starts the lookup for it.
				case 6:
					if ( playlist != null ) {
						AudioItem trackItem = playlist.getItem(playlistIndex);
						if (trackItem != null) {
							trackItem.trackType.isLive();
							pendingItem = trackItem;
							showDialog(PROGRESS_DIALOG);
						}
					}
					break;

				// Group 4 shares the track text from buildNowPlayingText, falling back to the
				// themed name when it is empty. A missing item or playlist shows an error toast
				// instead.
				case 4:
					if (shareEnabled) {
						Intent sendIntent = null;
						if ( playlist != null ) {
							AudioItem audioItem = playlist.getItem(playlistIndex);
							if ( audioItem != null ) {
								String trackName = buildNowPlayingText(audioItem);
								if (trackName.length() == 0) {
									trackName = getString(R.string.listening_to, AccentColorResolver.resolveName(Audio466785.this, themeColor));
								}
								sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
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
						if (sendIntent != null) {
							startActivity(sendIntent);
							return true;
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			// The analytics helpers run only for actions that set logEvent; their results are not
			// used here.
			if (logEvent) {
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Needs mounted external storage, a playlist and a valid track index. Live streams are refused
	 * for every type, and the ringtone type is refused on devices without telephony. Any other
	 * request starts SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType) {
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState) ) {
			if (playlist != null) {
				AudioItem item =
						playlist.isValidIndex(trackIndex) ?
						playlist.getItem(trackIndex) :
						null;

				if (item != null ) {
					if (item.trackType.isLive()) {
						String typeName = getRingtoneTypeName(ringtoneType);
						String warningMessage =
								getString(
										R.string.unable_to_set_live_stream,
										typeName
								);
						Toast toast = Toast.makeText(
								this,
								warningMessage,
								Toast.LENGTH_LONG
						);
						toast.show();
					} else {
						if (!hasTelephony()
								&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast toast = Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG
							);
							toast.show();
						} else {
							Intent intent = new Intent(
									this,
									SetRingtoneService.class
							);
							intent.putExtra("com.example.btsfullalbum.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra(
									"com.example.btsfullalbum.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder
							);
							intent.putExtra(
									"com.example.btsfullalbum.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType
							);
							startService(intent);
						}
					}
				} else {
					Toast toast = Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
					);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				);
				toast.show();
			}
		} else {
			String typeName = getRingtoneTypeName(ringtoneType);
			String warningMessage =
					getString(
							R.string.unable_to_set_no_external_storage,
							typeName
					);
			Toast toast = Toast.makeText(
					this,
					warningMessage,
					Toast.LENGTH_LONG
			);
			toast.show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int typeId = 0;
		// Maps a RingtoneManager type to its display string. Any other value throws
		// IllegalArgumentException, so only the three types used in this class may be passed.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeId);
	}
	
	/**
	 * Empty or null messages are ignored. The single toast instance is created on first use and
	 * its text replaced afterwards.
	 */
	private void showToast(String message) {
		if ( message != null && message.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText(Audio466785.this, "",
						Toast.LENGTH_SHORT);
			}
			if ( toast != null ) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Starts a CacheSyncTask (after any running one) so the rows' cache entries follow the list,
	 * the player and the network; onStop cancels it.
	 */
	private void startCacheSync() {
		// The previous task is cancelled with interruption before a new one starts, so two syncs
		// do not update cache states at the same time.
		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.execute();
	}

	// brings the cache states of the playlist items in line with the cached files and the player
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			// Runs on a background thread and reads the playlist and service fields written on the
			// main thread. With the service bound, each cached row is checked against its file,
			// and queued rows download while connected. Stale playing or streaming rows become
			// STOPPED, and the current item takes the player's state. Without the service, only
			// the file check runs.
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				// storageReadable holds NetworkState.isWifi() and storageWritable holds
				// NetworkState.isConnected(). A downloaded entry counts as available only when
				// storageReadable is true and its file exists.
				boolean storageReadable = NetworkState.isWifi();
				boolean storageWritable = NetworkState.isConnected();
				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, rows are compared against
					// AudioItem.empty(), so no row here counts as current.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							boolean isCurrentItem = AudioItem.isSame(trackItem, currentItem);
							if (audioCacheService.isCached(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								// Example: an entry marked downloaded whose file is gone loses its
								// complete flag. An entry in state DOWNLOADED without the flag
								// gains it if its file is available, and is reset to NONE
								// otherwise.
								if (cacheItem.downloaded) {
									if (!(storageReadable && isCachedFileAvailable(cacheItem.filePath))) {
										audioCacheService.setComplete(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReadable && isCachedFileAvailable(cacheItem.filePath)) {
										audioCacheService.setComplete(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only while storageWritable is
								// true, and only for cacheable, non-live tracks.
								if (storageWritable && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isCacheable() && !trackItem.trackType.isLive()) {
										audioCacheService.downloadFile(trackItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item takes STREAMING or PLAYING while the service plays,
							// and PAUSED while it is paused. When the service is neither playing
							// nor paused, its row is left as it is.
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheState newState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								audioCacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service no player states are touched, only the downloaded and file
					// checks.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							if (audioCacheService.isCached(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (storageReadable && isCachedFileAvailable(cacheItem.filePath)) {
										continue;
									}
									audioCacheService.setComplete(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReadable && isCachedFileAvailable(cacheItem.filePath)) {
										audioCacheService.setComplete(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The flag tells onPostExecute whether any cache entry changed and the list needs
			// redrawing.
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only for a task that finished uncancelled and changed something,
			// so a sync replaced by a newer one does not redraw.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
