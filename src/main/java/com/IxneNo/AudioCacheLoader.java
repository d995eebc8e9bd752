package com.IxneNo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Used to preload an audio file for better performance
 */
public class AudioCacheLoader extends IntentService {

	static final String ACTION_PREFIX = "com.IxneNo.AudioCacheLoader.";
	static final String ACTION_LOADED = ACTION_PREFIX + "broadcast.LOADED";
	static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String ACTION_CANCELLED = ACTION_PREFIX + "broadcast.CANCELLED";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_FILE_NOT_FOUND = ACTION_PREFIX + "broadcast.FILE_NOT_FOUND";

	public static final String EXTRA_FILENAME = "com.IxneNo.extra.FILENAME";
	
	private LocalBroadcastManager broadcastManager;
	private volatile Cancellable cancellable;
	
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Cancel whatever is being done
    	if (cancellable != null) {
    		cancellable.cancel();
    		cancellable = null;
    	}
    	
    	// Let the parent class handle the rest.
    	super.onDestroy();
    }
    
    /**
     * Ask the service to cancel an operation
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here on the main thread, because a queued cancel would reach onHandleIntent only
		// after the current load finished.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				if (cancellable != null) {
					cancellable.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; its queued copy is no load request.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// An empty or missing filename gets ACTION_ERROR, carrying the request's extras.
		if (filename == null || filename.length() <= 0) {
			// Broadcast an error
	    	Intent broadcast = new Intent();
	    	broadcast.setAction(ACTION_ERROR);
	    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    	if (intent != null) {
	    		// Every reply copies the request's extras so receivers can match it to their
	    		// request.
	    		broadcast.putExtras(intent);
	    	}
	    	broadcastManager.sendBroadcast(broadcast);
		    return;
		}
		
		// Create the cancellable
		cancellable = new CancelFlag();
		try {
			// Load the file into a new cache
			AudioCacheMap audioFileCache = new AudioCacheMap(
					AudioCacheService.getDefaultCacheSize(), null);
			audioFileCache.load(this, filename, cancellable);
			
			// Broadcast normally or on cancellation, as appropriate
			if (cancellable.isCancelled()) {
		    	Intent broadcast = new Intent();
		    	broadcast.setAction(ACTION_CANCELLED);
		    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    	if (intent != null) {
		    		broadcast.putExtras(intent.getExtras());
		    	}
		    	broadcast.putExtra(EXTRA_FILENAME, filename);
		    	broadcastManager.sendBroadcast(broadcast);
				return;
			}
	    	
			// Register the cache with the manager
			AudioCacheService.registerCache(filename, audioFileCache);
			
			// Broadcast that we were successful
	    	Intent broadcast = new Intent();
	    	broadcast.setAction(ACTION_LOADED);
	    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    	if (intent != null) {
	    		broadcast.putExtras(intent.getExtras());
	    	}
	    	broadcastManager.sendBroadcast(broadcast);
	    	return;
	    	
		} catch (FileNotFoundException e) {
			Intent broadcast = new Intent();
	    	broadcast.setAction(ACTION_FILE_NOT_FOUND);
	    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    	if (intent != null) {
	    		broadcast.putExtras(intent.getExtras());
	    	}
	    	broadcastManager.sendBroadcast(broadcast);
	    	return;
	    	
		} catch (IOException e) {
			// Any other I/O failure falls through to the ACTION_ERROR broadcast below.
			e.printStackTrace();
		}
		
		// An exception was thrown, so broadcast an error
		Intent broadcast = new Intent();
    	broadcast.setAction(ACTION_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	if (intent != null) {
    		broadcast.putExtras(intent.getExtras());
    	}
    	broadcastManager.sendBroadcast(broadcast);
    	return;
    	
	}

}
