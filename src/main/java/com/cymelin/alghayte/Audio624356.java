/*
 * Shows one bundled playlist in a RecyclerView with play, pause, seek, shuffle and repeat
 * controls, all driven by a bound AudioService. The list comes from Audio624356_PlaylistManager,
 * through a static handoff announced by local broadcasts, or is built directly from resource
 * arrays when it cannot be expanded. onStart binds the audio and cache services and registers
 * three receivers, and onStop undoes both; service broadcasts update the controls only while the
 * service plays this list. Row context menus set sounds through a settings-then-storage permission
 * chain, share tracks, manage downloads, and fetch track info behind a progress dialog.
 */
package com.cymelin.alghayte;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own button, row-click and row context menu listener. refreshList passes this
 * to PlaylistAdapter for all three roles, and onCreate registers it on the six control buttons.
 */
public class Audio624356 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	/**
	 * Dialog ids for showDialog/removeDialog. REQUEST_WRITE_SETTINGS comes back through
	 * onActivityResult, so it never meets the permission request codes 1 to 3, which come back
	 * through onRequestPermissionsResult.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Nothing shown here reads this flag.
	 */
	private static boolean sEnabled = true;
	/**
	 * Static, so every instance shares one helper. isParentReachable asks it whether any class
	 * named by getParentClassNamesArray resolves, and AndromoActivity.onCreate uses that answer
	 * for the Up arrow.
	 */
	private static final AndromoActivity.ParentHelper andromoHelper = new AndromoActivity.ParentHelper();
	/**
	 * LocalBroadcastManager delivers only broadcasts sent through it inside this process. onStart
	 * registers the audio, ringtone and playlist manager receivers with it, and onStop unregisters
	 * them.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * -1 means no value yet. onCreate then fills it from AppNameUtils.getAppNameResId, and the
	 * share text passes it to AppNameUtils.getAppName.
	 */
	int appNameResId = -1;
	/**
	 * The last swatch background colour. onToolbarSwatchReady writes it only for a value other
	 * than -1, and then paints the music_controls layout with it.
	 */
	private int toolbarColor;
	/**
	 * The six trackInfo text fields hold what the track info dialog shows. showTrackInfo writes
	 * them, onPrepareDialog reads them and hides any section whose text is null or empty, and
	 * onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	/**
	 * The last stream URL kept for track info. A live stream whose URL equals it skips the network
	 * lookup and shows an empty result. It is saved under the key "LastBad7Html" and restored in
	 * onCreate.
	 */
	volatile String lastBadUrl;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the track info dialog. It is saved while the dialog shows and reapplied
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Set in onCreate before any other use. Several methods call getAdapter on it without a null
	 * check, among them the STATE_CHANGED handler, playTrack and updateSeekBar, so it has to stay
	 * assigned for the activity's whole life.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True while the track info dialog is meant to be up. It is set just before
	 * showDialog(DIALOG_TRACK_INFO) and cleared by the dialog's OK button or by cancel.
	 * onPrepareDialog fills the view only while it is true, and onSaveInstanceState records the
	 * scroll offset only then.
	 */
	boolean showingTrackInfo;

	/**
	 * The item whose info is being fetched. Context menu group 6 sets it before
	 * showDialog(DIALOG_PROGRESS), because onPrepareDialog starts the lookup from it.
	 * showTrackInfo, a failed asset open and a cancelled progress dialog clear it, and while it is
	 * set onSaveInstanceState writes it as GettingTrackInfo.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup: an AssetMetadataTask, RemoteMetadataTask or MetadataFetchTask depending
	 * on the item. Cancelling the progress dialog or destroying the activity calls cancel(true) on
	 * it and drops it.
	 */
	MetadataTask infoTask;

	/**
	 * A copy of the text last put in the title view. It is compared with the no_track string to
	 * decide whether a Stopped state or new text should blank the title, and it is saved as
	 * StatusText.
	 */
	private String statusText;
	/**
	 * A new task is made on each cache service connection and executed at once. onStop cancels it
	 * and drops the reference, and onPostExecute skips the redraw for a cancelled task.
	 */
	private CacheUpdateTask cacheTask;

	/**
	 * Null until onCreateOptionsMenu runs, and also when needRefreshAction is false and the item
	 * was removed. startRefreshAnimation and stopRefreshAnimation check it first.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation is asked for before the options menu exists.
	 * onCreateOptionsMenu starts the animation once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * serviceBinding is true while a bind request is pending, and serviceBound once connected.
	 * onStart checks both so it never binds twice.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;
	/**
	 * Set by the cache service connection, and cleared on its disconnect and in onStop.
	 */
	private boolean cacheBound;
	/**
	 * Set when the activity is kept across a configuration change, and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it from
	 * playlistExpandable on a fresh start, and it is saved as NeedRefreshAction so a recreated
	 * screen keeps the same menu.
	 */
	private boolean needRefreshAction;
	/**
	 * True when Playlist.isExpandable accepts this screen's track type and file arrays. It selects
	 * the manager path: onCreate loads through the manager, onRestart reloads or re-expands, and
	 * onStop saves. When it is false, onCreate builds the list itself and the manager is not used.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track (index 0) starts once both the playlist and the service are
	 * ready. It is cleared as soon as it is used.
	 */
	private boolean pendingAutoPlay;
	/**
	 * These four flags and shareMenuVisible are assigned only here. They decide which entries
	 * onCreateItemContextMenu adds and whether onContextItemSelected acts on groups 1 to 4.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set from the binder in onServiceConnected and set back to null only in onDestroy. Code that
	 * talks to the service checks it for null first, and progressUpdater stops rescheduling once
	 * it is null.
	 */
	private AudioService audioService;
	/**
	 * When this is null, downloads and deletes fall back to intents started on AudioCacheService.
	 * Cancelling a download and the cache update pass need the bound service.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered. onStart creates
	 * and registers it, and onStop unregisters it and sets it to null, so repeated starts never
	 * register twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioCacheApi pendingLoader;
	/**
	 * Holds the context menu group of a pending ringtone request: 1 ringtone, 2 notification, 3
	 * alarm. That value is also the permission request code. -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the track index of the pending ringtone request. -1 means nothing is pending. Both
	 * fields are always set and cleared together.
	 */
	private int pendingTrackIndex = -1;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the thread that built it. showTrackInfo and
	 * onPrepareDialog use it to run dialog and toast work later, outside the code that called
	 * them.
	 */
	private final Handler handler = new Handler();

	/**
	 * The list on screen, null until a load or build finishes. The manager's list replaces it on
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED. onServiceConnected swaps in the service's own object
	 * when both describe the same playlist, so the screen and the service then share one current
	 * index.
	 */
	private Playlist playlist;
	/**
	 * Track index from the launch intent extra "AutoPlayTrack". -1 means none. It is used once, by
	 * onServiceConnected or refreshList, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * ARGB white with alpha 0xdf, that is 223/255, about 87% opaque. applyThemeColors replaces it
	 * from the toolbar theme or swatch.
	 */
	private int primaryColor = 0xdfffffff;
	/**
	 * A dimmer form of primaryColor for inactive mode indicators. applyThemeColors sets it equal
	 * to primaryColor and dims it only when the toolbar theme attribute exists; without that
	 * attribute, active and inactive indicators look the same.
	 */
	private int secondaryColor = 0xdfffffff;
	/**
	 * Read once in onCreate from the default display.
	 */
	private int displayRotation = -1;
	private Toast toast = null;
	/**
	 * Views are looked up lazily by the setters. onStop clears titleView and seekBar, and
	 * playTrack clears titleView, so the next use finds the current view.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Inflated once in onCreateDialog for DIALOG_TRACK_INFO and null before that. onPrepareDialog
	 * fills it, and onSaveInstanceState reads its scroll view.
	 */
	private View trackInfoView;
	/**
	 * Each tick flips the current time text between visible and invisible. The blinker is started
	 * while playback is paused and stopped by stopBlinking.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types are accepted, and any other value throws. Callers pass
	 * one of those constants, never the menu group numbers 1 to 3.
	 */
	private String getTypeLabel(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * A null URL never counts as new, so it never triggers a lookup.
	 */
	private boolean isNewBadUrl(String url) {
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * This may be called from the lookup task's callback. The dialog work is therefore posted to
	 * handler, which belongs to the thread that built the activity. infoTask and trackInfoItem are
	 * cleared at once so onSaveInstanceState stops saving a pending lookup.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		infoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			// The runnable captures item and result as final locals, so the dialog describes the
			// item the lookup began for even if trackInfoItem changes before it runs.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					// This compares by reference. A result counts as empty only when it is the
					// very object that LoadResult.empty() returns.
					if ((result != null) && (result != LoadResult.empty())) {
						String separator = System.getProperty("line.separator");
						// A song title comes after a blank line: "Station", separator, separator,
						// "Song". With no song title, only the item title shows.
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + result.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// A non-zero status reads as online.
						String status = (result.streamStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						// metadata_current_listeners takes two numbers, the current and the unique
						// listeners; peak, max and bitrate each fill a one-number string.
						String listeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						String peak = getString(R.string.metadata_peak_listeners, result.peakListeners);
						String max = getString(R.string.metadata_max_listeners, result.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
						// Five lines joined with the platform line separator: status, listeners,
						// peak, max and bitrate.
						trackInfoShoutcast = status + separator + listeners + separator + peak + separator + max + separator + bitrate;
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// A stream result has no artist, album or year. Clearing them keeps values
					// from an earlier dialog from showing again.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Set before showDialog so onPrepareDialog fills the view.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * The service's current track is copied into destination when both describe the same playlist
	 * but are different objects. destination is then handed to the service. If the two are
	 * different playlists, the method returns before setPlaylist, and the service keeps playing
	 * its own list.
	 */
	private void syncPlaylistFromService(Playlist destination) {
		if ((audioService != null) && (destination != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// If the service already holds the same object as playlist, there is no index to
				// copy, and only the player state is carried over.
				if (servicePlaylist != playlist) {
					if (servicePlaylist.isSamePlaylist(destination) != true) {
						return;
					}

					// The service's index is used only when the item at that index is the one the
					// service is actually playing.
					int trackIndex = servicePlaylist.getCurrentIndex();
					AudioItem serviceItem = null;
					boolean match = false;

					// -1 means the service list has no current index. match then stays false, and
					// the service's current item is looked for in destination below.
					if (trackIndex != -1) {
						serviceItem = servicePlaylist.getItem(trackIndex);
						match = AudioItem.areSame(serviceItem, audioService.getCurrentItem());
					}

					// Example: the service list's index is 2, but the service plays item X, which
					// sits at index 5 in destination. match is false, indexOf finds 5, and
					// destination's current index becomes 5.
					if (match != true) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							// Look up by item first, then by URI. The URI lookup covers a reloaded
							// playlist whose item objects differ but point to the same source.
							trackIndex = destination.indexOf(audioItem);
							if (trackIndex == -1) {
								trackIndex = destination.indexOfUri(audioItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}

					// An index of -1 or one out of range leaves destination's current index
					// unchanged.
					if (destination.isValidIndex(trackIndex) == true) {
						destination.setCurrentIndex(trackIndex);
					}
				}

				// The player state is copied in every case that reaches here, including when the
				// service already holds this screen's playlist object and when no index could be
				// matched.
				destination.playerState = audioService.getState();
			}

			audioService.setPlaylist(destination);
			// The resume position restarts whenever the service gets a new playlist. The same reset
			// follows every setPlaylist call in this class.
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Shuffle on is tinted primaryColor. Off, or any other mode, is tinted the dimmer
	 * secondaryColor with the plain shuffle icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					// SHUFFLE only changes the tint and keeps whatever drawable the button already
					// shows.
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode goes to both this screen's playlist and the service's playlist, so the list shown
	 * and the playback order stay in step.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageToShow) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Choosing SHUFFLE always reshuffles the local list, even if it was already shuffled.
			// SEQUENTIAL only changes the mode field and leaves the current order.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			// The service's list gets the mode field even when it is a different object from the
			// local list.
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service playlist is reshuffled only when there is no local playlist or
				// hasSameOrder reports a different order. This avoids a second shuffle of a
				// list that already matches.
				if ((playlist == null) || (servicePlaylist.hasSameOrder(playlist) != true)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// The mode goes into the fixed-name preferences file, which getShuffleMode reads first on
		// every later check and start.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name and read back with valueOf. Renaming a ShuffleMode
				// constant makes loadShuffleMode throw IllegalArgumentException for a value stored
				// earlier.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode right after this sees the new
				// value.
				editor.commit();
			}
		}

		// A null or empty message updates silently. The options menu path passes null.
		if ((messageToShow != null) && (messageToShow.length() > 0)) {
			showToast(messageToShow);
		}
	}

	/**
	 * Only ONE_TRACK uses the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted primaryColor to
	 * show an active mode, and OFF and any other value get the plain icon in secondaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (repeatMode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same pattern as setShuffleMode. The service, the local playlist, the indicator and the
	 * stored "REPEAT_MODE" are all updated, so all four agree.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageToShow) {
		if (audioService != null) {
			// Unlike shuffle, the service gets the mode through its setRepeatMode method rather
			// than through a field on its playlist.
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((messageToShow != null) && (messageToShow.length() > 0)) {
			showToast(messageToShow);
		}
	}

	/**
	 * WRITE_SETTINGS is checked at run time only from API 23 (M). Earlier versions grant it at
	 * install, so this returns true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * The same click listener serves both buttons and tells them apart by which. The cancel
	 * listener covers back or an outside tap. Every path that does not go on must reset the
	 * pending request.
	 */
	private void showConfirmDialog(String messageText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Built with the support-library AlertDialog and shown at once. No reference to it is
		// kept, so only the user's answer or cancel closes it.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * requestCode is the menu group 1, 2 or 3, not a RingtoneManager constant. It is also used as
	 * the permission request code, so onRequestPermissionsResult can tell which sound to set.
	 * trackIndex is kept in pendingTrackIndex until the result arrives.
	 */
	private void checkStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// When permission is missing, the request is only started here. The ringtone is set later
		// in onRequestPermissionsResult, with the track index stored above.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// We don't have the WRITE_EXTERNAL_STORAGE permission.  Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user, then request the permission when the user
				// acknowledges the request for permission.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The positive answer asks for permission with pendingRequestCode, which
						// holds the same group number as requestCode.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Show request dialog
								ActivityCompat.requestPermissions(Audio624356.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// Cancel selected, where the ringtone should not be set.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							default:
								// Cancelled, where the ringtone should not be set.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelled, where the ringtone should not be set
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else {
			// Permission was previously granted
			// Continue setting the ringtone
			switch (requestCode) {
				// This explicit mapping is needed because the group numbers are not the
				// RingtoneManager values. Group 3 maps to TYPE_ALARM, which is 4.
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// The request finished in this call, so nothing is left pending.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * pendingRequestCode and pendingTrackIndex stay set while the system settings screen is
	 * open. onActivityResult uses them to go on with the storage permission step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// This settings screen lets the user grant WRITE_SETTINGS to the package
						// named in the data URI.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package in this URI must match the application id, or the settings
						// screen shows another app or none.
						intent.setData(Uri.parse("package:com.cymelin.alghayte"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// Cancel selected, where the ringtone should not be set.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;

					default:
						// Cancelled, where the ringtone should not be set.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelled, where the ringtone should not be set.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no cellular service. If TelephonyManager is unavailable, the
	 * device is assumed to have service.
	 */
	private boolean hasCellularService() {
		TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tManager != null) {
			switch (tManager.getPhoneType()) {
				case TelephonyManager.PHONE_TYPE_NONE:
					return false;

				default:
					return true;
			}
		}

		return true;
	}

	/**
	 * Only MEDIA_MOUNTED counts. MEDIA_MOUNTED_READ_ONLY and every other state return false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Requires a bound cache service and a non-empty path. Otherwise it is false without touching
	 * the file system.
	 */
	private boolean isCachedFileAvailable(String path) {
		// The name is resolved relative to the cache service's directory: a fileName of t1.mp3 is
		// checked as t1.mp3 inside getCacheDirectory().
		return (audioCacheService != null) && (path != null) && (path.length() > 0)
			&& new File(audioCacheService.getCacheDirectory(), path).exists();
	}

	/**
	 * Checks run in this order: external storage, playlist, valid index, not a live stream, phone
	 * capability. Each failure shows a toast. An invalid index or a null item reaches the final
	 * "could not get selected item" toast.
	 */
	private void setAsRingtone(int sourceTrackIndex, int ringtoneType) {
		if (isExternalStorageMounted() == true) {
			if (playlist != null) {
				AudioItem item = null;

				// An out-of-range index leaves item null, which falls through to the
				// could-not-get-item toast at the end of this branch.
				if (playlist.isValidIndex(sourceTrackIndex) == true) {
					item = playlist.getItem(sourceTrackIndex);
				}

				if (item != null) {
					// Live streams are refused with a toast that names the sound type through
					// getTypeLabel.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
						return;
					}
					else {
						// A phone radio is needed only for the ringtone type. Notification and
						// alarm sounds can be set on any device.
						if (hasCellularService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
							// The copy and assignment run in SetRingtoneService. The outcome comes
							// back as a local broadcast to SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							// The item, the playlist's folder and the sound type travel as extras.
							// The type is already the RingtoneManager constant, mapped from the
							// menu group by the caller.
							intent.putExtra("com.cymelin.alghayte.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.cymelin.alghayte.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.cymelin.alghayte.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
							return;
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			// Reached only when the playlist exists but the index was invalid or the slot held a
			// null item.
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * One Toast is reused, so quick successive messages replace the text instead of queuing. Empty
	 * or null messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTrackTitle(String text) {
		// statusText mirrors the title so it survives in the saved state and can be compared with
		// the no_track placeholder.
		statusText = text;
		// The view is found on first use and then cached. When the layout has no track_title, the
		// text is still kept in statusText.
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		// The same lazy lookup as for the title. The blinker and stopBlinking also use
		// currentTimeView, so they act on it only after one of the setters has found it.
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

	/**
	 * The time text is forced visible after stopping, so it cannot stay hidden halfway through a
	 * blink.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * toolbarIconColor -1 means no swatch color. The primary color then comes from the toolbar
	 * theme, if the attribute exists.
	 */
	private void applyThemeColors(int toolbarIconColor) {
		if (toolbarIconColor == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			primaryColor = toolbarIconColor;
		}

		// The secondary color starts equal to primary and is dimmed only when the toolbar theme
		// attribute is present.
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		// Play, pause, previous, next, the title and both time texts take primaryColor.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start dimmed. updateShuffleIndicator and updateRepeatIndicator
		// highlight them when a mode is active.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Results are not shown to the user
			if (!"com.cymelin.alghayte.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.cymelin.alghayte.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates playback controls from the service's local broadcasts. Registered in onStart and
	 * unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * LocalBroadcastManager delivers on the main thread, so this method can change views
		 * directly.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Broadcasts are ignored unless the service plays this screen's playlist. Another
			// playlist's progress must not drive these controls.
			if (!isPlayingCurrentPlaylist()) {
				// Not playing the current playlist
				return;
			}

			if ("com.cymelin.alghayte.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.cymelin.alghayte.extra.STATE");
				intent.getIntExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);
				// valueOf throws if the extra is null or not a PlaybackState name. Senders must
				// put a constant name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					case Playing:
						// updateSeekBar resets the bar's maximum for the track and refreshes both
						// times. While the service is playing, it also starts the one-second
						// progress updates.
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// While preparing, the new title shows and progress resets to 0:00 before the
					// duration is known.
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

					case Paused:
						// Paused shows the play button and starts the blinking time text. Playing,
						// Preparing and Stopped call stopBlinking, which leaves the text visible.
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					case Stopped:
						// seekBar can be null after onStop cleared it, so it is looked up again.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped player clears the title unless the no_track placeholder is
						// already shown.
						if ((statusText != null) && !(statusText).equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// Rows are redrawn so each one reflects the new state. recyclerView is set in
				// onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.cymelin.alghayte.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the units of the duration given to setMax in
					// updateSeekBar. The update is dropped while seekBar is null, from onStop
					// until the next updateSeekBar.
					int seekPosition = intent.getIntExtra("com.cymelin.alghayte.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.cymelin.alghayte.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.cymelin.alghayte.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no_track placeholder. While stopped, any other text is
				// blanked unless the placeholder is already shown.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
					if ((statusText != null) && !(statusText).equals(getString(R.string.no_track))) {
						text = "";
					}
				}

				setTrackTitle(text);
			}
			else if ("com.cymelin.alghayte.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do on a track change
			}
			else if ("com.cymelin.alghayte.broadcast.ERROR".equals(action)) {
				// A null message leaves the title alone. Otherwise the error replaces the title
				// and is kept in statusText. updateSeekBar overwrites it only once titleView has
				// been cleared, as playTrack and onStop do.
				String message = intent.getStringExtra("com.cymelin.alghayte.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * True only when the service is bound and is playing the same playlist as this screen. Most
	 * control updates depend on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Brings each track's cache entry in line with the network and playback state, then reports
	 * whether anything changed. The activity field must be set before execute. Cancellation is
	 * checked once per track.
	 */
	final class CacheUpdateTask extends AsyncTask<Object, Object, Object> {
		Audio624356 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			// The playlist and the cache service are checked once here, and a false result means
			// nothing needs redrawing.
			final Playlist playlist = activity.playlist;
			boolean changed = false;

			if ((playlist == null) || (activity.audioCacheService == null)) {
				return changed;
			}

			// Both network rules are read once per pass. cacheAllowed decides whether a saved or
			// downloaded file still counts, and downloadAllowed decides whether queued downloads
			// start.
			final boolean cacheAllowed = NetworkUtils.isCacheAllowed();
			final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
			String path;
			final int count;
			AudioItem item;
			int i;
			boolean canceled = isCancelled();

			if (activity.audioService != null) {
				// This is computed once per pass. If the service switches lists during the pass,
				// the change is only seen on the next pass.
				boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				boolean isCurrentItem;
				CacheItem cacheItem;

				final AudioItem currentItem;
				if (isCurrentPlaylist) {
					currentItem = activity.audioService.getCurrentItem();
				}
				else {
					// While another playlist plays, no track here is treated as playing. isCurrentItem
					// is also checked together with isCurrentPlaylist below.
					currentItem = AudioItem.empty();
				}

				count = activity.playlist.size();
				i = 0;
				while ((i < count) && (canceled != true)) {
					item = activity.playlist.getItem(i);

					if (item != null) {
						path = item.uri;
						isCurrentItem = item.isSameAs(currentItem);

						if (activity.audioCacheService.isAvailable(path)) {
							// Track is in the cache
							cacheItem = activity.audioCacheService.getItem(path);
							// A saved entry stays saved only while the cache directory exists and its
							// file is present.
							if (cacheItem.saved) {
								// Track is saved, check if the cached file can still be used
								if (!cacheAllowed || !activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(path, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
									// Cached file is available, mark the item saved.
									activity.audioCacheService.setItemFlag(path, true);
								}
								else {
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							// Queued downloads start only on a connected, unmetered network, and
							// never for live streams.
							if (downloadAllowed && (cacheItem.state == CacheItem.CacheState.QUEUED)) {
								// Queued item should be downloaded, unless it's a live stream
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									// downloadFile is asked again on every pass while the entry
									// stays QUEUED and downloads are allowed.
									activity.audioCacheService.downloadFile(item.uri);
								}
							}
							else if ((cacheItem.state == CacheItem.CacheState.PLAYING) ||
								(cacheItem.state == CacheItem.CacheState.STREAMING)) {
								// A PLAYING or STREAMING mark left on a track that is no longer
								// current becomes STOPPED.
								if (!isCurrentPlaylist || !isCurrentItem) {
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current track's state is written last, so it overrides any change
						// made above in this pass.
						if (isCurrentPlaylist && isCurrentItem) {
							// isStreaming picks STREAMING over PLAYING. A current track that is
							// neither playing nor paused keeps the state the earlier steps left.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
								}
								else {
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}

					// Cancellation is seen only between tracks, so a cancel from onStop lets the
					// current track's updates finish first.
					canceled = isCancelled();
					i++;
				}
			}
			else {
				// Without the audio service, only saved and downloaded entries are reconciled. No
				// queued download starts, and no playing or streaming mark is changed.
				count = activity.playlist.size();
				i = 0;

				while ((i < count) && (canceled != true)) {
					item = activity.playlist.getItem(i);

					if (item != null) {
						path = item.uri;

						if (activity.audioCacheService.isAvailable(path)) {
							// Track is in the cache
							CacheItem cacheItem = activity.audioCacheService.getItem(path);
							if (cacheItem.saved) {
								// Track is saved
								if (!cacheAllowed || !activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(path, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Cache item is a download
								if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
									// Cached file is available, mark the item saved.
									activity.audioCacheService.setItemFlag(path, true);
								}
								else {
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}

					canceled = isCancelled();
					i++;
				}
			}

			return changed;
		}

		/**
		 * A cancelled pass does no redraw, and the cache changes it already made stay in place.
		 */
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so this cast holds.
			final Boolean changed = (Boolean)result;

			if (!isCancelled()) {
				// Only a pass that changed something redraws, and then it redraws every row, since
				// the pass does not record which tracks changed.
				if (changed && (activity.recyclerView != null)) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The cache service arrives through a weak-style reference on the binder. It is given a shared
	 * cache file and a per-screen cache file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// Both file calls run before the task starts, so the update pass reads the cache after
			// the per-screen file has been handled.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio624356_cache.dat");

			cacheTask = new CacheUpdateTask();
			cacheTask.activity = Audio624356.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// A pending loader is dropped when the cache service goes away.
			pendingLoader = null;
		}
	};
	/**
	 * On connect, the seek bar and blink state are refreshed first. Then this screen's playlist
	 * and the service's playlist are reconciled, and any pending auto play runs.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// serviceReference.get() can give null. The later steps check audioService, so a null
			// value leaves the controls in their no_track state.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			// A paused service playing this list restarts the blink here, so the controls show the
			// paused state just as a Paused broadcast would.
			if ((audioService != null) && isPlayingCurrentPlaylist() &&
				(audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Make sure we're using the playlist that is currently being played
			if ((playlist != null) && (audioService != null)) {
				Playlist nowPlaying = audioService.getPlaylist();
				// A service already playing a different, non-empty list keeps that list. This
				// screen's list then stays separate, and updateSeekBar above has left the controls
				// in the no_track state.
				if ((nowPlaying != null) && (nowPlaying.size() != 0)) {
					// When the service already plays this playlist, its object is adopted so the
					// list and the service share one track state.
					if (playlist.isSamePlaylist(nowPlaying) == true) {
						playlist = nowPlaying;
						audioService.resumePosition = 0;
						// shouldResume is turned off whenever this screen hands its list to the
						// service or adopts the service's list, as playTrack also does.
						audioService.setShouldResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(nowPlaying);
						}
					}
				}
				else {
					// A service with no playlist or an empty one gets this screen's playlist,
					// without starting playback.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setShouldResume(false);
				}

				// A track from the launch intent wins over pendingAutoPlay. Both are cleared so
				// auto play runs only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// The indicators show the modes stored in preferences, which getShuffleMode and
			// getRepeatMode prefer over the service's own modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private void restoreListPosition() {
		// getPreferences is the activity's own file, separate from getPrefs. "listIndex" is kept
		// there.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// With no saved value, the list scrolls to the top.
			int scrollTop = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollTop);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first completely visible row is stored, so a row only partly scrolled into view
			// at the top is not the one restored.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) is stored as 0, so restoring never scrolls to -1.
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						// The player state and current index go into the same per-activity file as
						// the list position, in one commit.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The refresh item exists only after onCreateOptionsMenu. Until then the request is remembered
	 * in startProgressWhenReady.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			// MenuItemCompat expands the refresh item's action view. The flag is cleared because
			// the request has now been carried out.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even when there is no menu item, so a menu built later does not start the
		// animation again.
		startProgressWhenReady = false;
	}

	private SharedPreferences getPrefs() {
		// A fixed file name, unlike getPreferences, which is keyed by activity class. The stored
		// shuffle and repeat modes live here.
		return getSharedPreferences("com.cymelin.alghayte.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * valueOf throws if a stored name no longer matches a constant. A missing key gives
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		// loadShuffleMode returns null only when no SharedPreferences object is available.
		// Otherwise the stored or default name always wins over these fallbacks.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				return Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * The same rules as loadShuffleMode apply: a missing key gives OFF, and a stored name that is
	 * no longer a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode =
				Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return repeatMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		// As with shuffle, these fallbacks apply only when no SharedPreferences object is
		// available. Otherwise a missing key gives OFF.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				return Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible. Pause shows only when the argument is true and
		// the service plays this playlist.
		boolean isPlaying = (playing && isPlayingCurrentPlaylist());

		// Looked up lazily like the text views. When one button is missing, only the other is
		// changed.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs about every 1000 ms while the service is playing, and stops rescheduling itself once
	 * playback stops. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				// The position goes straight into setProgress, so it must share units with
				// getDuration, which set the maximum.
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * With this playlist playing, the bar is enabled, its maximum is set to the duration and it
	 * tracks the position. Otherwise everything resets to the no_track state.
	 */
	private void updateSeekBar() {
		// Looked up again on every call, which also restores the field after onStop cleared it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The maximum is the track's duration in the units getPosition uses, so
					// progress maps directly onto the track.
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when none is set or the placeholder shows, so an
					// error message already shown is kept.
					if ((titleView == null) || (statusText == null) || (statusText).equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String time;
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						time = "0:00";
					}

					setCurrentTimeText(time);

					// The duration reuses the position variable. A duration of -1 shows 0:00 as
					// the total.
					position = audioService.getDuration();
					if (position != -1) {
						time = TimeFormatter.format(position);
					}
					else {
						time = "0:00";
					}

					setTotalTimeText(time);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					// With no track, the bar stays enabled at 0, and the title and time texts keep
					// whatever they showed before.
					seekBar.setProgress(0);
				}

				// A new listener replaces the previous one on every call. It reads audioService
				// and runs the playlist check at drag time, not when it was set.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek. setProgress calls from this class report fromUser
						// false, so they never loop back into seekTo.
						if (fromUser) {
							if (audioService != null) {
								// When the service is playing another list, a drag only moves the
								// time text and the service position stays as it is.
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				// audioService is non-null in this branch, so play and pause follow the service's
				// isPlaying.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// When this list is not playing, the bar is disabled and everything returns to the
				// no_track state, including a title that showed an error.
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
	 * rowIndex is both the adapter position and the playlist index. The service gets the playlist
	 * first, then a play intent carrying the index.
	 */
	private void playTrack(int rowIndex) {
		if (playlist != null) {
			// The index is set on the local list before the item check, so the selection moves
			// even when the adapter has no item for it.
			playlist.setCurrentIndex(rowIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The adapter supplies the item. A null adapter or item ends the method with no service
		// call.
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(rowIndex) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setShouldResume(false);
				// The play action comes from the service itself. The intent targets the service's
				// runtime class, with TRACK_INDEX set to the row.
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio624356.this, audioService.getClass());
				intent.putExtra("com.cymelin.alghayte.extra.TRACK_INDEX", rowIndex);
				startService(intent);

				// Cleared so the next title update looks the view up again.
				titleView = null; // In case it's no longer valid
				// If not yet bound, the play intent is also used to bind. onServiceConnected then
				// runs updateSeekBar.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	@Override
	public void onItemClick(int trackIndex) {
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (trackIndex < 0) {
			return;
		}

		playTrack(trackIndex);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		// The group id carries the action and the item id carries the track index.
		// onContextItemSelected decodes both.
		if (playlist != null) {
			// A null playlist or an invalid index adds no entries and sets no header.
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					// Track info, group 6, is offered only for a non-null item, while the other
					// entries depend only on their flags.
					menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry is offered only on devices with a phone radio, matching the
				// check in setAsRingtone.
				if (ringtoneEnabled && hasCellularService()) {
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The trackIndex is returned to us in the item's ItemId
		// The requested action is stored in the group ID
		Intent intent;
		boolean trackEvent = false;
		// Example: choosing the notification entry on row 7 arrives with group 2 and item id 7, so
		// case 2 runs with trackIndex 7.
		int trackIndex = item.getItemId();

		// An item id of -1 carries no track, so the item is passed to the base class.
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
				// Each sound-type group first checks WRITE_SETTINGS. Groups 1, 2 and 3 become
				// RingtoneManager types only later, in checkStoragePermission or
				// onRequestPermissionsResult.
				if (ringtoneEnabled) {
					// Without WRITE_SETTINGS, the settings screen is shown first. The storage
					// permission step follows in onActivityResult.
					if (canWriteSettings()) {
						checkStoragePermission(1, trackIndex);
					}
					else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(2, trackIndex);
					}
					else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(3, trackIndex);
					}
					else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;

			case 4:
				if (shareEnabled) {
					// Share describes the chosen row's item. getTrackDescription gives an empty
					// string for an item with neither title nor URI, and the text then names the
					// app instead, through appNameResId.
					String message = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							message = getTrackDescription(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppNameUtils.getAppName(this, appNameResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// trackInfoItem must be set before showDialog, because onPrepareDialog
						// reads it to pick and start the lookup. A null item requests no dialog.
						trackInfoItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;

			// Download and then auto play. The play intent is wrapped in a PendingIntent that the
			// cache service fires once the download ends.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Live streams and items that cannot be downloaded are skipped silently, with
					// no toast and no analytics.
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code. PendingIntents that differ
						// only in extras would otherwise match an existing one and keep its
						// extras.
						int requestCode = IdGenerator.nextRequestCode();
						Playlist nowPlaying = playlist;
						String title = audioItem.title;

						// The play intent names AudioService and the PLAY action directly, so
						// building it does not need the bound service.
						Intent playIntent = new Intent("com.cymelin.alghayte.audio.action.PLAY", null, Audio624356.this, AudioService.class);
						playIntent.putExtra("com.cymelin.alghayte.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);
						if (nowPlaying != null) {
							playIntent.putExtra("com.cymelin.alghayte.extra.PLAYLIST_ID", nowPlaying.id);
						}
						playIntent.putExtra("com.cymelin.alghayte.extra.PLAYLIST_MANAGER_PREFIX", Audio624356_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.cymelin.alghayte.extra.TITLE", title);
						}

						// The play intent also carries a PendingIntent that reloads this
						// playlist's file, for when the playlist is no longer in memory.
						Intent loadIntent = Audio624356_PlaylistManager.createLoadIntent(Audio624356.this, "Audio624356_playlist.json");
						playIntent.putExtra(
							"com.cymelin.alghayte.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(Audio624356.this,
								IdGenerator.nextRequestCode(), loadIntent, 0)
						);

						PendingIntent autoPlayIntent = PendingIntent.getService(
								Audio624356.this, requestCode, playIntent, 0);

						if (autoPlayIntent != null) {
							// A bound cache service is called directly. Otherwise the service is
							// started with a DOWNLOAD intent carrying the same data.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
							}
							else {
								intent = new Intent("com.cymelin.alghayte.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.cymelin.alghayte.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.cymelin.alghayte.extra.AUTOPLAY", true);
								intent.putExtra("com.cymelin.alghayte.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
							}
							// Analytics are counted only when the download request went out, not
							// when no PendingIntent could be made.
							trackEvent = true;
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}

			// Group 12 downloads without auto play. It uses the same downloadable and not-live
			// checks as group 11, and when the cache service is not bound it sends a DOWNLOAD
			// intent with AUTOPLAY false.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioItem.isDownloadable()) {
							if (!audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(audioItem.uri);
								}
								else {
									intent = new Intent("com.cymelin.alghayte.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.cymelin.alghayte.extra.FROM_URI",
										audioItem.uri);
									intent.putExtra("com.cymelin.alghayte.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				}
				break;
			}

			// Cancelling needs the bound cache service; without it, this choice does nothing.
			case 13:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;

			// Groups 14 and 15 both play the track.
			case 14:
			case 15:
				playTrack(trackIndex);
				trackEvent = true;
				break;

			// Pause acts only on the track the service is currently playing from this playlist.
			case 16:
				if (audioService != null) {
					boolean canPause = false;
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(trackIndex)) {
								canPause = true;
							}
						}
					}
					if (canPause) {
						// The resume state is reset before the pause intent, as in the stop and
						// restart cases.
						audioService.resumePosition = 0;
						audioService.setShouldResume(false);
						intent = new Intent(audioService.getPauseAction(), null, Audio624356.this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Stop follows the same rule as pause: only the service's current track of this
			// playlist.
			case 17:
				if (audioService != null) {
					boolean canStop = false;
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(trackIndex)) {
								canStop = true;
							}
						}
					}
					if (canStop) {
						audioService.resumePosition = 0;
						audioService.setShouldResume(false);
						intent = new Intent(audioService.getStopAction(), null, Audio624356.this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Restart: the current track seeks to 0 and its saved cache position is reset. Any
			// other track only has its saved position reset.
			case 18: {
				boolean refresh = false;

				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.resumePosition = 0;
						audioService.setShouldResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						}
						refresh = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						refresh = true;
					}

					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Group 19 deletes the cached file, either directly or through a DELETE intent on
			// AudioCacheService when the cache service is not bound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							intent = new Intent("com.cymelin.alghayte.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.cymelin.alghayte.extra.FROM_URI",
								audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				// Other groups go to the base class, and its answer is returned without the
				// analytics step.
				return super.onContextItemSelected(item);
		}

		// The analytics calls' return values are not used.
		if (trackEvent) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Read from the resource array on each call. ParentHelper.findParent tries the names in
		// this order and uses the first one that resolves.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio624356_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	protected boolean isParentReachable() {
		// AndromoActivity.onCreate calls this to decide whether the action bar shows the Up arrow.
		return andromoHelper.checkParentReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View button) {
		if (button == null) {
			return;
		}

		int id = button.getId();

		// Play resumes at the playlist's current index, or at 0 with no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio624356.this, audioService.getClass());
				intent.putExtra("com.cymelin.alghayte.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, Audio624356.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio624356.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// When another playlist is playing, previous and next only move this list's selection
			// and start no playback.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, Audio624356.this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					// Only the local index moves, and the rows are redrawn to show the new
					// selection.
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, Audio624356.this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only while the playlist can be expanded. An animation asked for
		// earlier starts as soon as the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// This calls AndromoActivity's overload, whose super call reaches AppCompatActivity, so
		// the call does not come back into this method.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// AndromoActivity posts this from onCreate, so the ad request here runs after the layout
		// and this class's onCreate have finished.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The lookup task is cancelled so its callback does not show a dialog after the activity is
	 * gone.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;

		// With audioService null, later callbacks skip their service work, and progressUpdater
		// returns without rescheduling.
		audioService = null;

		blinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// This item always answers with a toast; no jump to a track happens on this
				// screen.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The list position is saved before expanding, so refreshList can restore it
				// through restoreListPosition when PLAYLIST_EXPANDED arrives.
				saveListPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// handled stays false for the shuffle items, so the base class also gets them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				// The repeat items act only with a playlist. Without one, handled stays false and
				// the item goes on to the base class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, Audio624356.this, audioService.getClass());
					startService(intent);
				}
				// Stop counts as handled even when the service is not bound and nothing was sent.
				handled = true;
				break;

			// While the service has a track, the share text is "listening to" plus the title, and
			// the URI for remote items. Otherwise the current playlist item is described. If both
			// give nothing, the app name is used.
			case R.id.share:
				String message = "";
				if ((audioService != null) && audioService.hasTrack()) {
					final String playerTitle = audioService.getNowPlayingText();
					if ((playerTitle != null) && (playerTitle.length() > 0) && !(playerTitle).equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, playerTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					// isShareableLink decides whether the URI is appended. Example: now-playing
					// text Morning and a linkable URI give the listening_to text, a space, then
					// the URI.
					if ((audioItem != null) && audioItem.isShareableLink()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + audioItem.uri;
					}
				}
				else if (playlist != null) {
					// -1 means no current track, and the text stays empty.
					if (playlist.getCurrentIndex() != -1) {
						// getTrackDescription already wraps its result in listening_to, so the
						// result is used as the whole message.
						AudioItem audioItem = playlist.getCurrentItem();
						message = getTrackDescription(audioItem);
					}
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppNameUtils.getAppName(this, appNameResId));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
		}

		// Anything this switch did not claim, including the shuffle items, still reaches
		// AndromoActivity, which handles Up.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position and player state are saved on every pause.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Builds "Title (album, artist, year)", leaving out empty parts. For example, album "Live",
	 * artist "Band" and no year give "Song (Live, Band)". Remote items add " " and the URI. With
	 * no title, the URI alone is used.
	 */
	private String getTrackDescription(AudioItem record) {
		String trackDescription = "";

		if (record != null) {
			String title = record.title;
			if ((title != null) && (title.length() > 0)) {
				String album = record.album;
				String artist = record.artist;
				String year = record.year;

				// A part counts only when it is non-null and non-empty. The nested ifs then put
				// commas only between parts that exist.
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";

					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				if (record.isShareableLink()) {
					// title is never empty in this branch, so a shareable item always gets a space
					// between the title and the URI.
					trackDescription = ((title.length() > 0) ? title + " " : title) + record.uri;
				}
				else {
					trackDescription = title;
				}
			}
			else if ((record.uri != null) && (record.uri.length() > 0)) {
				// An untitled item falls back to its URI. An item with neither gives an empty
				// result, and the callers then use the app name.
				trackDescription = record.uri;
			}
		}

		// The result is wrapped in the listening_to string; nothing found gives an empty text.
		return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
	}

	/**
	 * Track info: each optional section (artist, album, year, stream stats, description) is hidden
	 * when empty. Progress: preparing the dialog starts the metadata lookup for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView textView;
		View headingView;
		View layoutView;

		// Each dialog id selects a branch after the base class has prepared the dialog; other ids
		// get only the base preparation.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or null title shows the track_has_no_title string instead of a
					// blank line.
					textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Each section has a heading, a line and a text view, and all three are shown or
				// hidden together, so a missing value leaves no orphan heading. Artist, album,
				// year, stream statistics and description all follow this pattern.
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				layoutView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (layoutView != null) {
						layoutView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (layoutView != null) {
						layoutView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				layoutView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (layoutView != null) {
						layoutView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (layoutView != null) {
						layoutView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				layoutView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (layoutView != null) {
						layoutView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (layoutView != null) {
						layoutView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				layoutView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (layoutView != null) {
						layoutView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (layoutView != null) {
						layoutView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				layoutView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (layoutView != null) {
						layoutView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The stored offset is reapplied only when a description is shown, because
						// the scroll view is looked up inside this branch.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted so it runs after layout, once the description
							// has a height to scroll in.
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
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (layoutView != null) {
						layoutView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_PROGRESS) {
			// This branch runs each time the progress dialog is prepared, so showing it again for
			// the same item starts a new lookup.
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;

				// Live streams use the stream info lookup. Other items read tags from an asset or
				// a remote file.
				if (item.type.isLiveStream()) {
					// A URL equal to lastBadUrl shows the dialog at once with an empty result
					// instead of querying again.
					if (isNewBadUrl(item.uri)) {
						// trackInfoItem is set again to the same item. onSaveInstanceState keeps
						// saving it until a result or a cancel clears it.
						trackInfoItem = item;

						MetadataFetchTask.LoadListener listener = new Audio624356LoadListener(this, item);

						MetadataFetchTask task = new MetadataFetchTask(listener);
						infoTask = task;
						// The task is given only the stream URL. Results come back through the
						// listener built with this activity and the item.
						task.execute(new String[]{item.uri});
					}
					else {
						// A known URL skips the network. showTrackInfo posts the dialog with the
						// empty result, so only the item's title and description appear and the
						// stream section stays hidden.
						showTrackInfo(item, LoadResult.empty());
					}
				}
				else {
					trackInfoItem = item;

					TrackInfoListener listener = new Audio624356TrackInfoListener(this, item);

					// isAsset selects the bundled-file path; any other item is read from its URI.
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						infoTask = task;

						// Assets live under the playlist folder when one is set. Folder "music"
						// and uri "a.mp3" open "music/a.mp3".
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if ((folder != null) && !"".equals(folder)) {
								filename = folder + "/" + item.uri;
							}
							// openFd works only for assets stored uncompressed and throws an
							// IOException otherwise. AssetMetadataTask closes the descriptor when
							// it finishes.
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						}
						catch (IOException e) {
							// A failed open clears the pending state at once, so
							// onSaveInstanceState stops saving a lookup that will not run.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;

							// Without the file, the dialog shows the item's own title and description.
							if (handler != null) {
								handler.post(new Audio624356ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else {
						// Items that are not assets are read by RemoteMetadataTask from their URI.
						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// With no item to look up, the error toast is posted rather than shown during dialog
				// preparation.
				if (handler != null) {
					handler.post(new Audio624356ToastRunnable(this));
				}
			}
		}
	}

	/**
	 * Ticks the submenu entry that matches the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu menuGroup;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			menuGroup = item.getSubMenu();

			if (menuGroup != null) {
				MenuItem menuItem;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Any mode other than SEQUENTIAL ticks shuffle_mode_on.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuItem = menuGroup.findItem(R.id.shuffle_mode_off);
				}
				else {
					menuItem = menuGroup.findItem(R.id.shuffle_mode_on);
				}

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			menuGroup = item.getSubMenu();

			if (menuGroup != null) {
				MenuItem menuItem = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					case ONE_TRACK:
						menuItem = menuGroup.findItem(R.id.repeat_mode_single);
						break;

					case ALL_TRACKS:
						menuItem = menuGroup.findItem(R.id.repeat_mode_all);
						break;

					default:
						menuItem = menuGroup.findItem(R.id.repeat_mode_off);
						break;
				}

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// requestCode is the menu group that checkStoragePermission used: 1 ringtone, 2
		// notification, 3 alarm. pendingTrackIndex holds the track index.
		switch (requestCode) {
			case 1: {
				// Permission request for WRITE_EXTERNAL_STORAGE
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					// Set the selected track as the ringtone
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				// Permission request for WRITE_EXTERNAL_STORAGE
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					// Set the selected track as the notification sound
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				// Permission request for WRITE_EXTERNAL_STORAGE
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					// Set the selected track as the alarm sound
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				// Other codes go to the base class, and the pending fields are still cleared
				// below.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared whether permission was granted or denied, so a later result cannot reuse an old
		// track index.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed here. An expanded one is expanded again. A saved
		// one is reloaded only if the file is at most 86400000 ms (24 hours) old.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			// readStatus tells how the manager last handled this list. Statuses other than
			// EXPANDED and SAVED leave the list as it is.
			PlaylistStatus status = Audio624356_PlaylistManager.readStatus(Audio624356.this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * The load runs in the playlist manager service. The result arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED on PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		// Invoke PlaylistManager
		Intent intent = new Intent("com.cymelin.alghayte.Audio624356.PlaylistManager.action.LOAD", null,
			Audio624356.this, Audio624356_PlaylistManager.class);
		// expandPlaylist, savePlaylist and the download case's load intent use this same file
		// name, so they all refer to one stored playlist.
		intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME", "Audio624356_playlist.json");
		intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	@Override
	protected void onRestoreInstanceState(Bundle in) {
		// Everything saved is read back in onCreate, so nothing more is done here.
		super.onRestoreInstanceState(in);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change, where the activity is recreated rather than left.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys here must match the ones onCreate reads back. Scroll position is saved only while
	 * the info dialog shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);

		if (trackInfoItem != null) {
			// A pending lookup is saved so onCreate can restore it and reload the playlist with max age 0.
			out.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		out.putString("LastBad7Html", lastBadUrl);
		out.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The offset is also copied into trackInfoScrollY, so a dialog prepared again by
				// this instance scrolls to the same place.
				trackInfoScrollY = scrollView.getScrollY();
				out.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		out.putString("TrackInfoTitle", trackInfoTitle);
		out.putString("TrackInfoAlbum", trackInfoAlbum);
		out.putString("TrackInfoArtist", trackInfoArtist);
		out.putString("TrackInfoYear", trackInfoYear);
		out.putString("TrackInfoShoutcast", trackInfoShoutcast);
		out.putString("TrackInfoDescription", trackInfoDescription);

		// The refresh state goes into the bundle so a recreated screen restores both the animation
		// request and the refresh item.
		out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		out.putBoolean("NeedRefreshAction", needRefreshAction);
		out.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// statusText goes into the bundle so onCreate can put the same title back before the
		// service reconnects.
		out.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read on every start, because the preference may change while the screen is stopped.
		playerType = PodcastPreferences.getPlayerType(Audio624356.this);

		// The START intent both creates and binds the service. The flags keep repeated onStart
		// calls from binding twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// BIND_AUTO_CREATE makes binding with the START intent create the service when it is
			// not running.
			Intent startIntent = new Intent("com.cymelin.alghayte.audio.action.START", null, Audio624356.this, AudioService.class);
			startIntent.putExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			// The cache bind sits under the audio service flags, so both services are bound and
			// unbound together.
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if it is not already. onStop unregisters them and sets
		// them back to null.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.cymelin.alghayte.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.cymelin.alghayte.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.cymelin.alghayte.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.cymelin.alghayte.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.cymelin.alghayte.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.cymelin.alghayte.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.cymelin.alghayte.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.cymelin.alghayte.Audio624356.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.cymelin.alghayte.Audio624356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.cymelin.alghayte.Audio624356.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.cymelin.alghayte.Audio624356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.cymelin.alghayte.Audio624356.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Brings the controls up to date with whatever played while the screen was stopped.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding, so two
		// writes never overlap.
		if (playlistExpandable) {
			if (!Audio624356_PlaylistManager.isSaving(Audio624356.this)) {
				savePlaylist();
			}
		}

		// A running cache pass is cancelled so it cannot redraw the list after the screen stops.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding lets the service run on its own. Both flags are reset so onStart binds again.
		if (serviceBound || serviceBinding) {
			// The test also covers a bind still pending, so every bind started in onStart is
			// matched by an unbind.
			unbindService(serviceConnection);
			unbindService(cacheServiceConnection);
			cacheBound = false;
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Reset in case they're no longer valid
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarIconColor) {
		// -1 means no swatch color, and the controls keep their background.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		// Icon and text colours are reapplied even when no background colour came. An icon colour
		// of -1 falls back to the toolbar theme.
		applyThemeColors(toolbarIconColor);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			// The view is inflated once per dialog. onPrepareDialog fills it each time the dialog
			// is shown.
			case DIALOG_TRACK_INFO: {
				trackInfoView =
					LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The dialog is only dismissed, not removed, so the next showDialog
							// reuses this view and calls onPrepareDialog instead of
							// onCreateDialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
				break;
			}

			case DIALOG_PROGRESS: {
				// Showing this dialog triggers onPrepareDialog, which starts the lookup for
				// trackInfoItem.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup and removes the dialog, so it
				// is built fresh next time.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;

							trackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void setContentView() {
		// Called from AndromoActivity.onCreate right after super.onCreate, so audio_main is in
		// place before this class's onCreate looks up views.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored. canWriteSettings is checked again after returning from the
		// settings screen.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// With settings permission granted, the request goes on to the storage permission
				// step with the same group and track.
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					// Show request dialog to allow writing storage if necessary
					checkStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				// Without the permission, the request ends here. The pending fields are reset so
				// no later result acts on them.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		// Every result, REQUEST_WRITE_SETTINGS included, is also passed to the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(Audio624356.this);

		setToolbarTitle(R.string.Audio624356_activity_title);

		// The control stub is inflated before the buttons are looked up, since they live in the
		// inflated layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The control buttons get this activity as their click listener, and onClick tells them
		// apart by view id.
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

		ImageButton imageButton;

		imageButton = (ImageButton) findViewById(R.id.prev);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize is used because row changes never resize the list itself.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// appNameResId starts at -1 in every new instance, so the label resource is read on every
		// create.
		if (appNameResId == -1) {
			appNameResId = AppNameUtils.getAppNameResId(Audio624356.this);
		}

		// Turns true when the info dialog was showing or a lookup was pending; either case forces
		// the manager load below to use maxAge 0.
		boolean restoringTrackInfo = false;

		// When recreated, the dialog text, scroll offset, title and refresh state are restored
		// from the keys written in onSaveInstanceState.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			// A pending item restored here keeps trackInfoItem set, so if the progress dialog is
			// prepared again it can start the lookup anew.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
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
			if (statusText != null) {
				// The saved title shows at once, before the service is bound and can send its own
				// text.
				setTrackTitle(statusText);
			}

			// In case this was recreated from an orientation change, otherwise most of this is redundant
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			// In case this was started from a notification
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// If the manager is already loading or expanding, no new request starts. The playlist
		// arrives through PlaylistManagerReceiver.
		if (Audio624356_PlaylistManager.isLoading(Audio624356.this)) {
			if (savedInstanceState == null) {
				// Computed only on a fresh start. After recreation, the saved PlaylistIsExpandable
				// and NeedRefreshAction values are kept.
				playlistExpandable = Playlist.isExpandable(Audio624356.this, R.array.Audio624356_track_types,
					R.array.Audio624356_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio624356_PlaylistManager.isExpanding(Audio624356.this)) {
				// An expansion already under way shows the refresh animation. PLAYLIST_EXPANDED or
				// an ERROR_EXPANDING status later stops it.
				startRefreshAnimation();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(Audio624356.this, R.array.Audio624356_track_types,
				R.array.Audio624356_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Normally a saved playlist up to 86400000 ms (24 hours) old is accepted. When
				// recreated around a track info request, maxAge 0 is passed instead.
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// A playlist that cannot be expanded is built here from resources, without the
				// manager service.
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(Audio624356.this);
				// expandPlaylist builds its seed list with the same path and mode settings.
				expander.path = "Audio624356/playlist_1072162_841869_624356";
				expander =
					expander.fromResources(Audio624356.this, R.array.Audio624356_track_files,
						R.array.Audio624356_track_titles,
						R.array.Audio624356_track_descriptions,
						R.array.Audio624356_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// The expander takes the stored modes, so a freshly built list starts with the
				// user's last shuffle and repeat choice.
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName =
					Audio624356.this.getClass().getName();
				playlist = expander.build();
				// audioService is still null here because binding starts in onStart. refreshList
				// therefore skips auto play, and onServiceConnected plays autoPlayTrack later.
				refreshList();
			}
		}

		// Allows the device's side volume keys to control the media's volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show ads
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Colours come from the toolbar theme until onToolbarSwatchReady supplies swatch colours.
		applyThemeColors(-1);
	}

	/**
	 * The adapter is created on the first call and later only given the new playlist. Pending auto
	 * play starts only if the service is stopped, or paused on another playlist.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// This activity is passed as the context, the click listener and the context menu
			// listener, together with this screen's row layout.
			recyclerView.setAdapter(new PlaylistAdapter(Audio624356.this, Audio624356.this, Audio624356.this, playlist, R.layout.audio_list_row_audio624356));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The saved scroll position is applied after every list change, whether the adapter is new
		// or only got a new playlist.
		restoreListPosition();

		if ((playlist != null) && (audioService != null)) {
			boolean samePlaylist;

			if (autoPlayTrack >= 0) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Start the specified track if stopped, or if paused on another playlist
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				pendingAutoPlay = false;
			}
			else if (pendingAutoPlay) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Start the first track if stopped, or if paused on another playlist
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}

				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * The manager is seeded with the expander's built playlist, then expands it from the resource
	 * arrays and saves it to the playlist file.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.cymelin.alghayte.Audio624356.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio624356_PlaylistManager.class);

		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(Audio624356.this);
		expander.path = "Audio624356/playlist_1072162_841869_624356";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = Audio624356.this.getClass().getName();
		// The manager gets the seed through a static setter, so it must be set before startService
		// sends EXPAND.
		Audio624356_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILES_RES_ID", R.array.Audio624356_track_files);
		intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio624356_track_titles);
		intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio624356_track_descriptions);
		intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio624356_track_types);
		intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME", "Audio624356_playlist.json");
		// SAVE_AFTER_EXPANDING asks the manager to write the file as well; the PLAYLIST_EXPANDED
		// handler does not call savePlaylist itself.
		intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Invoke PlaylistManager to create it with new tracks
		startService(intent);

		// The animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop stops
		// it.
		startRefreshAnimation();
	}

	/**
	 * The playlist is handed to the manager through a static setter before the SAVE intent starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.cymelin.alghayte.Audio624356.PlaylistManager.action.SAVE", null,
			Audio624356.this, Audio624356_PlaylistManager.class);

		intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME", "Audio624356_playlist.json");
		// The static handoff has to happen before startService, since the intent carries only the
		// file name.
		Audio624356_PlaylistManager.setCurrentPlaylist(playlist);

		// Invoke PlaylistManager to save the playlist
		startService(intent);
	}

	/**
	 * Registered in onStart for the five manager broadcasts. LOADED and EXPANDED both swap in the
	 * manager's list, restore the modes, sync with the service and refresh the list, while
	 * NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.cymelin.alghayte.Audio624356.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Example: a service with no playlist leaves canPlay true, so the new list is
				// handed to it below. A service playing another list sets canPlay false and keeps
				// that list.
				boolean canPlay = true;
				// canPlay is decided before playlist is replaced, so it compares the service with
				// the playlist shown until now.
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					// No service, or the service is playing a different playlist
					canPlay = false;
				}

				// Modes are read before the swap and reapplied, so a reload keeps the user's
				// shuffle and repeat choice.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				// The loaded list is read from the manager's static slot. A null slot leaves the
				// screen as it was.
				Playlist newPlaylist = Audio624356_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Restore shuffle/repeat modes if changed
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// Done before refreshList so the list opens on the service's current track.
					syncPlaylistFromService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saving right after the load writes the restored modes back to the playlist
					// file.
					savePlaylist();

					if (canPlay) {
						// For a service on another list, neither this step nor
						// syncPlaylistFromService replaces the service's list.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updateSeekBar();

					if ((audioService != null) && isPlayingCurrentPlaylist() &&
						(audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.cymelin.alghayte.Audio624356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Create playlist file
				expandPlaylist();
			}
			else if ("com.cymelin.alghayte.Audio624356.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same steps as LOADED, apart from savePlaylist and the seek bar and blink
				// refresh; the refresh animation stops at the end.
				boolean canPlay = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					// No service, or the service is playing a different playlist
					canPlay = false;
				}

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio624356_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Restore shuffle/repeat modes if changed
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncPlaylistFromService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (canPlay) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.cymelin.alghayte.Audio624356.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once saved
			}
			else if ("com.cymelin.alghayte.Audio624356.PlaylistManager.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.cymelin.alghayte.PlaylistManager.extra.STATUS");

				if (error != null) {
					// valueOf throws if the status is not a PlaylistStatus name. Only
					// ERROR_EXPANDING changes the UI, by stopping the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(error);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}
}
