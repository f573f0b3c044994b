/*
 * Shows one playlist in a RecyclerView and plays it through a bound AudioService. Downloads go
 * through a bound AudioCacheService, and Audio624358_PlaylistManager loads, expands and saves the
 * playlist. The playlist is either built at once from resource arrays or arrives later by local
 * broadcast to PlaylistManagerReceiver, which swaps it in and reconciles it with the service's
 * playlist. onStart binds both services and registers three receivers; onStop may save, then
 * unbinds and unregisters them. Row context menus route by group id to track info, ringtone
 * setting behind two permission steps, sharing, caching and playback commands. Shuffle and repeat
 * modes are stored in shared preferences and pushed to both playlists.
 */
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Registers itself as the click listener for the music controls and as both PlaylistAdapter
 * listeners. Row taps arrive in onItemClick, and row context menus are built in
 * onCreateItemContextMenu and answered in onContextItemSelected.
 */
public class Audio624358
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Managed dialog id used with showDialog, onCreateDialog and onPrepareDialog for the track
     * info dialog. It must differ from PROGRESS_DIALOG_ID so the switches in those methods pick
     * the right branch.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * Managed dialog id for the indeterminate spinner shown while metadata is fetched.
     * onPrepareDialog starts the fetch under this id, and showTrackInfo removes it with
     * removeDialog.
     */
    private static final int PROGRESS_DIALOG_ID = 3;

    /**
     * Static, so every instance shares one ParentHelper; isParentReachable passes it this activity
     * and the "material" key.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    private static boolean enabledFlag = true;

    /**
     * Gives "audio_event": the lower-cased "Audio" followed by "_event".
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the listening_to text from the title, then album, artist and year in parentheses,
     * then the URL. Title Song, album A, year 1999, URL u gives "Song (A, 1999) u". A null item
     * gives an empty text.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Stays empty when the item is null or has neither a title nor a URI. The method then
        // returns an empty string instead of a formatted listening_to text, and callers substitute
        // the app name.
        String nowPlayingText = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String trackTitle = title;
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);

                // Parentheses are added only when at least one of album, artist or year is
                // non-empty. Artist B and year 2001 with no album give "Song (B, 2001)"; none of
                // the three leaves just "Song".
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    // The nested branches put a comma only between parts that exist. Album A alone
                    // gives "(A)" and album A with year 1999 gives "(A, 1999)", never a leading or
                    // doubled comma.
                    if (hasAlbum)
                    {
                        title += trackAlbum;

                        if (hasArtist)
                        {
                            title += ", " + trackArtist;
                        }

                        if (hasYear)
                        {
                            title += ", " + trackYear;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            title += trackArtist;

                            if (hasYear)
                            {
                                title += ", " + trackYear;
                            }
                        }
                        else if (hasYear)
                        {
                            title += trackYear;
                        }
                    }

                    title += ")";
                }

                // A shareable item gets its URI appended after a space. trackTitle is non-empty on
                // this branch because the title length was checked above.
                if (item.isShareableLink())
                {
                    if (trackTitle.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }

                nowPlayingText = title;
            }
            else
            {
                // item has no title - need to use URL in its place
                String url = item.uri;

                // Without a title the bare URI is the whole text, still wrapped by listening_to at
                // the return.
                if (url != null && url.length() > 0)
                {
                    nowPlayingText = item.uri;
                }
            }
        }

        // listening_to is a format string that takes the built text as its argument. An empty text
        // skips formatting so callers can tell that nothing was found.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Step two of the ringtone chain, after canWriteSettings. It records the request, asks for
     * WRITE_EXTERNAL_STORAGE if missing, and otherwise applies the tone at once. requestCode is
     * the ringtone, notification or alarm group id and is reused as the permission request code.
     * onRequestPermissionsResult therefore switches on the same constants and reads
     * pendingTrackIndex to find the row.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex)
    {
        // Save information about the requested tone
        pendingRequestCode = requestCode;
        // Both fields are stored before any dialog or request, so the asynchronous callbacks
        // below, onActivityResult and onRequestPermissionsResult can all read them after this
        // method returns.
        pendingTrackIndex = trackIndex;

        // Without the permission there are two paths. If Android reports that a rationale should
        // be shown (after an earlier refusal), an explanation dialog comes first and the real
        // request waits for its OK button. Otherwise the system prompt is shown straight away and
        // answers through onRequestPermissionsResult under requestCode.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted.
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* - don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int index)
                    {
                        switch (index)
                        {
                            // OK asks the system under pendingRequestCode; the answer arrives in
                            // onRequestPermissionsResult, which also clears the pending fields.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the permissions dialog.
                                ActivityCompat.requestPermissions(Audio624358.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            // Cancel, and any other button index, drops the pending request so a
                            // later result cannot act on a stale row.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset the pending request information.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    // Back or a tap outside closes the dialog without a button, so the same reset
                    // runs here.
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Reset the pending request information.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // showConfirmDialog sends both OK and Cancel to listener, which tells them apart
                // by the button index.
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission now.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // The permission is already held, so the tone is applied now. A requestCode other than
            // the three groups does nothing here but still clears the pending fields below.
            switch (requestCode)
            {
                case MENU_OPTION_GROUP_RINGTONE:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_OPTION_GROUP_NOTIFICATION:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_OPTION_GROUP_ALARM:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Reset the pending request information.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * -1 until onCreate fills it in from AppNameUtils.getAppNameResId.
     */
    int appNameResId = -1;

    /**
     * -1 while nothing is pending. Otherwise it holds the menu group id of a ringtone,
     * notification or alarm request that is waiting on a permission dialog or the write-settings
     * screen.
     */
    private int pendingRequestCode = -1;

    /**
     * Playlist row index paired with pendingRequestCode; onActivityResult resumes the chain only
     * when both are not -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy. It is null until the
     * bind completes, so nearly every use is guarded by a null check.
     */
    private AudioService audioService;

    /**
     * Set when the cache service connects. While it is null, the cache, download-and-play and
     * delete menu actions start the service with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * May be replaced by the service's own Playlist object in onServiceConnected when both hold
     * the same playlist. From then on, index and state changes are shared between the activity and
     * the service.
     */
    private Playlist playlist;

    /**
     * Set when the cache service connects; cleared in onStop and on disconnect.
     */
    private boolean cacheServiceBound;

    /**
     * True between onServiceConnected and onStop or a disconnect; playTrackAt binds again when it
     * is false.
     */
    private boolean serviceBound = false;

    /**
     * Set before bindService so that onStart and playTrackAt do not issue a second bind while the
     * first is still pending. onStop unbinds when either this flag or serviceBound is set.
     */
    private boolean bindRequested = false;

    /**
     * The view fields below are looked up lazily with findViewById and cached. onStop drops
     * trackTitleView and seekBar so they are looked up again after a restart.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private SeekBar seekBar;

    private TextView trackTitleView;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private View trackInfoView;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the visible one instead
     * of queueing another.
     */
    private Toast toast = null;

    /**
     * Row to start once both the playlist and the service are ready, read from the AutoPlayTrack
     * extra; -1 means none. onServiceConnected or refreshAdapter consumes it and resets it to -1,
     * so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * When true, onCreateOptionsMenu keeps the refresh item; the flag is saved and restored with
     * the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Remembers a spinner request made before refreshMenuItem existed. onCreateOptionsMenu starts
     * the spinner then, and both spinner methods clear the flag.
     */
    private boolean startProgressWhenReady;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The row whose information is being fetched. It is set before showDialog(PROGRESS_DIALOG_ID)
     * and read by onPrepareDialog to start the fetch. It is cleared when results arrive or the
     * spinner is cancelled, and saved as GettingTrackInfo so that a rotation mid-fetch restores
     * it.
     */
    AudioItem infoItem;

    /**
     * True while the track info dialog should be on screen. Its OK and cancel listeners clear it,
     * and it is saved across rotation so onPrepareDialog refills the dialog.
     */
    boolean showingTrackInfo;

    /**
     * The trackInfo fields hold the dialog's text so it survives a configuration change.
     * showTrackInfo fills them, onSaveInstanceState and onCreate carry them over, and
     * onPrepareDialog reads them.
     */
    String trackInfoTitle;

    /**
     * showTrackInfo always sets album, artist and year to empty, so those sections are hidden for
     * every result it produces.
     */
    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Vertical scroll of the dialog's ScrollView. onSaveInstanceState reads it from the live view,
     * onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for each new result.
     */
    int trackInfoScrollY;

    /**
     * Each of these flags gates both adding its context menu entry and handling that entry in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Controls the toolbar share item in onCreateOptionsMenu, separately from the per-row share
     * entry.
     */
    private boolean shareMenuEnabled = true;

    /**
     * True when the resource arrays describe tracks that need expanding. The playlist then comes
     * from the PlaylistManager, is saved in onStop and is reloaded in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * applyThemeColors overwrites this whenever a swatch or toolbar theme supplies a color;
     * otherwise this starting value stays the accent.
     */
    private int accentColor = -536870913;

    /**
     * Color of the shuffle and repeat indicators in their inactive state; applyThemeColors blends
     * it from the toolbar theme and accentColor.
     */
    private int tintColor = -536870913;

    /**
     * Background color of the music controls bar, taken from the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * All three receivers register through this in-process broadcast manager, so only broadcasts
     * sent through LocalBroadcastManager within the app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The toolbar refresh item, or null before the menu exists or when refresh was removed; both
     * spinner methods check it.
     */
    private MenuItem refreshMenuItem;

    private AudioCacheApi cacheConnection;

    /**
     * The URL whose info fetch last failed, saved as LastBad7Html. volatile, so a write from any
     * thread is seen by the next isNewBadUrl read.
     */
    volatile String lastBadUrl;

    /**
     * Created with the activity on the main thread, so runnables posted from showTrackInfo or from
     * the fetch error path run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Last text given to setTrackTitle. It is compared with the no_track string to decide whether
     * a newer title may overwrite it, and it is saved as StatusText.
     */
    private String statusText;

    /**
     * Display rotation, read in onCreate.
     */
    private int rotation = -1;

    /**
     * Blink phase, flipped by each blinkTimer tick.
     */
    private boolean textVisible = false;

    /**
     * The running metadata fetch, kept so that cancelling the spinner or destroying the activity
     * can cancel it.
     */
    MetadataTask infoTask;

    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private Audio624358.CacheSyncTask cacheSyncTask;

    /**
     * When set, row 0 starts once the service and the playlist are both ready; onCreate clears it.
     */
    private boolean autoPlayPending;

    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers one only when the field is null, and onStop unregisters it and sets the field
     * back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Step one of the ringtone chain on Android M and later. After the user confirms, it opens the
     * system write-settings screen for this package with request code 50. onActivityResult handles
     * 50 by checking canWriteSettings again and, if the permission is now held, continues to
     * requestRingtonePermission with the stored pending values. Cancelling the dialog clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
            // Save information about the requested tone
            pendingRequestCode = requestCode;
            pendingTrackIndex = trackIndex;

            // Show an explanation to the user *asynchronously* - don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialogInterface, int index)
                {
                    switch (index)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Show the permissions dialog.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings screen on this app's own toggle.
                            intent.setData(Uri.parse("package:com.cymelin.alghayte"));
                            // 50 must match the case in onActivityResult that resumes the chain.
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Reset the pending request information.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialogInterface)
                {
                    // Reset the pending request information.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };

            showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Clears infoTask and infoItem on the calling thread, then posts the dialog update to handler
     * so all view work runs on the UI thread. A null or empty loadResult shows only the item's
     * title and description.
     */
    void showTrackInfo(final AudioItem item, final LoadResult loadResult)
    {
        // Cleared first so that onSaveInstanceState stops saving GettingTrackInfo and the
        // spinner's cancel listener finds no task to cancel.
        infoTask = null;
        infoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                // removeDialog discards the managed spinner rather than only hiding it, so a later
                // configuration change does not show it again.
                public void run()
                {
                    // Remove the progress dialog
                    removeDialog(PROGRESS_DIALOG_ID);

                    String trackShoutcast;

                    // Both null and the LoadResult.empty() result skip the listener statistics and
                    // fall to the title-only branch.
                    if (loadResult != null && loadResult != LoadResult.empty())

                    {
                        String lineSeparator = System.getProperty("line.separator");

                        if (loadResult.getSongTitle().length() > 0)
                        {
                            // The item title and the result's song title are separated by a blank
                            // line: "Radio" and "Tune" give "Radio", an empty line, then "Tune".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + loadResult.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines: online or offline by streamStatus, current and unique
                        // listeners, peak, maximum, and bitrate, with no separator after the last.
                        trackShoutcast = getString(loadResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        trackShoutcast += getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + lineSeparator;
                        trackShoutcast += getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + lineSeparator;
                        trackShoutcast += getString(R.string.metadata_max_listeners, loadResult.maxListeners) + lineSeparator;
                        trackShoutcast += getString(R.string.metadata_bitrate, loadResult.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackShoutcast = "";
                    }

                    trackInfoShoutcast = trackShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description always comes from the item, whatever the result holds.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog fills the views only when
                    // showingTrackInfo is true.
                    showingTrackInfo = true;

                    // Show the track info dialog
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses tintColor, and SHUFFLE keeps the icon and uses
     * accentColor. Any other value resets both and returns before the shared setColorFilter.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies mode to both the activity's playlist and the service's, persists it and optionally
     * shows a toast. When the service already holds this same object, or a copy in the same order,
     * hasSameOrder is true and only the activity's shuffle runs. The playlist is therefore never
     * shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Stored as the enum name under PLAYLIST_MODE, which loadShuffleMode parses back with
        // valueOf. getShuffleMode prefers this stored value over either playlist.
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call straight after sees the
                // new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in tintColor, and ONE_TRACK switches to the repeat-one icon.
     * ONE_TRACK and ALL_TRACKS both end with accentColor from the setColorFilter after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null)
        {
            int color;

            switch (mode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the service first and then the activity's playlist, so both follow the new mode even
     * when they are separate objects. The mode is then persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Both buttons share clickListener, which reads the button index; cancelListener covers
     * dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is left visible. Pause shows only when active is true and the
     * service is playing this activity's playlist. If active is true but the service plays some
     * other playlist, play still shows.
     */
    private void updatePlayPauseButtons(boolean active)
    {
        boolean show = active && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (show)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (show)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static and given the activity so CacheSyncTask can call it from its background thread. It is
     * false without a cache service or a file name; otherwise it is true when the named file
     * exists under the cache directory.
     */
    private static boolean isCacheFileAvailable(Audio624358 audioActivity, String path)
    {
        return audioActivity.audioCacheService != null && path != null && path.length() > 0
                && new File(audioActivity.audioCacheService.getCacheDirectory(), path).exists();
    }

    /**
     * False for null or for the URL recorded in lastBadUrl, so a failed stream is not fetched
     * again.
     */
    private boolean isNewBadUrl(String url)
    {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Aligns a freshly loaded playlist with the service before handing it over. If the service
     * holds a different playlist, the method returns and leaves the service untouched. If the
     * service holds the same playlist as another object, its current track is located in the
     * loaded copy. In both remaining cases the loaded copy takes the service's player state and
     * becomes the service's playlist.
     */
    private void reconcilePlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // When the service already holds the activity's own object, the index is already
                // shared and only the state copy below is needed.
                if (servicePlaylist != playlist)
                {
                    // A playlist other than this one is left playing, and nothing is handed over.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }

                    // The service playlist is the same so use its current index
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // Check again to ensure they are using the same item
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        // Looks up the service's current item in the loaded copy, first by
                        // equality and then, if that gives -1, by URI.
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            currentIndex = loadedPlaylist.indexOf(currentItem);

                            if (currentIndex == -1)
                            {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // currentIndex is still -1 when the item was found neither way; the loaded
                    // copy then keeps its own index.
                    if (loadedPlaylist.isValidIndex(currentIndex))
                    {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Update the current playback state to reflect the state of the service
                loadedPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service has no playlist at all, so the loaded playlist becomes
            // the service's playlist. resumePosition is reset to 0, as every other hand-over in this
            // class does.
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored, so callers may pass a possibly empty string directly.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up once; without the music controls layout it stays null and calls do
     * nothing.
     */
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Colors the player controls. A baseColor of -1 means no swatch color: the accent becomes the
     * contrast color of the toolbar theme, or stays the current accentColor when no theme
     * resolves. tintColor blends the toolbar theme color with the accent and is used for the
     * shuffle and repeat indicators. Every other control gets the accent itself.
     */
    private void applyThemeColors(int baseColor)
    {
        if (baseColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                baseColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
                accentColor = baseColor;
            }
        }
        else
        {
            accentColor = baseColor;
        }

        // Set the tint color
        tintColor = accentColor;
        // The tint is recomputed on every call; without a toolbar theme it equals accentColor.
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            tintColor = ThemeUtils.blend(ThemeUtils.getThemeColor(this, toolbarTheme), accentColor);
        }

        // Set the icon foreground color
        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null)
        {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        if ((playView = (ImageView) findViewById(R.id.pause)) != null)
        {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(accentColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);

        if (prevView != null)
        {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);

        if (nextView != null)
        {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the row is valid, the item
     * is not a live stream and, for TYPE_RINGTONE only, the device has a phone radio. The first
     * failed check shows a toast. Otherwise SetRingtoneService does the work from the item, the
     * playlist folder and the type.
     */
    private void setRingtoneOfType(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (audioItem != null)
                {
                    // A live stream has no fixed file to use as a tone.
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Check whether we have a phone radio (don't allow setting of ringtone on non-phone devices)
                        if (hasPhoneRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // The service receives everything it needs in extras. It reports back
                            // with RINGTONE_SET or ERROR broadcasts, which SetRingtoneReceiver is
                            // registered for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.cymelin.alghayte.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.cymelin.alghayte.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.cymelin.alghayte.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * False until the service is bound, or while it holds a different playlist; isSamePlaylist
     * decides whether the two playlists count as the same.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Moves the activity's playlist to trackIndex, hands the playlist to the service and starts
     * the PLAY action for that index. The item is read from the adapter only to confirm the row
     * exists; with no adapter or no item, nothing is sent. recyclerView must already be set, as
     * onCreate does.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                // Set the current playlist in the service
                audioService.setPlaylist(playlist);
                // The chosen track starts from its beginning instead of resuming a stored
                // position.
                audioService.resumePosition = 0;
                audioService.setShouldResume(false);

                // Create an intent to start playback
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cymelin.alghayte.extra.TRACK_INDEX", trackIndex);
                // The service is started as well as bound, so playback keeps going after onStop
                // unbinds.
                startService(intent);
                // Dropping the cached view makes updateSeekBar look it up again and rewrite the
                // title for the new track.
                trackTitleView = null;

                // When not yet bound, onServiceConnected calls updateSeekBar, so only the bound
                // branch refreshes here.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Zeroes the bar and the time text; used when the service reports Stopped.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Before Android M the write-settings permission is granted at install, so only M and later
     * can return false.
     */
    private boolean canWriteSettings()
    {
        // Check whether we have the WRITE_SETTINGS permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having a radio, so the ringtone option is offered in
     * that case; PHONE_TYPE_NONE marks a device with no phone radio.
     */
    private boolean hasPhoneRadio()
    {
        // Check whether we have a phone radio (don't allow setting of ringtone on non-phone devices)
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Accepts only the three RingtoneManager types used here and throws IllegalArgumentException
     * for any other. The name fills the unable_to_set messages.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        final int stringId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Reads the modes through getShuffleMode and getRepeatMode, which prefer the stored
     * preferences over either playlist.
     */
    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Playback service connection. On connect it refreshes the controls and starts blinking if the
     * service is paused on this playlist. It then settles which Playlist object both sides use,
     * and finally consumes any pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Cast the service object to the type we know it to be.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist is settled, so isPlayingCurrentPlaylist reflects whatever
            // the service held before connecting.
            updateSeekBar();

            // Paused on this playlist, so the current time starts blinking.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service that already holds a non-empty copy of this playlist wins. The
                // activity adopts the service's object and points the adapter at it, so selections
                // and states are shared from now on.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setShouldResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // An empty or missing service playlist is replaced by this activity's,
                    // starting from position 0 without resuming.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setShouldResume(false);
                }

                // A specific row takes priority over autoPlayPending. Both are cleared, so
                // refreshAdapter will not start playback a second time.
                if (autoPlayTrack >= 0)
                {
                    // play the requested track
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // play the top row
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Redrawn last because the modes may now come from the adopted service playlist.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection. On connect it selects the shared audio_cache.dat file, then merges
     * and deletes this activity's own cache file. Finally it starts CacheSyncTask to bring every
     * row's cache state in line with the files on disk.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Cast the service object to the type we know it to be.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // Initialize the cache with the appropriate filename
            audioCacheService.setCurrentFile("audio_cache.dat");

            // Merge the cache file for this activity
            audioCacheService.mergeAndDelete("Audio624358_cache.dat");

            // A new task is created for each connection; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio624358.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheConnection = null;
        }
    };

    /**
     * statusText is updated even when the view is absent, so the saved state and the no_track
     * comparisons stay correct.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Nothing toggles until setCurrentTimeText has looked up currentTimeView.
            if (currentTimeView != null)
            {
                if (textVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Each tick flips visibility, so the time blinks at the BlinkTimer's rate.
                // stopBlinking leaves it visible.
                textVisible = !textVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. The runnable posts itself again through
     * seekBar only while isPlaying is true, so the loop ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        // A position of -1 is passed on as is; SeekBar clamps it to its minimum,
                        // and the label shows 0:00.
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks the PlaylistManager to load Audio624358_playlist.json, passing maxCacheAge in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the second one starts expandPlaylist.
     */
    private void loadPlaylist(long maxCacheAge)
    {
        Intent intent = new Intent("com.cymelin.alghayte.Audio624358.PlaylistManager.action.LOAD", null, this, Audio624358_PlaylistManager.class);
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME", "Audio624358_playlist.json");
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the PlaylistManager service. The expander
     * carries the current modes and this class's name, and is handed over through the static
     * setLoadedPlaylist before the intent goes out. Completion is reported by the
     * PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist()
    {
        // Create an Intent to expand the playlist
        Intent intent = new Intent("com.cymelin.alghayte.Audio624358.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio624358_PlaylistManager.class);

        // Set up the playlist Expander object
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio624358/playlist_1072162_841869_624358";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        // Add the Expander object to the PlaylistManager
        Audio624358_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

        // Set up the intent to expand from resources
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILES_RES_ID", R.array.Audio624358_track_files);
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio624358_track_titles);
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio624358_track_descriptions);
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio624358_track_types);
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME", "Audio624358_playlist.json");
        // Uses the same file name that loadPlaylist reads, and asks for a save after expanding;
        // the PLAYLIST_EXPANDED handler does not call savePlaylist itself.
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start playlist expansion (result will be delivered via the PlaylistManagerReceiver)
        startService(intent);

        // Start the progress spinner in the toolbar
        startRefreshSpinner();
    }

    /**
     * Hands the current playlist to the manager through the static setLoadedPlaylist, then asks it
     * to save under the same file name that loadPlaylist reads.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.cymelin.alghayte.Audio624358.PlaylistManager.action.SAVE", null, this, Audio624358_PlaylistManager.class);
        intent.putExtra("com.cymelin.alghayte.PlaylistManager.extra.FILENAME", "Audio624358_playlist.json");
        Audio624358_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist. It then restores the
     * saved scroll position and, once the service is bound, consumes any autoplay request.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // Create the new adapter and attach it to recyclerView
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio624358));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            // Update the existing adapter
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Runs after the adapter has its rows so the saved index can be reached.
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // Start playing the requested track
            if (autoPlayTrack >= 0)
            {
                // See if the requested playlist is already playing in the service
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Start the track only if the service is stopped, or paused on some other playlist.
                // A pause on this same playlist is left for the user to resume.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    // AutoPlayTrack 3 with the service stopped plays row 3. With the service
                    // paused on this same playlist nothing starts, and the request is still
                    // dropped below.
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending row-0 request the method ends here and leaves autoPlayPending
                // untouched.
                if (!autoPlayPending)
                {
                    return;
                }

                // See if the requested playlist is already playing in the service
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * A fixed file name rather than per-activity preferences, so the repeat and shuffle modes are
     * shared with any code opening the same name.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.cymelin.alghayte.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns OFF for a missing key, so the playlist, service and OFF fallbacks
     * apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        // A stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        // Same rule as loadRepeatMode, with SEQUENTIAL as the default for a missing key.
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The scroll index comes from this activity's own getPreferences store, separate from the
     * shared audio preferences; it is 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current track, to
     * this activity's preferences. It is called from onPause and before a refresh expands the
     * playlist.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example a single tall row that is partly
            // scrolled; 0 is stored instead.
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor preferencesEditor = preferences.edit();

                if (preferencesEditor != null)
                {
                    // Save the list scroll position
                    preferencesEditor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        preferencesEditor.putString("playerState", playlist.playerState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    preferencesEditor.commit();
                }
            }
        }
    }

    // PlaylistAdapter listener implementations.

    @Override
    public void onItemClick(int position)
    {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row position as its item id and the action's constant as its group id;
     * onContextItemSelected reads both.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        // Return if no playlist
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);

        // Track info is offered only when the row has an item.
        if (item != null)
        {
            // Set a title for the Context Menu
            contextMenu.setHeaderTitle(item.title);

            // Add a menu option to view any track information
            contextMenu.add(MENU_OPTION_GROUP_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            // set a title for the Context Menu
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add a menu option to apply the selected item as a ringtone if we are allowed to, and we have a phone radio
        if (ringtoneEnabled && hasPhoneRadio())
        {
            // The ringtone entry also needs a phone radio; the notification and alarm entries need
            // only their flags.
            contextMenu.add(MENU_OPTION_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        // Add a menu option to apply the selected item as a notification sound if we are allowed to
        if (notificationEnabled)
        {
            contextMenu.add(MENU_OPTION_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        // Add a menu option to apply the selected item as an alarm sound if we are allowed to
        if (alarmEnabled)
        {
            contextMenu.add(MENU_OPTION_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        // Add a menu option to share the selected item if we are allowed to
        if (shareEnabled)
        {
            contextMenu.add(MENU_OPTION_GROUP_SHARING, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio624358_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.checkParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now held, the stored request moves on
     * to requestRingtonePermission, which may still ask for storage access. Otherwise the pending
     * fields are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    // Both fields are -1 when the confirm dialog was cancelled, so there is
                    // nothing to resume.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    // Reset the pending request information.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;

            default:
                // Do nothing
                break;
        }

        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons by view id. Play, pause and stop go to the service as
     * actions. Previous and next go to the service only when it is playing this playlist;
     * otherwise they just move this playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            Intent intent;

            if (viewId == R.id.play)
            {
                // Play hands over the playlist each time, so pressing play after another playlist
                // was playing switches the service to this one.
                if (audioService != null)
                {
                    // Attempt to set the current playlist in the service
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    // Create an intent to start playback
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts the playlist's current row, or row 0 when there is no playlist.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.cymelin.alghayte.extra.TRACK_INDEX", index);
                    intent.putExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }

                return;
            }

            if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                return;
            }

            if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                return;
            }

            if (viewId == R.id.prev)
            {
                // The service is idle or on another playlist, so only the local selection moves
                // and nothing plays.
                if (isPlayingCurrentPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            if (viewId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between the two shuffle modes based on the stored mode, not on the
                // playlist's field.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                return;
            }

            if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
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
    }

    /**
     * Dispatches context menu actions by group id, with the row index as the item id. Handled
     * groups return true; an id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int rowIndex;
        boolean isCurrentServiceTrack;
        boolean updateAdapter;
        Intent intent;

        // onCreateItemContextMenu and PlaylistAdapter add every entry with the row position as its
        // item id, so the id is the playlist index here.
        rowIndex = item.getItemId();

        if (rowIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case MENU_OPTION_GROUP_INFO:
                // Sets infoItem and then shows the spinner; the fetch itself starts in
                // onPrepareDialog.
                if (playlist == null)
                {
                    return true;
                }

                AudioItem selectedItem = playlist.getItem(rowIndex);

                if (selectedItem != null)
                {
                    infoItem = selectedItem;

                    // Display a progress dialog while the track information is fetched
                    showDialog(PROGRESS_DIALOG_ID);
                }

                return true;

            // Ringtone, notification and alarm share one chain: the write-settings screen if
            // canWriteSettings is false, then the storage permission in requestRingtonePermission,
            // then setRingtoneOfType.
            case MENU_OPTION_GROUP_RINGTONE:
                if (!ringtoneEnabled)
                {
                    return true;
                }

                // Check whether we have the WRITE_SETTINGS permission
                if (!canWriteSettings())
                {
                    requestWriteSettingsPermission(MENU_OPTION_GROUP_RINGTONE, rowIndex);
                    break;
                }

                requestRingtonePermission(MENU_OPTION_GROUP_RINGTONE, rowIndex);
                break;

            case MENU_OPTION_GROUP_NOTIFICATION:
                if (!notificationEnabled)
                {
                    return true;
                }

                // Check whether we have the WRITE_SETTINGS permission
                if (!canWriteSettings())
                {
                    requestWriteSettingsPermission(MENU_OPTION_GROUP_NOTIFICATION, rowIndex);
                    break;
                }

                requestRingtonePermission(MENU_OPTION_GROUP_NOTIFICATION, rowIndex);
                break;

            case MENU_OPTION_GROUP_ALARM:
                if (!alarmEnabled)
                {
                    return true;
                }

                // Check whether we have the WRITE_SETTINGS permission
                if (!canWriteSettings())
                {
                    requestWriteSettingsPermission(MENU_OPTION_GROUP_ALARM, rowIndex);
                    break;
                }

                requestRingtonePermission(MENU_OPTION_GROUP_ALARM, rowIndex);
                break;

            case MENU_OPTION_GROUP_SHARING:
                if (!shareEnabled)
                {
                    return true;
                }

                // Share the selected track
                String shareText = null;
                // shareText and intent stay null on every failure path, so startActivity runs only
                // when an item was found.
                intent = null;

                if (playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Get the selected audio item
                    AudioItem audioItem = playlist.getItem(rowIndex);

                    if (audioItem != null)
                    {
                        // Get the text to share
                        shareText = buildNowPlayingText(audioItem);

                        // An empty share text, from an item with neither title nor URI, becomes
                        // listening_to with the app name.
                        if (shareText.length() == 0)
                        {
                            shareText = getString(R.string.listening_to, AppNameUtils.getAppName(this, appNameResId));
                        }

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }

                if (intent != null)
                {
                    startActivity(intent);
                }

                break;

            case MENU_OPTION_GROUP_CACHE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(rowIndex);

                    if (audioItem != null)
                    {
                        // Items that are not downloadable, and live streams, are skipped without a
                        // message.
                        if (!audioItem.isDownloadable() || audioItem.type.isLiveStream())
                        {
                            // Item cannot be cached
                        }
                        else if (audioCacheService == null)
                        {
                            // the service is not connected - start it
                            intent = new Intent("com.cymelin.alghayte.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cymelin.alghayte.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.cymelin.alghayte.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            // A bound cache service is called directly; the unbound path above
                            // starts it with the DOWNLOAD action and AUTOPLAY false instead.
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }

                break;

            // Download-and-play builds a PLAY intent for AudioService and wraps it in a
            // PendingIntent that the cache service is given to fire once the download completes.
            // The intent carries the row, the playlist id, the manager prefix and the title. It
            // also carries a second PendingIntent that reloads the playlist file.
            case MENU_OPTION_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(rowIndex);

                    if (audioItem != null)
                    {
                        if (!audioItem.isDownloadable() || audioItem.type.isLiveStream())
                        {
                            // Item cannot be cached
                        }
                        else
                        {
                            // Request code for the play intent
                            int requestCode = IdGenerator.nextRequestCode();

                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // Create an intent to be issued to play the current track
                            Intent playIntent = new Intent("com.cymelin.alghayte.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.cymelin.alghayte.extra.TRACK_INDEX", rowIndex);
                            playIntent.putExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.cymelin.alghayte.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.cymelin.alghayte.extra.PLAYLIST_MANAGER_PREFIX", Audio624358_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.cymelin.alghayte.extra.TITLE", title);
                            }

                            Intent playlistIntent = Audio624358_PlaylistManager.createLoadIntent(this, "Audio624358_playlist.json");
                            // Uses its own request code from IdGenerator, distinct from
                            // requestCode.
                            PendingIntent playlistPendingIntent = PendingIntent.getService(this, IdGenerator.nextRequestCode(), playlistIntent, 0);
                            playIntent.putExtra("com.cymelin.alghayte.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

                            // Create a pending intent from the play intent to pass to the cache service
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingIntent != null)
                            {
                                // A bound cache service downloads directly; otherwise the service
                                // is started with the same PendingIntent passed as
                                // AUTOPLAY_INTENT.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    // the service is not connected - start it
                                    intent = new Intent("com.cymelin.alghayte.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cymelin.alghayte.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.cymelin.alghayte.extra.AUTOPLAY", true);
                                    intent.putExtra("com.cymelin.alghayte.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                break;

            case MENU_OPTION_GROUP_CANCEL:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(rowIndex);

                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case MENU_OPTION_GROUP_DELETE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(rowIndex);

                    if (audioItem != null)
                    {
                        // Delete, like cache, falls back to starting the service with a DELETE
                        // intent when it is not bound.
                        if (audioCacheService == null)
                        {
                            // the service is not connected - start it
                            intent = new Intent("com.cymelin.alghayte.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cymelin.alghayte.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }

                break;

            // Both play groups start the row at once through playTrackAt.
            case MENU_OPTION_GROUP_PLAY_NOW:
            case MENU_OPTION_GROUP_PLAY_DOWNLOADED:
                playTrackAt(rowIndex);

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_OPTION_GROUP_PAUSE:
                // Pause this track
                isCurrentServiceTrack = (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(rowIndex));

                // Pause acts only on the row that is the service's current track of this playlist;
                // any other row is ignored.
                if (isCurrentServiceTrack)
                {
                    audioService.resumePosition = 0;
                    audioService.setShouldResume(false);

                    // Issue the pause Intent to the player service
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_OPTION_GROUP_STOP:
                // Stop this track
                isCurrentServiceTrack = (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(rowIndex));

                // Same check as pause, followed by the stop action.
                if (isCurrentServiceTrack)
                {
                    audioService.resumePosition = 0;
                    audioService.setShouldResume(false);

                    // Issue the stop Intent to the player service
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_OPTION_GROUP_RESET_POSITION:
                // Rewind this track
                updateAdapter = false;

                // Rewind. On the service's current track of this playlist, the service seeks to 0
                // and the cached progress is zeroed. On any other row, only the cached progress is
                // zeroed, and only with a bound cache service.
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(rowIndex))
                    {
                        audioService.resumePosition = 0;
                        audioService.setShouldResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(rowIndex), 0);
                        }

                        updateAdapter = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(rowIndex), 0);
                        updateAdapter = true;
                    }

                    // Rows are redrawn only when a position was actually reset.
                    if (updateAdapter)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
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
     * Builds the controls and the list, then restores dialog and title state from the bundle. It
     * then obtains the playlist in one of three ways: built at once from resources, requested from
     * the PlaylistManager when expandable, or left to a load or expansion already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio624358_activity_title);

        // Find the music controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        // If the music controls are enabled inflate the view stub
        if (musicControlsStub != null)
        {
            // NO_ID keeps the music_controls layout's own id on the inflated view, which
            // onToolbarSwatchReady looks up as R.id.music_controls.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View view = musicControlsStub.inflate();

            if (view == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Listeners are attached to each control only when the inflated layout contains it.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // Later methods use recyclerView without a null check, so audio_main must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Improve the performance of the recyclerview
        recyclerView.setHasFixedSize(true);

        // Set the layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameResId feeds AppNameUtils.getAppName for share text when no track can be described.
        if (appNameResId == -1)
        {
            appNameResId = AppNameUtils.getAppNameResId(this);
        }

        // Get any incoming bundle
        boolean restoringTrackInfo;

        if (savedInstanceState != null)
        {
            // restoringTrackInfo becomes true when the dialog was showing or a fetch was in
            // flight. It only affects the cache age passed to loadPlaylist below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Restores the failing URL so isNewBadUrl keeps skipping it after rotation.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (infoItem != null)
            {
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

            // A restored title is shown straight away instead of waiting for the service.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A load or expansion that is already running will answer by broadcast, so no second one
        // is started.
        if (!Audio624358_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Determine whether the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio624358_track_types, R.array.Audio624358_track_files);

            // If the playlist is expandable then load it through the PlaylistManager, otherwise build the playlist now
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to DAY_IN_MILLIS old (86,400,000 ms).
                // While the info dialog is showing or being restored, 0 is passed instead.
                long maxCacheAge = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxCacheAge);
            }
            else
            {
                // Expand the tracks from the resource file
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // Non-expandable tracks are built synchronously here, so playlist already exists
                // when onStart binds the service.
                playlistExpander.path = "Audio624358/playlist_1072162_841869_624358";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio624358_track_files, R.array.Audio624358_track_titles, R.array.Audio624358_track_descriptions, R.array.Audio624358_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                // Add the objects to the playlist
                playlist = resourceExpander.build();

                // Update the adapter to reflect the new playlist
                refreshAdapter();
            }
        }
        else
        {
            // With no saved state the expandable flag is computed here; after rotation the
            // restored flags are kept.
            if (savedInstanceState == null)
            {
                // Determine whether the playlist is expandable
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio624358_track_types, R.array.Audio624358_track_files);
            }

            // If the playlist is being expanded then show the progress spinner
            if (Audio624358_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad layout and ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Determine the screen orientation
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (disp != null)
        {
            rotation = disp.getRotation();
        }

        // -1 derives the accent from the toolbar theme until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog to fill, and both its OK and its cancel clear showingTrackInfo. The
     * spinner's cancel stops any running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case PROGRESS_DIALOG_ID:
                // Set up the progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Runs only while a fetch is active; removeDialog discards the spinner so
                        // the next request creates a new one.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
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

    /**
     * Inflates the options menu. It keeps the share item always visible or removes it, keeps the
     * refresh item only while needRefreshAction holds, and starts a deferred spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Get the default menu inflater
        MenuInflater menuInflater = getMenuInflater();

        // Inflate the menu
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set share item to always appear in the menu
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Handle the refresh action button in the toolbar based on whether the playlist is expandable
        if (needRefreshAction)
        {
            // Caching the item lets the spinner methods expand and collapse it later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Call through to the superclass
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();  // call the base class

        // Reload the ad layout and ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the fetch, drops the service reference and stops the blink timer, so no callback
     * touches views after destruction.
     */
    @Override
    public void onDestroy()
    {
        // Cancel any outstanding fetch task
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        infoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Handles toolbar items. result stays false for unhandled cases, which also reach the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int itemId = item.getItemId();
        Intent intent;
        String shareText;
        AudioItem audioItem;
        boolean result = false;

        switch (itemId)
        {
            case R.id.refresh:
                // The scroll position is saved first so refreshAdapter can restore it after the
                // expanded playlist arrives.
                saveListState();

                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            case R.id.share:
                // Share the current track
                shareText = "";

                // With a current service track, the share text is the service's now-playing text,
                // unless that is the no_track placeholder. The item's URI is added when shareable:
                // text "Song" and URI u give listening_to("Song") followed by " u".
                if (audioService != null && audioService.hasTrack())
                {
                    // Get the now playing text
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }

                    // Add the current URL to the now playing text
                    audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isShareableLink())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }

                        shareText += audioItem.uri;
                    }
                }
                else
                {
                    // Get the now playing text for the current track in the playlist
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        // Without a service track, the playlist's current row is described by
                        // buildNowPlayingText.
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Both paths fall back to listening_to with the app name.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppNameUtils.getAppName(this, appNameResId));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The shuffle items leave result false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items are handled only with a playlist; without one they pass to the
                // superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.stop:
                // Create a stop intent
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                result = true;
                break;

        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state on every pause.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown, including when it is shown again after rotation.
     * For the info dialog it fills each section and hides the empty ones. For the spinner it
     * starts the fetch that fits infoItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView infoTextView;

                    // Get the Title Text view
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (infoTextView != null)
                    {
                        // A missing title shows track_has_no_title.
                        infoTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Get the artist views
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section shows or hides its heading, divider line and text together,
                    // depending on whether its field is non-empty. The album, year, status and
                    // description blocks below follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Get the album views
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Get the year views
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Get the shoutcast views
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Get the description views
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // post applies the restored offset after the dialog has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }

                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case PROGRESS_DIALOG_ID:
                // Copied into a local so the listeners keep the item after showTrackInfo or a
                // cancel clears infoItem.
                final AudioItem item = infoItem;

                if (item != null)
                {
                    // Live streams are fetched as Shoutcast status only while their URL differs
                    // from lastBadUrl. A URL already recorded as failing goes straight to an
                    // empty result.
                    if (item.type.isLiveStream())
                    {
                        // Only fetch the stream information if it has not already failed
                        if (isNewBadUrl(item.uri))
                        {
                            // The task is stored in infoTask before execute so that the spinner's
                            // cancel and onDestroy can stop it.
                            Audio624358LoadListener listener = new Audio624358LoadListener(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            // A URL already recorded as bad shows the dialog at once with an empty
                            // result.
                            showTrackInfo(item, LoadResult.empty());
                        }
                    }
                    else
                    {
                        Audio624358TrackInfoListener listener = new Audio624358TrackInfoListener(this, item);

                        // Remote non-stream items run RemoteMetadataTask on the URL. Bundled assets are
                        // read through a file descriptor instead.
                        if (!item.isAsset())
                        {
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            infoTask = task;

                            try
                            {
                                // The asset path is the playlist folder joined to the item URI:
                                // folder music and URI a.mp3 give music/a.mp3. Without a folder
                                // the URI is used alone.
                                String track = item.uri;

                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                {
                                    // Include the folder
                                    track = playlist.folder + "/" + track;
                                }

                                // openFd throws for a missing asset or one stored compressed; the
                                // catch then shows the dialog without metadata.
                                AssetFileDescriptor afd = getAssets().openFd(track);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                // Close the task and report the error
                                e.printStackTrace();

                                // Cleared as for a finished fetch, so nothing is saved or
                                // cancelled for it later.
                                infoTask = null;
                                infoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Audio624358ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                    }
                }
                else
                {
                    // When the spinner is shown with no item, for example restored after the fetch
                    // already ended, it posts Audio624358ToastRunnable instead.
                    if (handler != null)
                    {
                        handler.post(new Audio624358ToastRunnable(this));
                    }
                }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null)
            {
                boolean checked = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
                MenuItem modeItem = shuffleMenu.findItem(checked ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId;

                switch (mode)
                {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    // Any other mode checks the off entry.
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                }

                repeatItem = repeatMenu.findItem(menuItemId);

                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage request made in requestRingtonePermission. A grant applies the tone to
     * pendingTrackIndex; a denial or an empty result array does nothing. The pending fields are
     * cleared for every request code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case MENU_OPTION_GROUP_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_OPTION_GROUP_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_OPTION_GROUP_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the pending request information.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed here. Status EXPANDED expands again, SAVED reloads
     * with a one-day age limit, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio624358_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, title, spinner and refresh state. The info dialog's scroll offset is read from
     * the live view first, so trackInfoScrollY is current when it is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Present only while a fetch is in flight; onCreate restores it for onPrepareDialog to
        // use.
        if (infoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);

            if (trackInfoScrollView != null)
            {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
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

    /**
     * Binds the playback and cache services once, registers the three receivers and refreshes the
     * controls. Binding uses BIND_AUTO_CREATE, so either service is created if it is not running.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Get the current player mode
        playerMode = PodcastPreferences.getPlayerType(this);

        // Start the player service and bind it to this class
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            // The START action and the player type travel on the bind intent.
            Intent intent = new Intent("com.cymelin.alghayte.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same block, so onStop unbinds both together.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive state change messages from the player service
        if (audioServiceReceiver == null)
        {
            // Five service broadcasts share one receiver, which filters them by action.
            IntentFilter mFilter = new IntentFilter("com.cymelin.alghayte.broadcast.STATE_CHANGED");
            mFilter.addAction("com.cymelin.alghayte.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mFilter.addAction("com.cymelin.alghayte.broadcast.POSITION_CHANGED");
            mFilter.addAction("com.cymelin.alghayte.broadcast.TRACK_CHANGED");
            mFilter.addAction("com.cymelin.alghayte.broadcast.ERROR");
            mFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, mFilter);
            }
        }

        // Register to receive state change messages from the SetRingtoneService
        if (ringtoneReceiver == null)
        {
            IntentFilter mFilter = new IntentFilter("com.cymelin.alghayte.SetRingtoneService.RINGTONE_SET");
            mFilter.addAction("com.cymelin.alghayte.SetRingtoneService.ERROR");
            mFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, mFilter);
            }
        }

        // Register to receive state change messages from the PlaylistManager
        if (playlistManagerReceiver == null)
        {
            // Only actions that carry this activity's Audio624358 prefix are matched.
            IntentFilter mFilter = new IntentFilter("com.cymelin.alghayte.Audio624358.PlaylistManager.broadcast.PLAYLIST_LOADED");
            mFilter.addAction("com.cymelin.alghayte.Audio624358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            mFilter.addAction("com.cymelin.alghayte.Audio624358.PlaylistManager.broadcast.PLAYLIST_SAVED");
            mFilter.addAction("com.cymelin.alghayte.Audio624358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            mFilter.addAction("com.cymelin.alghayte.Audio624358.PlaylistManager.broadcast.ERROR");
            mFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, mFilter);
            }
        }

        // Update the controls
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers and drops cached
     * views. A service started with startService keeps running after the unbind.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save any pending changes
        if (playlistExpandable && !Audio624358_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancel any pending cache sync task
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Release the player service
        if (serviceBound || bindRequested)
        {
            // Both connections are unbound together, mirroring onStart, and all bind flags are
            // reset so the next onStart binds again.
            unbindService(playerConnection);
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            serviceBound = false;
            bindRequested = false;
        }

        // Clean up the receivers
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release the view objects
        trackTitleView = null;
        seekBar = null;

        // Stop the progress spinner in the toolbar
        stopRefreshSpinner();
    }

    /**
     * A baseColor of -1 leaves the controls bar as it is. The swatch accent is passed on, and -1
     * there likewise derives the accent from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int baseColor, int accentColor)
    {
        // Set the music controls background color
        if (baseColor != -1)
        {
            toolbarColor = baseColor;
            LinearLayout musicControlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsBar != null)
            {
                musicControlsBar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }


    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * If the menu item is missing, the request is kept in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        // Start the progress spinner in the toolbar, or remember to start it once the menu item exists
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
             startProgressWhenReady = true;
        }
    }

    /**
     * Clearing startProgressWhenReady also cancels a deferred start.
     */
    private void stopRefreshSpinner()
    {
        // Stop the progress spinner in the toolbar
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar, times, title and play or pause button from the service. While the
     * service plays this playlist, the bar is enabled, sized to the duration and kept moving by
     * progressUpdater. Otherwise everything returns to 0:00 with the no_track title, and every row
     * is redrawn.
     */
    private void updateSeekBar()
    {
        // The bar is looked up on every call, replacing any cached reference.
        if ((seekBar = (SeekBar) findViewById(R.id.seekbar)) != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when no view is cached, no title is set or the
                    // placeholder shows, so a title set another way, such as an error message, is
                    // not overwritten here.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    String timeString;

                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);

                        timeString = TimeFormatter.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTimeText(timeString);

                    // A duration of -1 shows 0:00, as does a position of -1 above.
                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        timeString = TimeFormatter.format(duration);
                    }
                    else
                    {
                        timeString = "0:00";
                    }

                    setTotalTimeText(timeString);

                    if (audioService.isPlaying())
                    {
                        // Starts the one-second progress loop only while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. It seeks only on user drags and rechecks
                // the playlist at drag time, since the service may have switched playlists since
                // this ran.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // Do nothing
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // Do nothing
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                // Skip to the appropriate point in the current track
                                audioService.seekTo(progress);
                            }

                            // Show the updated time
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // The service is not playing this playlist: the bar is disabled, the times are
                // zeroed, the placeholder title is set and blinking stops.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Notify the adapter to make sure it redraws all cell states
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Leaves the time visible after stopping; does nothing until currentTimeView has been looked
     * up.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Context menu group ids
    private static final int MENU_OPTION_GROUP_INFO = 6;
    /**
     * onCreateItemContextMenu adds only the info group and the groups numbered 1 to 4, but
     * onContextItemSelected handles the groups from 11 to 19 as well.
     */
    private static final int MENU_OPTION_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_OPTION_GROUP_CACHE = 12;
    private static final int MENU_OPTION_GROUP_CANCEL = 13;
    private static final int MENU_OPTION_GROUP_PLAY_NOW = 14;
    private static final int MENU_OPTION_GROUP_PLAY_DOWNLOADED = 15;
    private static final int MENU_OPTION_GROUP_PAUSE = 16;
    private static final int MENU_OPTION_GROUP_STOP = 17;
    private static final int MENU_OPTION_GROUP_RESET_POSITION = 18;
    private static final int MENU_OPTION_GROUP_DELETE = 19;
    /**
     * These four values also serve as permission request codes in requestRingtonePermission and
     * onRequestPermissionsResult, so they must stay distinct from request codes meant for the
     * superclass.
     */
    private static final int MENU_OPTION_GROUP_RINGTONE = 1;
    private static final int MENU_OPTION_GROUP_NOTIFICATION = 2;
    private static final int MENU_OPTION_GROUP_ALARM = 3;
    private static final int MENU_OPTION_GROUP_SHARING = 4;

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionName = intent.getAction();

            if (!"com.cymelin.alghayte.SetRingtoneService.RINGTONE_SET".equals(actionName))
            {
                "com.cymelin.alghayte.SetRingtoneService.ERROR".equals(actionName);
            }
        }
    }

    /**
     * Receives PlaylistManager results for this activity. A loaded or expanded playlist replaces
     * the current one, a missing file starts expansion, and an ERROR carrying ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.cymelin.alghayte.Audio624358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old one. A service with no playlist counts as the same, and no service gives
                // false.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Save the current repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the newly loaded playlist
                Playlist loadedPlaylist = Audio624358_PlaylistManager.getLoadedPlaylist();

                // A null result leaves the current playlist, adapter and service untouched.
                if (loadedPlaylist != null)
                {
                    // Set the current playlist to be the one we just loaded
                    playlist = loadedPlaylist;

                    // Restore the current repeat and shuffle modes to the new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconcile the playlist with the service (if bound)
                    reconcilePlaylist(playlist);

                    // Refresh and save the playlist
                    refreshAdapter();
                    updateIndicators();
                    // The reconciled playlist is written back at once.
                    savePlaylist();

                    // When the service was on the old copy or had nothing, it is pointed at the
                    // new object, even if reconcilePlaylist already did so.
                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Update the seek bar
                    updateSeekBar();

                    // Now check if we should start the blinker
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.cymelin.alghayte.Audio624358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Start expanding the resource file into the playlist
                expandPlaylist();
            }
            else if ("com.cymelin.alghayte.Audio624358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as PLAYLIST_LOADED but without a save, since expandPlaylist already
                // asked the manager to save after expanding.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Save the current repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the newly expanded playlist
                Playlist loadedPlaylist = Audio624358_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    // Set the current playlist to be the one we just loaded
                    playlist = loadedPlaylist;

                    // Restore the current repeat and shuffle modes to the new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconcile the playlist with the service (if bound)
                    reconcilePlaylist(playlist);

                    // Refresh the adapter
                    refreshAdapter();
                    updateIndicators();

                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Stop the progress spinner in the toolbar
                stopRefreshSpinner();
            }
            else if (!"com.cymelin.alghayte.Audio624358.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cymelin.alghayte.Audio624358.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // PLAYLIST_SAVED needs no action. For ERROR, the STATUS extra names a
                // PlaylistStatus, and valueOf throws on a name that is not one.
                String statusStr = intent.getStringExtra("com.cymelin.alghayte.PlaylistManager.extra.STATUS");

                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    // Only ERROR_EXPANDING stops the spinner; other error statuses are ignored.
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            // Stop the progress spinner in the toolbar
                            stopRefreshSpinner();
                            break;

                        default:
                            // Do nothing
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors playback service broadcasts onto the controls, and ignores all of them while the
     * service plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only react to the service when it is playing this playlist
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.cymelin.alghayte.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must hold a PlaybackState name; valueOf throws for a missing or
                // unknown one.
                String state = intent.getStringExtra("com.cymelin.alghayte.extra.STATE");
                intent.getIntExtra("com.cymelin.alghayte.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the pause button and zeroed progress ahead of playback, with
                    // the service's now-playing text as the title.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Stopped blanks the title unless the no_track placeholder is showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing rereads position and duration through updateSeekBar, which also
                        // restarts the progress loop.
                        updateSeekBar();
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

                // Every state change redraws the rows, whose appearance depends on the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.cymelin.alghayte.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.cymelin.alghayte.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

                return;
            }

            if ("com.cymelin.alghayte.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.cymelin.alghayte.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    // While stopped, a new non-empty text is blanked, as in the Stopped branch,
                    // unless the placeholder is showing. An empty or missing text becomes the
                    // placeholder.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            // TRACK_CHANGED takes no action here; ERROR puts its message in the title bar.
            if (!"com.cymelin.alghayte.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cymelin.alghayte.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.cymelin.alghayte.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each playlist row's cache record with the files on disk and, when the service is
     * bound, with playback. It runs on a background thread, reads the activity's fields directly,
     * and returns a Boolean that tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Assigned by cacheServiceConnection before execute.
         */
        Audio624358 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // The caching and download policies are read once per run.
                boolean cachingEnabled = NetworkUtils.isCacheAllowed();
                boolean downloadEnabled = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // hasTrack is true when the service plays this playlist; otherwise
                    // AudioItem.empty() is compared against each row as the current item.
                    boolean hasTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = hasTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;

                    // isCancelled is checked for every row, so onStop's cancel ends the loop
                    // between rows.
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String itemUrl = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isAvailable(itemUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);

                                // A saved record whose file is gone, or any saved record while
                                // caching is off, loses its saved flag; with caching off and the
                                // file present, the flag is still cleared.
                                if (cacheItem.saved)
                                {
                                    if (!(cachingEnabled && isCacheFileAvailable(activity, cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED record not yet flagged becomes saved when its
                                    // file exists and caching is allowed; otherwise it is reset to
                                    // NONE. Either way the rows need redrawing.
                                    if (cachingEnabled && isCacheFileAvailable(activity, cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // cacheState comes from the record fetched above.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued records start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        // Download the item
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!hasTrack || !isCurrent))
                                {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current item is marked STOPPED.
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update the status of the current item
                            if (hasTrack && isCurrent)
                            {
                                // The current row's record follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused. In any other state,
                                // continue skips it.
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(itemUrl, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // The audio service is not connected - only check the cached state of the items
                    int count = activity.playlist.size();
                    // Without the service only the saved and DOWNLOADED checks run, and rows that
                    // need no change continue past the changed flag.
                    changed = false;

                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String itemUrl = item.uri;

                            if (activity.audioCacheService.isAvailable(itemUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);

                                if (cacheItem.saved)
                                {
                                    if (cachingEnabled && isCacheFileAvailable(activity, cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(itemUrl, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (cachingEnabled && isCacheFileAvailable(activity, cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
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
        protected final void onCancelled()
        {
        }

        /**
         * Redraws every row only when the run finished without cancellation and changed something.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns a boxed Boolean, so this cast holds.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                // Notify the adapter to make sure it redraws all cell states
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
