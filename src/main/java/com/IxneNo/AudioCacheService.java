/*
 * Android service that holds the current AudioCacheMap of downloaded audio files and drives
 * separate loader, saver, downloader and updater services through intents. Their results come back
 * as local broadcasts to four inner receivers, which update item state and relay outcomes as this
 * service's own broadcasts. Callers reach it by binding (the AudioCacheApi methods) or through
 * start commands that onStartCommand dispatches to saveCache, startLoader, enqueueDownload and
 * delete. Shared state includes the static registry of maps by file name, the savingFile and
 * loadingFile guards, the set of pending URIs, and a download counter that keeps the service in
 * the foreground. onCreate must run before any broadcast, because it creates the broadcast and
 * notification managers and registers the receivers.
 */
package com.IxneNo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service that manages the audio cache file,
 * and queues up downloads.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
  /**
   * Process-wide registry from cache file name to map, shared by every instance of this service.
   * It is created lazily by registerCache and read through getCache, so other components can look
   * up a map knowing only its file name.
   */
  private static Map<String, AudioCacheMap> cachesByName = null;
  /**
   * Names of the cache files whose save or load is in flight, or empty when none. startSaver and
   * startLoader skip a request for the name already stored, and each receiver acts only on a
   * result whose FILENAME matches, then clears the field.
   */
  private String savingFile, loadingFile;
  /**
   * Assigned in onCreate; every outgoing broadcast and every receiver registration uses it, so it
   * is null before onCreate runs.
   */
  LocalBroadcastManager localBroadcastManager;
  /**
   * Name of the cache file that the cache field belongs to. It is sent with each download as
   * AUDIO_CACHE_FILENAME, and a result carrying the same name is treated as a restart for this
   * map.
   */
  String currentFile = "";
  /**
   * A cache file name whose load waits for a running save; the saver receiver starts the loader
   * for it after any save outcome, and startLoader clears it when it loads that file.
   */
  private String queuedFile = "";
  /**
   * URIs handed to the downloader whose outcome hasn't been handled yet. Receivers set it back to
   * null once the last entry is removed, so null and empty both mean nothing is pending.
   */
  private Set<String> pendingDownloads;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Wall-clock milliseconds of the last item change or merge and of the last successful save;
   * hasChangedSinceSave compares them.
   */
  private long lastChangeTime, lastSaveTime;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private AudioCacheApi.StatusCallback listener;
  /**
   * Foreground slots. Every download that enqueueDownload starts adds one. Completion, cancel or
   * error of a pending or restart download takes one away. At zero or below the count is reset to
   * 0, a changed cache is saved and foreground ends.
   */
  private int activeDownloads;
  /**
   * Attached to each map created or reused here. It turns the outcome of removing an evicted file
   * into a DELETED broadcast, or into an ERROR broadcast whose message names the path that could
   * not be deleted.
   */
  private AudioCacheMap.EvictionListener evictionListener = (file, filePath, deleted) ->
  {
    if (deleted)
      broadcastDeleted(file, filePath);
    else
      broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, filePath));
  };
  /**
   * A map exists from construction, so the AudioCacheApi getters work before setCurrentFile is
   * called; onCreate attaches its status listener.
   */
  AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
  /**
   * Attached to the current map. Each item status change stamps lastChangeTime, so the next
   * saveIfChanged writes the cache. The change is sent as a STATUS_CHANGE broadcast carrying the
   * enum name and the file, then forwarded to the optional callback.
   */
  private AudioCacheApi.StatusCallback statusListener = (file, status) ->
  {
    lastChangeTime = System.currentTimeMillis();
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.IxneNo.AudioCache.broadcast.STATUS_CHANGE");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.IxneNo.extra.STATUS", status.name());
    broadcastIntent.putExtra("com.IxneNo.extra.FILE", file);
    localBroadcastManager.sendBroadcast(broadcastIntent);
    if (listener != null)
      listener.onStatusChanged(file, status);
  };

  /**
   * Start the cache saver if it needs to.
   *
   * @param cacheFilename The filename of the cache file to save.
   * @param cache         The cache map that the saver should write.
   */
  private void startSaver(String cacheFilename, AudioCacheMap cache)
  {
    // Ignores an empty name or a null map, and a repeated request for the file already being
    // saved, so a second saver is never started for the same name. A different name replaces
    // savingFile.
    if (cacheFilename != null && cacheFilename.length() > 0 && cache != null)
      if (!cacheFilename.equals(savingFile))
      {
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The saver intent carries only the file name, so the map is registered first to make it
        // reachable under that name through getCache.
        registerCache(cacheFilename, cache);
        saverIntent.putExtra("com.IxneNo.extra.FILENAME", cacheFilename);
        savingFile = cacheFilename;
        // start the service to save the audio cache data
        //
        ContextCompat.startForegroundService(this, saverIntent);
      }
  }

  /**
   * Fixed capacity passed to every AudioCacheMap this service creates.
   */
  static int getDefaultCacheSize()
  {
    return 1024;
  }

  /**
   * Falls back to CacheItem.empty() when cache is null, which happens after onDestroy.
   */
  public final CacheItem getItem(String key)
  {
    CacheItem result;

    if (cache != null)
      result = cache.getItem(key);
    else
      result = CacheItem.empty();

    return result;
  }

  /**
   * Get the directory for the current set of files.
   *
   * @return the directory. Empty if not available.
   */
  public final String getCacheDirectory()
  {
    return cache != null ? cache.getDirectory() : "";
  }

  /**
   * Same as enqueueDownload with no overwrite, no autoplay and no play intent.
   */
  public final boolean download(String fromUri)
  {
    return enqueueDownload(fromUri, false, false, null);
  }

  /**
   * Is the file verified not to exist?
   *
   * @param cacheFilename The cache filename to check.
   * @return <code>true</code> if the file has been verified not to exist.
   */
  static boolean isNotFound(Context context, String cacheFilename)
  {
    // Reads the flag that markNotFound writes to this class's private preferences under
    // "notfound_" plus the name. An empty name returns false, and the caller must pass a non-null
    // name.
    boolean result = false;
    if (cacheFilename.length() > 0)
    {
      SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
      if (prefs != null)
        result = prefs.getBoolean("notfound_" + cacheFilename, false);
    }

    return result;
  }

  /**
   * Stores a cache with the specified name.
   * If the cache is null, doesn't register anything
   * with the specified name and removes the old
   * mapping, if any.
   *
   * @param fileName the cache filename.
   * @param cache    the cache to use.
   */
  public static void registerCache(String fileName, AudioCacheMap cache)
  {
    // Null or empty names are ignored. A null map removes the old entry, so getCache then returns
    // null for that name.
    if (fileName != null && fileName.length() > 0)
    {
      if (cachesByName == null)
        cachesByName = new ConcurrentHashMap<>();

      if (cachesByName != null)
        if (cache != null)
          cachesByName.put(fileName, cache);
        else
          cachesByName.remove(fileName);
    }
  }

  /**
   * Mark that a cache file does not exist.
   *
   * @param cacheFilename The cache filename to mark.
   */
  private static void markNotFound(Context context, String cacheFilename)
  {
    // Sets the flag that isNotFound reads. apply() updates the in-memory preferences at once and
    // writes to disk in the background.
    if (cacheFilename != null && cacheFilename.length() > 0)
    {
      SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putBoolean("notfound_"+cacheFilename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Saves under currentFile only when a change came after the last completed save. If currentFile
   * is empty, startSaver ignores the request.
   */
  private void saveIfChanged()
  {
    if (hasChangedSinceSave())
    {
      startSaver(currentFile, cache);
    }
  }

  /**
   * Get a cache by name.
   * @param fileName The cache filename.
   * @return the cache, can be null.
   */
  public static AudioCacheMap getCache(String fileName)
  {
    // Null for a null or empty name, before any registration, or for a name that was never
    // registered.
    return fileName != null && fileName.length() > 0 && cachesByName != null ? cachesByName.get(fileName) : null;
  }

  /**
   * Takes one foreground slot and posts the notification under a fixed id. Repeated calls reuse
   * that id, so several downloads share one notification.
   */
  private void showForegroundNotification(Notification notification)
  {
    activeDownloads ++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * This setter and the three after it do nothing while cache is null; otherwise they pass
   * straight to the map, whose status listener records the change.
   */
  public final void setItemState(String key, CacheItem.CacheState state)
  {
    if (cache != null)
      cache.setState(key, state);
  }

  public final void setItemSize(String key, int size)
  {
    if (cache != null)
      cache.setSize(key, size);
  }

  public final void setItemSizeAndState(String key, int size, CacheItem.CacheState state)
  {
    if (cache != null)
      cache.setSizeAndState(key, size, state);
  }

  public final void setItemSaved(String key, boolean saved)
  {
    if (cache != null)
      cache.setSaved(key, saved);
  }

  /**
   * Start the cache loader if it needs to.
   *
   * @param cacheFilename the name of the cache file to load.
   */
  final void startLoader(String cacheFilename)
  {
    // Skips a null or empty name and a load already in flight for that name. The outcome arrives
    // later at AudioCacheLoaderReceiver, which clears loadingFile.
    if (cacheFilename != null && cacheFilename.length() > 0)
      if (!cacheFilename.equals(loadingFile))
      {
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.IxneNo.extra.FILENAME", cacheFilename);
        loadingFile = cacheFilename;
        startService(loaderIntent);
        if (cacheFilename.equals(queuedFile))
          queuedFile = "";
      }
  }

  /**
   * This query and the three after it return false or an empty string when no map is set, instead
   * of throwing.
   */
  public final boolean isInCache(String key)
  {
    boolean result;

    if (cache != null)
      result = cache.contains(key);
    else
      result = false;

    return result;
  }

  public final boolean isSaved(String key)
  {
    boolean result;

    if (cache != null)
      result = cache.isSaved(key);
    else
      result = false;

    return result;
  }

  public final String getPath(String key)
  {
    return cache != null ? cache.getPath(key) : "";
  }

  public final String getFileName(String key)
  {
    return cache != null ? cache.getFileName(key) : "";
  }

  /**
   * Switches the service to another cache file. With no registered map, an empty map is created,
   * registered and filled in the background by the loader. With a registered map, it is reused and
   * its listeners are pointed at this service. When merge is set, the current map is passed to its
   * merge. For example, switching from "a" to a registered "b" with merge true calls b.merge(a)
   * before cache becomes b.
   */
  final void setCurrentFile(String filename, boolean merge)
  {
    AudioCacheMap cacheToSet, oldCache;

    oldCache = getCache(filename);
    if (oldCache == null)
    {
      cacheToSet = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
      // Without this listener, changes in the new map would not stamp lastChangeTime or produce
      // STATUS_CHANGE broadcasts.
      cacheToSet.statusListener = statusListener;
      registerCache(filename, cacheToSet);
      startLoader(filename);
    }
    else
    {
      cacheToSet = oldCache;
      cacheToSet.evictionListener = evictionListener;
      cacheToSet.statusListener = statusListener;
      if (merge && cache != null)
        if (cacheToSet != cache)
          cacheToSet.merge(cache);
    }
    cache = cacheToSet;
    currentFile = filename;
  }

  final void broadcastLoaded(String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.IxneNo.AudioCache.broadcast.LOADED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.IxneNo.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastCancelled(String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.IxneNo.AudioCache.broadcast.CANCELLED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.IxneNo.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Sends ERROR with an empty FILE and no message, so listeners cannot tell which file failed.
   */
  final void broadcastError()
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.IxneNo.AudioCache.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.IxneNo.extra.FILE", "");
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Uses the same action as broadcastError, but carries a message and the file it concerns.
   */
  final void broadcastErrorMessage(String file, String message)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.IxneNo.AudioCache.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.IxneNo.extra.ERROR_MESSAGE", message);
    broadcastIntent.putExtra("com.IxneNo.extra.FILE", file);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Sent instead of a download when the saved file is still on disk.
   */
  private void broadcastAlreadyInCache(String fromUri, String toPath)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.IxneNo.AudioCache.broadcast.ALREADY_IN_CACHE");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.IxneNo.extra.FROM_URI", fromUri);
    broadcastIntent.putExtra("com.IxneNo.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastDownloaded(String fromUri, String toPath)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.IxneNo.AudioCache.broadcast.DOWNLOADED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.IxneNo.extra.FROM_URI", fromUri);
    broadcastIntent.putExtra("com.IxneNo.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastDeleted(String fromUri, String toPath)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.IxneNo.AudioCache.broadcast.DELETED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.IxneNo.extra.FROM_URI", fromUri);
    broadcastIntent.putExtra("com.IxneNo.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  private boolean hasChangedSinceSave()
  {
    // Strictly greater: both fields start at zero, so a fresh service reports no change until the
    // first status change or merge.
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Built once and then reused, so content text and progress set by one caller stay on the builder
   * for the next. The channel id matches the channel created in onCreate, and setOnlyAlertOnce
   * keeps progress updates from alerting again.
   */
  private NotificationCompat.Builder
    getNotificationBuilder()
  {
    if (notificationBuilder == null)
    {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(Notification.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }

    return notificationBuilder;
  }

  /**
   * ArraySet keeps a single entry, so adding a URI twice leaves one pending record.
   */
  private void addPending(String uri)
  {
    if (pendingDownloads == null)
      pendingDownloads = new ArraySet<>();

    pendingDownloads.add(uri);
  }

  /**
   * Saves the current map under the given name, which may differ from currentFile.
   */
  final void saveCache(String filename)
  {
    startSaver(filename, cache);
  }

  final boolean isPending(String uri)
  {
    return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
  }

  /**
   * Returns true when the URI is already pending, when its saved file still exists, or when a
   * download was started. It returns false with no map, with an empty URI, or when offline.
   * Example: a saved URI whose file was deleted from disk falls through to the connectivity check
   * and is downloaded again.
   */
  public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent)
  {
    boolean result;

    if (isPending(fromUri))
      result = true;
    else
    {
      if (cache != null && fromUri != null && fromUri.length() > 0)
      {
        boolean alreadyInCache = false;
        // With overwrite set, or when the item isn't marked saved, the existing file is ignored
        // and a new download is started.
        if (!overwrite && cache.isSaved(fromUri))
        {
          String path = cache.getPath(fromUri);
          if (new File(path).exists())
          {
            cache.setState(fromUri, CacheItem.CacheState.READY);
            broadcastAlreadyInCache(fromUri, path);
            alreadyInCache = true;
          }
        }

        if (alreadyInCache)
          result = true;
        else if (ConnectivityChecker.isConnected())
        {
          result = true;
          // The slot is taken only for a download that starts.
          showForegroundNotification(getNotificationBuilder().setContentText("").build());
          // Setting QUEUED goes through the status listener, which stamps the change and
          // broadcasts it.
          cache.setState(fromUri, CacheItem.CacheState.QUEUED);

          // make sure the directory exists to hold the
          // downloaded file
          //
          (new File(cache.getDirectory())).mkdirs();

          String filename = cache.createFileName(fromUri);      // create filename
          cache.setFileName(fromUri, filename);          // make filename in cache
          Intent downloaderIntent = new Intent(this, FileDownloader.class);
          downloaderIntent.putExtra("com.IxneNo.extra.FROM_URI", fromUri);
          // Read after setFileName, so the path reflects the file name just created for this URI.
          downloaderIntent.putExtra("com.IxneNo.extra.TO_PATH", cache.getPath(fromUri));
          downloaderIntent.putExtra("com.IxneNo.extra.ACCEPT_HEADER", "audio/*");
          downloaderIntent.putExtra("com.IxneNo.extra.AUTOPLAY", autoplay);
          // Tags the download with the current cache file, so FileDownloaderReceiver can tell a
          // result for this map (a restart) from one for another cache file.
          downloaderIntent.putExtra("com.IxneNo.extra.AUDIO_CACHE_FILENAME", currentFile);
          downloaderIntent.putExtra("com.IxneNo.extra.TIMESTAMP", System.currentTimeMillis());
          if (playIntent != null)
            downloaderIntent.putExtra("com.IxneNo.extra.AUTOPLAY_INTENT", playIntent);
          downloaderIntent.putExtra("com.IxneNo.extra.OVERWRITE", false);
          ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
          unacceptableMimeTypes.add("text/html");
          downloaderIntent.putStringArrayListExtra("com.IxneNo.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

          // start the service to download the audio file
          //
          startService(downloaderIntent);
          // Recorded after the start, so a repeated request for the same URI returns true at the
          // isPending check instead of starting a second download.
          addPending(fromUri);
        }
        else
          result = false;
      }
      else
        result = false;
    }

    return result;
  }

  /**
   * Returns true for any saved key when a map exists and the device is connected, even if the path
   * is empty. It returns false otherwise. An existing file is removed asynchronously, and the
   * callback resets the item or broadcasts the failure. A file already missing from disk is reset
   * at once with no broadcast.
   */
  public final boolean delete(String key)
  {
    boolean result;

    if (cache != null &&
            key != null && key.length() > 0 && ConnectivityChecker.isConnected())
      if (cache.isSaved(key))
      {
        final String path = cache.getPath(key);

        if (path != null && path.length() > 0)
        {
          if ((new File(path)).exists())
          {
            new FileDeleter(success ->
            {
              if (success)
              {
                cache.setSaved(key, false);
                cache.setState(key, CacheItem.CacheState.READY);
                broadcastDeleted(key, path);
              }
              else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }).execute(path);
          }
          else
          {
            cache.setSaved(key, false);
            cache.setState(key, CacheItem.CacheState.READY);
          }
        }

        result = true;
      }
      else
        result = false;
    else
      result = false;

    return result;
  }

  /**
   * Handles downloader results. A result is processed only if it is a restart or its URI is in the
   * current map; a DOWNLOADED result for another cache file is also handed to the updater. Each
   * action is tested separately, so exactly one branch runs per broadcast.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean restart;

      String cacheFileName = intent.getStringExtra("com.IxneNo.extra.AUDIO_CACHE_FILENAME");
      // Example: with currentFile "x" and an extra of "x", restart is true and the URI need not be
      // in the map.
      restart = cacheFileName != null && cacheFileName.equals(currentFile);

      if ("com.IxneNo.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String fromUri = intent.getStringExtra("com.IxneNo.extra.FROM_URI");
        if (fromUri != null && fromUri.length()>0)
          if (restart || cache.contains(fromUri))
          {
            String toPath = intent.getStringExtra("com.IxneNo.extra.TO_PATH");
            cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
            // Records the URI as pending even when the download was not started by enqueueDownload
            // here; ArraySet avoids duplicates.
            addPending(fromUri);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.IxneNo.AudioCache.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.IxneNo.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.IxneNo.extra.TO_PATH", toPath);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }
      }

      if ("com.IxneNo.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.IxneNo.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (restart || cache.contains(fromUri))
          {
            String toPath = intent.getStringExtra("com.IxneNo.extra.TO_PATH");
            cache.setSaved(fromUri, true);
            cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
            if (intent.getBooleanExtra("com.IxneNo.extra.AUTOPLAY", false))
            {
              PendingIntent playIntent = intent.getParcelableExtra("com.IxneNo.extra.AUTOPLAY_INTENT");
              if (playIntent != null)
                try
                {
                  // A cancelled play intent is ignored, so the bookkeeping below still runs.
                  playIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                }
            }
            // Decided before the pending entry is removed below, because removal would make
            // isPending false and the slot would never be released.
            boolean decActive = restart;
            if (!decActive)
              decActive |= isPending(fromUri);
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(fromUri, toPath);
            if (decActive)
            {
              activeDownloads --;
              // Clamped at zero. When the last slot is released, a changed cache is saved and the
              // foreground notification is removed.
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }

          // A result for another cache file is passed to AudioCacheUpdater with all the original
          // extras plus KEY and PATH. If the URI is not in the current map, its pending entry and
          // slot are released only when AudioCacheUpdaterReceiver gets the reply.
          if (!restart)
          {
            String path = intent.getStringExtra("com.IxneNo.extra.TO_PATH");
            if (cacheFileName != null && !cacheFileName.isEmpty() &&
                    fromUri != null && !fromUri.isEmpty() &&
                    path != null && !path.isEmpty())
            {
              final Intent updaterIntent = new Intent("com.IxneNo.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null)
                updaterIntent.putExtras(intent.getExtras());
              updaterIntent.putExtra("com.IxneNo.extra.AUDIO_CACHE_FILENAME", cacheFileName);
              updaterIntent.putExtra("com.IxneNo.extra.KEY", fromUri);
              updaterIntent.putExtra("com.IxneNo.extra.PATH", path);
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      }

      if ("com.IxneNo.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String fromUri = intent.getStringExtra("com.IxneNo.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
          if (restart || cache.contains(fromUri))
          {
            long progressBytes = intent.getLongExtra("com.IxneNo.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.IxneNo.extra.TOTAL_BYTES", 0);

            String filename = "";
            String toPath = intent.getStringExtra("com.IxneNo.extra.TO_PATH");
            // Keeps only the last path segment, trying a backslash when there is no slash. For
            // example, "/d/a.mp3" gives "a.mp3", and a path with neither separator is used whole.
            if (toPath != null)
            {
              filename = toPath;
              int slash = toPath.lastIndexOf('/');
              if (slash < 0)
                slash = toPath.lastIndexOf('\\');
              if (slash >= 0)
                filename = filename.substring(slash + 1);
            }

            Notification notification = getNotificationBuilder()
              .setContentText(filename)
              .setProgress((int)totalBytes, (int)progressBytes, false)
              .build();

            // Replaces the foreground notification in place, because it uses the same id as
            // startForeground.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
      }

      if ("com.IxneNo.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.IxneNo.extra.FROM_URI");
        if (fromUri != null && fromUri.length()>0)
          if (restart || cache.contains(fromUri))
          {
            // A slot is released only for a restart or a pending URI, so cancelling a download
            // this service never counted leaves the counter unchanged.
            cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
            if (restart || isPending(fromUri))
            {
              if (pendingDownloads != null)
              {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
              }
              activeDownloads --;
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
      }

      // An error with a message is relayed with that message and the file; otherwise
      // broadcastError sends one with no file. The slot rule is the same as for CANCELLED.
      if ("com.IxneNo.FileDownloader.broadcast.ERROR".equals(action))
      {
        String fromUri = intent.getStringExtra("com.IxneNo.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
          if (restart || cache.contains(fromUri))
          {
            cache.setState(fromUri, CacheItem.CacheState.ERROR);

            String errorMessage = intent.getStringExtra("com.IxneNo.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.IxneNo.AudioCache.broadcast.ERROR");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra("com.IxneNo.extra.ERROR_MESSAGE", errorMessage);
              broadcastIntent.putExtra("com.IxneNo.extra.FILE", fromUri);
              localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            else
              broadcastError();
            if (restart || isPending(fromUri))
            {
              if (pendingDownloads != null)
              {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
              }
              activeDownloads --;
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
      }
    }
  }

  /**
   * Handles loader results in two modes. With MERGE_AND_DELETE, the loaded file is an older cache:
   * its map absorbs the current map, takes its place, and the old file is deleted and marked not
   * found. Without it, only a load of currentFile is accepted, and it becomes the current map
   * through setCurrentFile.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.IxneNo.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        String filename = intent.getStringExtra("com.IxneNo.extra.FILENAME");

        if (filename != null && filename.length() > 0)
        {
          if (intent.getBooleanExtra("com.IxneNo.extra.MERGE_AND_DELETE", false))
          {
            boolean changed = false;

            // Nothing is merged when the loaded file is the current one, or when no map is
            // registered under the loaded name.
            if (!filename.equals(currentFile))
            {
              AudioCacheMap cacheToSet = getCache(filename);

              if (cacheToSet != null)
              {
                cacheToSet.evictionListener = evictionListener;
                cacheToSet.statusListener = statusListener;
                if (cacheToSet != cache && cache != null) {
                  cacheToSet.merge(cache);
                }
                cache = cacheToSet;
                // Registering under currentFile makes getCache(currentFile) return the merged map,
                // which startSaver will write.
                registerCache(currentFile, cache);     // update this temporary list

                // The old cache lives in the app's private files directory; the deletion runs
                // asynchronously and its outcome is ignored.
                File oldFile = getFileStreamPath(filename);
                String oldPath = oldFile.getAbsolutePath();

                if (oldFile.exists())
                  new FileDeleter(success ->
                  {

                  }).execute(oldPath);

                // Marks the name so that isNotFound reports true for it afterwards.
                markNotFound(AudioCacheService.this,
                             filename);

                if (filename.length() > 0 && cachesByName != null)
                  cachesByName.remove(filename);

                changed = true;
              }
            }

            // Only a completed merge stamps a change, so the next saveIfChanged writes the merged
            // result.
            if (changed)
            {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          }
          else if (filename.equals(currentFile))
          {
            // setCurrentFile finds the map registered under this name and passes the current map
            // to its merge, so entries added while loading are combined with the loaded ones.
            setCurrentFile(filename, true);

            if (filename.equals(queuedFile))
              queuedFile = "";

            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFile = "";
          }
        }
      }

      // Only the load in flight is reported; clearing the guard lets the same file be loaded
      // again.
      if ("com.IxneNo.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        String filename = intent.getStringExtra("com.IxneNo.extra.FILENAME");
        if (filename != null && filename.equals(loadingFile))
        {
          broadcastCancelled(filename);
          loadingFile = "";
        }
      }

      // A missing old cache in merge mode is only marked not found. A missing current load is
      // reported as an error and frees the guard.
      if ("com.IxneNo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      {
        String filename = intent.getStringExtra("com.IxneNo.extra.FILENAME");

        if (intent.getBooleanExtra("com.IxneNo.extra.MERGE_AND_DELETE", false))
        {
          markNotFound(AudioCacheService.this,
            filename);
        }
        else
          if (filename != null && filename.equals(loadingFile))
          {
            broadcastError();
            loadingFile = "";
          }
      }

      // Errors from merge-mode loads produce no broadcast.
      if ("com.IxneNo.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        String filename = intent.getStringExtra("com.IxneNo.extra.FILENAME");
        if (!intent.getBooleanExtra("com.IxneNo.extra.MERGE_AND_DELETE", false))
          if (filename != null && filename.equals(loadingFile))
          {
            broadcastError();
            loadingFile = "";
          }
      }
    }
  }

  /**
   * Handles saver results for the file in savingFile. Every outcome clears the guard and starts
   * any queued load, so a load that waited on the save runs next.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.IxneNo.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String filename = intent.getStringExtra("com.IxneNo.extra.FILENAME");
        if (filename != null && filename.equals(savingFile))
        {
          // Stamped only on success, so after a cancel or error hasChangedSinceSave stays true and
          // the next saveIfChanged tries again.
          lastSaveTime = System.currentTimeMillis();

          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.IxneNo.AudioCache.broadcast.SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.IxneNo.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(broadcastIntent);
          savingFile = "";

          if (queuedFile != null && queuedFile.length() > 0)
          {
            startLoader(queuedFile);
            // Cleared even when startLoader skipped the request because that file was already
            // loading.
            queuedFile = "";
          }
        }
      }

      if ("com.IxneNo.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String filename = intent.getStringExtra("com.IxneNo.extra.FILENAME");
        if (filename != null && filename.equals(savingFile))
        {
          broadcastCancelled(filename);
          savingFile = "";

          if (queuedFile != null && queuedFile.length() > 0)
          {
            startLoader(queuedFile);
            queuedFile = "";
          }
        }
      }

      if ("com.IxneNo.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String filename = intent.getStringExtra("com.IxneNo.extra.FILENAME");
        if (filename != null && filename.equals(savingFile))
        {
          broadcastError();
          savingFile = "";

          if (queuedFile != null && queuedFile.length() > 0)
          {
            startLoader(queuedFile);
            queuedFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles replies to SET_DOWNLOADED requests sent to AudioCacheUpdater. The replies carry the
   * original download extras, so autoplay and the play intent work here as well. Releasing a slot
   * depends only on whether the URI is still pending.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String fromUri;
      String toPath;

      if ("com.IxneNo.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        fromUri = intent.getStringExtra("com.IxneNo.extra.KEY");
        if (fromUri != null && fromUri.length() > 0)
        {
          toPath = intent.getStringExtra("com.IxneNo.extra.PATH");
          if (intent.getBooleanExtra("com.IxneNo.extra.AUTOPLAY", false))
          {
            PendingIntent playIntent = intent.getParcelableExtra("com.IxneNo.extra.AUTOPLAY_INTENT");
            if (playIntent != null)
              try
              {
                playIntent.send();
              }
              catch (PendingIntent.CanceledException e)
              {
              }
          }
          // A URI still pending here was not in the current map when its download finished, so its
          // slot is released now.
          if (isPending(fromUri))
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(fromUri, toPath);
            activeDownloads --;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
          else
            broadcastDownloaded(fromUri, toPath);
        }
      }

      // Cancel and error only release the slot of a pending URI; neither sends a broadcast.
      if ("com.IxneNo.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        fromUri = intent.getStringExtra("com.IxneNo.extra.KEY");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (isPending(fromUri))
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            activeDownloads --;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }

      if ("com.IxneNo.AudioCacheUpdater.broadcast.ERROR".equals(action))
      {
        fromUri = intent.getStringExtra("com.IxneNo.extra.KEY");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (isPending(fromUri))
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            activeDownloads --;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Each bind gets a new ServiceBinder built around this service.
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Must come before the receiver registrations below, which use it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O. The id "audio_cache" matches the builder;
    // the channel has low importance, is hidden on the lock screen, and shows no badge, lights or
    // vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationChannel channel = new NotificationChannel("audio_cache",
                                                            getString(R.string.audio_manager_notification_channel),
                                                            NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // initialize cache if required
    //
    if (cache == null || cache == AudioCacheMap.EMPTY)
      cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
    // Attached here so that item changes in the starting map stamp lastChangeTime and are
    // broadcast.
    cache.statusListener = statusListener;

    // Each receiver is registered only if not already present, and its guard field is reset to
    // empty as it starts listening.
    if (downloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.IxneNo.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.IxneNo.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.IxneNo.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.IxneNo.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.IxneNo.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null)
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
    }

    if (saverReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.IxneNo.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.IxneNo.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.IxneNo.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null)
      {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        savingFile = "";
      }
    }

    if (loaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.IxneNo.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.IxneNo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.IxneNo.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.IxneNo.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null)
      {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFile = "";
      }
    }

    if (updaterReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.IxneNo.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.IxneNo.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.IxneNo.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null)
        localBroadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  @Override
  public void onDestroy()
  {
    // Receivers are unregistered first, so no result can arrive while the service is torn down.
    if (downloaderReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }

    if (loaderReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }

    if (updaterReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Must run while cache is still set, because startSaver registers the map and needs it
    // non-null.
    saveIfChanged();

    if (cache != null)
    {
      // The map stays in the static registry after this service ends, so its listeners are
      // detached to stop it from calling into this service.
      cache.statusListener = null;
      cache.evictionListener = null;
    }
    // From here on, the getters return their empty or false defaults.
    cache = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  /**
   * This is called when the user swipes the app off from the multitasking view
   *
   * @param rootIntent The original root Intent that was used to launch the task that is being removed.
   */
  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    // Returning true makes Android call onRebind when clients bind again later.
    return true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Every start intent must carry an action, because it is compared without a null check.
    String action = intent.getAction();
    // START does no work of its own; starting the service runs onCreate, which registers the
    // receivers.
    if (action.equals("com.IxneNo.AudioCache.action.START"))
      ;
    else if (action.equals("com.IxneNo.AudioCache.action.SAVE_CACHE"))
    {
      String filename = intent.getStringExtra("com.IxneNo.extra.FILENAME");
      // An empty name falls back to currentFile. If both are empty, startSaver ignores the
      // request.
      if ((filename == null ||
        filename.length() == 0) &&
        currentFile != null &&
        currentFile.length() > 0)
      {
        filename = currentFile;
      }

      // Example: with ONLY_IF_CHANGED true and no change since the last save, nothing is written;
      // without the extra, the cache is always saved.
      if (!intent.getBooleanExtra("com.IxneNo.extra.ONLY_IF_CHANGED", false) ||
          hasChangedSinceSave())
        saveCache(filename);
    }
    else if (action.equals("com.IxneNo.AudioCache.action.LOAD_CACHE"))
    {
      String filename = intent.getStringExtra("com.IxneNo.extra.FILENAME");
      if ((filename == null ||
        filename.length() == 0) &&
        currentFile != null &&
        currentFile.length() > 0)
      {
        filename = currentFile;
      }

      // Only starts the loader; currentFile is not switched. A non-merge result is acted on only
      // if it names currentFile.
      startLoader(filename);
    }
    else if (action.equals("com.IxneNo.AudioCache.action.SET_ITEM"))
      ;
    else if (action.equals("com.IxneNo.AudioCache.action.DOWNLOAD"))
    {
      // The return value is dropped, so a failed request gives the sender no result.
      enqueueDownload(
        intent.getStringExtra("com.IxneNo.extra.FROM_URI"),
        intent.getBooleanExtra("com.IxneNo.extra.OVERWRITE", false),
        intent.getBooleanExtra("com.IxneNo.extra.AUTOPLAY", false),
        intent.getParcelableExtra("com.IxneNo.extra.AUTOPLAY_INTENT"));
    }
    else if (action.equals("com.IxneNo.AudioCache.action.DELETE"))
    {
      delete(intent.getStringExtra("com.IxneNo.extra.FROM_URI"));
    }

    // If the process is killed, the system doesn't restart the service just to deliver a null
    // intent.
    return START_NOT_STICKY;
  }
}
