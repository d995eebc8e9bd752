/*
 * An IntentService that records one finished download in a named cache file. It uses the live
 * registered map when there is one; otherwise it builds a map and loads the file, treating a
 * missing file as empty. It then sets the key's file name, saved flag and DOWNLOADED state, and
 * writes the file back. Like the saver, it enters the foreground on each start on O and later.
 * onDestroy cancels the running CancelFlag through the volatile cancellable field. Each request
 * ends with one local broadcast.
 */
package com.IxneNo;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one: the key is
 * marked DOWNLOADED and saved, with the downloaded file's name, and the file is written back.
 * Replies SAVED (with KEY, PATH and the request's extras), CANCELLED or ERROR (with KEY).
 */
public class AudioCacheUpdater extends IntentService
{
  static final String ACTION_PREFIX = "com.IxneNo.AudioCacheUpdater.";
  static final String ACTION_SET_DOWNLOADED = ACTION_PREFIX + "action.SET_DOWNLOADED";
  static final String ACTION_SAVED = ACTION_PREFIX + "broadcast.SAVED";
  static final String ACTION_CANCELLED = ACTION_PREFIX + "broadcast.CANCELLED";
  static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.IxneNo.extra.AUDIO_CACHE_FILENAME";
  public static final String EXTRA_KEY = "com.IxneNo.extra.KEY";
  public static final String EXTRA_PATH = "com.IxneNo.extra.PATH";

  /**
   * Id of the updater's foreground notification, apart from the saver's and the downloads'.
   */
  private static final int NOTIFICATION_ID = 0x5550;

  private LocalBroadcastManager broadcastManager;
  /**
   * Set on the worker thread and read by onDestroy on the main thread; null whenever no update is
   * running.
   */
  private volatile Cancellable cancellable;

  public AudioCacheUpdater()
  {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Started through startForegroundService, so every start enters the foreground on O and later.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      startForeground(NOTIFICATION_ID, AudioCacheSaver.createForegroundNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy()
  {
    Cancellable running = cancellable;
    if (running != null)
      running.cancel();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      stopForeground(true);
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // An intent with any other action is dropped without a reply.
    if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
      return;

    String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
    String key = intent.getStringExtra(EXTRA_KEY);
    String path = intent.getStringExtra(EXTRA_PATH);

    String action = ACTION_ERROR;
    // If any of the three extras is missing or empty, the reply is ERROR, carrying the key as
    // received, which may be null.
    if (cacheFilename != null && cacheFilename.length() > 0 && key != null && key.length() > 0 &&
        path != null && path.length() > 0)
    {
      Cancellable flag = new CancelFlag();
      cancellable = flag;
      try
      {
        // The registered map holds the file's newest state; otherwise the file is read, and a
        // file that does not exist yet starts as an empty map.
        AudioCacheMap cache = AudioCacheService.getCache(cacheFilename);
        if (cache == null)
        {
          // Capacity comes from getDefaultCacheSize. If the file holds more items than that, load
          // evicts the oldest and notifyEvicted deletes their files, even though no listener is
          // set.
          cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
          try
          {
            // FileNotFoundException is caught here, before the outer IOException handler, so only
            // a missing file is tolerated. Any other read error produces ERROR.
            cache.load(this, cacheFilename, flag);
          }
          catch (FileNotFoundException e)
          {
            // nothing saved yet
          }
        }

        // A cancelled load may return with the map unchanged, so this check stops that map from
        // being written over the file.
        if (!flag.isCancelled())
        {
          // Only the file name is stored. getPath rebuilds the path inside audio_cache, so the
          // download must lie in that directory for the path to resolve.
          cache.setFileName(key, new File(path).getName());
          cache.setSaved(key, true);
          // On a registered map this also notifies its status listener. All three setters run
          // before save, so the file receives the three changes together.
          cache.setState(key, CacheItem.CacheState.DOWNLOADED);
          action = cache.save(this, cacheFilename, flag) ? ACTION_SAVED : ACTION_CANCELLED;
        }
        else
          action = ACTION_CANCELLED;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      finally
      {
        cancellable = null;
      }
    }

    Intent broadcast = new Intent();
    broadcast.setAction(action);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // On SAVED, the request's extras are copied into the reply. KEY and PATH are then set again
    // with the same values.
    if (ACTION_SAVED.equals(action) && intent.getExtras() != null)
      broadcast.putExtras(intent.getExtras());
    broadcast.putExtra(EXTRA_KEY, key);
    if (ACTION_SAVED.equals(action))
      broadcast.putExtra(EXTRA_PATH, path);
    broadcastManager.sendBroadcast(broadcast);
  }
}
