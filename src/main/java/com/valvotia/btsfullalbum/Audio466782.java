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
import android.content.res.AssetManager;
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
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own row click, row context menu and button click listener, so user actions
 * land in onItemSelected, in onCreateItemContextMenu with onContextItemSelected, or in onClick.
 */
public class Audio466782 extends AndromoActivity implements
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener, View.OnClickListener {

	// classes

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors the player's local broadcasts onto the controls; it is registered in onStart and
	 * removed in onStop, so it only runs while the screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Broadcasts about a playlist that is not this screen's would otherwise rewrite its
			// title, seek bar and buttons.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.example.btsfullalbum.broadcast.STATE_CHANGED".equals(action)) {
				final String stateStr = intent.getStringExtra(
						"com.example.btsfullalbum.extra.STATE");
				final int playerType = intent.getIntExtra(
						"com.example.btsfullalbum.extra.PLAYER_TYPE",
						0);

				// A missing state extra or a string that is not a PlaybackState name makes valueOf
				// throw, so the sender must send an enum constant's name.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateStr);

				switch (state) {
				// A new track is starting: the title comes from the service, pause shows, any
				// pause blink stops and the position resets to 0:00 before POSITION_CHANGED
				// broadcasts arrive.
				case Preparing:
					if (Audio466782.this.audioService != null) {
						setTrackTitle(Audio466782.this.audioService
								.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (Audio466782.this.seekBar != null)
						Audio466782.this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				case Playing:
					updatePlayerControls();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;

				case Stopped:
					// onStop sets seekBar to null, so it is looked up again here; the other
					// branches skip the seek bar while it is null.
					if (Audio466782.this.seekBar == null) {
						Audio466782.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (Audio466782.this.seekBar != null)
						Audio466782.this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();
					// The title is blanked only when it does not already read the no-track string,
					// so that message stays visible after a stop.
					if (Audio466782.this.statusText != null
							&& ! Audio466782.this.statusText.equals(
							Audio466782.this.getString(
									R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Paused:
					updatePlayPauseButtons(false);
					// Pausing starts the blink of the current time; the Preparing, Playing and
					// Stopped branches stop it again through stopTimeBlink.
					if (Audio466782.this.blinker != null) {
						Audio466782.this.blinker.start();
					}
					break;
				}

				// Each state change redraws the rows and restarts CacheSyncTask so each row's
				// cache state (playing, paused, stopped) follows the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				startCacheSync();
			} else if ("com.example.btsfullalbum.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio466782.this.seekBar != null) {
					// The position extra is used both as seek bar progress and, through
					// TimeFormat, as the current time text, so it must share the unit of the seek
					// bar maximum set from getDuration.
					int position = intent.getIntExtra(
							"com.example.btsfullalbum.extra.SEEK_POSITION", 0);
					Audio466782.this.seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.example.btsfullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.example.btsfullalbum.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no-track string. A non-empty text is dropped
				// to "" when the player is stopped and the title is not already the no-track
				// string, matching the Stopped branch above.
				if (title == null || title.length() == 0) {
					title = Audio466782.this.getString(R.string.no_track);
				} else if (Audio466782.this.audioService != null
						&& Audio466782.this.audioService.getPlaybackState() ==
								AudioService.PlaybackState.Stopped
						&& Audio466782.this.statusText != null
						&& !Audio466782.this.statusText.equals(
								Audio466782.this.getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			} else if ("com.example.btsfullalbum.broadcast.TRACK_CHANGED".equals(action)) {
				;
			} else if ("com.example.btsfullalbum.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra(
						"com.example.btsfullalbum.extra.ERROR_MESSAGE");
				// Error text replaces the title; a broadcast without a message leaves the title
				// alone.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Applies the results of the playlist manager's load, expand, save and error broadcasts to
	 * this screen.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.example.btsfullalbum.Audio466782.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked through: with no service the result is false; with a service holding no
				// playlist the inner test is false, so the result is true; with a service holding
				// a list, it is true only when that list isSamePlaylist of the current field. It
				// must be computed before the field is replaced below.
				boolean samePlaylist = (audioService != null
						&& ! ((Audio466782.this.audioService.getPlaylist() != null
						&& ! Audio466782.this.audioService.getPlaylist()
								.isSamePlaylist(Audio466782.this.playlist))));
				// Modes are read from the preferences first so the loaded list takes the user's
				// current shuffle and repeat choice rather than whatever it was saved with.
				Playlist.RepeatMode repeatMode = Audio466782.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio466782.this.getPlaylistMode();

				// The manager publishes its result through a shared static playlist; null here
				// skips the swap and the screen keeps its old list.
				Playlist playlist = Audio466782_PlaylistManager.getSharedPlaylist();
				if (playlist != null) {
					Audio466782.this.playlist = playlist;
					Audio466782.this.playlist.repeatMode = repeatMode;
					Audio466782.this.playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist carries the service's current track into the new list
					// before the adapter redraws from it.
					syncServicePlaylist(Audio466782.this.playlist);

					refreshAdapter();

					updateShuffleIcon(Audio466782.this.getPlaylistMode());
					updateRepeatIcon(Audio466782.this.getRepeatMode());

					// The freshly loaded list is written back through savePlaylist, which also
					// republishes it as the shared playlist.
					savePlaylist();

					if (samePlaylist) {
						// When the service had this list or none, it is pointed at the new object
						// and its startIndex reset to 0.
						Audio466782.this.audioService.setPlaylist(Audio466782.this.playlist);
						Audio466782.this.audioService.startIndex = 0;
					}

					// updatePlayerControls() calls updatePlayPauseButtons()
					updatePlayerControls();

					// A paused track of this list resumes the time blink, since
					// updatePlayerControls does not start it.
					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlaybackState state =
								audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.example.btsfullalbum.Audio466782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file could be used, so the list is rebuilt from the resource arrays
				// through expandPlaylist.
				expandPlaylist();
			} else if ("com.example.btsfullalbum.Audio466782.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.example.btsfullalbum.Audio466782.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for PLAYLIST_LOADED, except nothing is saved here, since
				// expandPlaylist already asks the manager to save after expanding, and the player
				// controls are not refreshed.
				boolean samePlaylist = (audioService != null
						&& ! ((Audio466782.this.audioService.getPlaylist() != null
						&& ! Audio466782.this.audioService.getPlaylist()
								.isSamePlaylist(Audio466782.this.playlist))));
				Playlist.RepeatMode repeatMode = Audio466782.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio466782.this.getPlaylistMode();

				Playlist playlist = Audio466782_PlaylistManager.getSharedPlaylist();
				if (playlist != null) {
					Audio466782.this.playlist = playlist;
					Audio466782.this.playlist.repeatMode = repeatMode;
					Audio466782.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio466782.this.playlist);

					refreshAdapter();

					updateShuffleIcon(Audio466782.this.getPlaylistMode());
					updateRepeatIcon(Audio466782.this.getRepeatMode());

					if (samePlaylist) {
						Audio466782.this.audioService.setPlaylist(Audio466782.this.playlist);
						Audio466782.this.audioService.startIndex = 0;
					}
				}
				// The refresh spinner stops whether or not a playlist arrived.
				hideRefreshItem();
			} else if ("com.example.btsfullalbum.Audio466782.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra(
						"com.example.btsfullalbum.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// As with the player state, a status string that is not a PlaylistStatus name
					// makes valueOf throw; only ERROR_EXPANDING changes the screen, by stopping
					// the refresh spinner that expandPlaylist started.
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshItem();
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

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.example.btsfullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.example.btsfullalbum.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Starts a CacheSyncTask (after any running one) so the rows' cache entries follow the list,
	 * the player and the network; onStop cancels it.
	 */
	private void startCacheSync() {
		// cancel(true) may interrupt the old run, and a cancelled AsyncTask ends in onCancelled
		// instead of onPostExecute, so only the newest run can redraw the rows.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// doInBackground reads the activity field, so it must be set before execute.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Background pass over the rows that compares the cache service's entry for each row's URI
	 * with the file on disk, the network and what the player is doing, and corrects the entry's
	 * state. The result is TRUE when any entry was changed, which makes onPostExecute redraw the
	 * list; the activity's playlist and services are read from the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio466782 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			// Without a playlist or a bound cache service nothing is checked and the result is
			// FALSE.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Network state is sampled once per pass, so a change mid-pass is seen only by the
				// next pass.
				boolean wifi = NetworkState.isWifi();
				boolean online = NetworkState.isConnected();
				String uri;
				int count;

				if (activity.audioService != null) {
					AudioItem currentItem;
					// When the service plays another list, the current item is AudioItem.empty(),
					// and sameTrack comes from AudioItem.isSame against it.
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (samePlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// Checked on each row so a cancelled pass stops after the row in progress.
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							boolean sameTrack = AudioItem.isSame(item, currentItem);
							CacheItem status;

							if (activity.audioCacheService.isCached(uri)) {
								status = activity.audioCacheService.getCacheItem(uri);

								// see if the file exists if we have WiFi
								if (status.downloaded) {
									// An entry marked downloaded keeps that mark only when WiFi is
									// up and its file is found under getFilePath; without WiFi
									// fileExists stays false, so a downloaded entry checked off
									// WiFi is set incomplete and counts as a change.
									boolean fileExists = false;
									if (wifi && activity.audioCacheService != null
											&& status.filePath != null && status.filePath.length() > 0) {
										String path = activity.audioCacheService.getFilePath(status.filePath);
										File file = new File(path);
										if (file.exists()) {
											fileExists = true;
										}
									}
									if (! fileExists) {
										activity.audioCacheService.setComplete(uri, false);
										changed = true;
									}
								} else if (status.state == CacheItem.CacheState.DOWNLOADED) {
									// An entry in state DOWNLOADED without the downloaded mark
									// becomes complete when its file is found and NONE otherwise,
									// and either way counts as a change.
									boolean fileExists = false;
									if (wifi && activity.audioCacheService != null
											&& status.filePath != null && status.filePath.length() > 0) {
										String path = activity.audioCacheService.getFilePath(status.filePath);
										File file = new File(path);
										if (file.exists()) {
											fileExists = true;
										}
									}
									if (fileExists) {
										activity.audioCacheService.setComplete(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// The state comes from the entry read above, before the playing
								// status of the current row is written further down.
								CacheItem.CacheState savedState = status.state;

								// Queued downloads start only while online and only for cacheable
								// items that are not live streams.
								if (online) {
									if (savedState == CacheItem.CacheState.QUEUED) {
										if (item.isCacheable() && ! item.trackType.isLive()) {
											activity.audioCacheService.downloadFile(item.uri);
										}
									}
								}
								// A row still marked PLAYING or STREAMING that is no longer the
								// player's current track of this list is set to STOPPED.
								if (savedState == CacheItem.CacheState.PLAYING || savedState == CacheItem.CacheState.STREAMING) {
									if (! samePlaylist || ! sameTrack) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current row is marked even when its URI had no cache entry:
							// STREAMING or PLAYING while playing, PAUSED while paused; a stopped
							// player leaves it alone.
							if (samePlaylist && sameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no player bound only the file checks run; playing states are left
					// untouched.
					count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							CacheItem status;

							if (activity.audioCacheService.isCached(uri)) {
								status = activity.audioCacheService.getCacheItem(uri);

								// see if the file exists if we have WiFi
								if (status.downloaded) {
									boolean fileExists = false;
									if (wifi && activity.audioCacheService != null
											&& status.filePath != null && status.filePath.length() > 0) {
										String path = activity.audioCacheService.getFilePath(status.filePath);
										File file = new File(path);
										if (file.exists()) {
											fileExists = true;
										}
									}
									if (! fileExists) {
										activity.audioCacheService.setComplete(uri, false);
										changed = true;
									}
								} else if (status.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (wifi && activity.audioCacheService != null
											&& status.filePath != null && status.filePath.length() > 0) {
										String path = activity.audioCacheService.getFilePath(status.filePath);
										File file = new File(path);
										if (file.exists()) {
											fileExists = true;
										}
									}
									if (fileExists) {
										activity.audioCacheService.setComplete(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// Boxed so onPostExecute can unbox it; the UI thread receives it only when the pass
			// was not cancelled.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			// Rows are redrawn only after a pass that changed something, which avoids rebinding
			// every row after a pass with nothing to change.
			if (! isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// constants

	private static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * Context menu group ids: onCreateItemContextMenu adds items with one of these as group and
	 * the row index as item id, and onContextItemSelected reads both back, so the values must stay
	 * distinct from one another.
	 */
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_START_PLAYING = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Ids for the managed dialogs of showDialog; they share no namespace with the menu groups, so
	 * DIALOG_TRACK_INFO may equal a group value.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request codes for the storage permission prompt, also stored in pendingRequestCode;
	 * onRequestPermissionsResult maps each back to a RingtoneManager type.
	 */
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen, answered in onActivityResult; it must not
	 * collide with the permission codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// fields

	private static boolean debugEnabled = true;
	private static AndromoActivity.ParentChecker parentChecker =
			new AndromoActivity.ParentChecker();

	/**
	 * The theme's accent colour; -1 means not resolved yet. onCreate fills it before the first
	 * share text needs it.
	 */
	int themeColor = -1;
	/**
	 * -1 means no ringtone request is pending. The pair carries the chosen action and row across
	 * the write-settings screen and the permission prompt, and the paths that end or refuse a
	 * request clear both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Control tints; applyThemeColors replaces both in onCreate and again when the toolbar colour
	 * is ready.
	 */
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStart binds only when both are false, and onStop unbinds if either is set and
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Feature switches for the context menu and the share action; the menu builders and the item
	 * handlers test them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Visibility the next blink tick applies.
	 */
	private boolean timeBlinkVisible = false;
	private final Handler handler =
			new Handler();
	private int displayRotation = -1;

	private	int toolbarColor;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing; several
	 * branches compare it with the no-track string, and it is saved and restored with the instance
	 * state.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private Audio466782.CacheSyncTask cacheSyncTask;
	/**
	 * The inflated body of the track info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the dialog's scroll view, saved only while the dialog shows and restored by
	 * a post in onPrepareDialog.
	 */
	int trackInfoScrollY;
	// saved state for the track info dialog (shown in onPrepareDialog)
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; it is saved in the instance state so a recreated
	 * screen that reopens the progress dialog fetches again in onPrepareDialog.
	 */
	AudioItem pendingItem;
	/**
	 * The running info loader, cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared by showTrackInfo.
	 */
	TrackInfoTask currentTask;
	/**
	 * Address of the last live item whose metadata download failed. isNewUrl skips requesting it
	 * again.
	 */
	volatile String lastFailedUrl;
	/**
	 * True when the resource tracks need the playlist manager to expand them; it selects between
	 * manager loading and a list built in onCreate, and gates saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh action, found in onCreateOptionsMenu; null until then or when no refresh action
	 * is shown.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when the spinner was asked for before the menu existed; onCreateOptionsMenu starts it
	 * then.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	boolean showingTrackInfo;

	/**
	 * The list shown in the rows; it may be replaced by the manager's shared list or by the
	 * service's own instance when both are the same list.
	 */
	private Playlist playlist;

	private AudioCacheApi cacheBinding;
	private SeekBar seekBar;

	private TextView currentTimeView, totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * On connection the service reference is taken, the controls are refreshed, the service's list
	 * is reconciled with this screen's list and a pending auto-play is started.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			updatePlayerControls();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					AudioService.PlaybackState state =
							audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			// A service without tracks is given this list without auto-start; a service already
			// holding the same list keeps its instance, which this screen and the adapter then
			// adopt so both see one current index and state. A different list is left alone.
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist == null || newPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(newPlaylist)) {
					playlist = newPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(newPlaylist);
					}
				}
				// The track from the launch extra plays once, then the field is reset to -1 so a
				// reconnection does not play it again.
				int autoPlayTrack = Audio466782.this.autoPlayTrack;
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					Audio466782.this.autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(Audio466782.this.getPlaylistMode());
			updateRepeatIcon(Audio466782.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private int autoPlayTrack = -1;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The cache service is pointed at the common cache file and this screen's own cache
			// file is merged into it before the first sync runs.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio466782_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	// toggles the current time display while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips visibility. timeBlinkVisible holds the state for the next tick.
			if (Audio466782.this.currentTimeView != null) {
				Audio466782.this.currentTimeView.setVisibility(
						Audio466782.this.timeBlinkVisible ?
								View.VISIBLE : View.INVISIBLE);
				Audio466782.this.timeBlinkVisible =
						! Audio466782.this.timeBlinkVisible;
			}
		}
	});

	/**
	 * Keeps the seek bar and current time in step once a second; each run posts the next one only
	 * while the service is playing, so it stops by itself on pause or stop. updatePlayerControls
	 * posts the first run.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if (Audio466782.this.audioService != null) {
				if (Audio466782.this.seekBar != null) {
					int position = Audio466782.this.audioService.getCurrentPosition();
					// -1 means the service has no position; the progress bar clamps the -1
					// progress to 0 and the time reads 0:00.
					if (position != -1) {
						Audio466782.this.seekBar.setProgress(position);
						Audio466782.this.setCurrentTimeText(
								TimeFormat.format(position));
					} else {
						Audio466782.this.seekBar.setProgress(position);
						Audio466782.this.setCurrentTimeText("0:00");
					}

					if (Audio466782.this.audioService.isPlaying()) {
						Audio466782.this.seekBar.postDelayed(
								Audio466782.this.progressTicker, 1000);
					}
				}
			}
		}
	};

	// methods

	// PlaylistAdapter.ItemClickListener

	@Override
	public final void onItemSelected(int index) {
		// A negative index means no row was hit; any other index goes to playTrackAt, which also
		// resolves it through the adapter.
		if (index < 0) {
			return;
		}
		playTrackAt(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	// AndromoActivity

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio466782_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this,
				"material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the system write-settings screen, the stored request continues into the
		// storage permission step if the permission is now granted, and is dropped otherwise.
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// View.OnClickListener

	@Override
	public void onClick(View view) {
		// Each button builds an explicit intent to the service's class with the action the service
		// reports, so the command reaches the service through startService even while it is bound.
		if (view == null) {
			return;
		}
		int vid = view.getId();
		if (vid == R.id.play) {
			if (audioService != null) {
				// The service is given this list before play, so the play button plays this
				// screen's list from the list's current index, or 0 when there is no list.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.example.btsfullalbum.extra.TRACK_INDEX",
						(playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.example.btsfullalbum.extra.PLAYER_TYPE",
						0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (vid == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (vid == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (vid == R.id.prev) {
			// When the service is not playing this list, previous and next only move the list's
			// own cursor and redraw the rows; nothing is played.
			if (isPlayingThisPlaylist()) { // does a null check
				Intent intent = new Intent(
						audioService.getPrevAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (vid == R.id.next) {
			if (isPlayingThisPlaylist()) { // does a null check
				Intent intent = new Intent(
						audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (vid == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes and shows a toast with the new mode.
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (vid == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;

			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			}
		}
	}

	// PlaylistAdapter.ContextMenuListener

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Items carry the action as group id and the row index as item id. Without an item only
		// the header title is set and the action items are still added; an invalid index adds
		// nothing.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, index, Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Setting a ringtone is offered only where isPhoneCapable reports telephony.
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(CONTEXT_MENU_RINGTONE,
						index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND,
						index, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_ALARM_SOUND,
						index, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE,
						index, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The row index comes back as the item id; -1 marks items this screen did not add.
		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		// Track info stores the item and opens the progress dialog; onPrepareDialog starts the
		// fetch and showTrackInfo later replaces it with the info dialog.
		if (groupId == CONTEXT_MENU_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioItem.trackType.isLive();
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId) {
		case CONTEXT_MENU_RINGTONE:
			if (ringtoneEnabled) {
				// On Android M and later the write-settings grant is needed first;
				// requestWriteSettingsPermission sends the user to the system screen and
				// onActivityResult resumes the request.
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
				} else {
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
				}
			}
			return true;

		case CONTEXT_MENU_NOTIFICATION_SOUND:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
				} else {
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
				}
			}
			return true;

		case CONTEXT_MENU_ALARM_SOUND:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
				} else {
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
				}
			}
			return true;

		case CONTEXT_MENU_SHARE:
			if (shareEnabled) {
				// The share text is built by describeTrack; with no playlist or no item a toast
				// explains and nothing is sent.
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String text = describeTrack(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
									AccentColorResolver.resolveName(this, themeColor));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			return true;

		// Download and play: a PLAY intent for this row and list is wrapped in a PendingIntent and
		// handed to the cache service as the autoplay intent together with the download request.
		case CONTEXT_MENU_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isCacheable() && ! audioItem.trackType.isLive()) {
					// Fresh request codes from RequestCodes.next keep each PendingIntent apart,
					// since the system matches PendingIntents by request code and intent, not by
					// extras.
					int requestCode = RequestCodes.next();
					String title = audioItem.title;
					Intent playIntent = new Intent("com.example.btsfullalbum.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.example.btsfullalbum.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.example.btsfullalbum.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						playIntent.putExtra("com.example.btsfullalbum.extra.PLAYLIST_ID", playlist.id);
					}
					playIntent.putExtra("com.example.btsfullalbum.extra.PLAYLIST_MANAGER_PREFIX",
							Audio466782_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.example.btsfullalbum.extra.TITLE", title);
					}
					// The player also gets a PendingIntent that asks the playlist manager to load
					// the saved playlist file.
					Intent loadIntent = Audio466782_PlaylistManager.createLoadIntent(this,
							"Audio466782_playlist.json");
					playIntent.putExtra("com.example.btsfullalbum.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingPlayIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
					// A bound cache service is called directly; otherwise the same request goes as
					// a DOWNLOAD intent through startService.
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
					} else {
						Intent downloadIntent = new Intent("com.example.btsfullalbum.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.example.btsfullalbum.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.example.btsfullalbum.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.example.btsfullalbum.extra.AUTOPLAY_INTENT",
								pendingPlayIntent);
						startService(downloadIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			return true;

		// Like the download above, but with AUTOPLAY false and no play intent.
		case CONTEXT_MENU_DOWNLOAD_ONLY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isCacheable() && ! audioItem.trackType.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.uri);
						return true;
					}
					Intent downloadIntent = new Intent("com.example.btsfullalbum.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.example.btsfullalbum.extra.FROM_URI", audioItem.uri);
					downloadIntent.putExtra("com.example.btsfullalbum.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			return true;

		case CONTEXT_MENU_CANCEL_DOWNLOAD:
			// Cancelling needs the bound cache service; without it the request is ignored.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			return true;

		case CONTEXT_MENU_START_PLAYING:
		case CONTEXT_MENU_PLAY:
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		case CONTEXT_MENU_PAUSE:
			// Pause and stop act only when the row is the current track of the list the service is
			// playing; other rows do nothing.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
				return true;
			}
			return true;

		case CONTEXT_MENU_STOP:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				return true;
			}
			return true;

		case CONTEXT_MENU_REWIND:
			// The current track seeks to the start and its saved progress is cleared; any other
			// row only has its saved cache progress cleared, which needs the bound cache service.
			// The rows redraw when either happened.
			if (audioService != null && playlist != null) {
				boolean rewound = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
					}
					rewound = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(index), 0);
					rewound = true;
				}
				if (rewound) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;

		case CONTEXT_MENU_DELETE:
			// Deleting the cached file goes to the bound service, or through a DELETE intent when
			// it is not bound.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteFile(audioItem.uri);
						return true;
					}
					Intent deleteIntent = new Intent("com.example.btsfullalbum.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.example.btsfullalbum.extra.FROM_URI", audioItem.uri);
					startService(deleteIntent);
					return true;
				}
			}
			return true;

		default:
			return super.onContextItemSelected(menuItem);
		}
	}

	// AndromoActivity

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and the list, restores dialog and menu state, then obtains the
		// playlist by one of three paths: a manager load for expandable lists, a list built from
		// the resource arrays, or the manager's shared list while the manager is still busy.
		super.onCreate(savedInstanceState);

		broadcastManager =
				LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio466782_activity_title);

		// The controls layout is inflated into the stub; View.NO_ID keeps the inflated layout's
		// own id.
		ViewStub stubMusicControls =
				(ViewStub) findViewById(R.id.music_controls);
		if (stubMusicControls != null) {
			stubMusicControls.setLayoutResource(R.layout.music_controls);
			stubMusicControls.setInflatedId(View.NO_ID);
			View inflatedView = stubMusicControls.inflate();
			if (inflatedView == null) {
				stubMusicControls.setVisibility(View.GONE);
			}
		}

		// Play and pause are held in fields because updatePlayPauseButtons switches them often;
		// the other buttons only need the listener.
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
		ImageButton imageButton =
				(ImageButton) findViewById(R.id.prev);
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
		imageButton =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AccentColorResolver.resolve(this);
		}

		boolean haveTrackInfo = false;
		// restore any dialog UI and other saved state
		if (savedInstanceState != null) {
			// haveTrackInfo becomes true when the info dialog was showing or an info fetch was
			// pending, and then the load below asks for age 0 instead of one day.
			haveTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = haveTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				haveTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Only a first start plays the extra's track; a recreated screen has played it.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle, the list is either loaded from its saved JSON file, accepted
		// up to 86400000 ms (one day) old, or built here from the resources.
		if (! Audio466782_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio466782_track_types, R.array.Audio466782_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(! showingTrackInfo && ! haveTrackInfo ?
						86400000L : 0L);
			} else {
				// Tracks that need no expansion are built directly from the four resource arrays
				// with the saved shuffle and repeat modes.
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
				// This id, and the activity class below, must match the ones built in expandPlaylist so
				// resource-built and expanded playlists are treated as the same list.
				builder.id = "Audio466782/playlist_894736_495624_466782";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(
						this,
						R.array.Audio466782_track_files,
						R.array.Audio466782_track_titles,
						R.array.Audio466782_track_descriptions,
						R.array.Audio466782_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.activityClass = getClass().getName();
				playlist = resourceBuilder.build();

				// audioService is still null in onCreate, so the auto-play part of refreshAdapter
				// does nothing here and the player connection handles autoPlayTrack.
				refreshAdapter();
			}
		} else {
			// While the manager is busy its result arrives by broadcast; expandability is
			// recomputed only on a first start because a restored state already carries it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio466782_track_types, R.array.Audio466782_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio466782_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
			// A list the manager already holds shows until its running work reports.
			playlist = Audio466782_PlaylistManager.getSharedPlaylist();
			if (playlist != null) {
				refreshAdapter();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm =
				(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors for the toolbar theme's primary colour until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs: Android calls this once per id and onPrepareDialog on each showDialog,
	 * until removeDialog discards the instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView =
					inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.
							OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							// Both closing paths clear showingTrackInfo so onSaveInstanceState
							// stops restoring the dialog.
							Audio466782.this.showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							Audio466782.this.showingTrackInfo = false;
						}
					}).create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(
					getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							// Cancelling the progress dialog cancels the fetch and forgets the
							// item; removeDialog makes the next request build a fresh dialog.
							if (Audio466782.this.currentTask != null) {
								Audio466782.this.currentTask.cancel(true);
								Audio466782.this.currentTask = null;
								Audio466782.this.pendingItem = null;
								Audio466782.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action shows in the toolbar if there is room, or is removed when sharing is
		// off.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only while needRefreshAction is set; a spinner requested before
		// the menu existed starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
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
		AdManager.loadInto(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Stops any running info fetch and forgets the service object; the binding itself was
		// released in onStop.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		// Shows only a toast; the list does not scroll to the playing row.
		case R.id.goto_current_track:
			Toast.makeText(this,
					R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		// Saves the scroll position first, then rebuilds the list through the manager.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			break;

		case R.id.repeat_mode_all:
			// Repeat choices from the menu need a playlist; without one the item goes to the
			// superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				break;
			}
			handled = false;
			break;

		case R.id.share:
			String text = "";

			// The share text comes from the service's current track when it has one, else from the
			// list's current item, else the accent colour's name.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						! title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to,
							title);
				}
				// Worked: now-playing text "Song" and a playable current item give the
				// listening_to text for "Song", a space and the item's URI.
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isPlayable()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				text = describeTrack(audioItem);
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						AccentColorResolver.resolveName(this, themeColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);

			break;

		// handled stays false after switching, so the superclass also receives the item and its
		// answer becomes the return value.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
			break;

		default:
			handled = false;
			break;
		}

		if (! handled) {
			if (! super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the first fully visible row and the list's state so refreshAdapter can scroll back
		// later.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section (artist, album, year, stream status, description) hides its heading,
			// rule and text when its value is empty; the title shows a placeholder string instead.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(
							(trackInfoTitle != null && trackInfoTitle.length() > 0) ?
									trackInfoTitle : getString(
									R.string.track_has_no_title));
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView detailsPanel = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (detailsPanel != null) {
						detailsPanel.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (detailsPanel != null) {
						detailsPanel.setText(trackInfoArtist);
						detailsPanel.setVisibility(View.VISIBLE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				detailsPanel =
						(TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (detailsPanel != null) {
						detailsPanel.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (detailsPanel != null) {
						detailsPanel.setText(trackInfoAlbum);
						detailsPanel.setVisibility(View.VISIBLE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				detailsPanel = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (detailsPanel != null) {
						detailsPanel.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (detailsPanel != null) {
						detailsPanel.setText(trackInfoYear);
						detailsPanel.setVisibility(View.VISIBLE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				detailsPanel = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (detailsPanel != null) {
						detailsPanel.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (detailsPanel != null) {
						detailsPanel.setText(trackInfoShoutcast);
						detailsPanel.setVisibility(View.VISIBLE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				detailsPanel = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (detailsPanel != null) {
						detailsPanel.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (detailsPanel != null) {
						detailsPanel.setText(trackInfoDescription);
						detailsPanel.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog's layout, when the
							// scroll view has content to scroll within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									int scrollY = Audio466782.this.trackInfoScrollY;
									scrollView.scrollTo(0, scrollY);
								}
							});
						}
					}
				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			// No item closes the progress dialog with a toast. A live item downloads metadata unless its
			// address failed last time. Local assets and remote files use their own loaders.
			final AudioItem item = pendingItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new com.valvotia.btsfullalbum.TrackInfoErrorTask(this));
				}
			} else if (item.trackType.isLive()) {
				final String url = item.uri;
				// A live URL equal to lastFailedUrl is not fetched again; the dialog opens with
				// empty metadata.
				if (isNewUrl(url)) {
					pendingItem = item;
					final com.valvotia.btsfullalbum.AudioDownloadCallback audioDownloadCallback =
							new com.valvotia.btsfullalbum.AudioDownloadCallback(this, item);
					// The task is kept in currentTask so cancelling the progress dialog or
					// destroying the screen can stop it.
					DownloadHelper downloader = new DownloadHelper(audioDownloadCallback);
					currentTask = downloader;
					downloader.execute(url);
				} else {
					showTrackInfo(item, TrackMetadata.empty());
				}
			} else {
				pendingItem = item;
				final TaskCallbackListener callback = new com.valvotia.btsfullalbum.AudioInfoCallback(this, item);
				// Asset paths are relative to the playlist folder: folder "music" and URI "a.mp3"
				// open "music/a.mp3"; an empty or missing folder uses the URI as is.
				if (item.isLocalAsset()) {
					AssetInfoLoader loader = new AssetInfoLoader(callback);
					currentTask = loader;
					try {
						String path = item.uri;
						String assetFolder = playlist != null ? playlist.folder : null;
						if (assetFolder != null && ! "".equals(assetFolder)) {
							path = assetFolder + "/" + path;
						}
						AssetManager mgr = getAssets();
						AssetFileDescriptor fd = mgr.openFd(path);
						loader.execute(fd);
					} catch (IOException e) {
						// An asset that cannot be opened clears the task and item and posts
						// ShowAudioDialogTask to the handler, which still opens the info dialog
						// with empty metadata.
						e.printStackTrace();
						currentTask = null;
						pendingItem = null;
						if (handler != null) {
							Runnable r = new com.valvotia.btsfullalbum.ShowAudioDialogTask(this, item);
							handler.post(r);
						}
					}
				} else {
					// Other non-live items are read from their URI by RemoteInfoTask.
					RemoteInfoTask loader = new RemoteInfoTask(callback);
					currentTask = loader;
					String uri = item.uri;
					loader.execute(uri);
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Marks the shuffle and repeat submenu entries that match the modes stored in the preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// set the playlist mode menu item checkboxes
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getPlaylistMode();
				item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					// this shows the radio dot
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId;

				switch (mode) {
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

				case OFF:
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case PERMISSIONS_REQUEST_SET_RINGTONE:
			// A grant continues with the row saved in pendingTrackIndex; a refusal does nothing,
			// and either way the pending pair is cleared after the switch.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
		// Coming back from the background re-reads the manager's stored status: an EXPANDED list
		// is expanded again and a SAVED one is loaded if at most one day old.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio466782_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause clears the mark.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item, dialog flag, info fields and status text are saved so onCreate can
		// restore the dialog and title; the scroll offset is saved only while the info dialog is
		// showing.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding happens at most once per start; the flags stop a second bind while one is
		// pending or live.
		if (! serviceBound && ! serviceBinding) {
			serviceBinding = true;
			// The player is bound with the START action and no track; later commands go through
			// startService.
			Intent intent = new Intent("com.example.btsfullalbum.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.example.btsfullalbum.extra.PLAYER_TYPE",
					0);
			bindService(intent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}
		// The cache service binds whenever it is not bound; its connection merges this screen's
		// cache file and starts the first sync.
		if (! cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if not already present, and onStop
		// unregisters and nulls it, so starts and stops pair up.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.example.btsfullalbum.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.example.btsfullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.example.btsfullalbum.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.example.btsfullalbum.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.example.btsfullalbum.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver,
					intentFilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.example.btsfullalbum.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.example.btsfullalbum.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(setRingtoneReceiver,
					intentFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter(
							"com.example.btsfullalbum.Audio466782.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.example.btsfullalbum.Audio466782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.example.btsfullalbum.Audio466782.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.example.btsfullalbum.Audio466782.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.example.btsfullalbum.Audio466782.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistManagerReceiver,
					intentFilter);
		}

		// With no service connected this shows the stopped, no-track state; otherwise it shows the
		// player's current state.
		updatePlayerControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The list is saved only for expandable lists and only when the manager is not already
		// saving or expanding.
		if (playlistExpandable && ! Audio466782_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(
					audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are dropped and looked up again after the next start.
		titleView = null;
		seekBar = null;

		// The spinner stops here; onRestart restarts the manager's work when its stored status
		// asks for it.
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int statusBarColor) {
		// -1 means no toolbar colour was supplied.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(statusBarColor);
	}

	@Override
	protected void onUserLeaveHint() {
		// does not call the superclass implementation
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// private

	private static String getEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int resId;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Worked: title "Song", album "Album", artist "Band" and no year give "Song (Album, Band)"; a
	 * playable item adds a space and its URI; with no title the URI alone is used. The result is
	 * always wrapped in the listening_to string, with "" for a null item.
	 */
	private String describeTrack(AudioItem audioItem) {
		String text = "";
		boolean haveAlbum, haveArtist, haveYear;
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				haveAlbum = (album != null && album.length() > 0);
				haveArtist = (artist != null && artist.length() > 0);
				haveYear = (year != null && year.length() > 0);
				if (haveAlbum || haveArtist || haveYear) {
					text = title + " (";
					if (haveAlbum) {
						text = text + album;
						if (haveArtist) {
							text = text + ", " + artist;
						}
						if (haveYear) {
							text = text + ", " + year;
						}
					} else {
						if (haveArtist) {
							text = text + artist;
							if (haveYear) {
								text = text + ", " + year;
							}
						} else if (haveYear) {
							text = text + year;
						}
					}
					text = text + ")";
				} else {
					text = title;
				}

				if (audioItem.isPlayable()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + audioItem.uri;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		text = getString(R.string.listening_to, text);

		return text;
	}

	/**
	 * Setting a ringtone needs write access to external storage. Without it the rationale dialog
	 * or the system prompt is shown and onRequestPermissionsResult finishes the job from the
	 * pending pair; with it the action runs at once and the pair is cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// We don't have permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is read from the field when the button is
									// pressed, so it is the one stored above unless another
									// request replaced it meanwhile.
									ActivityCompat.requestPermissions(Audio466782.this,
											new String[] {
													Manifest.permission.WRITE_EXTERNAL_STORAGE
											}, pendingRequestCode);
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
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed.
				ActivityCompat.requestPermissions(this,
						new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						requestCode);
			}
		} else {
			// We have permission.
			switch (requestCode) {
			case PERMISSIONS_REQUEST_SET_RINGTONE:
				setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by which; dismissing the dialog goes
	 * to the cancel listener.
	 */
	private void showPermissionDialog(String message,
																		DialogInterface.OnClickListener onClickListener,
																		DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, onClickListener).
				setNegativeButton(android.R.string.cancel, onClickListener).
				setOnCancelListener(onCancelListener).
				create().
				show();
	}

	private boolean canWriteSettings() {
		// Before Android M writing system settings needs no run-time grant, so true is returned.
		boolean allowed = true; // assume we have permission
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		}
		return allowed;
	}

	/**
	 * Sends the user to this app's write-settings page; the answer comes back in onActivityResult
	 * under REQUEST_WRITE_SETTINGS, where the pending pair is used or cleared.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent =
									new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:" + BuildConfig.APPLICATION_ID));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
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
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * One Toast is reused so quick successive messages replace each other rather than queue; null
	 * or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, as with an empty or not yet laid out list, and 0
			// is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			// getPreferences is private to this activity; commit writes synchronously before the
			// caller continues.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Preferences file, opened by name, that holds the shuffle and repeat modes.
	 */
	private SharedPreferences getAudioPreferences() {
		SharedPreferences preferences =
				getSharedPreferences("com.example.btsfullalbum.AudioActivity", Context.MODE_PRIVATE);
		return preferences;
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			String modeStr = preferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// A stored name that is not a ShuffleMode constant makes valueOf throw; the fallback
			// chain below runs only when no preferences object is returned.
			mode = Playlist.ShuffleMode.valueOf(modeStr);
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

	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			// Shuffling happens at once when the mode is switched on; switching to SEQUENTIAL does
			// not restore an order here.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			Playlist newPlaylist = audioService.getPlaylist();
			if (newPlaylist != null) {
				newPlaylist.shuffleMode = mode;
				if (mode == Playlist.ShuffleMode.SHUFFLE) {
					// The service's list is shuffled only when it is a different list from this
					// one, so a shared list is not shuffled a second time right after the step
					// above.
					if (playlist == null || ! newPlaylist.isSamePlaylist(playlist)) {
						newPlaylist.shuffle();
					}
				}
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			// Shuffle on keeps the current drawable and uses the active tint; off resets the
			// drawable and uses the inactive tint.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
			} else {
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			String modeStr = preferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// Same rule as getPlaylistMode: an unknown stored name throws, and OFF is the default.
			mode = Playlist.RepeatMode.valueOf(modeStr);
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

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service receives the repeat mode directly, whereas shuffle is set on the service's
		// playlist.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int tint;
			// Each mode picks a drawable and a tint; the setColorFilter after the switch applies
			// the tint, active for ALL_TRACKS and ONE_TRACK, inactive for OFF.
			switch (mode) {
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				tint = activeTint;
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tint = activeTint;
				break;

			case OFF:
			default:
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				tint = inactiveTint;
				break;
			}
			imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void applyThemeColors(int bestColor) {
		// -1 means use the toolbar theme's primary colour. The inactive tint is a blend of the active one
		// with that theme.
		if (bestColor == -1) {
			int themeResId =
					ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				Context toolbarTheme =
						ThemeUtils.resolveTheme(this, themeResId);
				int foregroundColor =
						ThemeUtils.getPrimaryColor(toolbarTheme);
				activeTint = foregroundColor;
			}
		} else {
			activeTint = bestColor;
		}
		// Without a toolbar theme the inactive tint equals the active one; otherwise ThemeUtils
		// derives it from the theme and the active tint.
		inactiveTint = activeTint;

		int themeResId =
				ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			Context toolbarTheme =
					ThemeUtils.resolveTheme(this, themeResId);
			inactiveTint = ThemeUtils.getInactiveColor(toolbarTheme,
					activeTint);
		}

		// Transport buttons and time texts take the active tint; shuffle and repeat start inactive
		// until updateShuffleIcon and updateRepeatIcon tint them by mode.
		View v = findViewById(R.id.play);
		if (v != null) {
			((ImageView) v).setColorFilter(
					activeTint,
					PorterDuff.Mode.SRC_IN);
		}
		v = findViewById(R.id.pause);
		if (v != null) {
			((ImageView) v).setColorFilter(
					activeTint,
					PorterDuff.Mode.SRC_IN);
		}
		v = findViewById(R.id.track_title);
		if (v != null) {
			((TextView) v).setTextColor(activeTint);
		}
		v = findViewById(R.id.time_current);
		if (v != null) {
			((TextView) v).setTextColor(activeTint);
		}
		v = findViewById(R.id.prev);
		if (v != null) {
			((ImageView) v).setColorFilter(
					activeTint,
					PorterDuff.Mode.SRC_IN);
		}
		v = findViewById(R.id.next);
		if (v != null) {
			((ImageView) v).setColorFilter(
					activeTint,
					PorterDuff.Mode.SRC_IN);
		}
		v = findViewById(R.id.indicator_shuffle);
		if (v != null) {
			((ImageView) v).setColorFilter(
					inactiveTint,
					PorterDuff.Mode.SRC_IN);
		}
		v = findViewById(R.id.indicator_repeat);
		if (v != null) {
			((ImageView) v).setColorFilter(
					inactiveTint,
					PorterDuff.Mode.SRC_IN);
		}
		v = findViewById(R.id.time_total);
		if (v != null) {
			((TextView) v).setTextColor(activeTint);
		}
	}

	/**
	 * An empty playlist with the same id, activity class and modes is published as the shared playlist before
	 * the manager is started.
	 */
	private void expandPlaylist() {
		// The EXPAND intent names the four resource arrays and the JSON file and asks for saving
		// after expansion; PlaylistManagerReceiver handles the PLAYLIST_EXPANDED and ERROR answers
		// and stops the refresh spinner started here.
		Intent rescanIntent = new Intent(
				"com.example.btsfullalbum.Audio466782.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio466782_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio466782/playlist_894736_495624_466782";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClass = getClass().getName();
		Audio466782_PlaylistManager.setSharedPlaylist(builder.build());

		rescanIntent.putExtra(
				"com.example.btsfullalbum.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio466782_track_files);
		rescanIntent.putExtra(
				"com.example.btsfullalbum.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio466782_track_titles);
		rescanIntent.putExtra(
				"com.example.btsfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio466782_track_descriptions);
		rescanIntent.putExtra(
				"com.example.btsfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio466782_track_types);
		rescanIntent.putExtra
				("com.example.btsfullalbum.PlaylistManager.extra.FILENAME",
						"Audio466782_playlist.json");
		rescanIntent.putExtra(
				"com.example.btsfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(rescanIntent);

		showRefreshItem();
	}

	private void loadPlaylist(long ageInMilliseconds) {
		// The manager is asked to load the saved JSON file, with the given age passed as
		// MAX_AGE_MILLISECS; its PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast drives the next
		// step in PlaylistManagerReceiver.
		Intent loadIntent = new Intent(
				"com.example.btsfullalbum.Audio466782.PlaylistManager.action.LOAD",
				null, this,
				Audio466782_PlaylistManager.class);
		loadIntent.putExtra
				("com.example.btsfullalbum.PlaylistManager.extra.FILENAME",
						"Audio466782_playlist.json");
		loadIntent.putExtra
				("com.example.btsfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
						ageInMilliseconds);
		startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.example.btsfullalbum.Audio466782.PlaylistManager.action.SAVE",
				null, this,
				Audio466782_PlaylistManager.class);
		saveIntent.putExtra
				("com.example.btsfullalbum.PlaylistManager.extra.FILENAME",
						"Audio466782_playlist.json");
		// The shared playlist is set to this screen's list before the SAVE intent is sent.
		Audio466782_PlaylistManager.setSharedPlaylist(
				playlist);
		startService(saveIntent);
	}

	// hands the given playlist to the audio service, keeping the current track when it is the same list
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				// A different object for the same list gets the service's current track: the old
				// index is kept when its item is still what the service plays; otherwise the
				// playing item is looked up in the new list by item, then by URI. Worked: old
				// index -1 and the playing item at position 5 of the new list give 5. An invalid
				// index leaves the new list's index alone.
				if (oldPlaylist != this.playlist) {
					if (! oldPlaylist.isSamePlaylist(playlist)) {
						// A different list is not handed to the service at all.
						return;
					}
					int index = oldPlaylist.getCurrentIndex();
					if (index == -1
							|| ! AudioItem.isSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The playback state comes from the service whenever it holds a list, including
				// when the object is the same.
				playlist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Creates the adapter on first use and swaps the list in afterwards, restarts the cache sync,
	 * scrolls back to the saved row, then handles a pending auto-play.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this,
					this, playlist,
					R.layout.audio_list_row_audio466782);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();
		SharedPreferences preferences =
				getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int myListIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(myListIndex);
			}
		}

		if (playlist != null && audioService != null) {
			int autoPlayTrack = Audio466782.this.autoPlayTrack;
			// Auto-play starts only when the player is stopped or paused on another list, so a
			// track of this list that is playing or paused is not interrupted; the request is
			// consumed either way.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && ! samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				Audio466782.this.autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && ! samePlaylist)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// The common test for whether the player's list is this screen's list; false when either
		// is missing.
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isNewUrl(String url) {
		// A null URL is never new; any other URL is new unless it equals the last failed one.
		return url != null && ! url.equals(lastFailedUrl);
	}

	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A device without a TelephonyManager counts as phone-capable; PHONE_TYPE_NONE marks a
		// device without telephony.
		return (telephonyManager == null || telephonyManager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE);
	}

	private void updatePlayPauseButtons(boolean audioPlaying) {
		// Pause shows only when the player is playing this list; the two buttons are never visible
		// together.
		boolean showPause = (audioPlaying && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility((showPause ? View.GONE : View.VISIBLE));
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility((showPause ? View.VISIBLE : View.GONE));
		}
	}

	private void showRefreshItem() {
		boolean performed = false;

		// Without the menu item the request is remembered in startProgressWhenReady for
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			refreshItem.expandActionView();
			performed = true;
		}
		startProgressWhenReady = ! performed;
	}

	private void hideRefreshItem() {
		if (refreshItem != null) {
			refreshItem.collapseActionView();
		}
		startProgressWhenReady = false;
	}

	private void updatePlayerControls() {
		// The seek bar is looked up on each call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Not this screen's list: progress, times and title reset to zero and the no-track
			// text, and the rows redraw.
			if (audioService == null || ! isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter recyclerViewAdapter =
						recyclerView.getAdapter();
				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is set only when none is shown or it reads the no-track string, so
					// an error text or stream title already shown stays.
					if (titleView == null || statusText == null ||
							statusText.equals(
									getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);

					int duration = audioService.getDuration();
					if (duration != -1) {
						time = TimeFormat.format(duration);
					} else {
						time = "0:00";
					}
					setTotalTimeText(time);

					if (audioService.isPlaying()) {
						// Starts the one-second ticker, which stops by itself once playing ends.
						seekBar.postDelayed(progressTicker, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								// Only user drags seek, so progress set by the ticker or by
								// broadcasts does not loop back into the player; a drag while
								// another list plays moves only the time text.
								if (fromUser) {
									if (audioService != null) {
										if (isPlayingThisPlaylist()) {
											audioService.seekTo(progress);
										}
										setCurrentTimeText(TimeFormat.format(progress));
									}
								}
							}

							@Override
							public final void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public final void onStopTrackingTouch(SeekBar seekBar) {
							}
						});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView =
					(TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView =
					(TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setTrackTitle(String title) {
		// Recorded first so the saved state and the comparisons hold even when the view is not
		// found.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void stopTimeBlink() {
		// The time view is made visible because a blink may have left it hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void playTrackAt(int newIndex) {
		// The list's current index moves first; the adapter then resolves the row, and without an
		// item nothing is sent to the player.
		if (playlist != null) {
			playlist.setCurrentIndex(newIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem =
				(adapter != null) ? adapter.getItem(newIndex) : null;
		if (audioItem == null) {
			return;
		}
		// Without a service nothing plays.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.example.btsfullalbum.extra.TRACK_INDEX", newIndex);
			startService(intent);
			// Clearing titleView makes setTrackTitle find the view again.
			titleView = null;
			// When the service is not connected the same PLAY intent is used to bind, and the
			// connection then refreshes the controls; otherwise they refresh now.
			if (! serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerControls();
			}
		}
	}

	/**
	 * Refuses with a toast when external storage is not mounted, there is no playlist, the row is
	 * invalid, the track is a live stream or a ringtone is asked on a device without telephony;
	 * otherwise SetRingtoneService gets the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setRingtoneOfType(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (playlist == null) {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem == null) {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				} else {
					if (audioItem.trackType.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (! isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.example.btsfullalbum.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra("com.example.btsfullalbum.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.example.btsfullalbum.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				}
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The lookup is over: a cancel finds no task, as after showTrackInfo.
	 */
	void clearPendingTask() {
		currentTask = null;
	}

	/**
	 * Forgets the pending item, as showTrackInfo does, so onSaveInstanceState saves the info shown
	 * rather than a fetch to restart.
	 */
	void clearPendingItem() {
		pendingItem = null;
	}

	/**
	 * The info dialog opens at the top for the new fields, as in showTrackInfo; onPrepareDialog
	 * fills them when it shows.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Cleared on the calling thread so a cancel or a save in the meantime sees no fetch; the
		// dialog work is posted to the handler, which runs on the main thread where it was
		// created.
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String eol = System.getProperty("line.separator");
					// Worked for a stream with summary "Live": the title becomes the item title,
					// two line separators and "Live", and the stream section lists online or
					// offline status, current and unique listeners, peak, maximum and bitrate on
					// separate lines; without metadata only the item title shows and the stream
					// section hides.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						trackInfoTitle = (metadata.getSummary().length() > 0) ?
								(item.title + eol + eol + metadata.getSummary()) :
								item.title;
						trackInfoShoutcast =
								getString(metadata.status != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline) +
										eol +
										getString(R.string.metadata_current_listeners,
												metadata.currentListeners, metadata.uniqueListeners) +
										eol +
										getString(R.string.metadata_peak_listeners,
												metadata.peakListeners) +
										eol +
										getString(R.string.metadata_max_listeners,
												metadata.maxListeners) +
										eol +
										getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Artist, album and year are blanked so onPrepareDialog hides their sections;
					// the description comes from the item and the dialog opens scrolled to the
					// top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Fetch callback for a live item that opens the info dialog on success and on failure.
	 */
	private class AudioDownloadCallback {
		final Audio466782 activity;
		final AudioItem item;

		AudioDownloadCallback(Audio466782 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		public void onSuccess(TrackMetadata metadata) {
			activity.showTrackInfo(item, metadata);
		}

		public void onError(String error) {
			// remember the failing address so it is not requested again
			activity.lastFailedUrl = item.uri;
			activity.showTrackInfo(item, TrackMetadata.empty());
		}
	}

	/**
	 * Same as AudioDownloadCallback but for file items, and a failure does not record the URL as
	 * failed.
	 */
	private class AudioInfoCallback {
		final Audio466782 activity;
		final AudioItem item;

		AudioInfoCallback(Audio466782 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		public void onSuccess(TrackMetadata metadata) {
			activity.showTrackInfo(item, metadata);
		}

		public void onError(String error) {
			activity.showTrackInfo(item, TrackMetadata.empty());
		}
	}

	/**
	 * Runnable that opens the info dialog for its item with empty metadata.
	 */
	private class ShowAudioDialogTask implements Runnable {
		final Audio466782 activity;
		final AudioItem item;

		ShowAudioDialogTask(Audio466782 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			activity.showTrackInfo(item, TrackMetadata.empty());
		}
	}

	/**
	 * Runnable that only closes the progress dialog, for the case with no item to show.
	 */
	private class TrackInfoErrorTask implements Runnable {
		final Audio466782 activity;

		TrackInfoErrorTask(Audio466782 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
		}
	}
}
