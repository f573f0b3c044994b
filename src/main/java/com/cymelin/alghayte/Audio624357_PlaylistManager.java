/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist with tracks from string-array resources, and saves the current playlist to
 * a file. Each step writes a status both to a field and to SharedPreferences, so the static query
 * methods can read it from any component. Results go out as local broadcasts. The loaded or
 * expanded playlist is kept in one static field, so an expand or save intent works on whatever the
 * last successful load or expand left there. A cancel intent is handled in onStartCommand on the
 * main thread, which sets volatile flags that the worker checks after a load and before an
 * expansion.
 */
package com.cymelin.alghayte;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio624357_PlaylistManager extends IntentService
{
	/**
	 * The four action strings starting with action are handled by onHandleIntent. The five
	 * starting with broadcast are the actions of the outgoing local broadcasts.
	 */
	private static final String ACTION_LOAD = "com.cymelin.alghayte.Audio624357.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.cymelin.alghayte.Audio624357.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.cymelin.alghayte.Audio624357.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.cymelin.alghayte.Audio624357.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOADED = "com.cymelin.alghayte.Audio624357.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_NOT_LOADED = "com.cymelin.alghayte.Audio624357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_SAVED = "com.cymelin.alghayte.Audio624357.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_EXPANDED = "com.cymelin.alghayte.Audio624357.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "com.cymelin.alghayte.Audio624357.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.cymelin.alghayte.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.cymelin.alghayte.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cymelin.alghayte.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cymelin.alghayte.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cymelin.alghayte.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.cymelin.alghayte.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.cymelin.alghayte.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cymelin.alghayte.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cymelin.alghayte.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Also used as the action prefix returned by getActionPrefix; every ACTION_ constant above
	 * starts with this name plus a dot.
	 */
	private static final String PREFS_NAME = "com.cymelin.alghayte.Audio624357.PlaylistManager";
	
	/**
	 * Static, so it outlives any one service instance while the process lives, and is shared with
	 * callers through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread. Nothing in this class clears cancelled, so it stays set for the
	 * rest of the instance's life.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Assigned in onCreate; every broadcast method dereferences it.
	 */
	private LocalBroadcastManager broadcastManager = null;
	
	/**
	 * Mirrors the last value stored in preferences; broadcastError copies it into EXTRA_STATUS, so
	 * it must be set before an error is broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio624357_PlaylistManager()
	{
		super("Audio624357_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String playlistFileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio624357_PlaylistManager.class);
		intent.putExtra (EXTRA_FILENAME, playlistFileName);
		// A max age of 0 turns off the age check in loadPlaylist. Load intents that lack this
		// extra get the one-day default in onHandleIntent.
		intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, failed or cancelled, and sets the status to
	 * match. A cancelled load that did not fail leaves the status as the caller set it (LOADING).
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs)
	{
		Playlist playlist = null;
		
		// Kept in a field so that onStartCommand and onDestroy can cancel it while load runs.
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null)
		{
			try
			{
				// now is taken before the load, so the time spent reading is not counted as age.
				// For example, with max 86,400,000 and a file saved two days earlier, age is about
				// 172,800,000, which is over the max, so the status becomes STALE.
				long now = System.currentTimeMillis();
				this.loader.load(this, fileName);
				
				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					long age = now - this.loader.savedTimeMillis;
					
					// A positive max age rejects files that are too old or dated in the future
					if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) 
					{
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = this.loader.buildPlaylist(this);
						
						this.setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before onHandleIntent broadcasts the result or sets
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (this.loader.hasFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
			
		return playlist;
	}
	
	/**
	 * Reads the shared preferences file by name, so any component can query the last status. It
	 * returns UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	public static String getActionPrefix()
	{
		return PREFS_NAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio624357_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Ends in SAVED plus a saved broadcast, or in ERROR_SAVING plus an error broadcast when the
	 * playlist is null, the name is null or empty, or writing throws.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		boolean error = true;
		
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces any loader from an earlier load; onDestroy will not cancel it while status
			// is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			
			try
			{
				if (this.loader != null) 
				{
					this.loader.writePlaylist(this, fileName);
					error = false;
					
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(fileName);
				}	
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if (error)
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		}
	}

	/**
	 * The field is updated first so that a broadcast sent right after reads the new value even
	 * before the preference write ends.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		this.storeStatus(PREF_STATUS, status);
	}

	private void broadcastSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, fileName);
		
		this.broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit blocks until the write finishes, which is acceptable here because all
				// callers run on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Null file names and ids are left out of the intent rather than sent as null extras.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, this.status.name());
		
		if (fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() 
	{
		return Audio624357_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * All three checks read the persisted status, so they report the last value any instance
	 * wrote, including one written before that instance was destroyed.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return Audio624357_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio624357_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
		
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio624357_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is left alone while saving so that a write in progress can finish. Otherwise a
	 * loading or saving loader gets the STOPPED reason, and an expander that is adding tracks or
	 * building is cancelled.
	 */
	@Override
	public void onDestroy() 
	{
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
			{
				this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
			}
		}
		
		if (this.expander != null && (this.expander.isAddingTracks() || this.expander.isBuilding()))
		{
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) 
			{
				// Set before the file name is validated, so an empty or missing name moves from
				// LOADING to ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// The default, used when the extra is absent, is one day: 1000 × 60 × 60 × 24 =
				// 86,400,000 ms.
				long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
				
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = this.loadPlaylist(filename, maxAgeInMillisecs);
					
					// Cancellation is checked before the result, so a cancelled load never
					// replaces currentPlaylist even if a playlist was built.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Carries STALE, NOT_FOUND or ERROR_LOADING, or FRESH when the loaded file
						// did not build into a playlist.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The static playlist is replaced only on a successful, uncancelled
							// load.
							Audio624357_PlaylistManager.currentPlaylist = playlist;
							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final String playlistId;
				boolean saveAfterExpanding = false;
				
				playlist = Audio624357_PlaylistManager.currentPlaylist;
				final int filesResId;
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId;
				
				// Expansion needs a playlist from an earlier load or expand. Without one, the
				// error broadcast carries neither file name nor id.
				if (playlist != null)
				{
					playlistId = playlist.id;
		
					// A missing extra gives 0, which is never a valid resource id, so
					// getStringArray below would throw Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test, so saving can be requested with no
					// name, which savePlaylist then reports as ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// Checked before any resources are read, so a cancel that arrived during an
					// earlier load stops this expansion early.
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					else if (playlist != null)
					{
						Resources res = this.getResources();
						if (res != null)
						{
							final Playlist.ExpandMode expandMode = playlist.expandMode;
							final Playlist.ShuffleMode shuffleMode = playlist.shuffleMode;
							final Playlist.RepeatMode repeatMode = playlist.repeatMode;
							final String ownerClassName = playlist.ownerClassName;
		
							// Starts from the source playlist's id and path. Its settings are copied
							// onto the expander before build.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.path);
							
							if (this.expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								this.expander.expandMode = expandMode;
								this.expander.shuffleMode = shuffleMode;
								this.expander.repeatMode = repeatMode;
								this.expander.ownerClassName = ownerClassName;
								
								// The built result replaces the local playlist. A null build falls
								// through to ERROR_EXPANDING below.
								playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation during addTracks or build outranks any result, and
					// currentPlaylist is left unchanged.
					if (this.expander != null && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							Audio624357_PlaylistManager.currentPlaylist = playlist;
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
		
						// Saves the expanded playlist, so the status goes EXPANDED, then SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							this.savePlaylist(playlist, filename);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load, expand or setCurrentPlaylist left; a null playlist
				// ends in ERROR_SAVING.
				final Playlist playlist = Audio624357_PlaylistManager.currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		
				this.savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) 
			{
				this.cancelled = true;
				
				if (this.loader != null)
				{
					this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
				}
				
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				
				// stopSelf asks the system to stop the service, which leads to onDestroy and its
				// own cancellation checks.
				this.stopSelf();
			}
		}
		
		// super queues every intent for onHandleIntent, the cancel intent included, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId); 
	}
}
