/*
 * Handles queued requests one at a time on the IntentService worker thread, writing each URL to a
 * .part file beside the target and renaming that file when the download succeeds. A cancel arrives
 * on the main thread in onStartCommand, which records the URL and trips the running download's
 * flag; the same intent later reaches onHandleIntent, which takes the URL out again. currentUri
 * and currentCancel, guarded by the cancelledUris lock, link the two threads. Every reply carries
 * the request's extras, so a receiver can match it to its request.
 */
package com.IxneNo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one URL per request into a file, through a temporary file that is renamed when
 * complete. Replies DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying the
 * request's extras. A CANCEL request for a URL stops its running download, or a queued one when
 * its turn comes; no partial file is left.
 */
public class FileDownloader extends IntentService
{
  static final String ACTION_PREFIX = "com.IxneNo.FileDownloader.";
  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  static final String ACTION_DOWNLOADING = ACTION_PREFIX + "broadcast.DOWNLOADING";
  static final String ACTION_PROGRESS = ACTION_PREFIX + "broadcast.PROGRESS";
  static final String ACTION_DOWNLOADED = ACTION_PREFIX + "broadcast.DOWNLOADED";
  static final String ACTION_CANCELLED = ACTION_PREFIX + "broadcast.CANCELLED";
  static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * These extras are read from the request, and every reply carries them back along with the
   * progress, total and error extras the service adds.
   */
  public static final String EXTRA_FROM_URI = "com.IxneNo.extra.FROM_URI";
  public static final String EXTRA_TO_PATH = "com.IxneNo.extra.TO_PATH";
  public static final String EXTRA_ACCEPT_HEADER = "com.IxneNo.extra.ACCEPT_HEADER";
  public static final String EXTRA_OVERWRITE = "com.IxneNo.extra.OVERWRITE";
  /**
   * A list of MIME types, compared case-insensitively and without parameters against the
   * response's Content-Type.
   */
  public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.IxneNo.extra.UNACCEPTABLE_MIME_TYPES";
  public static final String EXTRA_PROGRESS_BYTES = "com.IxneNo.extra.PROGRESS_BYTES";
  public static final String EXTRA_TOTAL_BYTES = "com.IxneNo.extra.TOTAL_BYTES";
  public static final String EXTRA_ERROR_MESSAGE = "com.IxneNo.extra.ERROR_MESSAGE";

  /**
   * Least time between two PROGRESS replies.
   */
  private static final long PROGRESS_INTERVAL_MS = 250;
  /**
   * Timeouts in milliseconds: 15 seconds to connect and 30 seconds between reads.
   */
  private static final int CONNECT_TIMEOUT_MS = 15000;
  private static final int READ_TIMEOUT_MS = 30000;

  private LocalBroadcastManager broadcastManager;
  /**
   * URLs whose cancel has arrived. A CANCEL request is also queued; when its turn comes, every
   * download queued before it has run, so its URL is taken out again.
   */
  private final Set<String> cancelledUris = new HashSet<>();
  /**
   * The download running now and its cancel flag; guarded by cancelledUris.
   */
  private String currentUri;
  private Cancellable currentCancel;

  public FileDownloader()
  {
    super("FileDownloader");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A cancel is handled here, on the main thread, because in the queue it would reach
   * onHandleIntent only after the download it cancels.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Only cancels are acted on here, and every intent, cancels included, is still queued by the
    // superclass.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      String uri = intent.getStringExtra(EXTRA_FROM_URI);
      if (uri != null)
        synchronized (cancelledUris)
        {
          // The URL is recorded even when it is not running, so a download of it that is still
          // waiting in the queue starts cancelled.
          cancelledUris.add(uri);
          // Because this runs under the lock, currentUri cannot change between the check and the
          // cancel.
          if (uri.equals(currentUri) && currentCancel != null)
            currentCancel.cancel();
        }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy()
  {
    // Stop whatever is being downloaded.
    synchronized (cancelledUris)
    {
      if (currentCancel != null)
        currentCancel.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;

    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    if (ACTION_CANCEL.equals(intent.getAction()))
    {
      synchronized (cancelledUris)
      {
        // Every download queued before this cancel has already been handled, so the entry is done;
        // if it stayed, it would cancel a later request for the same URL.
        cancelledUris.remove(fromUri);
      }
      return;
    }

    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    // A request without a URL or path cannot start, so it gets an ERROR reply and no DOWNLOADING.
    if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0)
    {
      broadcastError(intent, "No URL or file to download");
      return;
    }

    Cancellable cancel = new CancelFlag();
    synchronized (cancelledUris)
    {
      // A cancel that arrived while this request waited in the queue makes download reply
      // CANCELLED at once.
      if (cancelledUris.contains(fromUri))
        cancel.cancel();
      // These are set before the transfer starts, so a cancel from onStartCommand during the
      // transfer reaches this flag.
      currentUri = fromUri;
      currentCancel = cancel;
    }

    try
    {
      download(intent, fromUri, toPath, cancel);
    }
    finally
    {
      // Clearing these in finally means a later cancel for this URL, or onDestroy, never trips the
      // flag of a finished download.
      synchronized (cancelledUris)
      {
        currentUri = null;
        currentCancel = null;
      }
    }
  }

  private void download(Intent intent, String fromUri, String toPath, Cancellable cancel)
  {
    if (cancel.isCancelled())
    {
      broadcast(intent, ACTION_CANCELLED);
      return;
    }

    File target = new File(toPath);
    // Without OVERWRITE a complete file already at the path is kept and reported as downloaded.
    if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists())
    {
      broadcast(intent, ACTION_DOWNLOADED);
      return;
    }

    broadcast(intent, ACTION_DOWNLOADING);

    // Bytes go to toPath plus .part, so a partial transfer never sits at the target path.
    File temp = new File(toPath + ".part");
    HttpURLConnection connection = null;
    // done is set only after the rename; until then the finally block deletes the temporary file.
    boolean done = false;
    try
    {
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      // A server that stops answering ends the download with an error instead of holding the
      // queue.
      connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
      connection.setReadTimeout(READ_TIMEOUT_MS);
      String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
      if (accept != null && accept.length() > 0)
        connection.setRequestProperty("Accept", accept);

      int code = connection.getResponseCode();
      // Any status outside 200 to 299, such as 404, ends with an ERROR like "HTTP 404 Not Found:
      // url", and nothing is written.
      if (code < 200 || code > 299)
      {
        String message = connection.getResponseMessage();
        broadcastError(intent, "HTTP " + code + (message != null ? " " + message : "") + ": " + fromUri);
        return;
      }

      String mimeType = connection.getContentType();
      // With no Content-Type header, the type check is skipped.
      if (mimeType != null)
      {
        // Parameters are cut off and the case is folded, so "Text/HTML; charset=utf-8" becomes
        // "text/html" before the list is checked.
        int semicolon = mimeType.indexOf(';');
        if (semicolon >= 0)
          mimeType = mimeType.substring(0, semicolon);
        mimeType = mimeType.trim().toLowerCase(Locale.US);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        if (unacceptable != null)
          for (String type : unacceptable)
            if (type != null && type.trim().toLowerCase(Locale.US).equals(mimeType))
            {
              broadcastError(intent, "Unacceptable content type " + mimeType + ": " + fromUri);
              return;
            }
      }

      // -1 means the length is unknown, either because the header is absent or because it is not a
      // number; the length check then skips it, and PROGRESS sends 0 as the total.
      long total = -1;
      String length = connection.getHeaderField("Content-Length");
      if (length != null)
        try
        {
          total = Long.parseLong(length.trim());
        }
        catch (NumberFormatException e)
        {
          total = -1;
        }

      // Creates the folders for the file, since FileOutputStream fails when they are missing.
      File parent = temp.getParentFile();
      if (parent != null)
        parent.mkdirs();

      long bytes = 0;
      long lastProgress = 0;
      InputStream in = connection.getInputStream();
      try
      {
        OutputStream out = new FileOutputStream(temp);
        try
        {
          byte[] buffer = new byte[16384];
          int count;
          // The flag is checked before each read, so a cancel stops the transfer once the current
          // read returns, at most 16 KB later or when the read timeout fires.
          while (!cancel.isCancelled() && (count = in.read(buffer)) != -1)
          {
            out.write(buffer, 0, count);
            bytes += count;
            long now = System.currentTimeMillis();
            // lastProgress starts at 0, so the first chunk always sends PROGRESS; after that, at
            // least 250 ms pass between replies.
            if (now - lastProgress >= PROGRESS_INTERVAL_MS)
            {
              lastProgress = now;
              broadcastProgress(intent, bytes, total);
            }
          }
        }
        finally
        {
          out.close();
        }
      }
      finally
      {
        in.close();
      }

      if (cancel.isCancelled())
      {
        broadcast(intent, ACTION_CANCELLED);
        return;
      }

      // A known length that does not match, for example 1000 of 5000 bytes after the server closed
      // early, is an ERROR, and the part file is deleted.
      if (total >= 0 && bytes != total)
      {
        broadcastError(intent, "Download ended after " + bytes + " of " + total + " bytes: " + fromUri);
        return;
      }

      // A final PROGRESS reports the full byte count, which the throttle may have skipped.
      broadcastProgress(intent, bytes, total);
      // An existing target at this point is normally there because OVERWRITE was set; it is
      // removed before the rename.
      if (target.exists())
        target.delete();
      if (!temp.renameTo(target))
      {
        broadcastError(intent, "Unable to write " + toPath);
        return;
      }
      done = true;
      broadcast(intent, ACTION_DOWNLOADED);
    }
    catch (IOException | RuntimeException e)
    {
      // An exception raised once the flag is set is reported as CANCELLED rather than ERROR.
      if (cancel.isCancelled())
        broadcast(intent, ACTION_CANCELLED);
      else
        broadcastError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
    }
    finally
    {
      if (connection != null)
        connection.disconnect();
      // Every path except a successful rename, whether a return or an exception, removes the part
      // file.
      if (!done)
        temp.delete();
    }
  }

  /**
   * Sends a reply carrying the request's extras.
   */
  private void broadcast(Intent request, String action)
  {
    broadcastManager.sendBroadcast(reply(request, action));
  }

  private Intent reply(Intent request, String action)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(action);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    if (request.getExtras() != null)
      broadcast.putExtras(request.getExtras());
    return broadcast;
  }

  private void broadcastProgress(Intent request, long bytes, long total)
  {
    Intent broadcast = reply(request, ACTION_PROGRESS);
    broadcast.putExtra(EXTRA_PROGRESS_BYTES, bytes);
    // 0 when the server did not give the length.
    broadcast.putExtra(EXTRA_TOTAL_BYTES, total >= 0 ? total : 0);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastError(Intent request, String message)
  {
    Intent broadcast = reply(request, ACTION_ERROR);
    broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
    broadcastManager.sendBroadcast(broadcast);
  }
}
