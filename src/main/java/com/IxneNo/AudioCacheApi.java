/*
 * Contract a bound client uses to reach the audio cache service. It offers per-key lookups,
 * download requests, and a callback for state changes. Its setters take the same arguments as
 * AudioCacheMap's setters.
 */
package com.IxneNo;

import android.app.PendingIntent;

/**
 * What the audio cache service offers to a bound client.
 */
public interface AudioCacheApi
{
  /**
   * Told when the state of a cached track changes.
   */
  interface StatusCallback
  {
    /**
     * AudioCacheMap passes the item's key as file, and calls this only after releasing its lock.
     */
    void onStatusChanged(String file, CacheItem.CacheState status);
  }

  CacheItem getItem(String key);

  String getCacheDirectory();

  boolean download(String fromUri);

  boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent);

  boolean delete(String key);

  boolean isInCache(String key);

  boolean isSaved(String key);

  String getPath(String key);

  String getFileName(String key);

  void setItemState(String key, CacheItem.CacheState state);

  void setItemSize(String key, int size);

  void setItemSizeAndState(String key, int size, CacheItem.CacheState state);

  void setItemSaved(String key, boolean saved);
}
