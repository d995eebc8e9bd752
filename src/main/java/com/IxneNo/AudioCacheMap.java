/*
 * A least-recently-used map from track URL keys to CacheItem records. Every setter goes through
 * obtain, which creates a missing item and evicts the oldest items past capacity. Evicted items
 * are collected inside the lock; notifyEvicted deletes their files and calls the listener after
 * the lock is released. load and save move the whole map to and from a binary file in the app's
 * files directory and honour a Cancellable. merge combines a live map into a loaded one.
 * createFileName derives stable, distinct file names for URLs.
 */
package com.IxneNo;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache: for each track URL (the key) a CacheItem naming its downloaded file in the
 * cache directory. It holds at most <code>capacity</code> items; past that the least recently
 * used item is evicted and its file deleted. The methods are synchronized, since the loader,
 * saver and updater threads use maps the service also uses; the listeners are called outside
 * the lock.
 */
public class AudioCacheMap
{
  /**
   * Told when an item has been evicted: its key, the path of its file ("" when it had none), and
   * whether the file is gone.
   */
  public interface EvictionListener
  {
    /**
     * deleted is false only when the file existed and File.delete failed.
     */
    void onEvicted(String key, String filePath, boolean deleted);
  }

  /**
   * Stands for "no cache yet". Its capacity is 0, so it never keeps an item.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  /**
   * Name of the folder, in the app's files directory, that holds the downloaded audio.
   */
  static final String DIRECTORY_NAME = "audio_cache";

  /**
   * The cache file starts with MAGIC and VERSION, then the item count, then for each item, from
   * the least to the most recently used: key, state name, pinned flag, file name, size.
   */
  private static final int MAGIC = 0x41434D50;
  /**
   * load rejects any other version, so a change to the record layout needs a new value here.
   */
  private static final int VERSION = 1;

  /**
   * notifyStatus copies this field to a local and calls it outside the lock; null means no
   * listener is told.
   */
  public AudioCacheApi.StatusCallback statusListener;
  /**
   * Called by notifyEvicted after the file deletion has been tried; null means no listener is
   * told.
   */
  public EvictionListener evictionListener;

  /**
   * At 0, as in EMPTY, put removes every item, including the one it just added.
   */
  private final int capacity;
  /**
   * Access order is true, so get and put move a key to the end and iteration runs from least to
   * most recently used. Because get reorders the map, even reads must hold the lock.
   */
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

  public AudioCacheMap(int capacity, EvictionListener evictionListener)
  {
    this.capacity = capacity;
    this.evictionListener = evictionListener;
  }

  /**
   * @return a copy of the key's item, or an empty item when the key is not held.
   */
  public CacheItem getItem(String key)
  {
    synchronized (this)
    {
      CacheItem item = items.get(key);
      // Returning a copy stops callers from changing the held item outside the lock.
      return item != null ? item.copy() : CacheItem.empty();
    }
  }

  /**
   * @return the key's state, NONE when the key is not held.
   */
  public CacheItem.CacheState getState(String key)
  {
    synchronized (this)
    {
      CacheItem item = items.get(key);
      return item != null ? item.state : CacheItem.CacheState.NONE;
    }
  }

  /**
   * Sets the key's state, adding the key if needed, and tells the status listener.
   */
  public void setState(String key, CacheItem.CacheState state)
  {
    List<CacheItem> evicted = new ArrayList<>();
    List<String> evictedKeys = new ArrayList<>();
    synchronized (this)
    {
      // obtain may evict other items to make room. Their files are handled after the lock is
      // released.
      obtain(key, evictedKeys, evicted).state = state;
    }
    // Runs outside the lock so that file deletion and listener code never hold up the threads that
    // share this map.
    notifyEvicted(evictedKeys, evicted);
    notifyStatus(key, state);
  }

  /**
   * Sets the key's size in bytes, adding the key if needed.
   */
  public void setSize(String key, int size)
  {
    List<CacheItem> evicted = new ArrayList<>();
    List<String> evictedKeys = new ArrayList<>();
    synchronized (this)
    {
      obtain(key, evictedKeys, evicted).size = size;
    }
    notifyEvicted(evictedKeys, evicted);
  }

  /**
   * Sets the key's size and state, adding the key if needed, and tells the status listener.
   */
  public void setSizeAndState(String key, int size, CacheItem.CacheState state)
  {
    List<CacheItem> evicted = new ArrayList<>();
    List<String> evictedKeys = new ArrayList<>();
    synchronized (this)
    {
      CacheItem item = obtain(key, evictedKeys, evicted);
      item.size = size;
      item.state = state;
    }
    notifyEvicted(evictedKeys, evicted);
    notifyStatus(key, state);
  }

  /**
   * Sets the key's saved (pinned) flag, adding the key if needed.
   */
  public void setSaved(String key, boolean saved)
  {
    List<CacheItem> evicted = new ArrayList<>();
    List<String> evictedKeys = new ArrayList<>();
    synchronized (this)
    {
      obtain(key, evictedKeys, evicted).pinned = saved;
    }
    notifyEvicted(evictedKeys, evicted);
  }

  /**
   * @return <code>true</code> when the key is held and its file is saved.
   */
  public boolean isSaved(String key)
  {
    synchronized (this)
    {
      CacheItem item = items.get(key);
      return item != null && item.pinned;
    }
  }

  /**
   * @return <code>true</code> when the key is held. This does not count as a use of the item.
   */
  public boolean contains(String key)
  {
    synchronized (this)
    {
      // containsKey, unlike get, leaves the access order unchanged. A null key gives false.
      return key != null && items.containsKey(key);
    }
  }

  /**
   * Absolute path of a file in the cache directory. The argument is either a key, whose item's
   * file name is used ("" when the item has none), or a file name itself (a name without path
   * separators that is not a key).
   */
  public String getPath(String keyOrFileName)
  {
    String fileName;
    synchronized (this)
    {
      CacheItem item = keyOrFileName != null ? items.get(keyOrFileName) : null;
      // Example: a held key whose item names "a-1f2e3d4c.mp3" resolves to that name in the
      // directory; "b.mp3", which is not a key, is used as given; "../b.mp3" contains '/' and
      // gives "".
      if (item != null)
        fileName = item.fileName;
      else if (keyOrFileName != null && keyOrFileName.indexOf('/') < 0 && keyOrFileName.indexOf('\\') < 0)
        fileName = keyOrFileName;
      else
        fileName = "";
    }

    // getDirectory only reads the application context, so it is called after the lock is released.
    String directory = getDirectory();
    // An empty name, or an application that has not started, gives "". notifyEvicted treats that
    // as no file.
    if (fileName == null || fileName.length() == 0 || directory.length() == 0)
      return "";
    return new File(directory, fileName).getAbsolutePath();
  }

  /**
   * @return the file name of the key's item, "" when the key is not held or has none.
   */
  public String getFileName(String key)
  {
    synchronized (this)
    {
      CacheItem item = items.get(key);
      return item != null && item.fileName != null ? item.fileName : "";
    }
  }

  /**
   * Sets the file name of the key's item, adding the key if needed.
   */
  public void setFileName(String key, String fileName)
  {
    List<CacheItem> evicted = new ArrayList<>();
    List<String> evictedKeys = new ArrayList<>();
    synchronized (this)
    {
      // A null name is stored as "", which getFileName and getPath both treat as no file.
      obtain(key, evictedKeys, evicted).fileName = fileName != null ? fileName : "";
    }
    notifyEvicted(evictedKeys, evicted);
  }

  /**
   * Makes a file name for a URL: its last path segment, reduced to safe characters, with a hash
   * of the whole URL put before the extension, so that two URLs with the same last segment get
   * different names and the same URL always gets the same name. A name that another key already
   * uses gets a counter added.
   */
  public String createFileName(String url)
  {
    String segment = url != null ? url : "";
    int cut = segment.indexOf('#');
    if (cut >= 0)
      segment = segment.substring(0, cut);
    cut = segment.indexOf('?');
    if (cut >= 0)
      segment = segment.substring(0, cut);
    while (segment.endsWith("/"))
      segment = segment.substring(0, segment.length() - 1);
    // When there is no '/', lastIndexOf gives -1, the start index is 0, and the whole string is
    // kept.
    segment = segment.substring(segment.lastIndexOf('/') + 1);
    // What is left of a URL with no path, as in "http://", is not a file's name.
    if (segment.indexOf(':') >= 0)
      segment = "";

    StringBuilder safe = new StringBuilder();
    for (int i = 0; i < segment.length(); i++)
    {
      char c = segment.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '_')
        safe.append(c);
      else
        safe.append('_');
    }

    String stem = safe.toString();
    String extension = "";
    // dot > 0 keeps a leading dot in the stem, so ".mp3" is not taken as an extension. "a.b.mp3"
    // splits at the last dot into "a.b" and ".mp3".
    int dot = stem.lastIndexOf('.');
    if (dot > 0)
    {
      extension = stem.substring(dot);
      stem = stem.substring(0, dot);
    }
    if (stem.length() == 0 || stem.replace(".", "").length() == 0)
      stem = "audio";
    if (stem.length() > 64)
      stem = stem.substring(0, 64);
    // An extension over 16 characters is dropped entirely, not shortened. The stem is cut to its
    // first 64 characters.
    if (extension.length() > 16)
      extension = "";

    // %08x pads String.hashCode to 8 hex digits and prints a negative hash in two's-complement
    // form. The same URL therefore always gets the same base.
    String base = stem + "-" + String.format(Locale.US, "%08x", (url != null ? url : "").hashCode());
    String name = base + extension;
    synchronized (this)
    {
      // Candidates are base+extension, then base-2, base-3, and so on. A name already held by the
      // same url does not count as taken, so calling again gives the same name. The name is only
      // checked, not reserved; the caller must store it with setFileName.
      for (int n = 2; isNameTaken(name, url); n++)
        name = base + "-" + n + extension;
    }
    return name;
  }

  /**
   * Directory that holds the downloaded audio: "audio_cache" in the app's files directory.
   *
   * @return the directory's absolute path, "" before the application has started.
   */
  public String getDirectory()
  {
    Context context = AndromoApplication.getAppContext();
    if (context == null)
      return "";
    return new File(context.getFilesDir(), DIRECTORY_NAME).getAbsolutePath();
  }

  /**
   * Adds the other map's items to this one. For a key held by both, a saved item wins over an
   * unsaved one; when both or neither are saved, the other map's item wins, since both callers
   * merge the service's live map into one read from a file. The items are copied, and the
   * status listener is not told.
   */
  public void merge(AudioCacheMap other)
  {
    // Merging a map into itself returns at once.
    if (other == null || other == this)
      return;

    List<String> keys = new ArrayList<>();
    List<CacheItem> others = new ArrayList<>();
    // The other map is copied under its own lock, and that lock is released before this one is
    // taken. The two locks are never held together, so merges in opposite directions cannot
    // deadlock.
    synchronized (other)
    {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
      {
        keys.add(entry.getKey());
        others.add(entry.getValue().copy());
      }
    }

    List<CacheItem> evicted = new ArrayList<>();
    List<String> evictedKeys = new ArrayList<>();
    synchronized (this)
    {
      for (int i = 0; i < keys.size(); i++)
      {
        CacheItem mine = items.get(keys.get(i));
        CacheItem theirs = others.get(i);
        // Outcomes: no item of mine, or mine unsaved, takes theirs; both saved takes theirs; only
        // mine saved keeps mine. Each put also moves the key to most recently used, in the other
        // map's order.
        if (mine == null || !mine.pinned || theirs.pinned)
          put(keys.get(i), theirs, evictedKeys, evicted);
      }
    }
    notifyEvicted(evictedKeys, evicted);
  }

  /**
   * Replaces this map's items with those of the named file in the app's files directory, as
   * written by save. When cancelled, it stops early and leaves the map as it was.
   *
   * @throws java.io.FileNotFoundException when there is no such file.
   * @throws IOException                   when the file cannot be read, or is truncated or
   *                                       not a cache file.
   */
  public void load(Context context, String name, Cancellable cancellable) throws IOException
  {
    List<String> keys = new ArrayList<>();
    List<CacheItem> loaded = new ArrayList<>();

    // openFileInput throws FileNotFoundException before the try, so there is no stream to close in
    // that case.
    DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)));
    try
    {
      if (in.readInt() != MAGIC)
        throw new IOException("Not an audio cache file: " + name);
      int version = in.readInt();
      if (version != VERSION)
        throw new IOException("Unknown audio cache file version " + version + ": " + name);
      int count = in.readInt();
      if (count < 0)
        throw new IOException("Bad item count in " + name);

      // count is not checked against the file's length. A truncated file fails in readUTF or
      // readInt with EOFException, which is an IOException.
      for (int i = 0; i < count; i++)
      {
        // Returning here still closes the stream through finally. The map is not touched until all
        // records are read.
        if (cancellable != null && cancellable.isCancelled())
          return;

        String key = in.readUTF();
        CacheItem item = new CacheItem();
        try
        {
          // The stored state is an enum constant name, so renaming a CacheState constant makes
          // older files fail here.
          item.state = CacheItem.CacheState.valueOf(in.readUTF());
        }
        catch (IllegalArgumentException e)
        {
          throw new IOException("Unknown cache state in " + name, e);
        }
        item.pinned = in.readBoolean();
        item.fileName = in.readUTF();
        item.size = in.readInt();
        keys.add(key);
        loaded.add(item);
      }
    }
    finally
    {
      in.close();
    }

    // A cancel that arrives after reading but before replacement also leaves the map as it was.
    if (cancellable != null && cancellable.isCancelled())
      return;

    List<CacheItem> evicted = new ArrayList<>();
    List<String> evictedKeys = new ArrayList<>();
    synchronized (this)
    {
      // Items are put back in file order, least to most recent, which rebuilds the access order. A
      // file with more items than capacity evicts its oldest entries and deletes their files.
      items.clear();
      for (int i = 0; i < keys.size(); i++)
        put(keys.get(i), loaded.get(i), evictedKeys, evicted);
    }
    notifyEvicted(evictedKeys, evicted);
  }

  /**
   * Writes this map to the named file in the app's files directory, through a temporary file
   * that replaces it only when complete. When cancelled, the old file is left as it was.
   *
   * @return <code>true</code> when written, <code>false</code> when cancelled.
   * @throws IOException when the file cannot be written.
   */
  public boolean save(Context context, String name, Cancellable cancellable) throws IOException
  {
    List<String> keys = new ArrayList<>();
    List<CacheItem> snapshot = new ArrayList<>();
    synchronized (this)
    {
      // Iterating the entry set leaves the access order unchanged. The copies let the writing
      // below run without the lock.
      for (Map.Entry<String, CacheItem> entry : items.entrySet())
      {
        keys.add(entry.getKey());
        snapshot.add(entry.getValue().copy());
      }
    }

    File target = context.getFileStreamPath(name);
    // The temporary file is created in the same directory as the target, so the rename below moves
    // it within one directory.
    File temp = File.createTempFile(name + ".save", ".tmp", context.getFilesDir());
    boolean written = false;
    try
    {
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
      try
      {
        out.writeInt(MAGIC);
        out.writeInt(VERSION);
        out.writeInt(keys.size());
        for (int i = 0; i < keys.size(); i++)
        {
          // On return the inner finally closes the stream and the outer finally deletes the
          // temporary file, because written is still false.
          if (cancellable != null && cancellable.isCancelled())
            return false;

          CacheItem item = snapshot.get(i);
          // writeUTF throws UTFDataFormatException for a string longer than 65535 encoded bytes,
          // and that aborts the whole save.
          out.writeUTF(keys.get(i));
          out.writeUTF(item.state.name());
          out.writeBoolean(item.pinned);
          out.writeUTF(item.fileName != null ? item.fileName : "");
          out.writeInt(item.size);
        }
      }
      finally
      {
        out.close();
      }

      if (cancellable != null && cancellable.isCancelled())
        return false;
      if (!temp.renameTo(target))
        throw new IOException("Unable to replace " + target);
      written = true;
    }
    finally
    {
      // After any exception or cancel, the partial temporary file is removed and the target file
      // is left as it was.
      if (!written)
        temp.delete();
    }
    return true;
  }

  /**
   * @return the key's item, added as a new item when absent. Caller holds the lock.
   */
  private CacheItem obtain(String key, List<String> evictedKeys, List<CacheItem> evicted)
  {
    // This get also marks an existing key as just used.
    CacheItem item = items.get(key);
    if (item == null)
    {
      item = new CacheItem();
      put(key, item, evictedKeys, evicted);
    }
    return item;
  }

  /**
   * Puts an item and removes the least recently used items past the capacity, collecting them
   * for notifyEvicted. Caller holds the lock.
   */
  private void put(String key, CacheItem item, List<String> evictedKeys, List<CacheItem> evicted)
  {
    items.put(key, item);
    Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
    // The iterator starts at the oldest entry. Example: with capacity 2 holding A then B, putting
    // C removes A. The hasNext check ends the loop once the map is empty, as happens at capacity
    // 0.
    while (items.size() > capacity && iterator.hasNext())
    {
      Map.Entry<String, CacheItem> eldest = iterator.next();
      evictedKeys.add(eldest.getKey());
      evicted.add(eldest.getValue());
      iterator.remove();
    }
  }

  /**
   * Deletes the files of evicted items and tells the eviction listener about each. An item
   * without a file counts as deleted.
   */
  private void notifyEvicted(List<String> evictedKeys, List<CacheItem> evicted)
  {
    for (int i = 0; i < evicted.size(); i++)
    {
      // The item has already left the map, so its path is resolved from its file name rather than
      // its key.
      String path = getPath(evicted.get(i).fileName);
      boolean deleted = true;
      if (path.length() > 0)
      {
        File file = new File(path);
        // A file that is already missing counts as deleted.
        deleted = !file.exists() || file.delete();
      }
      // The field is copied to a local so that it is read only once per item.
      EvictionListener listener = evictionListener;
      if (listener != null)
        listener.onEvicted(evictedKeys.get(i), path, deleted);
    }
  }

  private void notifyStatus(String key, CacheItem.CacheState state)
  {
    AudioCacheApi.StatusCallback listener = statusListener;
    if (listener != null)
      listener.onStatusChanged(key, state);
  }

  /**
   * @return <code>true</code> when a key other than url uses the file name. Caller holds the lock.
   */
  private boolean isNameTaken(String fileName, String url)
  {
    for (Map.Entry<String, CacheItem> entry : items.entrySet())
      if (fileName.equals(entry.getValue().fileName) && !entry.getKey().equals(url))
        return true;
    return false;
  }
}
