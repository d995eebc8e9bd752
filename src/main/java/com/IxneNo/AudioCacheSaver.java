/*
 * An IntentService that handles one save request at a time on its worker thread. It looks up the
 * map registered under the requested file name, writes it with a fresh CancelFlag, and broadcasts
 * the outcome within the app. On O and later, every start enters the foreground with the shared
 * low-importance notification. onDestroy cancels a save still running and leaves the foreground.
 * The cancellable field is the only state the worker thread shares with onDestroy.
 */
package com.IxneNo;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a registered audio cache map to its file. Started with the file name; the map is found
 * through AudioCacheService.getCache. Replies SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService
{
  static final String ACTION_PREFIX = "com.IxneNo.AudioCacheSaver.";
  static final String ACTION_SAVED = ACTION_PREFIX + "broadcast.SAVED";
  static final String ACTION_CANCELLED = ACTION_PREFIX + "broadcast.CANCELLED";
  static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  public static final String EXTRA_FILENAME = "com.IxneNo.extra.FILENAME";

  /**
   * Id of the saver's foreground notification; apart from the download notification's id, so
   * that ending one does not remove the other.
   */
  private static final int NOTIFICATION_ID = 0x5341;

  private LocalBroadcastManager broadcastManager;
  /**
   * Set on the worker thread and read by onDestroy on the main thread, which is why it is
   * volatile. It is null whenever no save is running.
   */
  private volatile Cancellable cancellable;

  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }

  /**
   * Builds the small notification the cache services show while in the foreground, creating
   * their channel on O and later.
   */
  static Notification createForegroundNotification(Context context)
  {
    // Notification channels exist only from O onward. This runs on every start, and re-creating
    // the same channel id does not add a second channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationChannel channel = new NotificationChannel("audio_cache",
                                                            context.getString(R.string.audio_manager_notification_channel),
                                                            NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      manager.createNotificationChannel(channel);
    }

    // On versions before O, NotificationCompat ignores the channel id passed to the builder.
    return new NotificationCompat.Builder(context, "audio_cache")
      .setContentTitle(context.getString(R.string.app_name))
      .setCategory(Notification.CATEGORY_SERVICE)
      .setSmallIcon(android.R.drawable.stat_sys_download_done)
      .setOngoing(true)
      .setShowWhen(false)
      .build();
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
    // A service started with startForegroundService must call startForeground promptly. Doing it
    // here, before the intent is queued, meets that requirement even when earlier requests are
    // still running.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      startForeground(NOTIFICATION_ID, createForegroundNotification(this));
    // The superclass queues the intent for onHandleIntent on the worker thread.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy()
  {
    // Cancel a save still running; it leaves the old file as it was.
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
    if (intent == null)
      return;

    String filename = intent.getStringExtra(EXTRA_FILENAME);
    // A null map leads to an ERROR reply without touching the file.
    AudioCacheMap cache = AudioCacheService.getCache(filename);
    // ERROR stays the outcome when save throws an IOException.
    String action = ACTION_ERROR;
    if (cache != null)
    {
      // A new flag for each request means a cancel from onDestroy reaches only the current save.
      Cancellable flag = new CancelFlag();
      cancellable = flag;
      try
      {
        action = cache.save(this, filename, flag) ? ACTION_SAVED : ACTION_CANCELLED;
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
    broadcast.putExtra(EXTRA_FILENAME, filename);
    // A reply is sent for every request handled, carrying the file name exactly as it was
    // received, even when that name is null.
    broadcastManager.sendBroadcast(broadcast);
  }
}
