/*
 * Holds the cache's record for one track: its state, pinned flag, file name and size. empty()
 * gives a fresh record in state NONE for an unknown key. copy() gives a field-by-field duplicate,
 * so a caller can change the copy without touching the held record.
 */
package com.IxneNo;

/**
 * One entry of the audio cache: what is known about a track's downloaded file.
 */
public class CacheItem
{
  /**
   * Where the track stands: in the download cycle (QUEUED, DOWNLOADING, DOWNLOADED, READY,
   * CANCELLED, ERROR) or in playback (PLAYING, STREAMING, STOPPED, PAUSED).
   */
  public enum CacheState
  {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
  }

  /**
   * A new item starts in NONE, which is also the state empty() returns.
   */
  public CacheState state = CacheState.NONE;
  /**
   * The saved flag: the track's file is held in the cache directory.
   */
  public boolean pinned;
  /**
   * Name of the track's file in the cache directory; empty when none was made.
   */
  public String fileName = "";
  /**
   * Size of the track in bytes, 0 when unknown.
   */
  public int size;

  /**
   * @return a new item that stands for a key the cache does not hold.
   */
  public static CacheItem empty()
  {
    return new CacheItem();
  }

  /**
   * @return a separate item with the same values.
   */
  CacheItem copy()
  {
    CacheItem result = new CacheItem();
    result.state = state;
    result.pinned = pinned;
    result.fileName = fileName;
    result.size = size;
    return result;
  }
}
