package com.cymelin.alghayte;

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
 * refreshList passes this activity to the PlaylistAdapter three times, so the same object handles
 * music-control button clicks, row taps and row context menus.
 */
public class Audio624352 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	/**
	 * These dialog ids go to showDialog. onCreateDialog builds a plain info dialog for 2 and an
	 * indeterminate progress dialog for 3, and onPrepareDialog fills the first or starts the
	 * metadata fetch for the second each time they are shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_DOWNLOAD_TRACK_INFO = 3;

	private static boolean firstRun = true;
	/**
	 * The helper is shared across all instances and is used only by isParentReachable.
	 */
	private static ParentHelper themeHelper = new ParentHelper();
	/**
	 * Each receiver field is non-null only between onStart, which creates and registers it, and
	 * onStop, which unregisters it and clears the field.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	private boolean playlistExpandable;

	private int toolbarColor;
	/**
	 * applyThemeColors replaces both colors in onCreate and again when the toolbar swatch arrives.
	 * Until then the shuffle and repeat icons are tinted with this initial value.
	 */
	private int tintColor = -536870913;
	private int baseColor = -536870913;

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * startProgress records that a refresh began before the options menu existed, so
	 * onCreateOptionsMenu can start the indicator later. needRefresh decides whether the refresh
	 * menu item is kept. Both survive recreation through the saved-instance bundle.
	 */
	private boolean startProgress;
	private boolean needRefresh;
	/**
	 * statusText is the text last passed to setTrackTitle. Several branches compare it with the
	 * no_track string to decide whether the title may be blanked or replaced.
	 */
	private String statusText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private TextView totalTimeView;
	/**
	 * The cache sync task is created each time the cache service connects and is cancelled and
	 * dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	private final Handler handler = new Handler();
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioCacheApi cacheApi;

	private AudioService audioService;
	/**
	 * serviceBound becomes true only in onServiceConnected. bindRequested is set as soon as
	 * bindService is called and cleared in onStop, so onStart does not bind a second time while a
	 * connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * autoPlayTrack holds the index from the launching intent's "AutoPlayTrack" extra, or -1 for
	 * none. autoPlayPending asks for track 0 instead. Both are consumed by refreshList or
	 * onServiceConnected, whichever runs first with a service and playlist at hand.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	private boolean retainingInstance;

	/**
	 * A single Toast is reused so a new shuffle or repeat message replaces the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * The pending code is 1 for ringtone, 2 for notification sound, 3 for alarm sound, or -1 for
	 * none. It also serves as the permission request code, and together with the track index it
	 * survives the trip to the write-settings screen and back.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * These flags gate both the entries added to the row context menu and their handlers in
	 * onContextItemSelected. shareMenuEnabled controls the share action in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * This track info dialog state is written to the saved-instance bundle, so an open dialog or a
	 * pending fetch is restored after recreation.
	 */
	int trackInfoScrollY;
	AudioItem pendingItem;
	MetadataTask currentTask;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;

	/**
	 * The field is declared volatile so that a write made on another thread is seen by the UI
	 * thread, where isNewBadUrl reads it. It is saved in the bundle under the key "LastBad7Html".
	 */
	volatile String lastBadUrl;

	private int rotation = -1;

	/**
	 * This flag flips on each blink tick so the current-time text alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean textVisible = false;

	/**
	 * The value stays -1 until onCreate resolves the app-name resource. The share fallbacks use it
	 * to build "listening to" text with the app name.
	 */
	int appNameResId = -1;

	/**
	 * The intent stays null when there is no playlist or no item at trackIndex. In that case only
	 * an error toast is shown and no share chooser is started.
	 */
	private void shareAction(int trackIndex) {
		Intent intent = null;
		String shareText = "";

		AudioItem item = null;

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			item = playlist.getItem(trackIndex);
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else {
				// buildNowPlayingText returns "" when the item has neither title nor URI, and then
				// the generic app-name text is shared instead.
				shareText = buildNowPlayingText(item);
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppNameUtils.getAppName(this, appNameResId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
			}
		}

		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * The format is "title (album, artist, year)" with missing parts skipped, followed by a space
	 * and the URL when the item has one. For example, title "Song", artist "Band", year "1999" and
	 * no album give "Song (Band, 1999)". Without a title only the URL is used. The result goes
	 * through the listening_to format, and is empty when nothing was found.
	 */
	private String buildNowPlayingText(AudioItem trackItem) {
		String nowPlayingText = "";

		if (trackItem != null) {
			String title = trackItem.title;
			if (title != null && title.length() > 0) {
				String album = trackItem.album;
				String artist = trackItem.artist;
				String year = trackItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText = title + " (";

					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist) {
							nowPlayingText += (", " + artist);
						}
						if (hasYear) {
							nowPlayingText += (", " + year);
						}
					} else {
						if (hasArtist) {
							nowPlayingText += artist;
							if (hasYear) {
								nowPlayingText += (", " + year);
							}
						} else if (hasYear) {
							nowPlayingText += year;
						}
					}
					nowPlayingText += ")";
				} else {
					nowPlayingText = title;
				}
				// The URI is added after a space only for shareable links. With title "Song",
				// artist "Band" and a shareable URI, the result is "Song (Band)" followed by a
				// space and the URI, all inside the listening_to format.
				if (trackItem.isShareableLink()) {
					String url = trackItem.uri;
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += url;
				}
			} else {
				// Without a title, the URI is used whether or not isShareableLink holds, and only
				// if it is non-empty.
				String url = trackItem.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = trackItem.uri;
				}
			}
		}

		// An empty result is returned unformatted so callers can test its length and fall back to
		// their own text.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * The type is 1, 2 or 3, mapped to the TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM values
	 * of RingtoneManager. The choice is stored before any prompt, because the request result comes
	 * back later in onRequestPermissionsResult, which reads pendingTrackIndex.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex) {
		final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";

		// Remember what was chosen.
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;

		// When permission is missing, the type doubles as the request code, so
		// onRequestPermissionsResult can tell which sound to set from the code alone.
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not yet granted.  Should we show a UI to explain why?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Yes, request the permission.
										ActivityCompat.requestPermissions(Audio624352.this, new String[]{permission}, pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// No, clear state.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// No, clear state.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, just request the permission.
				ActivityCompat.requestPermissions(this, new String[]{permission}, type);
			}
		} else {
			// Permission was already granted.
			switch (type) {
				case 1:
					// Set ringtone.
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					// Set notification sound.
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					// Set alarm sound.
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// Clear state.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Handles the audio service's local broadcasts. Every action is ignored while the service
	 * holds a different playlist, so another list's playback never moves this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Are we playing the correct playlist?
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			// The state extra must be the name of an AudioService.PlaybackState constant, because
			// it is converted with valueOf.
			if ("com.cymelin.alghayte.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.cymelin.alghayte.extra.STATE");
				intent.getIntExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// On Preparing the seek bar and time go back to zero so the new track does not
					// show the old track's position.
					case Preparing:
						// Mark item as preparing, now playing.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						stopBlinking();

						// Reset duration.
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						// Mark item as playing.
						updatePlaybackUi();

						// Change play button to pause button.
						updatePlayPauseButtons(true);

						stopBlinking();
						break;

					// On Paused the pause button becomes a play button and blinkTimer starts
					// flashing the current time. The other states call stopBlinking to end the
					// flashing.
					case Paused:
						// Change pause button to play button.
						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					// seekBar is cleared in onStop, so a Stopped broadcast that arrives before
					// updatePlaybackUi runs looks the view up again.
					case Stopped:
						// Reset the position display.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						// Change pause button to play button.
						updatePlayPauseButtons(false);

						stopBlinking();

						// The title is blanked only when it is not already the no_track text, so
						// "no track" stays visible once it has been shown.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// The adapter is redrawn after each state change so rows reflect which track is
				// preparing, playing, paused or stopped.
				RecyclerView.Adapter activeAdapter = recyclerView.getAdapter();
				if (activeAdapter != null) {
					activeAdapter.notifyDataSetChanged();
				}
			} else if ("com.cymelin.alghayte.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar's maximum, which
					// updatePlaybackUi sets from getDuration.
					int seekPosition = intent.getIntExtra("com.cymelin.alghayte.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.cymelin.alghayte.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// A null or empty text becomes no_track. A real text that arrives while the
				// service is stopped is blanked unless the title already reads no_track.
				String nowPlayingText = intent.getStringExtra("com.cymelin.alghayte.extra.NOW_PLAYING_TEXT");

				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.cymelin.alghayte.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.cymelin.alghayte.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.cymelin.alghayte.extra.ERROR_MESSAGE");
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
			if ("com.cymelin.alghayte.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.cymelin.alghayte.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. Loaded and expanded lists replace the playlist
	 * field, the list not being loaded triggers an expand, and an expand error stops the refresh
	 * indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cymelin.alghayte.Audio624352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// syncService is worked out before the playlist field is replaced, so it compares
				// the service's list against the old playlist. It is true when the service has no
				// list or has that one.
				boolean syncService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// The modes are captured from preferences, or from the old playlist, before the
				// swap and are then applied to the loaded list. This keeps the user's shuffle and
				// repeat choice across reloads.
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

				Playlist loadedPlaylist = Audio624352_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Refresh the list view.
					refreshList();

					// Refresh shuffle and repeat indicators.
					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());

					// After a load the playlist is sent back to the manager to be saved, with the
					// modes just applied.
					savePlaylistFile();

					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					// Reconfigure UI and blinking.
					updatePlaybackUi();
					// When the service is paused on this playlist, blinking resumes because
					// updatePlaybackUi does not restart it.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.cymelin.alghayte.Audio624352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With nothing to load, the list is expanded from the resource arrays. That
				// produces a PLAYLIST_EXPANDED broadcast later.
				startPlaylistExpand();
			} else if ("com.cymelin.alghayte.Audio624352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// This branch matches the loaded branch except that it does not save, since
				// startPlaylistExpand asks the manager to save after expanding, and it ends the
				// refresh indicator whether or not a list was returned.
				boolean syncService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

				Playlist loadedPlaylist = Audio624352_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Refresh the list view.
					refreshList();

					// Refresh shuffle and repeat indicators.
					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());

					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				stopRefreshProgress();
			} else if ("com.cymelin.alghayte.Audio624352.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.cymelin.alghayte.Audio624352.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
				// an effect here.
				String statusString = intent.getStringExtra("com.cymelin.alghayte.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							// Expanding playlist failed.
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

	// Passes the current playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing is handed over without a bound service and a non-null playlist. If the service
		// holds no list, the new one is passed on unchanged.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service already holds this very instance, no index remapping is needed
				// and only the player state is copied.
				if (servicePlaylist != playlist) {
					// A service list for a different playlist is left alone. The method returns
					// without calling setPlaylist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own current index is trusted only when its item matches the
					// service's current item. Otherwise the item is searched in the new list first
					// by identity and then by URI.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
					// If no match was found the index is -1, and the new list keeps its own
					// current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, so saveListState records the
				// real state.
				newPlaylist.playerState = audioService.getState();
			}
			// resumePosition is reset to 0 on every hand-over, as everywhere else setPlaylist is
			// called.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Gives the playlist to the adapter, restores the saved scroll position and then starts any
	 * pending auto-play. It must run after the playlist field is set.
	 */
	private void refreshList() {

		// If no recycler view, quit.
		if (recyclerView == null) {
			return;
		}

		// Create a new adapter with the latest data, or refresh it if the
		// adapter already exists.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio624352));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll list to saved location.
		restoreListScroll();

		// Auto-play needs the bound service. When the service connects later, onServiceConnected
		// handles the request instead.
		if (playlist != null && audioService != null) {
			// Is a request to play a track pending?
			if (autoPlayTrack >= 0) {
				// Is the playlist the same as what the service is using?
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Playback starts only when the service is stopped, or is paused on a different
				// playlist. A service paused on this list keeps its position.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}

				// Clear flag.
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				// Is the playlist the same as what the service is using?
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					// Start the first track in the playlist.
					playTrack(0);
				}

				// Clear flag.
				autoPlayPending = false;
			}
		}
	}

	/**
	 * getSavedRepeatMode returns a mode whenever preferences are available, defaulting to OFF. So
	 * the playlist, service and OFF fallbacks apply only when getPrefs returns null. The shuffle
	 * version below works the same way, with SEQUENTIAL as its default.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * This named file holds the shuffle and repeat modes. It is separate from getPreferences,
	 * which holds the list scroll state for this activity.
	 */
	private SharedPreferences getPrefs() {
		String prefsName = "com.cymelin.alghayte.AudioActivity";

		return getSharedPreferences(prefsName, MODE_PRIVATE);
	}

	/**
	 * The stored string must be a RepeatMode constant name, because it is parsed with valueOf.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}

		return shuffleMode;
	}

	/**
	 * The scroll target is the first fully visible row that saveListState stored, or row 0 if
	 * nothing was stored.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Only the first fully visible row is stored, not a pixel offset.
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
	 * stored as 0.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == -1) {
				firstItem = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstItem);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the position is on disk before onPause
					// returns.
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * The result depends only on whether the service holds the same playlist. It is true even
	 * while the service is paused or stopped on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Reconciles each playlist entry's cache record with the files on disk and with the service's
	 * playback state on a background thread. It returns whether anything changed, so onPostExecute
	 * can redraw the list. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio624352 activity;

		private boolean syncCaching() {
			boolean changed = false;

			if (activity.playlist == null || activity.audioCacheService == null) {
				return changed;
			}

			// Both network checks are read once per run, so a change during the loop applies only
			// from the next sync.
			boolean cachingAllowed = NetworkUtils.isCacheAllowed();
			boolean downloadingAllowed = NetworkUtils.isDownloadAllowed();
			if (activity.audioService != null) {
				// When the service is on another playlist, AudioItem.empty() takes the place of
				// the current item. isCurrent is used only together with activePlaylist.
				boolean activePlaylist = (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));
				AudioItem currentItem = (activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

				int size = activity.playlist.size();
				for (int i = 0; i < size && !isCancelled(); ++i) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String url = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);

						// Only entries the cache service knows about take part in the saved,
						// downloaded and queued checks below.
						if (activity.audioCacheService.isAvailable(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							// A saved entry keeps its flag only while caching is allowed and its
							// named file still exists in the cache directory. Otherwise the flag
							// is cleared.
							if (cacheItem.saved) {
								boolean keep = cachingAllowed &&
										activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
								if (!keep) {
									activity.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean keep = cachingAllowed &&
										activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
								if (keep) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// Queued entries start downloading only when downloading is allowed
							// and the item is downloadable and not a live stream.
							if (downloadingAllowed && state == CacheItem.CacheState.QUEUED) {
								// Download the item.
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else {
								// Is this the (potentially) active item?
								if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!activePlaylist || !isCurrent)) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current item's mark is taken from the service: STREAMING or PLAYING
						// while it plays, PAUSED while paused. This step does not depend on
						// isAvailable.
						if (activePlaylist && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// Without the audio service, only the saved and downloaded checks run, and
				// playback marks are left as they are.
				int size = activity.playlist.size();
				for (int i = 0; i < size && !isCancelled(); ++i) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String url = item.uri;

						if (activity.audioCacheService.isAvailable(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.saved) {
								boolean keep = cachingAllowed &&
										activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
								if (!keep) {
									activity.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean keep = cachingAllowed &&
										activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
								if (keep) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return syncCaching();
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// The result is the Boolean from syncCaching. A cancelled task skips the redraw,
			// because onStop may already have torn down the views.
			Boolean needChange = (Boolean)result;
			if (!isCancelled() && needChange) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The same listener serves both buttons, and its which argument tells OK from Cancel.
	 * Dismissing the dialog any other way goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Applies the mode to this playlist and to the service's list, updates the icon, stores the
	 * mode under PLAYLIST_MODE for getSavedShuffleMode, and shows the message if it is non-empty.
	 * Menu items pass null to skip the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Set playlist mode.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			// Switching to SHUFFLE reshuffles the list. Switching back to SEQUENTIAL only changes
			// the mode field here.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// If the service is available, set its list's mode as well.
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = shuffleMode;
				// Shuffle the service's list unless it is equivalent to ours.
				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
					if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				}
			}
		}

		// Update indicator.
		updateShuffleIcon(shuffleMode);

		// Save mode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		// Display toast?
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL and any other mode reset the drawable and use tintColor. SHUFFLE keeps the
	 * drawable and uses baseColor, so the two states differ only in color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					// Set icon and color.
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					// Set color.
					indicator.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service receives the mode through setRepeatMode, while the local playlist's field is set
	 * directly. The mode is stored under REPEAT_MODE for getSavedRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// If the service is available, set mode.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Set playlist mode.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update indicator.
		updateRepeatIcon(repeatMode);

		// Save mode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		// Display toast?
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF uses the plain repeat icon in tintColor, ALL_TRACKS the same icon in baseColor, and
	 * ONE_TRACK the repeat-one icon in baseColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadUrl. A null URL is never fetched.
	 */
	private boolean isNewBadUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Takes the outcome of a metadata fetch and opens the info dialog. The work is posted to the
	 * handler, so the method can be called from a non-UI thread. The task references are cleared
	 * first so a later cancel does not touch the finished task.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_DOWNLOAD_TRACK_INFO);

					String titleText = "";
					String summaryText = "";

					// The result is compared by reference with LoadResult.empty(). Only a real
					// result adds its song title and the status lines.
					if (result != null && result != LoadResult.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						// With a song title, the dialog title reads as the item title, a blank
						// line, then the song title.
						if (result.getSongTitle().length() > 0) {
							titleText = item.title + lineSeparator + lineSeparator + result.getSongTitle();
						} else {
							titleText = item.title;
						}

						// streamStatus is read as a flag: any nonzero value shows the online status.
						summaryText =
								getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								lineSeparator +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
								lineSeparator +
								getString(R.string.metadata_peak_listeners, result.peakListeners) +
								lineSeparator +
								getString(R.string.metadata_max_listeners, result.maxListeners) +
								lineSeparator +
								getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						titleText = item.title;
					}

					// Get ready to show the track info dialog.
					trackInfoTitle = titleText;
					trackInfoShoutcast = summaryText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// The scroll position is reset so the new info opens at the top, not at the
					// previous dialog's saved position.
					trackScrollReset();
					showingTrackInfo = true;

					// Show the track info dialog.
					showDialog(DIALOG_TRACK_INFO);

					isNewBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Empty or null messages are ignored. Otherwise the one Toast instance has its text replaced
	 * and is shown again.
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

	/**
	 * A textColor of -1 means no swatch color is known, so a contrasting color is derived from the
	 * toolbar theme's color. Without a toolbar theme, baseColor keeps its previous value.
	 */
	private void applyThemeColors(int textColor) {
		// Determine the base color to apply to UI elements.
		if (textColor == -1) {
			// If theme has a toolbar theme, calculate a contrasting
			//  color for it.
			final int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				int primaryColor = ThemeUtils.getThemeColor(this, themeRes);
				textColor = ThemeUtils.getContrastColor(primaryColor);
				baseColor = textColor;
			}
		} else {
			baseColor = textColor;
		}

		// Determine the base color to apply to tinted UI elements.
		tintColor = baseColor;
		final int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			final int themeBaseColor = ThemeUtils.getThemeColor(this, themeRes);
			tintColor = ThemeUtils.blend(themeBaseColor, baseColor);
		}

		// Apply theme colors to track title text and indicator icons.
		ImageView indicator = (ImageView)findViewById(R.id.play);
		if (indicator != null) {
			indicator.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView)findViewById(R.id.pause);
		if (indicator != null) {
			indicator.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}

		TextView extraText = (TextView)findViewById(R.id.track_title);
		if (extraText != null) {
			extraText.setTextColor(baseColor);
		}

		extraText = (TextView)findViewById(R.id.time_current);
		if (extraText != null) {
			extraText.setTextColor(baseColor);
		}

		indicator = (ImageView)findViewById(R.id.prev);
		if (indicator != null) {
			indicator.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView)findViewById(R.id.next);
		if (indicator != null) {
			indicator.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}

		indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		extraText = (TextView)findViewById(R.id.time_total);
		if (extraText != null) {
			extraText.setTextColor(baseColor);
		}
	}

	/**
	 * Nothing happens unless both the playlist and the bound cache service are present. The
	 * download is identified by the item's URI.
	 */
	private void cancelDownload(int trackIndex) {
		if (playlist != null) {
			if (audioCacheService != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
				}
			}
		}
	}

	private void resetProgress(int trackIndex) {
		// Minimum requirements.
		if (audioService == null || playlist == null) {
			return;
		}

		boolean changed = false;

		// Is the current playlist playing?
		boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		// Rewinding happens only when the service holds this playlist and the track is current.
		// Otherwise only the cached progress is reset, and only when the cache service is bound.
		if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
			// Yes, rewind the track.
			audioService.resumePosition = 0;
			audioService.setShouldResume(false);
			audioService.seekTo(0);

			// Mark progress item as 0%.
			if (audioCacheService != null) {
				audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
			}
			changed = true;
		} else if (audioCacheService != null) {
			// Mark progress item as 0%.
			audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
			changed = true;
		}

		// Update display.
		if (changed) {
			// The adapter redraws only when a rewind or a progress reset happened.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist's current index is set first even if the item turns out to be missing. The item
	 * comes from the adapter, so the adapter must already hold this playlist.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			// Start AudioService instance.
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setShouldResume(false);

			// The play intent uses the service's own action and class and carries the track index.
			// The service is started, not just bound, so playback can outlive this activity's
			// binding.
			Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioServiceIntent.putExtra("com.cymelin.alghayte.extra.TRACK_INDEX", index);

			startService(audioServiceIntent);

			// Reconnect the service.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(audioServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				// When the service is not bound yet, the method returns without a UI update.
				// onServiceConnected calls updatePlaybackUi once the binding completes.
				return;
			}
			updatePlaybackUi();
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playing and the service holds this playlist. Otherwise
		// the play button shows, so exactly one of the two is visible.
		boolean playing = (isPlaying && isPlayingCurrentPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so later no_track checks see the
	 * intended text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void updatePlaybackUi() {
		// Set position.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no title has
					// been set or the title is no_track, so error texts stay visible.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// getPosition and getDuration return -1 when unknown, and -1 is shown as 0:00.
					int currentPosition = audioService.getPosition();
					String currentString = "0:00";
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentString = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(currentString);

					// Set duration.
					int duration = audioService.getDuration();
					String durationString = "0:00";
					if (duration != -1) {
						durationString = TimeFormatter.format(duration);
					}
					setTotalTimeText(durationString);

					// While playing, progressUpdater starts refreshing the position every 1000 ms.
					// It stops by itself once playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is installed on each call. A user drag seeks the service only
				// while it holds this playlist, but the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							// Is the current playlist playing?
							if (isPlayingCurrentPlaylist()) {
								// Yes, seek to new position.
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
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
			} else {
				// Not us, disable and reset control.
				seekBar.setEnabled(false);
				// When the service is on another playlist or absent, the controls are disabled and
				// reset to zero, and the title shows no_track.
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
				if (currentAdapter != null) {
					currentAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * The timer is stopped only once the time view has been found. The view is then made visible,
	 * since the last tick may have hidden it.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null){
			// Stop pause animation, if running.
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick shows or hides the current-time text and flips textVisible, so the time flashes
	 * while paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
				textVisible = !textVisible;
			}
		}
	});

	void trackScrollReset() {
		trackInfoScrollY = 0;
	}

	/**
	 * Each run copies the service position to the seek bar and time text and reschedules itself
	 * 1000 ms later while the service plays. A null seek bar or service ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Any type other than alarm, notification or ringtone throws IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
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

	// Called when the activity is (re)created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The broadcast manager must exist before onStart, which registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio624352_activity_title);

		// Inflate the music controls.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub before any control is looked up. Every
		// findViewById for play, pause, seek bar and times depends on that.
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout. A null result hides the
			// stub.
			controlsStub.setInflatedId(View.NO_ID);
			// A null inflate result hides the stub.
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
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

		// The recycler and layout manager must be set up before refreshList, which is called
		// further down in this method when the playlist is built from resources.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Use setHasFixedSize() to improve RecyclerView performance because
		// the changes in content do not change the layout size of play list.
		recyclerView.setHasFixedSize(true);

		// Use the default LinearLayoutManager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The resource is resolved only once per instance.
		if (appNameResId == -1) {
			appNameResId = AppNameUtils.getAppNameResId(this);
		}

		// These locals shadow the fields. They decide below whether the cached playlist may be
		// reused.
		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			// Is a fetch of track info pending?
			pendingItem = savedInstanceState.<AudioItem>getParcelable("GettingTrackInfo");
			// A restored pendingItem means a track info fetch was under way when the activity was
			// destroyed.
			gettingTrackInfo = pendingItem != null;

			// Reload the local copies of track info in case any were not finished.
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Make sure the track state is consistent.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// The restored flags keep the refresh indicator and the refresh menu item consistent
			// across recreation.
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get the track to play automatically, if specified.
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play request. Any value of 0 or more is played once the service and
			// the playlist are both ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Wait for notification from playlist manager about loaded list.
		if (!Audio624352_PlaylistManager.isLoading(this)) {
			// Try to load the playlist.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio624352_track_types, R.array.Audio624352_track_files);
			// An expandable list is loaded through the manager. The maximum age is 0 while track
			// info is shown or being fetched, which forces a reload. Otherwise it is 1000*60*60*24
			// = 86,400,000 ms, one day.
			if (playlistExpandable) {
				needRefresh = true;
				// Load the file.  The service will know if it needs to update
				// the list or not.
				startPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0 : 1000 * 60 * 60 * 24);
			} else {
				// A list that cannot be expanded is built at once from the resource arrays with
				// the saved modes, and refreshList shows it without waiting for a broadcast.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio624352/playlist_1072162_841869_624352";
				playlistExpander = playlistExpander.fromResources(
						this,
						R.array.Audio624352_track_files,
						R.array.Audio624352_track_titles,
						R.array.Audio624352_track_descriptions,
						R.array.Audio624352_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getEffectiveShuffleMode();
				playlistExpander.repeatMode = getEffectiveRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();

				// Load the tracks into the adapter.
				refreshList();
			}
		} else {
			// The playlist manager is still loading.  If there is no bundle,
			//  check again whether the playlist is expandable.
			if (savedInstanceState == null) {
				// The manager is busy and will report through PlaylistManagerReceiver. Without a
				// bundle the expandable flag is computed again so the refresh item appears.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio624352_track_types, R.array.Audio624352_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio624352_PlaylistManager.isExpanding(this)) {
				// Still expanding, start the refresh progress indicator.
				startRefreshProgress();
			}
		}

		// Set up the volume control to affect the music stream volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the content ad.
		final LinearLayout adPanel = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adPanel);

		// The display rotation is read once at creation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Theme colors are applied from the toolbar theme first. onToolbarSwatchReady may later
		// reapply them with a palette color.
		applyThemeColors(-1);
	}

	/**
	 * Toolbar color handler.
	 *
	 * @param primaryColor  The primary color from the palette.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		// Apply toolbar and controls colors.
		if (primaryColor != -1) {
			// A primary color of -1 means there is no swatch color, and the controls' background
			// is left unchanged.
			toolbarColor = primaryColor;

			LinearLayout controlContainer = (LinearLayout)findViewById(R.id.music_controls);
			if (controlContainer != null) {
				controlContainer.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the saved file
	 * cannot be used. A maximum age of 0 rejects any saved file.
	 */
	private void startPlaylistLoad(long maxAgeMilliSecs) {
		// Start playlist manager, which will load the playlist.
		Intent intent = new Intent("com.cymelin.alghayte.Audio624352.PlaylistManager.action.LOAD", null, this, Audio624352_PlaylistManager.class);
		intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME", "Audio624352_playlist.json");
		intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

		startService(intent);
	}

	private void startPlaylistExpand() {
		// Start playlist manager, which will expand the playlist and save it.
		Intent intent = new Intent("com.cymelin.alghayte.Audio624352.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio624352_PlaylistManager.class);
		// The manager's current playlist is replaced with a freshly built list carrying the path
		// and the effective modes before the service starts. The resource ids in the extras supply
		// the tracks to expand.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio624352/playlist_1072162_841869_624352";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getEffectiveShuffleMode();
		playlistExpander.repeatMode = getEffectiveRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio624352_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILES_RES_ID", R.array.Audio624352_track_files);
		intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio624352_track_titles);
		intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio624352_track_descriptions);
		intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio624352_track_types);
		intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME", "Audio624352_playlist.json");
		// The manager saves the expanded list itself, which is why the EXPANDED branch of the
		// receiver does not save.
		intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Start refresh indicator if there is a refresh item.
		startRefreshProgress();
	}

	private void savePlaylistFile() {
		// Ask the playlist manager to save the current playlist.
		Intent intent = new Intent("com.cymelin.alghayte.Audio624352.PlaylistManager.action.SAVE", null, this, Audio624352_PlaylistManager.class);
		intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME", "Audio624352_playlist.json");
		// The manager reads the list to save from its static current playlist, so it must be set
		// before the service starts.
		Audio624352_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * startProgress is cleared even when there is no menu item, so a later onCreateOptionsMenu
	 * does not restart the indicator.
	 */
	private void stopRefreshProgress() {
		// If we don't have a reference to the refresh action,
		//  we can't wrap up the animation.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgress = false;
	}

	/**
	 * startRefreshProgress expands the refresh action view. A null refreshMenuItem means the menu
	 * has not been built, or refresh is not offered.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			// Start the refresh progress indicator.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		} else {
			// Not ready yet.  Set flag for onCreateOptionsMenu to
			//  start the progress when the action is actually created.
			startProgress = true;
		}
	}

	/**
	 * Determines if the device includes a phone.
	 *
	 * @return true if the device includes a phone or its type cannot be determined;
	 *         false, otherwise.
	 */
	private boolean hasTelephony() {
		// A missing TelephonyManager is treated as a phone, so the ringtone option is hidden only
		// when the device reports PHONE_TYPE_NONE.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean canWriteSettings() {
		// Below API 23 (M) writing system settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Writing system settings cannot be requested in a dialog, so the user is sent to the settings
	 * screen. Request code 50 brings them back to onActivityResult, which retries with the stored
	 * type and index.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		// Remember what was chosen.
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Yes, open the system settings page.
								Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								manageIntent.setData(Uri.parse("package:com.cymelin.alghayte"));
								startActivityForResult(manageIntent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// No, clear state.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// No, clear state.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		String eventName = "Audio";
		return eventName.toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio624352_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The parent check is delegated to the shared helper with the "material" key.
		return themeHelper.checkParentReachable(this, "material");
	}

	/**
	 * Binding completes asynchronously. This callback stores the service, redraws the controls,
	 * makes sure the service and this screen share a playlist, and runs any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service is taken from the binder's serviceReference, so a null get() leaves
			// audioService null. The code below checks for that before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			// Start blinking the time text if this playlist is paused.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Make sure the service has the most recent playlist.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list or an empty list receives ours. One already holding the
				// same playlist is adopted instead, so this screen and the service share a single
				// instance and its current index.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service needs the list.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setShouldResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;  // In case the lists are not the same instance.
					audioService.resumePosition = 0;
					audioService.setShouldResume(false);
					PlaylistAdapter currentAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (currentAdapter != null) {
						currentAdapter.setPlaylist(servicePlaylist);
					}
				}

				// Here the auto-play request runs unconditionally, unlike refreshList, which plays
				// only when the service is stopped or paused on another list.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					// Clear the request flag.
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Start the first track in the playlist.
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The icons are redrawn because the effective modes may now come from the service's
			// list.
			updateShuffleIcon(getEffectiveShuffleMode());
			updateRepeatIcon(getEffectiveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * The ServiceConnection to the audio cache service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// The cache service records live in "audio_cache.dat". mergeAndDelete folds this
		// activity's own cache file into it. Syncing starts only after that merge.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio624352_cache.dat");

			// A new sync task is started on every connection. onStop cancels the one in flight.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio624352.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheApi = null;
		}
	};

	@Override
	public void onPause() {
		super.onPause();

		// Save list position.
		saveListState();

		// retainingInstance is cleared here and set again only by
		// onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the list if needed.
		if (playlistExpandable) {
			// Save the playlist only if the playlist is not being
			// saved by the playlist manager service.
			if (!Audio624352_PlaylistManager.isBusySaving(this)) {
				savePlaylistFile();
			}
		}

		// The sync task is cancelled before the services are unbound, so it stops checking between
		// entries. onPostExecute also skips the redraw once the task is cancelled.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect the audio service.
		if (serviceBound || bindRequested) {
			// Both connections are unbound when either flag is set, because onStart binds them
			// together.
			unbindService(serviceConnection);
			unbindService(cacheServiceConnection);
			cacheBound = false;
			serviceBound = false;
			bindRequested = false;
		}

		if(audioServiceReceiver != null) {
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

		// Cached views are dropped and looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	// The activity is destroyed.
	@Override
	public void onDestroy() {
		// Cancel metadata task.
		if (currentTask != null) {
			// The metadata task is cancelled and its references cleared so no late result opens a
			// dialog on a destroyed activity.
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;

		// This activity is destroyed, so do not keep
		// a reference to its service.
		audioService = null;
		// The blink timer is stopped so its ticks stop touching views after destruction.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is read on each start.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Connect to the audio service.
		if (!serviceBound && !bindRequested) {
			// The audio service is bound with the START action and player type 0, and the cache
			// service is bound with a plain intent. BIND_AUTO_CREATE creates either service if it
			// is not running.
			bindRequested = true;

			Intent audioServiceIntent = new Intent("com.cymelin.alghayte.audio.action.START", null, Audio624352.this, AudioService.class);
			audioServiceIntent.putExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);
			bindService(audioServiceIntent, serviceConnection, BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, so onStart after onStop
		// registers again, but a repeated onStart does not register twice.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cymelin.alghayte.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.cymelin.alghayte.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.cymelin.alghayte.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.cymelin.alghayte.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.cymelin.alghayte.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Set up a listener for updates to the ringtone that may have been set.
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cymelin.alghayte.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.cymelin.alghayte.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Set up a listener for playlist manager updates.
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cymelin.alghayte.Audio624352.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.cymelin.alghayte.Audio624352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.cymelin.alghayte.Audio624352.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.cymelin.alghayte.Audio624352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.cymelin.alghayte.Audio624352.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// The controls are redrawn right away. If the service is not yet bound they show the
		// no_track state until onServiceConnected runs.
		updatePlaybackUi();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled, the share item is always shown as an action with the share
		// icon. Otherwise it is removed.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is captured only when a refresh is offered. startProgress replays a
		// refresh that started before the menu existed.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgress) {
				// A refresh was requested before the menu
				//  was constructed.  So start the refresh progress.
				startRefreshProgress();
			}
		} else {
			// Refresh isn't needed, so remove it.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The trailing false is passed through to the parent's own menu handling.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle mode.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				MenuItem modeItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		// Check the current repeat mode.
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				int modeId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem modeItem = subMenu.findItem(modeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// Called when an item on the options menu is selected.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not handled below, and the mode items that have no playlist, fall through to the
		// parent.
		boolean handled = false;

		int id = item.getItemId();

		switch (id) {
			case R.id.refresh:
				// Save list position.
				saveListState();

				// Always refresh the playlist when the user presses refresh.
				startPlaylistExpand();

				handled = true;

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.share:
				// Share text comes from the service's now-playing text when it has a track, with
				// the current item's URI appended for shareable links. It falls back to the
				// playlist's current item and finally to the app name.
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareableLink()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// This branch needs a valid current index, because getCurrentItem is built by
					// buildNowPlayingText.
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppNameUtils.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;  // Event was handled.
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;  // Event was handled.
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;  // Event was handled.
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;  // Event was handled.
				}
				break;

			// Stop is sent as a service intent and is marked handled even without a bound service.
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;  // Event was handled.
				break;

			// This item only shows a toast and does not scroll the list.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;  // Event was handled.
				break;

			default:
				break;
		}

		// If the event was not handled, allow parent to handle it.
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	// Handle activity results.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen the original choice is retried only if the
		// grant now holds and a type and index were stored. A refusal clears them.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// Clear state.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// Set the ringtone, notification or alarm sound using the selected entry from the list.
	private void setRingtone(int index, int ringtoneType) {
		// Check if external storage is mounted.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Setting a sound needs mounted external storage, a playlist and a valid index, in that
		// order. Each failure shows its own toast and returns.
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = !playlist.isValidIndex(index) ? null : playlist.getItem(index);
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		// Live streams are refused for every type, and the ringtone type is refused on devices
		// without telephony. Otherwise SetRingtoneService gets the item, the playlist folder and
		// the type.
		if (item.type.isLiveStream()) {
			// Error: Live streams cannot be used as alarm, notification sound, or ringtone.
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			// Error: Can't set ringtone on device without telephony.
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		} else {
			// Start the service to set it.
			Intent serviceIntent = new Intent(this, SetRingtoneService.class);
			serviceIntent.putExtra("com.cymelin.alghayte.SetRingtoneService.AUDIO_ITEM", item);
			serviceIntent.putExtra("com.cymelin.alghayte.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			serviceIntent.putExtra("com.cymelin.alghayte.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

			startService(serviceIntent);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The track index comes from pendingTrackIndex, set by setRingtoneWithPermission. A denial
		// simply falls through to the clearing below.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Set ringtone.
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Set notification sound.
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Set alarm sound.
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear state.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * pendingItem is stored only while a fetch is pending, so its absence on restore means no
	 * fetch.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view, so a restored dialog reopens at the
		// same point.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// The manager status is checked only for expandable lists.
		if (playlistExpandable) {
			AdManager.onActivityRestart();

			// An EXPANDED status triggers a new expand, and the method returns at once. A SAVED
			// status reloads the file with a one-day maximum age of 86,400,000 ms.
			PlaylistStatus status = Audio624352_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
				return;
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout adPanel = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adPanel);
	}

	// Called when an item on the context popup menu is selected.
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		// The item id holds the index of the selected track.
		int trackIndex = item.getItemId();
		// The menu item id is the track index and the group id picks the action, as set in
		// onCreateItemContextMenu. An id of -1 goes to the parent.
		if (trackIndex != -1) {
			handled = true; // Event handled.
			// Groups 1 to 3 set a sound, 4 shares, 6 shows track info, 11 downloads then plays, 12
			// downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 resets
			// progress and 19 deletes the cached file.
			int groupId = item.getGroupId();

			// For groups 1 to 3, the write-settings grant is checked first, and only then storage
			// permission through setRingtoneWithPermission.
			switch (groupId) {
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, trackIndex);
						} else {
							// Prompt the user to allow writing system settings.
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, trackIndex);
						} else {
							// Prompt the user to allow writing system settings.
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, trackIndex);
						} else {
							// Prompt the user to allow writing system settings.
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;

				case 4:
					if (shareEnabled) {
						shareAction(trackIndex);
					}
					break;

				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Download file, and when done, start playing it.
							int newRequestCode = IdGenerator.nextRequestCode();
							// The play intent is wrapped in a PendingIntent so the cache service
							// can start playback when the download ends. It carries the playlist
							// id, the manager prefix and a load intent so the service can reload
							// the list.
							String title = audioItem.title;
							Intent playIntent = new Intent("com.cymelin.alghayte.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.cymelin.alghayte.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.cymelin.alghayte.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.cymelin.alghayte.extra.PLAYLIST_MANAGER_PREFIX", Audio624352_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.cymelin.alghayte.extra.TITLE", title);
							}
							// Each PendingIntent gets its own request code from IdGenerator, so
							// the two are not matched with each other or with earlier ones.
							Intent loadIntent = Audio624352_PlaylistManager.createLoadIntent(this, "Audio624352_playlist.json");
							playIntent.putExtra("com.cymelin.alghayte.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.nextRequestCode(), loadIntent, 0));

							PendingIntent playPendingIntent = PendingIntent.getService(this, newRequestCode, playIntent, 0);
							if (playPendingIntent != null) {
								// The bound cache service is called directly. Without it, a
								// DOWNLOAD intent with the same pending play intent starts the
								// service.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
								} else {
									Intent cacheIntent = new Intent("com.cymelin.alghayte.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.cymelin.alghayte.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.cymelin.alghayte.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.cymelin.alghayte.extra.AUTOPLAY_INTENT", playPendingIntent);

									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// Group 12 downloads without playing, through the bound service or a DOWNLOAD
				// intent with AUTOPLAY false. It applies only to downloadable items that are not
				// live streams.
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Download file, but don't start playing when done.
							if (audioCacheService == null) {
								Intent cacheIntent = new Intent("com.cymelin.alghayte.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.cymelin.alghayte.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.cymelin.alghayte.extra.AUTOPLAY", false);

								startService(cacheIntent);
							} else {
								audioCacheService.downloadFile(audioItem.uri);
							}
						}
					}
					break;

				case 13:
					// Cancel existing download.
					cancelDownload(trackIndex);
					break;

				// Both group ids start playback of the chosen track the same way a row tap does.
				case 14:
				case 15:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause and stop are sent only when the service is on this playlist and the track
				// is its current one. Otherwise the item does nothing.
				case 16:
					// Is the current playlist playing this track?
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex)) {
						// Yes, pause the service.
						audioService.resumePosition = 0;
						audioService.setShouldResume(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;

				case 17:
					// Is the current playlist playing this track?
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex)) {
						// Yes, stop the service.
						audioService.resumePosition = 0;
						audioService.setShouldResume(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;

				// resetProgress rewinds the track if it is playing here, or else only clears its
				// cached progress.
				case 18:
					resetProgress(trackIndex);
					break;

				// Deleting goes through the bound service when available, or else through a DELETE
				// intent keyed by the item URI.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioCacheService == null) {
								Intent cacheIntent = new Intent("com.cymelin.alghayte.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.cymelin.alghayte.extra.FROM_URI", audioItem.uri);

								startService(cacheIntent);
							} else {
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
						}
					}
					break;

				// Only pendingItem is set here. onPrepareDialog for the progress dialog starts the
				// actual fetch.
				case 6:
					// Get track info.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							pendingItem = audioItem;
							showDialog(DIALOG_DOWNLOAD_TRACK_INFO);
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	// Create a context popup menu.
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		// Out-of-range indexes get no menu. An index with a null item still gets the sound and
		// share entries under a generic header, but no info entry.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is added only on devices with telephony, matching the check in
			// setRingtone.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onItemClick(int trackIndex) {
		// Negative indexes from the adapter are ignored.
		if (trackIndex < 0) {
			return;
		}

		// Start audio service.
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Called when the user clicks one of the music controls.
	 *
	 * @param v  The View that triggered the event.
	 */
	@Override
	public void onClick(View v) {
		// Each case uses this.playlist as it was when the click arrived.
		if (v != null) {
			Playlist playlist = this.playlist;

			int id = v.getId();
			// Play hands the service this playlist and starts it at the playlist's current index,
			// or at 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					// Make sure the service has the most recent playlist.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					if (playlist != null) {
						serviceIntent.putExtra("com.cymelin.alghayte.extra.TRACK_INDEX", playlist.getCurrentIndex());
					} else {
						serviceIntent.putExtra("com.cymelin.alghayte.extra.TRACK_INDEX", 0);
					}
					serviceIntent.putExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);

					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service only when it holds this playlist.
				// Otherwise just the local current index moves and the rows redraw, with no sound.
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
					if (currentAdapter != null) {
						currentAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
					if (currentAdapter != null) {
						currentAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, judged by the
				// effective mode, and shows a toast for the new state.
				if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For
				// example, from ALL_TRACKS one tap sets OFF and shows repeat_is_off.
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Dialog handlers.
	 */

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids other than the two track dialogs are handed to the parent.
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its text and scroll views.
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
				break;

			case DIALOG_DOWNLOAD_TRACK_INFO:
				// Cancelling the progress dialog cancels the running metadata task and removes the
				// dialog so the next request builds a fresh one.
				ProgressDialog infoDialog = new ProgressDialog(this);
				dialog = infoDialog;

				infoDialog.setMessage(getString(R.string.getting_track_info));
				infoDialog.setIndeterminate(true);

				infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;

							removeDialog(DIALOG_DOWNLOAD_TRACK_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// The dialog is filled only while showingTrackInfo holds. Each section's heading, line
			// and text are shown when its field is non-empty and hidden otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView viewText;
				final ScrollView scrollView;

				// Title
				viewText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (viewText != null) {
					String titleText;
					// An empty title is replaced by track_has_no_title, so the title area never
					// shows blank.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText = trackInfoTitle;
					} else {
						titleText = getString(R.string.track_has_no_title);
					}
					viewText.setText(titleText);
				}

				// Artist
				View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				viewText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (viewText != null) {
						viewText.setText(trackInfoArtist);
						viewText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (viewText != null) {
						viewText.setVisibility(View.GONE);
					}
				}

				// Album
				View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				viewText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeaderView != null) {
						albumHeaderView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (viewText != null) {
						viewText.setText(trackInfoAlbum);
						viewText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeaderView != null) {
						albumHeaderView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (viewText != null) {
						viewText.setVisibility(View.GONE);
					}
				}

				// Year
				View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				viewText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeaderView != null) {
						yearHeaderView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (viewText != null) {
						viewText.setText(trackInfoYear);
						viewText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeaderView != null) {
						yearHeaderView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (viewText != null) {
						viewText.setVisibility(View.GONE);
					}
				}

				// Shoutcast status
				View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				viewText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeaderView != null) {
						shoutcastHeaderView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (viewText != null) {
						viewText.setText(trackInfoShoutcast);
						viewText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeaderView != null) {
						shoutcastHeaderView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (viewText != null) {
						viewText.setVisibility(View.GONE);
					}
				}

				// Description
				View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				viewText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeaderView != null) {
						descriptionHeaderView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (viewText != null) {
						viewText.setText(trackInfoDescription);
						viewText.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable, after layout,
						// so the description is tall enough to scroll to it.
						scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the saved scroll position.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeaderView != null) {
						descriptionHeaderView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (viewText != null) {
						viewText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_DOWNLOAD_TRACK_INFO) {
			// Live streams fetch metadata from their URL unless it equals lastBadUrl. Other items
			// read their tags from an asset or from the URL.
			final AudioItem item = pendingItem;
			// A null pendingItem closes the progress dialog right away through the handler.
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Check whether the stream's status page needs to be downloaded.
					if (isNewBadUrl(item.uri)) {
						// Keep a reference to the item while the task executes.
						pendingItem = item;
						// The live-stream fetch reports through Audio624352LoadListener, which is
						// given the item. Its URI is passed as the task's argument.
						MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new Audio624352LoadListener(this, item));
						currentTask = metadataFetchTask;
						metadataFetchTask.execute(item.uri);
					} else {
						showTrackInfo(item, LoadResult.empty());
					}
				} else {
					// Keep a reference to the item while the task executes.
					pendingItem = item;
					TrackInfoListener infoHandler = new Audio624352TrackInfoListener(this, item);

					// Asset items are opened from the assets, prefixed with the playlist folder
					// when it is set. Remote items are read from their URI.
					if (item.isAsset()) {
						final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(infoHandler);
						currentTask = assetMetadataTask;
						try {
							String url = item.uri;
							String folderName = playlist != null ? playlist.folder : null;
							// With folder "music" and item "a.mp3", the asset opened is
							// "music/a.mp3".
							if (folderName != null && !"".equals(folderName)) {
								url = folderName + "/" + url;
							}
							AssetFileDescriptor fd = getAssets().openFd(url);
							assetMetadataTask.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							// If the asset cannot be opened, the task references are cleared and
							// the progress dialog is removed. No info dialog is shown.
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_DOWNLOAD_TRACK_INFO);
									}
								});
							}
						}
					} else {
						RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(infoHandler);
						currentTask = remoteMetadataTask;
						remoteMetadataTask.execute(item.uri);
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					public void run() {
						removeDialog(DIALOG_DOWNLOAD_TRACK_INFO);
					}
				});
			}
		}
	}

}
