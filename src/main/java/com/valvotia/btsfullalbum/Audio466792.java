/*
 * Drives a playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * forwards play, pause, stop, seek and mode changes to a bound AudioService by starting it with
 * action Intents. Loading, expanding and saving the playlist run in a separate playlist-manager
 * service, which reports back through local broadcasts that PlaylistManagerReceiver handles, while
 * AudioServiceReceiver mirrors playback state into the controls. A second bound AudioCacheService
 * tracks downloaded copies, and CacheSyncTask reconciles its entries with files on disk, the
 * network and the player. Services are bound and receivers registered in onStart and released in
 * onStop. Shuffle and repeat modes live in shared preferences and are read from there rather than
 * from either playlist.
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
 * Activity that shows a playlist of audio tracks together with the playback controls
 */
public class Audio466792 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Ids for the activity's managed dialogs: TRACK_INFO_PROGRESS shows while a track's metadata
	 * loads, then showTrackInfo removes it and shows TRACK_INFO_DIALOG with the results.
	 * onCreateDialog builds each one, and onPrepareDialog runs every time one is shown.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS = 3;

	/**
	 * Each code names a sound type and is used three ways: as the type argument of
	 * requestWriteAndSet, as the permission request code, and as the case value in
	 * onRequestPermissionsResult, which maps it back to a RingtoneManager type.
	 * SYSTEM_WRITE_SETTINGS is the request code for the system settings screen and is matched in
	 * onActivityResult.
	 */
	private static final int PERMISSION_WRITE_RINGTONE = 1;
	private static final int PERMISSION_WRITE_NOTIFICATION = 2;
	private static final int PERMISSION_WRITE_ALARM = 3;
	private static final int SYSTEM_WRITE_SETTINGS = 50;

	// Context menu groups
	private static final int RINGTONE_CATEGORY = 1;
	/**
	 * onContextItemSelected switches on these group ids, and the item id carries the track index.
	 * onCreateItemContextMenu adds only the track info, ringtone, notification, alarm and share
	 * groups. The values 1 to 3 equal the permission codes above by value only.
	 */
	private static final int NOTIFICATION_CATEGORY = 2;
	private static final int ALARM_CATEGORY = 3;
	private static final int SHARE_CATEGORY = 4;
	private static final int TRACK_INFO_CATEGORY = 6;
	private static final int CACHE_DOWNLOAD_TRACK_CATEGORY = 11;
	private static final int CACHE_DOWNLOAD_ENQUEUE_TRACK_CATEGORY = 12;
	private static final int CACHE_JOIN_DOWNLOAD_CATEGORY = 13;
	private static final int START_PLAY_CATEGORY = 14;
	private static final int REPLAY_CATEGORY = 15;
	private static final int PAUSE_PLAY_CATEGORY = 16;
	private static final int STOP_PLAY_CATEGORY = 17;
	private static final int CACHE_RELOAD_TRACK_CATEGORY = 18;
	private static final int CACHE_DELETE_TRACK_CATEGORY = 19;

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. It is passed to loadPlaylistIfStale as the age limit.
	 * onCreate passes 0 instead when an info dialog is open or pending.
	 */
	private static final long PLAYLIST_STALE_MILLISECS = 24L * 60L * 60L * 1000L; // 24 hours

	/**
	 * Key in the activity-private preferences from getPreferences, holding the first fully visible
	 * row. savePlaybackState writes it, and refreshPlaylistView reads it to restore the scroll
	 * position.
	 */
	private static final String PREFS_LIST_INDEX = "listIndex";

	private static boolean defaultEnabled = true;
	/**
	 * Static, so one checker serves every instance of this activity. isParentReachable is its only
	 * use here.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * setTrackInfo fills the track-info fields and applyTrackInfoFields draws them. They are also
	 * written to and read from the saved instance state, so a recreated activity can show the same
	 * dialog content without another lookup.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * refreshAnimating records a refresh-progress request made before the options menu existed,
	 * and onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh item stays
	 * in the menu at all; it is set only for expandable playlists.
	 */
	private boolean refreshAnimating;
	private boolean needRefreshAction;
	/**
	 * -1 means not yet resolved. onCreate replaces it with AccentColorResolver.resolve, and both
	 * share fallbacks pass it to AccentColorResolver.resolveName.
	 */
	int accentColor = -1;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. Several checks
	 * compare it with the no_track string to tell whether a real title is showing, and it is saved
	 * across recreation.
	 */
	private String statusText;
	/**
	 * Both are -1 when no request is pending. They carry the sound type and the track across the
	 * asynchronous permission dialog or settings screen, and the grant, refusal, cancel and result
	 * paths reset them to -1.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	private AudioService audioService;
	private Playlist playlist;
	private AudioCacheApi cacheBinding;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * White with alpha 0xdf (223 of 255) for both colors, until applyColorTheme replaces them with
	 * colors taken from the theme.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private TrackInfoTask infoTask;
	private MenuItem refreshMenuItem;
	private PlayerType playerType = PlayerType.STREAM;
	private View trackInfoView;

	private int toolbarColor;

	// Service management
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder and its service reference read; the null checks
			// below tolerate get() returning null. onStart binds only while both serviceBound and
			// serviceBinding are false.
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.service.get();
			serviceBound = true;

			// The controls are refreshed first with whatever playlist the activity already has;
			// the reconciliation below can then replace that list.
			updateUiForService();

			if (audioService != null && isPlayingCurrentPlaylist()) {
				AudioService.PlaybackState playState = audioService.getPlaybackState();
				if (playState == AudioService.PlaybackState.Paused)
					startBlinking();
			}

			// When the service already holds a non-empty list that isSamePlaylist accepts, the
			// activity adopts the service's object, so both work on one current index and state.
			// When the service holds nothing or an empty list, it receives the activity's list. A
			// different non-empty service list is left in place.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Use the Service's copy of the playlist
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// Pending auto-play is served here when the service connects after the playlist
				// was ready. A track from the AutoPlayTrack extra wins over autoPlayPending, and
				// both are cleared so a later reconnect does not start playback again. Example:
				// extra 3 plays index 3.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// The icons come from the saved preferences rather than from either playlist, because
			// the service may have changed the modes while the activity was not bound.
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
			updateShuffleIcon(shuffleMode);

			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			updateRepeatIcon(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	// Cache service management
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service is pointed at the shared cache file, and this activity's own cache file
			// is merged into it. A sync starts now because CacheSyncTask does its cache work only
			// while audioCacheService is non-null.
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)serviceBinder.service.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio466792_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	boolean retainingConfig;
	/**
	 * True from bindService until onStop. onStart skips binding while this flag or serviceBound is
	 * set.
	 */
	boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * True while the track info dialog is open. showTrackInfo sets it, the dialog's OK and cancel
	 * handlers clear it, and it is saved so onCreate can tell that a dialog is being restored.
	 */
	protected boolean showingTrackInfo;

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;		// For sending/receiving broadcasts to/from services

	private CacheSyncTask cacheSyncTask;
	/**
	 * True when the track types need expansion by the playlist manager. It gates the save in
	 * onStop and the status check in onRestart, and it is restored from the saved state.
	 */
	private boolean playlistExpandable;
	// Some activities need to auto-start as soon as their playlist is ready
	private boolean autoPlayPending;
	// Allow an Intent to specify a track to auto-start
	private int autoPlayTrack = -1;

	/**
	 * Each tick toggles the current-time text between visible and invisible, so it blinks while
	 * playback is paused. startBlinking and stopBlinking drive the timer, and stopBlinking forces
	 * the view visible so it is not left hidden.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * updateUiForService schedules this runnable. Each run copies the service position into the
	 * seek bar and the time text. It reposts itself after 1000 ms only while the service reports
	 * playing, so the chain ends on the first tick after playback stops. A position of -1 goes to
	 * setProgress, which ProgressBar clamps to its minimum of 0, and the text shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private boolean serviceBound = false;

	private boolean blinkOn = false;

	/**
	 * Created on the constructing thread's looper, which is the main thread for an activity, so
	 * posted runnables touch views on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display, read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	// The track info that failed to load, so the same failure isn't repeated over and over.
	volatile String lastFailedUrl;

	/**
	 * Item whose info lookup is in flight, null otherwise. It is saved as a Parcelable, and
	 * onCreate treats a restored non-null value as a pending lookup when choosing the playlist age
	 * limit.
	 */
	AudioItem gettingTrackItem;

	/**
	 * Builds the share text for one item. It starts with the title, then puts album, year and
	 * artist in that order inside parentheses; the first one present opens without a comma.
	 * Playable items get the URI appended, and everything is wrapped in the listening_to string.
	 * Example: title Song, album Live and artist Band give "Song (Live, Band)" plus the URI. With
	 * no title, the URI alone is used; with neither, the format receives an empty string.
	 */
	private String buildNowPlayingText(AudioItem trackItem)
	{
		String nowPlaying = "";
		if (trackItem != null)
		{
			String name = trackItem.title;
			if (name != null && name.length() > 0)
			{
				String album = trackItem.album;
				String year = trackItem.year;
				String artist = trackItem.artist;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				if (hasAlbum || hasYear || hasArtist)
				{
					String albumInfo = name + " (";
					if (hasAlbum)
					{
						albumInfo += album;
						if (hasYear)
							albumInfo += ", " + year;
						if (hasArtist)
							albumInfo += ", " + artist;
					}
					else if (hasYear)
					{
						albumInfo += year;
						if (hasArtist)
							albumInfo += ", " + artist;
					}
					else if (hasArtist)
					{
						albumInfo += artist;
					}
					name = albumInfo + ")";
				}
				// The URI is appended after a space, so the shared message carries the address of
				// a playable track.
				if (trackItem.isPlayable())
				{
					if (name.length() > 0)
						name += " ";
					name += trackItem.uri;
				}
				nowPlaying = name;
			}
			else
			{
				// No name. Use the track's URI as the name
				String streamUrl = trackItem.uri;
				if (streamUrl != null && streamUrl.length() > 0)
					nowPlaying = trackItem.uri;
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * The type and the track are stored first, so the dialog listeners and
	 * onRequestPermissionsResult can read them later. There are three paths. A rationale dialog
	 * may lead to a request, a direct request may be made, or, when storage permission is already
	 * granted, setTrackAsSound runs at once and the pending values are cleared.
	 */
	private void requestWriteAndSet(int type, int trackIndex) {
		permissionRequestCode = type;
		pendingTrackIndex = trackIndex;

		int missing = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (missing != PackageManager.PERMISSION_GRANTED) {
			// True when the user refused before. The confirm dialog's positive button then
			// requests with permissionRequestCode, which still holds the type, while the negative
			// button or a cancel drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request permissions
								String[] permissions = new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE
								};
								ActivityCompat.requestPermissions(Audio466792.this, permissions, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel, don't retry request
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel, don't retry request
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, onClickListener, onCancelListener);
				return;
			}
			// Request permissions
			String[] permissions = new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			};
			// The request code is the type itself, so onRequestPermissionsResult can map it back
			// to a sound type; only pendingTrackIndex is read there.
			ActivityCompat.requestPermissions(this, permissions, type);
			return;
		}

		// Permission already granted
		switch (type) {
			// A type other than the three permission codes does nothing except clear the pending
			// values below.
			case PERMISSION_WRITE_RINGTONE:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_WRITE_NOTIFICATION:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_WRITE_ALARM:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// Clear pending tasks
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Invoked when a playlist item has been clicked on
	 */
	@Override
	public void onItemSelected(int index) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (index < 0)
			return;
		playTrackAt(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int viewType) {
		// viewType is used as the track index. It is checked against the playlist and stored as
		// each menu item's id, which onContextItemSelected reads back. The header shows the item's
		// title, or a generic title when the index gives no item; in that case the track info
		// entry is left out.
		if (playlist != null && playlist.isValidIndex(viewType)) {
			AudioItem trackItem = playlist.getItem(viewType);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(TRACK_INFO_CATEGORY, viewType, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with telephony, matching the check in
			// setTrackAsSound.
			if (ringtoneEnabled && hasTelephony())
				menu.add(RINGTONE_CATEGORY, viewType, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(NOTIFICATION_CATEGORY, viewType, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(ALARM_CATEGORY, viewType, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(SHARE_CATEGORY, viewType, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio466792_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Installs the adapter on first use and afterwards only swaps its playlist. It then starts a
	 * cache sync and scrolls to the saved first row. Auto-play is resolved here only when both the
	 * playlist and the service are present; otherwise the pending values stay set for
	 * onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio466792));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}
		startCacheSync();

		// Get the current list position and scroll to it
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on another playlist,
				// so a track that is playing is not interrupted. Example: with the service playing
				// a different list, nothing starts, yet autoPlayTrack is still cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else {
				// Without a pending request the method ends here and leaves autoPlayPending as it
				// is.
				if (!autoPlayPending)
					return;
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 * @param maxAgeMillisecs The number of milliseconds that the existing playlist can be old before it
	 *                        needs to be refreshed. A value of 0 forces a refresh.
	 */
	private void loadPlaylistIfStale(long maxAgeMillisecs) {
		// The manager service is addressed by both action and explicit class, with the file name
		// and the age limit as extras. PlaylistManagerReceiver handles the result broadcasts
		// registered in onStart.
		Intent intent = new Intent(BuildConfig.APPLICATION_ID + ".Audio466792.PlaylistManager.action.LOAD", null, this, Audio466792_PlaylistManager.class);
		intent.putExtra(BuildConfig.APPLICATION_ID + ".PlaylistManager.extra.FILENAME", "Audio466792_playlist.json");
		intent.putExtra(BuildConfig.APPLICATION_ID + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Before the service starts, the manager receives, through setCurrentPlaylist, a playlist
	 * built with no tracks that carries only the id, the saved modes and the activity class. The
	 * Intent adds the resource ids of the four track arrays. SAVE_AFTER_EXPANDING asks the manager
	 * to write the file afterwards, and the refresh indicator runs until PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent(BuildConfig.APPLICATION_ID + ".Audio466792.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio466792_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Same id as the builder in onCreate, so lists built either way carry one identity.
		builder.id = "Audio466792/playlist_894736_495624_466792";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.activityClass = getClass().getName();
		Audio466792_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(BuildConfig.APPLICATION_ID + ".PlaylistManager.extra.FILES_RES_ID", R.array.Audio466792_track_files);
		intent.putExtra(BuildConfig.APPLICATION_ID + ".PlaylistManager.extra.TITLES_RES_ID", R.array.Audio466792_track_titles);
		intent.putExtra(BuildConfig.APPLICATION_ID + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio466792_track_descriptions);
		intent.putExtra(BuildConfig.APPLICATION_ID + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio466792_track_types);
		intent.putExtra(BuildConfig.APPLICATION_ID + ".PlaylistManager.extra.FILENAME", "Audio466792_playlist.json");
		intent.putExtra(BuildConfig.APPLICATION_ID + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		updateRefreshMenuItem();
	}

	/**
	 * When the menu item exists, its action view is expanded to show progress. Otherwise
	 * refreshAnimating is left true, so onCreateOptionsMenu can start the progress once the item
	 * exists.
	 */
	private void updateRefreshMenuItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else {
			// If and when refreshMenuItem gets created it should start animating
			refreshAnimating = true;
		}
	}

	/**
	 * Collapses the progress view if the item exists and always clears refreshAnimating, so a menu
	 * created later does not start it.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshAnimating = false;
	}

	/**
	 * Each control either sends an action Intent to the bound AudioService or changes local state.
	 * With audioService null, the play, pause and stop buttons do nothing.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play first hands the activity's playlist to the service, then starts at the
				// playlist's current index, or at 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent againIntent = new Intent(audioService.getPlayAction(), null, Audio466792.this, audioService.getClass());
				againIntent.putExtra(BuildConfig.APPLICATION_ID + ".extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				againIntent.putExtra(BuildConfig.APPLICATION_ID + ".extra.PLAYER_TYPE", 0);
				startService(againIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return;
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent playIntent = new Intent(audioService.getPauseAction(), null, Audio466792.this, audioService.getClass());
				startService(playIntent);
				return;
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent playIntent = new Intent(audioService.getStopAction(), null, Audio466792.this, audioService.getClass());
				startService(playIntent);
				return;
			}
		}
		else if (id == R.id.prev) {
			// When the service is playing this playlist, the service moves between tracks itself.
			// Otherwise only the activity's cursor moves, and the list is redrawn to show the new
			// current row.
			if (isPlayingCurrentPlaylist()) {
				Intent playIntent = new Intent(audioService.getPrevAction(), null, Audio466792.this, audioService.getClass());
				startService(playIntent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent playIntent = new Intent(audioService.getNextAction(), null, Audio466792.this, audioService.getClass());
				startService(playIntent);
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles from the saved mode, not from the playlist's field.
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			return;
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
			// toast.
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

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible (-1), plus the
	 * playlist's playback state name and current index. commit() writes synchronously, so the
	 * values are on disk when onPause returns.
	 */
	private void savePlaybackState() {
		if (layoutManager == null)
			return;

		int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstItem == -1)
			firstItem = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(PREFS_LIST_INDEX, firstItem);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The mode goes to both the activity's list and the service's list. The service list is
	 * shuffled only when isSamePlaylist rejects it or the activity has no list; an accepted list
	 * keeps its order. The mode is then saved under PLAYLIST_MODE, which getSavedShuffleMode
	 * reads.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// Set it for the Activity's playlist
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// Also apply it to the Service's playlist
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// Shuffle the Service's playlist too if it differs from the Activity's playlist
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean playlistChanged = playlist == null ? true : servicePlaylist.isSamePlaylist(playlist) == false;
				if (playlistChanged)
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * SEQUENTIAL resets the drawable and uses the inactive tint; SHUFFLE keeps the current
	 * drawable and uses the active tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * False whenever the service or the activity's playlist is missing; otherwise isSamePlaylist
	 * decides. Most controls and broadcast handlers are gated on this result.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService == null || playlist == null)
			return false;
		Playlist servicePlaylist = audioService.getPlaylist();
		return playlist.isSamePlaylist(servicePlaylist);
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default. The fallback chain of playlist, then service,
	 * then OFF is reached only when getPrefs returns null. An unknown stored name makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * From API 23 (M), writing system settings needs a grant from the user, checked with
	 * Settings.System.canWrite; on earlier releases this returns true.
	 */
	private boolean canWriteSystemSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Opens the system write-settings screen for this package through
	 * ACTION_MANAGE_WRITE_SETTINGS. onActivityResult then matches SYSTEM_WRITE_SETTINGS, checks
	 * again and continues through requestWriteAndSet with the stored type and track.
	 */
	private void requestWriteSettingsForTrack(int type, int trackIndex) {
		permissionRequestCode = type;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Ask the user for the permission in the system settings
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + BuildConfig.APPLICATION_ID));
						startActivityForResult(intent, SYSTEM_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Cancel, don't retry request
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancel, don't retry request
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * One Toast is reused, so quick mode taps replace the shown text instead of queueing several
	 * toasts.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0)
			return;
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * A color of -1 takes the primary color of the toolbar_theme attribute when that theme is set,
	 * and otherwise keeps the previous activeColor. inactiveColor is derived from that theme, or
	 * equals activeColor when there is none. The transport buttons and the title and time texts
	 * get the active color; the shuffle and repeat indicators start inactive until their update
	 * methods tint them.
	 */
	private void applyColorTheme(int color) {
		if (color == -1) {
			// Color is unspecified. If "toolbar_theme" is used then take the active color from it.
			int toolbarThemeResId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeResId));
			}
		}
		else {
			activeColor = color;
		}

		inactiveColor = activeColor;

		int toolbarThemeResId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarThemeResId), activeColor);
		}

		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null)
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.pause);
		if (button != null)
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(activeColor);
		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(activeColor);
		button = (ImageView)findViewById(R.id.prev);
		if (button != null)
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.next);
		if (button != null)
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		text = (TextView)findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(activeColor);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int controlColor) {
		// -1 means no toolbar color is known, so the controls' background is left alone; the
		// control color is applied either way.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyColorTheme(controlColor);
	}

	/**
	 * A named preferences file, separate from the getPreferences file used for the list position.
	 * It holds PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(BuildConfig.APPLICATION_ID + ".AudioActivity", MODE_PRIVATE);
	}

	// The Service can change the mode, so read the saved value rather than the playlist's
	private Playlist.ShuffleMode getSavedShuffleMode() {
		// Reads PLAYLIST_MODE with SEQUENTIAL as the default. The fallback chain below runs only
		// when getPrefs returns null, and an unknown stored name makes valueOf throw.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Sets the mode on the service and on the activity's playlist, updates the icon and persists
	 * REPEAT_MODE. A null toast message, as the options menu passes, shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat drawable, and ONE_TRACK uses the single-track one.
	 * The tint applied last is the one that shows: inactive for OFF, active otherwise.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * With sharing enabled, the share item becomes an always-visible action with an icon;
	 * otherwise it is removed. The refresh item is kept only when needRefreshAction is set, and a
	 * progress request made before the menu existed is replayed through updateRefreshMenuItem.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show an icon in the ActionBar for the Share button
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// If the refresh progress was started before the menu was created, start it now
			if (refreshAnimating)
				updateRefreshMenuItem();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Items handled here return true. The shuffle items leave wasHandled false, so the base
	 * implementation also receives them and its result is returned. The repeat items count as
	 * handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean wasHandled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				wasHandled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the playlist is rebuilt, so
				// refreshPlaylistView can scroll back to it when PLAYLIST_EXPANDED arrives.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				wasHandled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					wasHandled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					wasHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					wasHandled = true;
				}
				break;
			// The share text prefers the service's now-playing text when the service has a current
			// track, even one from another playlist; otherwise it uses the activity's current
			// item. When both give nothing, a name resolved from accentColor fills the
			// listening_to string.
			case R.id.share: {
				String toastText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is left out of the shared text.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						toastText = getString(R.string.listening_to, title);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isPlayable()) {
						if (toastText.length() > 0)
							toastText += " ";
						toastText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					toastText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (toastText.length() == 0)
					toastText = getString(R.string.listening_to, AccentColorResolver.resolveName(this, accentColor));

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, toastText);

				startActivity(sendIntent);

				wasHandled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getStopAction(), null, Audio466792.this, audioService.getClass());
					startService(playIntent);
				}
				wasHandled = true;
				break;
			default:
				break;
		}

		// If none of the actions above handled it then call the base implementation
		if (!wasHandled) {
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}

		return true;
	}

	/**
	 * Before the menu opens, the submenu items that match the saved shuffle and repeat modes are
	 * checked. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkableItem = shuffleSubMenu.findItem(menuId);
				if (checkableItem != null) {
					checkableItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkableItem = repeatSubMenu.findItem(menuId);
				if (checkableItem != null) {
					checkableItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index that onCreateItemContextMenu set; an id of -1 goes to the
		// base class.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		int category = item.getGroupId();

		switch (category) {
		case TRACK_INFO_CATEGORY:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					// Only the item is stored here. Showing TRACK_INFO_PROGRESS makes
					// onPrepareDialog start the lookup for gettingTrackItem.
					trackItem.trackType.isLive();
					gettingTrackItem = trackItem;
					showDialog(TRACK_INFO_PROGRESS);
				}
			}
			break;
		case RINGTONE_CATEGORY:
			if (!ringtoneEnabled)
				break;

			// If system settings can be written, the storage-permission flow follows. If not, the
			// settings screen is requested first, and onActivityResult resumes the same request.
			// The notification and alarm cases below work the same way.
			if (canWriteSystemSettings())
				requestWriteAndSet(PERMISSION_WRITE_RINGTONE, trackIndex);
			else
				requestWriteSettingsForTrack(PERMISSION_WRITE_RINGTONE, trackIndex);
			break;
		case NOTIFICATION_CATEGORY:
			if (!notificationEnabled)
				break;

			if (canWriteSystemSettings())
				requestWriteAndSet(PERMISSION_WRITE_NOTIFICATION, trackIndex);
			else
				requestWriteSettingsForTrack(PERMISSION_WRITE_NOTIFICATION, trackIndex);
			break;
		case ALARM_CATEGORY:
			if (!alarmEnabled)
				break;

			if (canWriteSystemSettings())
				requestWriteAndSet(PERMISSION_WRITE_ALARM, trackIndex);
			else
				requestWriteSettingsForTrack(PERMISSION_WRITE_ALARM, trackIndex);
			break;
		case SHARE_CATEGORY: {
			if (!shareEnabled)
				break;

			Intent shareIntent = null;
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					String toastText = buildNowPlayingText(trackItem);
					if (toastText.length() == 0)
						toastText = getString(R.string.listening_to, AccentColorResolver.resolveName(this, accentColor));
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, toastText);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			if (shareIntent != null)
				startActivity(shareIntent);
			break;
		}
		case START_PLAY_CATEGORY:
		case REPLAY_CATEGORY:
			playTrackAt(trackIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case CACHE_DOWNLOAD_TRACK_CATEGORY:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				// Only cacheable, non-live tracks are downloaded. The PendingIntent built here
				// starts AudioService with the play action, the track index, the playlist id, the
				// manager prefix, the title, and a nested PendingIntent that asks the manager to
				// load the playlist file. It is then handed to the cache service as the autoplay
				// Intent.
				if (trackItem != null && trackItem.isCacheable() && !trackItem.trackType.isLive()) {
					// Download the track and start playing it when it's ready
					int requestCode = RequestCodes.next();
					String title = trackItem.title;
					Intent playIntent = new Intent(BuildConfig.APPLICATION_ID + ".audio.action.PLAY", null, Audio466792.this, AudioService.class);
					// Add extras needed to load the playlist
					playIntent.putExtra(BuildConfig.APPLICATION_ID + ".extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra(BuildConfig.APPLICATION_ID + ".extra.PLAYER_TYPE", 0);
					if (playlist != null)
						playIntent.putExtra(BuildConfig.APPLICATION_ID + ".extra.PLAYLIST_ID", playlist.id);
					playIntent.putExtra(BuildConfig.APPLICATION_ID + ".extra.PLAYLIST_MANAGER_PREFIX", Audio466792_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra(BuildConfig.APPLICATION_ID + ".extra.TITLE", title);
					Intent loadIntent = Audio466792_PlaylistManager.createLoadIntent(this, "Audio466792_playlist.json");
					// Each PendingIntent gets a fresh request code from RequestCodes.
					// PendingIntents are matched by request code and Intent filter, not by extras.
					// With flags 0, a reused code would return an earlier one still carrying
					// another track's extras.
					playIntent.putExtra(BuildConfig.APPLICATION_ID + ".extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio466792.this, RequestCodes.next(), loadIntent, 0));
					PendingIntent appIntent = PendingIntent.getService(Audio466792.this, requestCode, playIntent, 0);
					// When no PendingIntent is returned, a toast is shown and true is returned, so
					// the selection counts as handled with nothing started.
					if (appIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// A bound cache service is called directly. Otherwise the cache service is
					// started with a DOWNLOAD action carrying the URI, the autoplay flag and the
					// PendingIntent.
					if (audioCacheService != null) {
						audioCacheService.download(trackItem.uri, false, true, appIntent);
					}
					else {
						// Add the URL to the download list
						Intent addIntent = new Intent(BuildConfig.APPLICATION_ID + ".AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						addIntent.putExtra(BuildConfig.APPLICATION_ID + ".extra.FROM_URI", trackItem.uri);
						addIntent.putExtra(BuildConfig.APPLICATION_ID + ".extra.AUTOPLAY", true);
						addIntent.putExtra(BuildConfig.APPLICATION_ID + ".extra.AUTOPLAY_INTENT", appIntent);
						startService(addIntent);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		// Queues the download without playback: downloadFile on a bound service, or a DOWNLOAD
		// Intent with AUTOPLAY false and no autoplay Intent.
		case CACHE_DOWNLOAD_ENQUEUE_TRACK_CATEGORY:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null && trackItem.isCacheable() && !trackItem.trackType.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(trackItem.uri);
					}
					else {
						// Add the URL to the download list
						Intent addIntent = new Intent(BuildConfig.APPLICATION_ID + ".AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						addIntent.putExtra(BuildConfig.APPLICATION_ID + ".extra.FROM_URI", trackItem.uri);
						addIntent.putExtra(BuildConfig.APPLICATION_ID + ".extra.AUTOPLAY", false);
						startService(addIntent);
					}
				}
			}
			break;
		// This group calls cancelDownload for the item's URI, and only while the cache service is
		// bound; without a binding nothing happens.
		case CACHE_JOIN_DOWNLOAD_CATEGORY:
			if (playlist != null && audioCacheService != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					audioCacheService.cancelDownload(trackItem.uri);
				}
			}
			break;
		// Pause and stop act only when the chosen row is the current track of the playlist the
		// service is playing; other rows are ignored.
		case PAUSE_PLAY_CATEGORY:
			if (audioService != null && playlist != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
				if (isCurrentTrack) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent playIntent = new Intent(audioService.getPauseAction(), null, Audio466792.this, audioService.getClass());
					startService(playIntent);
				}
			}
			break;
		case STOP_PLAY_CATEGORY:
			if (audioService != null && playlist != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
				if (isCurrentTrack) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent playIntent = new Intent(audioService.getStopAction(), null, Audio466792.this, audioService.getClass());
					startService(playIntent);
				}
			}
			break;
		// For the current track, the service seeks to 0 and, if the cache is bound, the cached
		// progress is reset to 0. For other tracks only the cached progress is reset, which needs
		// the cache binding. The list is redrawn only when one of these happened.
		case CACHE_RELOAD_TRACK_CATEGORY:
			if (audioService != null && playlist != null) {
				boolean reloaded = false;
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
				if (isCurrentTrack) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
					reloaded = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
					reloaded = true;
				}
				if (reloaded) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		// A bound cache service deletes the file directly; otherwise a DELETE Intent with the URI
		// starts the service.
		case CACHE_DELETE_TRACK_CATEGORY:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteFile(trackItem.uri);
					}
					else {
						Intent deleteIntent = new Intent(BuildConfig.APPLICATION_ID + ".AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra(BuildConfig.APPLICATION_ID + ".extra.FROM_URI", trackItem.uri);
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

	/**
	 * Setup runs in this order: controls and click listeners, the RecyclerView, restored state,
	 * the launch Intent, then the playlist, the audio stream, ads, display rotation and colors.
	 * Binding to the services waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio466792_activity_title);

		// The controls are inflated from a ViewStub. NO_ID keeps the inflated layout's own root
		// id, and the stub is hidden if inflation returns nothing.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.stop);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Tells RecyclerView that its own size does not depend on the adapter's contents, so item
		// changes need not relayout the whole view.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AccentColorResolver.resolve(this);

		boolean trackInfoPending;
		// On recreation, the dialog flags, the track-info texts, the status title, the refresh
		// flags and the expandable flag come back from the Bundle. trackInfoPending becomes true
		// when the info dialog was open or a lookup was in progress.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// The key string must match the one onSaveInstanceState writes.
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored status text is shown at once; updateUiForService can replace it once the
			// service connects.
			if (statusText != null)
				setTrackTitle(statusText);
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// Only a first start plays the extra's track; a recreated screen has played it.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Reset on every creation, so only the AutoPlayTrack extra can request auto-play from
		// onCreate.
		autoPlayPending = false;

		// There are three cases. If the manager is idle and the list is expandable, a load is
		// requested and the list arrives by broadcast. If the manager is idle and the list is
		// fixed, the playlist is built directly from the resource arrays. If the manager is busy,
		// its result broadcast delivers the list later.
		if (!Audio466792_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio466792_track_types, R.array.Audio466792_track_files);
			if (playlistExpandable) {
				// With no info dialog open or pending, the 24-hour limit applies. Otherwise 0 is
				// passed, which the loadPlaylistIfStale documentation describes as a forced
				// refresh.
				needRefreshAction = true;
				// Force a refresh unless track info is being shown
				loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? PLAYLIST_STALE_MILLISECS : 0L);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio466792/playlist_894736_495624_466792";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio466792_track_files, R.array.Audio466792_track_titles,
						R.array.Audio466792_track_descriptions, R.array.Audio466792_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getSavedShuffleMode();
				trackBuilder.repeatMode = getSavedRepeatMode();
				trackBuilder.activityClass = getClass().getName();
				// The built list takes the saved modes, so it agrees with the mode icons.
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			// The manager is already loading or expanding. The expandable flag is recomputed only on a
			// fresh start, because a restore already read it back from the Bundle.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio466792_track_types, R.array.Audio466792_track_files);
			// An expansion still running shows the refresh indicator again.
			if (Audio466792_PlaylistManager.isExpanding(this))
				updateRefreshMenuItem();
			// A list the manager already holds shows until its running work reports.
			playlist = Audio466792_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
				refreshPlaylistView();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation is stored only when a display is returned.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyColorTheme take its active color from toolbar_theme; onToolbarSwatchReady
		// may later apply a swatch color.
		applyColorTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG:
				// The inflated view is kept in trackInfoView, so applyTrackInfoFields and
				// onSaveInstanceState can reach the dialog's fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running lookup and removes the dialog,
				// so the next show builds a fresh one. When no task is running, the dialog just
				// closes.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							gettingTrackItem = null;
							removeDialog(TRACK_INFO_PROGRESS);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onDestroy() {
		// Any running lookup is cancelled and the item cleared before destruction; audioService is
		// dropped here rather than in onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playback state are saved each time the activity leaves the
		// foreground.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Fills the info dialog's views from the track-info fields while it shows. The same dialog
	 * view is reused for every track. So each section is shown only for a non-empty value and is
	 * otherwise hidden along with its heading and line.
	 */
	void applyTrackInfoFields() {
		if (showingTrackInfo && trackInfoView != null) {
			TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (text != null) {
				String title = trackInfoTitle;
				// A null or empty title shows the track_has_no_title string, so the title row is
				// never blank.
				title = title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title);
				text.setText(title);
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// Restore the saved scroll position
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the dialog's layout, when
						// ScrollView knows its content height; before layout, scrollTo would clamp
						// to 0.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The progress case starts a lookup each time the progress dialog is shown. Live streams use
	 * DownloadHelper unless the URL equals lastFailedUrl, local assets use AssetInfoLoader on an
	 * opened descriptor, and other items use RemoteInfoTask. Each route reports through a callback
	 * object built with this activity and the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG:
				applyTrackInfoFields();
				break;
			case TRACK_INFO_PROGRESS:
				final AudioItem item = gettingTrackItem;
				if (item != null) {
					// Live streams are queried through DownloadHelper. A URL that failed
					// last time is not queried again, and its dialog gets empty metadata.
					if (item.trackType.isLive()) {
						if (isNewUrl(item.uri)) {
							gettingTrackItem = item;
							DownloadHelper metadataTask = new DownloadHelper(new Audio466792_StreamInfoCallback(this, item));
							infoTask = metadataTask;
							metadataTask.execute(item.uri);
							break;
						}
						// A stream whose URL matches lastFailedUrl skips the network and goes
						// straight to showTrackInfo with empty metadata.
						showTrackInfo(item, TrackMetadata.empty());
						break;
					}

					gettingTrackItem = item;
					TaskCallbackListener callback = new Audio466792_AssetInfoCallback(this, item);
					if (item.isLocalAsset()) {
						AssetInfoLoader assetTask = new AssetInfoLoader(callback);
						infoTask = assetTask;
						try {
							String assetsFileName = item.uri;
							// Assets may sit in the playlist's folder. Example: folder music and
							// URI a.mp3 open music/a.mp3; a null or empty folder opens the URI as
							// given.
							String assetsFolder = playlist != null ? playlist.folder : null;
							if (assetsFolder != null && !"".equals(assetsFolder))
								assetsFileName = assetsFolder + "/" + assetsFileName;
							AssetFileDescriptor file = getAssets().openFd(assetsFileName);
							assetTask.execute(file);
						} catch (IOException e) {
							// The asset cannot be opened, so the task is dropped and the dialog
							// shows the item's own title and description.
							e.printStackTrace();
							infoTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio466792_ItemInfoRunnable(this, item));
							}
						}
						break;
					}

					RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
					infoTask = remoteTask;
					remoteTask.execute(item.uri);
					break;
				}

				// There is no item to fetch, so the progress dialog is closed with the failure toast.
				// The removal is posted so that it happens after this prepare call returns.
				if (handler != null) {
					handler.post(new Audio466792_InfoErrorRunnable(this));
				}
				break;
		}
	}

	/**
	 * Each sound-type code applies the sound only when the first result is a grant; an empty
	 * grantResults, as for an interrupted request, counts as a refusal. The pending values are
	 * cleared on every path, including codes the base class handles.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_WRITE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_WRITE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_WRITE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Runs when the user returns from the write-settings screen. If the grant is now present and a
	 * request is pending, requestWriteAndSet continues it, possibly with a storage permission
	 * request; otherwise the pending values are dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SYSTEM_WRITE_SETTINGS) {
			if (canWriteSystemSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1)
					requestWriteAndSet(permissionRequestCode, pendingTrackIndex);
			}
			else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Only expandable playlists are checked, after AdManager.resume. The manager's saved status
	 * decides what happens: EXPANDED triggers a new expansion, SAVED triggers a load with the
	 * 24-hour limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio466792_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylistIfStale(PLAYLIST_STALE_MILLISECS);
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
	 * The scroll offset is read from the live dialog only while it shows; otherwise no
	 * TrackInfoScrollY key is written and onCreate restores 0. The keys here must match the reads
	 * in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The audio service is bound with a START action Intent and the cache service with a plain
	 * Intent. Each of the three local receivers is registered only when none is held, and onStop
	 * undoes all of this. The UI is then refreshed with whatever service reference is already
	 * held.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(BuildConfig.APPLICATION_ID + ".audio.action.START", null, this, AudioService.class);
			intent.putExtra(BuildConfig.APPLICATION_ID + ".extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			// Registered through LocalBroadcastManager, so only broadcasts sent inside this
			// process reach the receiver.
			IntentFilter filter = new IntentFilter(BuildConfig.APPLICATION_ID + ".broadcast.STATE_CHANGED");
			filter.addAction(BuildConfig.APPLICATION_ID + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(BuildConfig.APPLICATION_ID + ".broadcast.POSITION_CHANGED");
			filter.addAction(BuildConfig.APPLICATION_ID + ".broadcast.TRACK_CHANGED");
			filter.addAction(BuildConfig.APPLICATION_ID + ".broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(BuildConfig.APPLICATION_ID + ".SetRingtoneService.RINGTONE_SET");
			filter.addAction(BuildConfig.APPLICATION_ID + ".SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// PLAYLIST_SAVED is registered but reaches no branch in PlaylistManagerReceiver.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(BuildConfig.APPLICATION_ID + ".Audio466792.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(BuildConfig.APPLICATION_ID + ".Audio466792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(BuildConfig.APPLICATION_ID + ".Audio466792.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(BuildConfig.APPLICATION_ID + ".Audio466792.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(BuildConfig.APPLICATION_ID + ".Audio466792.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updateUiForService();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The expandable playlist is written out before the activity stops, unless a save or an
		// expansion is already running.
		if (playlistExpandable && !Audio466792_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistFile();

		// Next, the cache sync is cancelled, both services are unbound, the receivers are
		// unregistered, cached views are dropped so they are looked up again, and the refresh
		// indicator is hidden.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		// serviceBinding is included so a bind still waiting for onServiceConnected is released
		// too.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// setTrackTitle and updateUiForService look these views up again on their next use.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Needs the time view; forcing it visible after the timer stops means a blink never leaves it
	 * hidden.
	 */
	private void stopBlinking() {
		if (blinkController == null || currentTimeView == null)
			return;

		blinkController.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private void startBlinking() {
		if (blinkController != null)
			blinkController.start();
	}

	/**
	 * Looks up the seek bar if onStop dropped it, then zeroes both the bar and the time text.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void updateModeIcons() {
		updateShuffleIcon(getSavedShuffleMode());
		updateRepeatIcon(getSavedRepeatMode());
	}

	/**
	 * Null is never new; any other URL is new unless it equals lastFailedUrl.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * False when the cache service is missing or the name is null or empty. Otherwise the cache
	 * service resolves the name to a path, which is checked on disk.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Non-empty metadata, compared by reference with TrackMetadata.empty(), adds its summary below
	 * the title after a blank line. It also fills the trackInfoShoutcast field with five lines:
	 * online or offline status (from status != 0), current and unique listeners, peak, maximum and
	 * bitrate. Artist, album and year are always cleared, and the description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcast;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSummary().length() > 0 ? item.title + newline + newline + metadata.getSummary() : item.title;
			shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else {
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
	 * The task and the item are cleared at once, and the dialog work is posted to the handler so
	 * it runs on the main thread after the current callback. showingTrackInfo is set before
	 * showDialog because applyTrackInfoFields, run from onPrepareDialog, fills the views only when
	 * it is true.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		clearTrackInfoCache();
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS);
					setTrackInfo(item, metadata);
					refreshTrackInfoView();
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Drops the finished lookup's task and item, so onSaveInstanceState does not resume it.
	 */
	void clearTrackInfoCache() {
		infoTask = null;
		gettingTrackItem = null;
	}

	/**
	 * A newly filled dialog opens scrolled to the top.
	 */
	void refreshTrackInfoView() {
		trackInfoScrollY = 0;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a cancel goes
	 * to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	// Makes the Service use the activity's playlist, keeping the track the Service is on
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Both the service and the new list must exist. When the service holds another object for
		// the same list, its current track carries over: the service's own index is used if it
		// still points at the service's current item; otherwise the item is searched for, first as
		// an item, then by URI. Example: if index 4 of the old copy no longer matches and the item
		// sits at 6 in the new list, index 6 is set. A list that isSamePlaylist rejects returns
		// without touching the service.
		if (audioService == null || newPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			if (servicePlaylist != playlist) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist))
					return;

				int trackIndex = servicePlaylist.getCurrentIndex();
				if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
					// Use the current track in the service if it has one
					AudioItem serviceTrack = audioService.getCurrentItem();
					if (serviceTrack != null) {
						trackIndex = newPlaylist.indexOf(serviceTrack);
						if (trackIndex == -1)
							trackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
					}
					else {
						trackIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(trackIndex))
					newPlaylist.setCurrentIndex(trackIndex);
			}
			// The playback state is copied whenever the service has a list, including when that
			// list is the object in the activity's playlist field.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	// Broadcast listener for audio play/pause/prev/next actions
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Mirrors the audio service's broadcasts into the controls and ignores all of them while
		 * the service plays another playlist. STATE_CHANGED switches buttons, blinking and title
		 * by state, then redraws the rows and starts a cache sync. POSITION_CHANGED moves the seek
		 * bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only broadcasts for this activity's playlist are of interest
			boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
			if (!isCurrentPlaylist)
				return;

			if ((BuildConfig.APPLICATION_ID + ".broadcast.STATE_CHANGED").equals(action)) {
				String stateString = intent.getStringExtra(BuildConfig.APPLICATION_ID + ".extra.STATE");
				intent.getIntExtra(BuildConfig.APPLICATION_ID + ".extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped player blanks a real title but leaves the no_track placeholder
						// in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updateUiForService();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				startCacheSync();
			}
			else if ((BuildConfig.APPLICATION_ID + ".broadcast.POSITION_CHANGED").equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(BuildConfig.APPLICATION_ID + ".extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ((BuildConfig.APPLICATION_ID + ".broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
				// Empty text becomes the placeholder. When the player is stopped and the title
				// shows something other than the placeholder, the new text is replaced by an empty
				// string.
				String nowPlaying = intent.getStringExtra(BuildConfig.APPLICATION_ID + ".extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else {
					if (audioService != null) {
						AudioService.PlaybackState playState = audioService.getPlaybackState();
						if (playState == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if (!(BuildConfig.APPLICATION_ID + ".broadcast.TRACK_CHANGED").equals(action)
					&& (BuildConfig.APPLICATION_ID + ".broadcast.ERROR").equals(action)) {
				// The condition reduces to the ERROR action. TRACK_CHANGED matches no branch, and
				// an error without a message changes nothing.
				String message = intent.getStringExtra(BuildConfig.APPLICATION_ID + ".extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!(BuildConfig.APPLICATION_ID + ".SetRingtoneService.RINGTONE_SET").equals(action)) {
				(BuildConfig.APPLICATION_ID + ".SetRingtoneService.ERROR").equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Applies the playlist manager's results. LOADED and EXPANDED both adopt the manager's
		 * current list with the saved modes, sync it with the service, redraw and update the
		 * icons; only LOADED also saves the file back and refreshes the controls. NOT_LOADED falls
		 * back to expanding, and an ERROR with ERROR_EXPANDING stops the refresh indicator.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ((BuildConfig.APPLICATION_ID + ".Audio466792.PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// old activity list. A service with no list counts as current.
				boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio466792_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();

					// Write the Playlist back to the file in its updated form
					savePlaylistFile();

					// A true isCurrentPlaylist implies a non-null audioService, so no separate
					// check is needed.
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Update the UI based on the current state
					updateUiForService();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ((BuildConfig.APPLICATION_ID + ".Audio466792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				expandPlaylist();
			}
			else if ((BuildConfig.APPLICATION_ID + ".Audio466792.PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
				// Same check as for LOADED, also taken before the replacement.
				boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio466792_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Hidden whether or not the manager had a list, which ends the progress that
				// expandPlaylist started.
				hideRefreshProgress();
			}
			else if (!(BuildConfig.APPLICATION_ID + ".Audio466792.PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)
					&& (BuildConfig.APPLICATION_ID + ".Audio466792.PlaylistManager.broadcast.ERROR").equals(action)) {
				// The status extra names a PlaylistStatus value; only ERROR_EXPANDING has an
				// effect here.
				String statusCode = intent.getStringExtra(BuildConfig.APPLICATION_ID + ".PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * The manager receives the playlist through its static current playlist, so setCurrentPlaylist
	 * runs before the service is started.
	 */
	private void savePlaylistFile() {
		// Write the Playlist to the file so it may be loaded by the Service if necessary
		Intent saveIntent = new Intent(BuildConfig.APPLICATION_ID + ".Audio466792.PlaylistManager.action.SAVE", null, this, Audio466792_PlaylistManager.class);
		saveIntent.putExtra(BuildConfig.APPLICATION_ID + ".PlaylistManager.extra.FILENAME", "Audio466792_playlist.json");
		Audio466792_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to labels used in toasts. Any other value throws
	 * IllegalArgumentException; the callers here pass only these three.
	 */
	private String getSoundTypeLabel(int soundType) {
		int soundLabel;
		switch (soundType) {
			case RingtoneManager.TYPE_ALARM:
				soundLabel = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				soundLabel = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundLabel = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(soundLabel);
	}

	/**
	 * A missing manager counts as telephony present. Otherwise PHONE_TYPE_NONE, as on devices
	 * without a phone radio, gives false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null)
			return true;
		return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks, in order: external storage mounted, a playlist, a valid index, a non-live track and,
	 * for ringtones, telephony. Each failure shows its own toast. On success, SetRingtoneService
	 * is started with the item, the playlist folder and the sound type.
	 */
	private void setTrackAsSound(int index, int soundType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem trackItem = null;
				if (playlist.isValidIndex(index))
					trackItem = playlist.getItem(index);
				if (trackItem != null) {
					if (trackItem.trackType.isLive()) {
						String toastMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType));
						Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra(BuildConfig.APPLICATION_ID + ".SetRingtoneService.AUDIO_ITEM", trackItem);
					intent.putExtra(BuildConfig.APPLICATION_ID + ".SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra(BuildConfig.APPLICATION_ID + ".SetRingtoneService.RINGTONE_TYPE", soundType);

					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			String toastText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType));
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The activity's index is set even if no item is found. The item comes from the adapter, and
	 * without an item or a service nothing is sent. titleView is dropped so the next title update
	 * looks it up again. If the service is not yet bound, the same play Intent is used to bind,
	 * and the UI update waits for onServiceConnected.
	 */
	private void playTrackAt(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? adapter.getItem(index) : null;
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(BuildConfig.APPLICATION_ID + ".extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateUiForService();
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, so later placeholder checks see the
	 * intended text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Pause shows only when isPlaying is true and the service is playing this playlist; otherwise
	 * play shows. Example: true while another playlist plays still shows the play button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playingService = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}

		if (playButton != null) {
			if (playingService)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}

		if (pauseButton != null) {
			if (playingService)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The seek bar is looked up on each call because onStop drops it. Without a service playing
	 * this playlist, everything resets to 0:00 and the no_track title. Otherwise the bar's maximum
	 * becomes the duration and the position and times are copied. The title is replaced when no
	 * title view is cached or the placeholder is showing. progressUpdater starts while playing,
	 * and a seek listener is installed.
	 */
	private void updateUiForService() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// Update the playlist list adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());

					// Update the display if it isn't showing the track name
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					// A duration of -1 means unknown and shows as 0:00.
					if (duration != -1)
						setTotalTimeText(TimeFormat.format(duration));
					else
						setTotalTimeText("0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only for this playlist; the time text follows
						// the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Starts a CacheSyncTask (after any running one) so the rows' cache entries follow the list,
	 * the player and the network; onStop cancels it.
	 */
	private void startCacheSync() {
		// An AsyncTask instance can execute only once, so each sync gets a new task, and the
		// previous one is cancelled so the new pass replaces it.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	// Brings the cache state of the playlist's tracks up to date
	final class CacheSyncTask extends AsyncTask {
		/**
		 * startCacheSync sets this before execute; doInBackground reads the activity's fields
		 * through it on the background thread.
		 */
		Audio466792 activity;

		/**
		 * Walks the tracks of the activity's playlist while the cache service is bound, stopping
		 * early if cancelled. With the audio service present it also fixes play states: PLAYING or
		 * STREAMING entries that are not current become STOPPED, and the current track gets
		 * STREAMING, PLAYING or PAUSED. Without the audio service only the file checks run. The
		 * result tells onPostExecute whether to redraw.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// When storageAvailable, taken from NetworkState.isWifi(), is false, every
				// downloaded entry is marked incomplete and every DOWNLOADED entry is reset to
				// NONE. Queued downloads start only when NetworkState.isConnected() is true.
				boolean storageAvailable = NetworkState.isWifi();
				boolean downloadAllowed = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// With another playlist active, isCurrentTrack compares each track against
					// AudioItem.empty().
					AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							boolean isCurrentTrack = AudioItem.isSame(trackItem, currentTrack);
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A downloaded entry whose file cannot be confirmed is marked
								// incomplete. An entry in state DOWNLOADED that is not flagged as
								// downloaded is completed when its file exists and reset to NONE
								// otherwise; both count as a change.
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.cacheFileExists(cacheItem.filePath))) {
										activity.audioCacheService.setComplete(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.filePath)) {
										activity.audioCacheService.setComplete(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Example: a QUEUED entry for a cacheable, non-live track starts
								// downloading when connected, without setting changed.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isCacheable() && !trackItem.trackType.isLive()) {
										activity.audioCacheService.downloadFile(trackItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isCurrentPlaylist && isCurrentTrack) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else {
									// A current track that is neither playing nor paused, such as
									// a stopped one, keeps its cache status.
									if (!activity.audioService.isPaused())
										continue;
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else {
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.filePath))
										continue;
									activity.audioCacheService.setComplete(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (storageAvailable && activity.cacheFileExists(cacheItem.filePath)) {
										activity.audioCacheService.setComplete(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// The list is redrawn only after an uncancelled pass that changed some entry.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
