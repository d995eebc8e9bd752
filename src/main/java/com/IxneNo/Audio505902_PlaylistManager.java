package com.IxneNo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the audiobook playlist in the background: loading the previously saved playlist file,
 * expanding the playlist from resource arrays, and saving it again.  Results are reported through
 * local broadcasts.
 */
public class Audio505902_PlaylistManager extends IntentService {

	static final String ACTION_PREFIX = "com.IxneNo.Audio505902.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.IxneNo.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.IxneNo.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.IxneNo.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.IxneNo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.IxneNo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.IxneNo.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.IxneNo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.IxneNo.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.IxneNo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The preferences file name is the action prefix without its trailing dot, so status is kept
	 * under a name distinct from every action string.
	 */
	private static final String PREF_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	private static final String PREF_STATUS = "STATUS";
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Creates an intent to load the specified playlist
	 * @param context
	 * 		The context from which the intent is being launched
	 * @param filename
	 * 		The name of the playlist file
	 * @return
	 * 		The intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio505902_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent uses a 24-hour default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the playlist status from the SharedPreferences
	 * @param context
	 * 		The context from which to get the shared pref
	 * @return
	 * 		The playlist status, or UNKNOWN if not found
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
			// The stored string must be the name of a PlaylistStatus constant, which is what
			// saveStatus writes.
			status = PlaylistStatus.valueOf(
					sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Query method to see if the playlist is expanding
	 * @param context
	 * 		The context in which to check
	 * @return
	 * 		True if expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Query method to see if the playlist is loading or expanding
	 * @param context
	 * 		The context in which to check
	 * @return
	 * 		True if loading or expanding, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Query method to see if the playlist is saving or expanding
	 * @param context
	 * 		The context in which to check
	 * @return
	 * 		True if saving or expanding, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Gets the current playlist as it was last broadcast by the service
	 * @return
	 * 		The current playlist (maybe null)
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sets the current playlist.  Does not broadcast the fact that the new playlist has been set.
	 * @param playlist
	 * 		The new playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Audio505902_PlaylistManager() {
		super("Audio505902_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels an unfinished read of the playlist file, unless a save is in progress, and cancels
     * an unfinished expansion.
     */
    @Override
    public void onDestroy() {
    	// While saving, the playlist file's state is left as it is. Only a read that is pending or
    	// running is marked cancelled.
    	if (status != PlaylistStatus.SAVING) {
	    	if (playlistFile != null &&
	    			(playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.PENDING
	    			|| playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING)) {
	    		playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
	    	}
    	}
    	if (playlistExpander != null &&
    			(playlistExpander.buildState == Playlist.PlaylistBuilder.BuildState.PENDING
    			|| playlistExpander.buildState == Playlist.PlaylistBuilder.BuildState.RUNNING)) {
    		playlistExpander.cancel();
    	}
		super.onDestroy();
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
        	SharedPreferences.Editor edit = sharedPrefs.edit();
        	if (edit != null) {
        		edit.putString(key, status.name());
        		// commit writes synchronously, so readStatus in other components sees the new
        		// status as soon as setStatus returns.
        		edit.commit();
        	}
        }
    }

	/**
	 * Sets the status field, and stores the same in the app shared preferences under the "STATUS" key.
	 * @param status
	 * 		The status to set
	 */
    private void setStatus(PlaylistStatus status) {
    	// The field is volatile because onStartCommand and onDestroy read it on the main thread
    	// while onHandleIntent writes it on the worker thread.
    	this.status = status;
    	saveStatus(PREF_STATUS, status);
    }
    
    /**
     * Ask the service to cancel an operation
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. A cancel therefore
		// reaches a load or expansion still running on the worker thread. The intent is still
		// passed to super and later reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Nothing here resets this flag. Every later load or expand handled by this instance
			// is treated as cancelled.
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 86,400,000 ms, which is 24 hours.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Checked after the read, so a cancelled load reports CANCELLED_LOADING even if a
			// playlist was read.
			if (cancelled ||
		    	(playlistFile != null && playlistFile.isCancelled()) ||
		    	(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before broadcasting, so receivers calling
					// getCurrentPlaylist see it.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status is NOT_FOUND, STALE or ERROR_LOADING.
				broadcast.putExtra(EXTRA_STATUS,  status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Get the playlist to expand, broadcasting an error if there is none
			Playlist originalPlaylist = currentPlaylist;
			String playlistId = null;
			Playlist expandedPlaylist = null;
			if (originalPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else {
				playlistId = originalPlaylist.id;
			}
			
			// Get the resource IDs of the track files, titles, etc.
			boolean saveAfterExpanding = false;
			// Each ID must name a string-array resource. 0 is the value used when an extra is
			// absent.
			int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still reads the save flag, and savePlaylist then reports
			// ERROR_SAVING. Only an empty filename turns saving off.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			
			// If the cancelled state is true, don't attempt to expand
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			} else {
				// Expand the playlist
				Resources res = null;
				if (originalPlaylist != null && (res = getResources()) != null) {
					// The builder is kept in a field so that onStartCommand and onDestroy can
					// cancel it from the main thread.
					playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
					if (playlistExpander != null) {
						String[] filenames = res.getStringArray(fileResId),
							titles = res.getStringArray(titleResId),
							descs = res.getStringArray(descResId),
							types = res.getStringArray(typeResId);
						Playlist.PlaylistBuilder expander = playlistExpander;
						expander.description = originalPlaylist.description;
						expander.author = originalPlaylist.author;
						expander.category = originalPlaylist.category;
						expander.language = originalPlaylist.language;
						expandedPlaylist = expander
							.addTracks(filenames, titles, descs, types).build();
					}
				}
			}

			// If the cancelled state is true, throw away the attempt to expand
			if ((playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// Broadcast that we were successful, or not, depending on the playlist value
			if (expandedPlaylist != null) {

				// Set the expansion finished status
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the original playlist, not the expanded one, before
				// the expanded one becomes current.
				AudioService.onPlaylistExpanded(originalPlaylist);
				
				// Store the expanded playlist as the current one
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before broadcasting, so receivers see the expanded
					// playlist.
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				
				// Save the playlist if requested
				if (saveAfterExpanding) {
					// savePlaylist sends its own SAVED or ERROR broadcast and moves the status
					// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
				
				// Return here, skipping broadcast of error
				return;
			}

			// If the expanded playlist was not assigned correctly, we'll broadcast the error condition
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
			return;
			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// When no playlist is current, savePlaylist sets ERROR_SAVING and broadcasts an error.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    		
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
		
	}

	/**
	 * Reads the playlist from the given file.
	 * @param filename
	 * 		The name of the playlist file
	 * @param maxAge
	 * 		The maximum age of the saved file in milliseconds, or 0 for no limit
	 * @return
	 * 		The playlist, or null if it is stale, cancelled or couldn't be read
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		// Kept in a field so that a cancel or onDestroy can mark this read cancelled.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null) {
			return playlist;
		}
		try {
			long startTime = System.currentTimeMillis();
			playlistFile.read(this, filename);
			// A FAILED read returns null with the status ERROR_LOADING.
			if (playlistFile.isCancelled() ||
				playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.FAILED) {
				if (!playlistFile.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			// Age is measured from when the read started. For example, with maxAge 86,400,000 a
			// file saved 90,000,000 ms before the start is stale. A negative age, meaning the
			// saved time is after the start, is also treated as stale.
			long age = startTime - playlistFile.savedTime;
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				// The file was saved too long ago
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = new Playlist(playlistFile, this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Writes the playlist to the given file.
	 * @param playlist
	 * 		The playlist to save
	 * @param filename
	 * 		The name of the playlist file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// The status is set again here because this method is also reached from the expand path,
		// where it was EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		// Create the playlist file
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}
	
	/**
	 * EXTRA_STATUS carries the current status, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String bookId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (bookId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, bookId);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
}
