/*
 * Shows a playable list of audio tracks and drives a separately running playback service and a
 * cache service from it, reflecting their state in a seek bar, play and pause buttons, a title
 * line and the list rows. The playlist is either built from four parallel resource arrays or
 * obtained from a playlist manager service, which loads, expands and saves it and reports back
 * through local broadcasts. onStart binds both services and registers the receivers, and onStop
 * undoes that; the playback connection hands the playlist to the service and fires any pending
 * auto-play. Long-press actions share a track, set it as a phone sound after permission checks, or
 * fetch its metadata into a two-step dialog.
 */
package com.IxneNo;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.IxneNo.AudioService.PlaybackState;
import com.IxneNo.Playlist.AdvanceReason;
import com.IxneNo.Playlist.RepeatMode;
import com.IxneNo.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for every control button and as the adapter's callback for row taps
 * and row long-presses; refreshAdapter builds the adapter with this activity passed as context and
 * for both listener roles.
 */
public class Audio505902 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener {
  private static boolean enabled = true;

  // Context menu groups; the first three are also used as permission request codes
  private static final int MENU_RINGTONE = 1;
  private static final int MENU_NOTIFICATION = 2;
  private static final int MENU_ALARM = 3;
  private static final int MENU_SHARE = 4;
  /**
   * Context menu items carry one of these as their group id and the track index as their item id,
   * so onContextItemSelected switches on the group and reads the index back from the id; group
   * values must stay distinct, while item ids repeat across groups.
   */
  private static final int MENU_TRACK_INFO = 6;
  private static final int MENU_DOWNLOAD = 11;
  private static final int MENU_DOWNLOAD_ONLY = 12;
  private static final int MENU_CANCEL_DOWNLOAD = 13;
  private static final int MENU_PLAY = 14;
  private static final int MENU_RESUME = 15;
  private static final int MENU_PAUSE = 16;
  private static final int MENU_STOP = 17;
  private static final int MENU_RESET = 18;
  private static final int MENU_DELETE = 19;

  /**
   * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle: preparing the
   * progress dialog starts the metadata load, and the info dialog displays what showTrackInfo
   * gathered.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  // Titlebar/ColorTheme helper
  private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

  /**
   * Resource id of the fallback artwork, -1 until onCreate picks one; its name becomes the share
   * text when a track yields nothing to describe.
   */
  int defaultArtId = -1;
  /**
   * Sound type (MENU_RINGTONE, MENU_NOTIFICATION or MENU_ALARM) and track index kept across a
   * permission round trip; -1 in either means nothing is waiting, and a decline, a cancel or a
   * finished grant resets both to -1.
   */
  private int pendingRequestType = -1;
  private int pendingRequestCode = -1;

  /**
   * Read again from PodcastPreferences on every onStart.
   */
  private PlayerMode playerMode = PlayerMode.STREAM;

  /**
   * One Toast is reused by showToast, so quickly repeated shuffle or repeat taps replace the shown
   * text instead of queueing several toasts.
   */
  private Toast toast = null;

  /**
   * Last text given to setTrackTitle; it survives rotation through the saved state, and the
   * receivers compare it with the no_track string to decide whether a stopped player should blank
   * the title.
   */
  private String statusText;

  /**
   * Colors for the controls until applyColorTheme replaces them: accentColor tints play, pause,
   * prev, next and the time texts, iconColor the shuffle and repeat indicators, and toolbarColor
   * fills the control bar background.
   */
  private int accentColor = 0xdfffffff;
  private int toolbarColor;
  private int iconColor = 0xdfffffff;

  private AudioService audioService;
  /**
   * serviceBound turns true only inside onServiceConnected, while serviceStarted marks a bind that
   * was requested but may not have connected yet, so onStart and playTrack don't bind twice.
   * onStop unbinds when either is set and clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceStarted = false;
  /**
   * localBroadcast is fetched in onCreate; the receivers are registered on it in onStart and
   * unregistered in onStop, so service updates reach the UI only while the activity is started.
   */
  private AudioServiceReceiver audioReceiver;
  private LocalBroadcastManager localBroadcast;

  /**
   * Null until the cache connection arrives; several menu actions fall back to starting the cache
   * service with an intent while it is null.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound = false;
  private AudioCacheApi.StatusCallback cacheListener;

  /**
   * These gate which entries onTrackContextMenu offers and whether the matching action still runs
   * when chosen; shareIconEnabled decides whether the share action stays in the options menu.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareIconEnabled = true;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Started on each cache connection and cancelled in onStop; it holds the activity reference it
   * reads from its background thread.
   */
  private CacheSyncTask cacheTask;

  // TrackInfo dialog. Track info parameters
  private View trackInfoView;
  /**
   * Track info dialog state: showTrackInfo fills the strings, onPrepareDialog copies them into
   * trackInfoView, and onSaveInstanceState and onCreate carry them across a rotation together with
   * the scroll offset and the showing flag.
   */
  boolean trackInfoShowing;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Item whose metadata is being fetched, non-null while the progress dialog waits. It is saved in
   * the instance state, so after a rotation the restored progress dialog starts the load for it
   * again.
   */
  AudioItem pendingTrackItem;
  /**
   * Background metadata fetch; cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  MetadataTask metadataTask;

  /**
   * Stream url compared in isHtmlChanged: a stream whose url equals it gets an empty info dialog
   * without any fetch. volatile makes a write from another thread visible to the UI thread.
   */
  volatile String lastBadHtml;

  /**
   * Created on the thread that builds the activity, so posted runnables run there; it shows and
   * removes dialogs outside the onPrepareDialog call.
   */
  private final Handler handler = new Handler();

  /**
   * True when the playlist manager has a saved playlist; then onStop saves the current playlist
   * and onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or refreshAdapter starts track 0; both clear it
   * afterwards.
   */
  private boolean autoPlayPending;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean retainingConfig;

  // Track list
  protected RecyclerView trackList;
  /**
   * Also records and restores the first fully visible row across pauses and refreshes.
   */
  protected LinearLayoutManager trackLayoutManager;
  /**
   * The refresh action item, or null while the options menu is not built or lacks it; while null,
   * startRefreshProgress only sets progressPending, and onCreateOptionsMenu starts the spinner
   * later.
   */
  private MenuItem refreshItem;
  private boolean progressPending;
  /**
   * refreshNeeded keeps the refresh action in the options menu; it is set when a saved playlist
   * exists.
   */
  private boolean refreshNeeded;

  // Display rotation
  private int displayRotation = -1;

  // The index of the first track to play
  private int autoPlayTrack = -1;

  /**
   * The list shown and handed to the service; replaced wholesale when the playlist manager reports
   * a load or expansion, and it may stay null until then. The service connection may swap it for
   * the service's own instance when both describe the same list.
   */
  private Playlist playlist;

  // Playback controls
  private SeekBar seekBar;

  // UI
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Bound in onStart and playTrack. On connection it aligns the activity's playlist with the
   * service's one and runs any auto-play request that arrived before the service did.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder exposes the service through serviceReference; get() may yield null, so each
      // following step checks audioService.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      refreshPlaybackControls();
      // A service paused on this playlist makes the current-time text blink right away instead of
      // waiting for the next state broadcast.
      if (audioService != null && isPlayingPlaylist()
        && audioService.getPlaybackState() == PlaybackState.Paused) {
        startBlink();
      }
      if (playlist != null && audioService != null) {
        // Three outcomes: the service holds the same list, so the activity adopts the service's
        // instance and the adapter shows it; the service holds nothing, so it receives this
        // playlist; or the service holds a different non-empty list, which is left alone.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            // Each hand-over in this file resets trackIndex to 0 and turns auto start off, so the
            // service waits for an explicit play command.
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          audioService.setAutoStart(false);
        }
        // autoPlayTrack from the launching intent wins over the generic autoPlayPending request;
        // both are cleared so the play fires once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // The indicator icons are refreshed last, so they reflect the stored modes after any
      // playlist swap.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Bound in onStart. On connection it points the cache service at the shared cache file, merges
   * this screen's own cache file into it, then starts CacheSyncTask to reconcile entries with
   * storage and playback.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;

      // Switch the service over to the shared cache file, saving the one it had open
      AudioCacheService cacheService = audioCacheService;
      // If the service has a cache loaded under another non-empty name, that file is saved before
      // switching; with no name yet the switch passes true as its second argument, otherwise
      // false.
      String sharedCacheFile = "audio_cache.dat";
      if (sharedCacheFile.length() > 0) {
        if (cacheService.cache != null) {
          if (!sharedCacheFile.equals(cacheService.currentFile)) {
            if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
              cacheService.setCurrentFile(sharedCacheFile, true);
            } else {
              cacheService.saveCache(cacheService.currentFile);
              cacheService.setCurrentFile(sharedCacheFile, false);
            }
          }
        } else {
          cacheService.setCurrentFile(sharedCacheFile, false);
        }
      }

      // Merge this activity's own cache file into the shared one
      AudioCacheService mergeService = audioCacheService;
      String activityCacheFile = "Audio505902_cache.dat";
      // The merge runs only when the per-activity file is not reported as not found and is not
      // already the service's current file; the loader receives the name and the merge-and-delete
      // flag as extras.
      if (activityCacheFile.length() > 0 && !AudioCacheService.isNotFound(mergeService, activityCacheFile)
        && !activityCacheFile.equals(mergeService.currentFile)) {
        Intent intent = new Intent(mergeService, AudioCacheLoader.class);
        intent.putExtra("com.IxneNo.extra.FILENAME", activityCacheFile);
        intent.putExtra("com.IxneNo.extra.MERGE_AND_DELETE", true);
        mergeService.startService(intent);
      }

      // A fresh task per connection; onStop cancels it.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio505902.this;
      cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // With the cache service gone, the listener held for it is dropped too.
      cacheBound = false;
      cacheListener = null;
    }
  };

  /**
   * Evaluates to "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio505902_activity_title);
  }

  /**
   * -1 means no swatch was derived: the controls keep their background, and applyColorTheme falls
   * back to the theme's toolbar color for the accent.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
    if (toolbarSwatch != -1) {
      toolbarColor = toolbarSwatch;

      LinearLayout playbackControls = (LinearLayout)findViewById(R.id.music_controls);
      if (playbackControls != null) {
        playbackControls.setBackgroundColor(toolbarColor);
      }
    }

    applyColorTheme(accentSwatch);
  }

  @Override
  protected boolean isParentReachable() {
   // Up navigation counts as reachable only when the helper reports the material theme active.
   return themeHelper.isThemeActive(this, "material");
  }

  @Override
  protected boolean  getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Class names from a string array resource give the base activity its parent chain.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Row tap from the adapter; a negative index is ignored, any other starts that row at once.
   */
  @Override
  public void onTrackSelected(int index) {
    if (index >= 0) {
      playTrack(index);

      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Builds the long-press menu for one row. Each item uses the action as its group and the row
   * index as its item id. Nothing is added for an invalid index or a missing playlist, and the
   * ringtone entry also needs telephony.
   */
  @Override
  public void onTrackContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.itemAt(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed && hasTelephony()) {
        menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Dispatches long-press choices: the group picks the action and the item id is the track index.
   * Some branches act directly, others leave an intent that is started as a service after the
   * switch; logEvent marks the actions counted for analytics.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    // An item id of -1 carries no track index, so it goes to the base activity.
    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    boolean logEvent = false;
    Intent intent = null;
    switch (item.getGroupId()) {
      // Sound actions need WRITE_SETTINGS first; without it the request screen is offered and
      // onActivityResult resumes the choice, after which setAsSound checks storage permission.
      case MENU_RINGTONE: {
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            setAsSound(MENU_RINGTONE, index);
          } else {
            requestWriteSettingsPermission(MENU_RINGTONE, index);
          }
        }
        break;
      }
      case MENU_NOTIFICATION: {
        if (notificationAllowed) {
          if (canWriteSettings()) {
            setAsSound(MENU_NOTIFICATION, index);
          } else {
            requestWriteSettingsPermission(MENU_NOTIFICATION, index);
          }
        }
        break;
      }
      case MENU_ALARM: {
        if (alarmAllowed) {
          if (canWriteSettings()) {
            setAsSound(MENU_ALARM, index);
          } else {
            requestWriteSettingsPermission(MENU_ALARM, index);
          }
        }
        break;
      }
      // The share text comes from describeTrack, for example "T (A) url" wrapped in the
      // listening_to string; the artwork name replaces it only when that result is empty. A
      // missing playlist or item shows a toast and no share target opens.
      case MENU_SHARE: {
        if (shareAllowed) {
          Intent shareIntent = null;

          if (playlist != null) {
            AudioItem audioItem = playlist.itemAt(index);
            if (audioItem != null) {
              String s = describeTrack(audioItem);
              if (s.length() == 0) {
                s = getString(R.string.listening_to, DefaultArtwork.getArtworkName(this, defaultArtId));
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, s);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      }
      // Queues a download that plays the track when done. A PLAY intent for the service carries
      // the index, player type, playlist owner, manager prefix and a nested PendingIntent for
      // loading the saved playlist file. Fresh request codes from RequestCodes keep these
      // PendingIntents apart, since PendingIntent matching ignores extras and flag 0 would
      // otherwise return an earlier one with its old extras.
      case MENU_DOWNLOAD: {
        if (playlist != null) {
          AudioItem audioItem = playlist.itemAt(index);
          // Streams and items not marked downloadable are skipped without a message.
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {

            int playRequestCode = RequestCodes.nextCode();
            Playlist tempPlaylist = playlist;
            String tempTitle = audioItem.title;
            Intent tempIntent = new Intent("com.IxneNo.audio.action.PLAY", null, this, AudioService.class);
            tempIntent.putExtra("com.IxneNo.extra.TRACK_INDEX", index);
            tempIntent.putExtra("com.IxneNo.extra.PLAYER_TYPE", 0);
            if (tempPlaylist != null) {
              tempIntent.putExtra("com.IxneNo.extra.PLAYLIST_ID", tempPlaylist.ownerClass);
            }
            tempIntent.putExtra("com.IxneNo.extra.PLAYLIST_MANAGER_PREFIX",
              Audio505902_PlaylistManager.getActionPrefix());

            if (tempTitle != null && !tempTitle.isEmpty()) {
              tempIntent.putExtra("com.IxneNo.extra.TITLE", tempTitle);
            }

            Intent loadIntent = Audio505902_PlaylistManager.createLoadIntent(this, "Audio505902_playlist.json");
            int playlistLoadRequestCode = RequestCodes.nextCode();
            PendingIntent playlistIntent = PendingIntent.getService(this, playlistLoadRequestCode,
              loadIntent, 0);
            tempIntent.putExtra("com.IxneNo.extra.PLAYLIST_LOAD_INTENT", playlistIntent);

            PendingIntent autoPlayIntent = PendingIntent.getService(this, playRequestCode,
              tempIntent, 0);
            // With the cache service bound the download is queued directly; otherwise the cache
            // service is started with the same url and auto-play PendingIntent as extras.
            if (autoPlayIntent != null) {
              // The track is played automatically once the download has finished
              if (audioCacheService != null) {
                audioCacheService.enqueueDownload(audioItem.url, false, true, autoPlayIntent);
              } else {
                Intent downloadIntent = new Intent("com.IxneNo.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.IxneNo.extra.FROM_URI", audioItem.url);
                downloadIntent.putExtra("com.IxneNo.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.IxneNo.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(downloadIntent);
              }
              logEvent = true;
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      case MENU_DOWNLOAD_ONLY: {
        if (playlist != null) {
          AudioItem audioItem = playlist.itemAt(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
            // Downloads without playing; the unbound case leaves an intent that the code after the
            // switch starts.
            if (audioCacheService == null) {
              intent = new Intent("com.IxneNo.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.IxneNo.extra.FROM_URI", audioItem.url);
              intent.putExtra("com.IxneNo.extra.AUTOPLAY", false);
            } else {
              audioCacheService.download(audioItem.url);
            }
          }
        }
        break;
      }
      // Only entries in state QUEUED or DOWNLOADING can be cancelled; the cancel goes to
      // FileDownloader with the url, the current time and the cache file name, and nothing happens
      // while the cache service is unbound.
      case MENU_CANCEL_DOWNLOAD: {
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.itemAt(index);
          if (audioItem != null) {
            AudioCacheService cacheService = audioCacheService;
            String url = audioItem.url;
            if (cacheService.cache != null && url != null && url.length() > 0) {
              CacheItem.CacheState cacheState = cacheService.cache.getState(url);
              if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.IxneNo.FileDownloader.action.CANCEL", null,
                  cacheService.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.IxneNo.extra.FROM_URI", url);
                cancelIntent.putExtra("com.IxneNo.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.IxneNo.extra.AUDIO_CACHE_FILENAME",
                  cacheService.currentFile);
                cacheService.startService(cancelIntent);
              }
            }
          }
        }
        break;
      }
      // Deletes the cached copy through the bound service, or through a DELETE intent started
      // after the switch.
      case MENU_DELETE: {
        if (playlist != null) {
          AudioItem audioItem = playlist.itemAt(index);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.delete(audioItem.url);
            } else {
              intent = new Intent("com.IxneNo.AudioCache.action.DELETE", null, getApplicationContext(),
                AudioCacheService.class);
              intent.putExtra("com.IxneNo.extra.FROM_URI", audioItem.url);
            }
          }
        }
        break;
      }
      // Play and resume both go through playTrack, which starts the row from the service's side.
      case MENU_PLAY:
      case MENU_RESUME: {
        playTrack(index);
        logEvent = true;
        break;
      }
      // Pause and stop act only when the service is playing this playlist and the row is playable;
      // the command intent is started after the switch.
      case MENU_PAUSE: {
        if (audioService != null && playlist != null) {
          boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (isPlayingPlaylist && playlist.isPlayable(index)) {
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          }
        }
        break;
      }
      case MENU_STOP: {
        if (audioService != null && playlist != null) {
          boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (isPlayingPlaylist && playlist.isPlayable(index)) {
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          }
        }
        break;
      }
      // Resets a track's cached size to 0 and, when this playlist is the one playing, also seeks
      // to the start. Example: resetting row 3 of a list the service is not playing, with the
      // cache bound, only clears the size and redraws the list; with the cache unbound nothing
      // changes.
      case MENU_RESET: {
        if (audioService != null && playlist != null) {
          boolean notifyChanged = false;
          boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (isPlayingPlaylist && playlist.isPlayable(index)) {
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.urlAt(index), 0);
            }
            notifyChanged = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.urlAt(index), 0);
              notifyChanged = true;
            }
          }
          if (notifyChanged) {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      // Stores the item and opens the progress dialog; preparing that dialog starts the actual
      // metadata fetch.
      case MENU_TRACK_INFO: {
        if (playlist != null) {
          AudioItem audioItem = playlist.itemAt(index);
          if (audioItem != null) {
            pendingTrackItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      }
      default: {
        return super.onContextItemSelected(item);
      }
    }

    // Branches that only prepared an intent, such as delete or download with the cache unbound,
    // and pause or stop, are carried out here.
    if (intent != null) {
      startService(intent);
    }

    if (logEvent) {
      getEventName();
      getActivityTitleForAnalytics();
    }

    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the control bar. Play gives the service this playlist and starts
   * playlist.currentIndex(), or 0 without a playlist. Prev and next go to the service when it
   * plays this list; otherwise only the local cursor moves and the rows are redrawn. The repeat
   * indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();

      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());

          intent.putExtra("com.IxneNo.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
          intent.putExtra("com.IxneNo.extra.PLAYER_TYPE", 0);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.moveToPrevious();
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.advance(AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // The shuffle indicator toggles between the two modes and announces the new one in a
        // toast.
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF:
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  /**
   * Applies the mode to the service and the playlist, updates the icon, stores it under
   * REPEAT_MODE and shows the toast; commit writes synchronously, so the next getRepeatMode read
   * sees the new value.
   */
  private void setRepeatMode(RepeatMode mode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);

    SharedPreferences sharedPref = getAppPreferences();
    if (sharedPref != null) {
      SharedPreferences.Editor editor = sharedPref.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Null or empty messages are dropped; otherwise the shared toast gets the new text and is shown
   * again.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * OFF and ALL_TRACKS share the plain repeat icon and differ only in tint, iconColor for OFF and
   * accentColor for ALL_TRACKS; ONE_TRACK switches to the repeat-one icon in accentColor.
   */
  private void updateRepeatIcon(RepeatMode mode) {
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      Drawable d;
      switch (mode) {
        case OFF:
          d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          imageView.setImageDrawable(d);
          imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
          imageView.setImageDrawable(d);
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          imageView.setImageDrawable(d);
          imageView.setColorFilter(ThemeUtils.getThemeColor(Audio505902.this, R.attr.colorPrimary));
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          imageView.setImageDrawable(d);
          imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Sets the mode on both the activity's playlist and the service's one, keeping their shuffled
   * orders in step, then stores it under PLAYLIST_MODE and shows the toast. The local playlist is
   * reshuffled first when switching to SHUFFLE.
   */
  private void setShuffleMode(ShuffleMode mode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist copiedPlaylist = null;
    if (audioService != null) {
      copiedPlaylist = audioService.getPlaylist();
    }
    // The service's list takes a copy of the local shuffled order when it has no items or the same
    // count; otherwise it shuffles itself. Example: a local shuffled order of 10 items and a
    // service list of 10 give the same order in both, while a service list of 12 gets its own
    // shuffle. The copy is a separate list holding the same items.
    if (copiedPlaylist != null) {
      copiedPlaylist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        boolean copied = false;
        Playlist p = playlist;
        if (p != null) {
          p = playlist;
          if (p != null && p.shuffledItems != null) {
            if (copiedPlaylist.items == null || copiedPlaylist.items.size() == 0) {
              copiedPlaylist.shuffledItems = new ArrayList<AudioItem>(p.shuffledItems);
              copied = true;
            } else if (p.shuffledItems.size() == copiedPlaylist.items.size()) {
              copiedPlaylist.shuffledItems = new ArrayList<AudioItem>(p.shuffledItems);
              copied = true;
            }
          }
        }

        if (!copied) {
          copiedPlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(mode);

    SharedPreferences sharedPref = getAppPreferences();
    if (sharedPref != null) {
      SharedPreferences.Editor editor = sharedPref.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Works out accentColor and iconColor and tints the control bar. With -1 the accent comes from
   * the toolbar theme when that attribute resolves, otherwise the previous accent stays. iconColor
   * starts as the accent and is tinted by the toolbar theme style when one exists.
   */
  private void applyColorTheme(int swatchColor) {
    if (swatchColor == -1) {
      int theme_id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (theme_id != 0) {
        swatchColor = ThemeUtils.getColorFromTheme(
          ThemeUtils.getThemeStyle(this, theme_id));
        accentColor = swatchColor;
      }
    } else {
      accentColor = swatchColor;
    }

    iconColor = accentColor;
    int theme_id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (theme_id != 0) {
      iconColor = ThemeUtils.tintColor(
        ThemeUtils.getThemeStyle(this, theme_id), accentColor);
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
  }

  /**
   * SHUFFLE keeps whatever drawable is shown and only recolors it in the accent; SEQUENTIAL and
   * any other value reset the shuffle drawable in iconColor.
   */
  private void updateShuffleIcon(ShuffleMode mode) {
    Drawable d;
    int color = -1;
    ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      switch (mode) {
        case SEQUENTIAL:
          color = iconColor;
          d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
          imageView.setImageDrawable(d);
          break;
        case SHUFFLE:
          color = accentColor;
          break;
        default:
          d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
          imageView.setImageDrawable(d);
          color = iconColor;
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Only MEDIA_MOUNTED counts, so read-only storage is treated as unavailable here, unlike
   * CacheSyncTask, which also accepts read-only storage.
   */
  private static boolean isStorageMounted() {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      return true;
    }
    return false;
  }

  private boolean canWriteSettings() {
    // Setting ringtones requires the WRITE_SETTINGS permission on Android 6.0 and later
    boolean canWrite;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    } else {
      canWrite = true;
    }
    return canWrite;
  }

  /**
   * Remembers the choice, then asks through a confirm dialog. OK opens the system screen for
   * changing system settings for this package with request code 50, which onActivityResult checks;
   * Cancel or dismissing clears the pending choice. Both buttons share one listener, so it
   * switches on which.
   */
  private void requestWriteSettingsPermission(int type, int index) {
    pendingRequestType = type;
    pendingRequestCode = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
              Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.IxneNo"));
              startActivityForResult(intent, 50);
              break;
            }
            default:
              pendingRequestType = -1; // don't bother remembering what was going on
              pendingRequestCode = -1;
              break;
          }
        }
      }, new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestType = -1;
          pendingRequestCode = -1;
        }
      });
  }

  /**
   * Builds and shows an OK and Cancel dialog; both buttons report to the same listener, and back
   * or an outside tap goes to cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(Audio505902.this).setMessage(message)
      .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The result code is not inspected; canWriteSettings is checked again instead. When granted, the
   * remembered sound choice continues into setAsSound, otherwise it is dropped. Every request code
   * also goes to the base activity.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) { // user might have granted permission
      if (canWriteSettings()) {
        if (pendingRequestType != -1 && pendingRequestCode != -1) {
          setAsSound(pendingRequestType, pendingRequestCode);
        }
      } else {
        pendingRequestType = -1; // don't bother remembering what was going on
        pendingRequestCode = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Builds the UI and obtains a playlist. After inflating the control bar and wiring its buttons,
   * it restores rotation state, reads the auto-play extra and then either asks the playlist
   * manager to load the saved playlist, builds one from four resource arrays, or, when the manager
   * is already busy, shows progress and waits for its broadcast.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    localBroadcast = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio505902_activity_title);

    ViewStub pc = (ViewStub)findViewById(R.id.music_controls);
    if (pc != null) {
      pc.setLayoutResource(R.layout.music_controls);
      // With inflated id NO_ID the inflated root keeps the id set in its own layout.
      pc.setInflatedId(View.NO_ID);
      View v = pc.inflate();
      if (v == null) {
        pc.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton)findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    trackList = (RecyclerView)findViewById(R.id.recycler);
    // use this setting to improve performance if you know that changes in content do not
    // change the layout size of the RecyclerView
    trackList.setHasFixedSize(true);

    // use a linear layout manager
    trackLayoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(trackLayoutManager);

    // Chosen once per instance; its name is the fallback share text.
    if (defaultArtId == -1) {
      defaultArtId = DefaultArtwork.getArtwork(this);
    }

    boolean getTrackInfo = false;

    // Retrieve saved state
    if (savedInstanceState != null) {
      // getTrackInfo turns true when the info dialog was showing or a fetch was in flight; either
      // case passes a maximum age of 0 instead of one day when the saved playlist is loaded below.
      trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
      getTrackInfo = trackInfoShowing;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        getTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // A restored title goes back on the title line before any service broadcast arrives.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Get intent parameters
    Intent intent = getIntent();
    if (intent != null) {
      // Index of a track to start automatically; -1 when the extra is absent.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }

    autoPlayPending = false;
    // When isLoadingOrExpanding reports false, a saved playlist is requested and reported later by
    // broadcast, while without one the list is built right here.
    if (!Audio505902_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isSaved(this);
      if (playlistExpandable) {
        refreshNeeded = true;
        // Retrieve saved Playlist data
        loadPlaylist(!trackInfoShowing && !getTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio505902.this);
        builder.path = "Audio505902/playlist_0";
        builder.buildState = Playlist.PlaylistBuilder.BuildState.IDLE;

        Resources resources = getResources();
        String[] files = resources.getStringArray(R.array.Audio505902_track_files);
        String[] titles = resources.getStringArray(R.array.Audio505902_track_titles);
        String[] descriptions = resources.getStringArray(R.array.Audio505902_track_descriptions);
        String[] typeStrings = resources.getStringArray(R.array.Audio505902_track_types);

        builder.items = null;
        builder.buildState = Playlist.PlaylistBuilder.BuildState.IDLE;
        boolean cancelled = false;
        // All four arrays must exist and share one length, position j in each describing track j;
        // otherwise items stays null and the playlist is built empty. Example: 5 files and 4
        // titles give no tracks. An unknown type string makes valueOf throw
        // IllegalArgumentException.
        if (files != null && titles != null && descriptions != null && typeStrings != null
          && files.length == titles.length && files.length == descriptions.length
          && files.length == typeStrings.length) {

          builder.items = new ArrayList<AudioItem>(files.length);

          for (int j = 0, len = files.length; j < len; j++) {

            if (builder.buildState == Playlist.PlaylistBuilder.BuildState.CANCELLED) {
              cancelled = true;
              break;
            }

            String s = files[j];
            AudioItem.ItemType type = AudioItem.ItemType.valueOf(typeStrings[j]);

            AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
            itemBuilder.url = s;
            itemBuilder.title = titles[j];
            itemBuilder.description = descriptions[j];
            itemBuilder.type = type;

            AudioItem audioItem = itemBuilder.build();
            builder.items.add(audioItem);
          }
        }

        // The timestamp and FINISHED state are set only when the loop was not cancelled.
        if (!cancelled) {
          builder.timestamp = System.currentTimeMillis();
          builder.buildState = Playlist.PlaylistBuilder.BuildState.FINISHED;
        }

        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name identifies the playlist's owner; the download action sends it as
        // PLAYLIST_ID.
        builder.ownerClass = getClass().getName();
        playlist = builder.build();

        // No manager broadcast follows in this branch, so the adapter is filled here.
        refreshAdapter();
      }
    } else {
      // The manager is busy: on a fresh start the flags come from whether a saved playlist exists,
      // while a restore keeps the saved flags; a running expansion shows the refresh spinner.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isSaved(this);
        refreshNeeded = playlistExpandable;
      }

      if (Audio505902_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load banner ad
    LinearLayout contentAdWrapper = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, contentAdWrapper);

    // Records the orientation at creation time.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Until a toolbar swatch arrives, colors come from the theme.
    applyColorTheme(-1);
  }

  /**
   * Only a TelephonyManager that reports PHONE_TYPE_NONE means no telephony; a missing manager
   * counts as having it.
   */
  private boolean hasTelephony() {
    TelephonyManager tm =
      (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      return true;
    }

    return false;
  }

  /**
   * The share action is pinned to the toolbar with its icon, or removed when disabled. The refresh
   * action stays only when refreshNeeded is set, and a progress request made before the menu
   * existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareIconEnabled) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        startRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes, with
   * repeat_mode_off as the default.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        int menuItemId = getShuffleMode() == ShuffleMode.SEQUENTIAL
          ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        menuItem = subMenu.findItem(menuItemId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        RepeatMode mode = getRepeatMode();
        int menuItemId = R.id.repeat_mode_off;
        switch (mode) {
          case OFF:
            menuItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
            break;
        }
        menuItem = subMenu.findItem(menuItemId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Shuffle entries, and repeat entries without a playlist, return false so the base activity also
   * sees them; refresh saves the scroll position before re-expanding the playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.refresh:
        saveScrollPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      // Share prefers the service's title and current url, skipping the no_track placeholder, then
      // the playlist's current item through describeTrack, then the artwork name. Example: title T
      // and url U give the listening_to text for T followed by a space and U.
      case R.id.share: {
        String s = "";

        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getTitle();
          if (title != null && title.length() > 0 &&
            !title.equals(getString(R.string.no_track))) {
            s = getString(R.string.listening_to, title);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasUrl()) {
            if (s.length() > 0) {
              s += " ";
            }
            s += currentItem.url;
          }
        } else if (playlist != null && playlist.currentIndex() != -1) {
          AudioItem currentItem = playlist.currentItem();
          s = describeTrack(currentItem);
        }

        if (s.length() == 0) {
          s = getString(R.string.listening_to, DefaultArtwork.getArtworkName(this, defaultArtId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, s);
        startActivity(intent);

        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      default:
        handled = false;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Composes the share line inside the listening_to string. Artist, album and year go in
   * parentheses in that order, comma-separated, each only when non-empty, and the url follows
   * after a space. Example: title T, artist A, no album, year Y and url U give "T (A, Y) U".
   * Without a title only the url is used; without either the argument is empty.
   */
  private String describeTrack(AudioItem audioItem) {
    String s = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;

        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
              if (hasYear) {
                title += ", " + year;
              }
            } else {
              if (hasYear) {
                title += ", " + year;
              }
            }
          } else if (hasAlbum) {
            title += album;
            if (hasYear) {
              title += ", " + year;
            }
          } else {
            if (hasYear) {
              title += year;
            }
          }
          title += ")";
        }

        s = title;
        if (audioItem.hasUrl()) {
          if (s.length() > 0) {
            s += " ";
          }
          s += audioItem.url;
        }
      } else if (audioItem.url != null && audioItem.url.length() > 0) {
        s = audioItem.url;
      }
    }
    return getString(R.string.listening_to, s);
  }

  /**
   * Carries out a sound choice once storage permission is granted. Without it the system request
   * uses the sound type (1, 2 or 3) as request code so onRequestPermissionsResult can map it back,
   * showing a rationale dialog first when the system asks for one. With permission the type
   * becomes the RingtoneManager constant and the pending choice is cleared.
   */
  private void setAsSound(int type, int index) {
    pendingRequestType = type;
    pendingRequestCode = index;

    if (ContextCompat.checkSelfPermission(Audio505902.this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(Audio505902.this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                  ActivityCompat.requestPermissions(Audio505902.this, new String[]{
                      Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                  break;
                }
                default:
                  pendingRequestType = -1; // don't bother remembering what was going on
                  pendingRequestCode = -1;
                  break;
              }
            }
          }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestType = -1;
              pendingRequestCode = -1;
            }
          });
      } else {
        ActivityCompat.requestPermissions(Audio505902.this, new String[]{
          Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      switch (type) {
        case MENU_RINGTONE: {
          setRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case MENU_NOTIFICATION: {
          setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case MENU_ALARM: {
          setRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
        }
      }

      pendingRequestType = -1;
      pendingRequestCode = -1;
    }
  }

  /**
   * Request codes 1 to 3 are the sound types from setAsSound; on a grant the remembered track
   * index is used. Any other code goes to the base activity. The pending choice is cleared
   * afterwards in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
          int[] grantResults) {
    switch (requestCode) {
      case MENU_RINGTONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case MENU_NOTIFICATION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case MENU_ALARM: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestCode, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestType = -1;
    pendingRequestCode = -1;
  }

  /**
   * The manager takes the playlist from its static holder, so setCurrentPlaylist happens before
   * the SAVE intent is started.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.IxneNo.Audio505902.PlaylistManager.action.SAVE", null, this,
      Audio505902_PlaylistManager.class);

    intent.putExtra("com.IxneNo.PlaylistManager.extra.FILENAME", "Audio505902_playlist.json");
    Audio505902_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Asks the manager to rebuild the playlist from the four resource arrays, passed as resource
   * ids, into an empty playlist carrying path, modes and owner, and to save the result. The answer
   * arrives as PLAYLIST_EXPANDED or ERROR, both of which stop the spinner started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.IxneNo.Audio505902.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio505902_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio505902.this);
    builder.path = "Audio505902/playlist_0";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClass = getClass().getName();

    Playlist newPlaylist = builder.build();
    Audio505902_PlaylistManager.setCurrentPlaylist(newPlaylist);

    intent.putExtra("com.IxneNo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio505902_track_files);
    intent.putExtra("com.IxneNo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio505902_track_titles);
    intent.putExtra("com.IxneNo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio505902_track_descriptions);
    intent.putExtra("com.IxneNo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio505902_track_types);
    intent.putExtra("com.IxneNo.PlaylistManager.extra.FILENAME", "Audio505902_playlist.json");
    intent.putExtra("com.IxneNo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshProgress();
  }

  /**
   * Expands the refresh item's action view as a busy indicator; before the menu exists it only
   * records progressPending for onCreateOptionsMenu.
   */
  private void startRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  /**
   * Clears progressPending even without an item, so a later menu build does not restart the
   * spinner.
   */
  private void stopRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    progressPending = false;
  }

  /**
   * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
   * expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.IxneNo.Audio505902.PlaylistManager.action.LOAD", null, this,
      Audio505902_PlaylistManager.class);

    intent.putExtra("com.IxneNo.PlaylistManager.extra.FILENAME", "Audio505902_playlist.json");
    intent.putExtra("com.IxneNo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Points the list at the current playlist, creating the adapter on first use, and scrolls to the
   * stored row. Then, with the service bound, it runs any pending auto-play.
   */
  private void refreshAdapter() {

    if (trackList == null) {
      return;
    }

    if (trackList.getAdapter() == null) {
      trackList.setAdapter(new AudioListAdapter(this, this, this, playlist));
    } else {
      AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreScrollPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());

        // Auto-play starts only if the service has no track, is still preparing or is paused on
        // another playlist. The request is cleared either way, so it fires at most once.
        if (!audioService.hasTrack() || audioService.isPreparing() || (audioService.isPaused() && !isPlayingPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        // The generic request differs from autoPlayTrack: it does not fire merely because the
        // service has no track.
        boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isPreparing() || (audioService.isPaused() && !isPlayingPlaylist)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  // Hands the newly loaded playlist to the service, keeping the service's current track selected
  private void syncWithService(Playlist newPlaylist) {
    // Skips everything when unbound or given null. When the service has no playlist, the new one
    // is handed over directly.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.beginSync();
        Playlist current = playlist;
        boolean same = true;
        // The activity's current playlist counts as the same as the service's when it is the same
        // object or equal field by field; then the new list only takes over the playback state
        // below.
        if (current != servicePlaylist) {
          if (current instanceof Playlist) {
            Playlist other = current;
            if (!EqualsHelper.isEqual(servicePlaylist.path, other.path)
              || !EqualsHelper.isEqual(servicePlaylist.ownerClass, other.ownerClass)
              || !EqualsHelper.isEqual(servicePlaylist.loadMode, other.loadMode)
              || !EqualsHelper.isEqual(servicePlaylist.folder, other.folder)
              || !EqualsHelper.isEqual(servicePlaylist.shuffleMode, other.shuffleMode)
              || !EqualsHelper.isEqual(servicePlaylist.timestamp, other.timestamp)
              || !EqualsHelper.isEqual(servicePlaylist.repeatMode, other.repeatMode)
              || !EqualsHelper.isEqual(servicePlaylist.position, other.position)
              || !EqualsHelper.isEqual(servicePlaylist.items, other.items)
              || !EqualsHelper.isEqual(servicePlaylist.shuffledItems, other.shuffledItems)) {
              same = false;
            }
          } else {
            same = false;
          }
        }
        if (!same) {
          // A service playlist that is not the same list as the new one is left untouched, and the
          // new list is not handed over.
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's current track is looked up in the new list, first by equals and then by
          // url ignoring case, unless the service's own index already points at that track.
          // Example: a current url "A.mp3" matches row 2 holding "a.mp3", so row 2 becomes
          // current; no match leaves index -1 and the new list's current index as it was.
          int index = servicePlaylist.currentIndex();
          if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            index = -1;
            if (currentItem != null && newPlaylist.items != null) {
              for (int j = 0, len = newPlaylist.items.size(); j < len; j++) {
                if (currentItem.equals(newPlaylist.items.get(j))) {
                  index = j;
                  break;
                }
              }
              if (index == -1 && currentItem.url != null) {
                for (int j = 0, len = newPlaylist.items.size(); j < len; j++) {
                  if (currentItem.url.equalsIgnoreCase(newPlaylist.items.get(j).url)) {
                    index = j;
                    break;
                  }
                }
              }
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's playback state before being handed over.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.trackIndex = 0;
    }
  }

  /**
   * Posts the blinker's runnable once after its delay; the started flag stops a second post while
   * it is set.
   */
  private void startBlink() {
    if (blinker != null) {
      if (!blinker.started) {
        blinker.handler.postDelayed(blinker.runnable, blinker.delayMillis);
        blinker.started = true;
      }
    }
  }

  /**
   * Mirrors playback broadcasts in the UI, ignoring each of them while the service is unbound or
   * plays another playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String intentAction = intent.getAction();

      if (!isPlayingPlaylist()) {
        return;
      }

      if ("com.IxneNo.broadcast.STATE_CHANGED".equals(intentAction)) {
        String stateString = intent.getStringExtra("com.IxneNo.extra.STATE");
        RecyclerView.Adapter adapter;

        // Preparing and Playing show the pause button and stop blinking; Paused shows play and
        // blinks the time; Stopped zeroes the seek bar and time and blanks the title unless it is
        // unset or shows no_track. Each state change redraws the rows.
        PlaybackState state = PlaybackState.valueOf(stateString);
        switch (state) {
          case Preparing: {

            if (audioService != null) {
              setTrackTitle(audioService.getTitle());
            }

            updatePlayPauseButtons(true);
            resetBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          }
          case Playing: {

            refreshPlaybackControls();
            updatePlayPauseButtons(true);
            resetBlink();

            break;
          }
          case Paused: {

            updatePlayPauseButtons(false);
            startBlink();

            break;
          }
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            resetBlink();

            if (statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
            } else {
              setTrackTitle("");
            }
            break;
          }
        }

        adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.IxneNo.broadcast.POSITION_CHANGED".equals(intentAction)) {
        if (seekBar != null) {
          // The seek bar is updated only once refreshPlaybackControls has found it.
          int position = intent.getIntExtra("com.IxneNo.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);

          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.IxneNo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {

        String nowPlayingText = intent.getStringExtra("com.IxneNo.extra.NOW_PLAYING_TEXT");
        // An empty text becomes no_track. While stopped, a non-empty text is replaced by an empty
        // title unless the title line is unset or shows no_track.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null) {
          PlaybackState playbackState = audioService.getPlaybackState();
          if (playbackState == PlaybackState.Stopped) {

            if (statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
            } else {
              nowPlayingText = "";
            }
          }
        }

        setTrackTitle(nowPlayingText);
      } else if ("com.IxneNo.broadcast.TRACK_CHANGED".equals(intentAction)) {
      } else if ("com.IxneNo.broadcast.ERROR".equals(intentAction)) {
        // The error message replaces the title; a missing one leaves the title as it is.
        String nowPlayingText = intent.getStringExtra("com.IxneNo.extra.ERROR_MESSAGE");
        if (nowPlayingText != null) {
          setTrackTitle(nowPlayingText);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String intentAction = intent.getAction();

      if ("com.IxneNo.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
      } else if ("com.IxneNo.SetRingtoneService.ERROR".equals(intentAction)) {
      }
    }
  }

  /**
   * Hands the track to SetRingtoneService once the checks pass: external storage mounted, a
   * playlist and a valid row, not a live stream, and telephony for a ringtone. The service gets
   * the item, the playlist folder and the RingtoneManager type; each failed check shows its own
   * toast.
   */
  private void setRingtone(int index, int type) {

    if (isStorageMounted()) {
      AudioItem storedAudioItem = null;
      if (playlist != null) {
        if (playlist.isValidIndex(index)) {
          storedAudioItem = playlist.itemAt(index);
        }
        if (storedAudioItem != null) {
          // Live streams can't be used as a sound
          if (storedAudioItem.type.isStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          } else {
            boolean hasPhone = hasTelephony();
            if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.IxneNo.SetRingtoneService.AUDIO_ITEM", storedAudioItem);
              intent.putExtra("com.IxneNo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.IxneNo.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types have names; the callers pass only those, and any other
   * value throws.
   */
  private String getSoundTypeName(int type) {
    String s = "";
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        s = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_RINGTONE:
        s = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        s = getString(R.string.notification_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    return s;
  }

  /**
   * A named preferences file reachable by that name from any component, unlike getPreferences in
   * the scroll helpers, which is private to this activity class.
   */
  private SharedPreferences getAppPreferences() {
    return getSharedPreferences("com.IxneNo.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Defaults to SEQUENTIAL when nothing is stored; a stored string that is not a constant name
   * makes valueOf throw. null comes back only when no preferences object is available.
   */
  private ShuffleMode loadShuffleMode() {
    ShuffleMode result = null;
    SharedPreferences sharedPref = getAppPreferences();
    if (sharedPref != null) {
      result = ShuffleMode.valueOf(
        sharedPref.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    }
    return result;
  }

  private RepeatMode loadRepeatMode() {
    RepeatMode result = null;
    SharedPreferences sharedPref = getAppPreferences();
    if (sharedPref != null) {
      result = RepeatMode.valueOf(
        sharedPref.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }
    return result;
  }

  /**
   * The stored preference wins; playlist, service and SEQUENTIAL are fallbacks used only when
   * preferences are unavailable.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = loadShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Same precedence as getShuffleMode, with OFF as the last fallback.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = loadRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * True only when the service is bound and holds a list that isSameAs the activity's playlist;
   * most UI updates are gated on it.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null &&
      playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Re-syncs the control bar with the service. When the service plays this playlist, the seek
   * bar's maximum is the duration, the title is refilled if none is shown, a position or duration
   * of -1 shows 0:00, and progressUpdater is scheduled while playing. Otherwise the controls are
   * disabled and reset, and the title shows no_track.
   */
  private void refreshPlaybackControls() {

    // Looked up on every call, since onStop drops the cached reference.
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar == null) {
      return;
    }
    if (audioService != null && isPlayingPlaylist()) {
      seekBar.setEnabled(true);

      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());

        if (trackTitleView == null || statusText == null ||
          statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getTitle());
        }

        int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }

        int duration = audioService.getDuration();
        if (duration != -1) {
          setTotalTime(TimeFormatter.format(duration));
        } else {
          setTotalTime("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        seekBar.setProgress(0);
      }

      // A fresh listener on every call; only user drags seek, and only while this playlist is
      // playing, though the time text follows any drag.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int currentTime, boolean isUser) {

          if (isUser && audioService != null) {

            boolean isPlayingPlaylist = isPlayingPlaylist();
            if (isPlayingPlaylist) {
              audioService.seekTo(currentTime);
            }

            setCurrentTime(TimeFormatter.format(currentTime));
          }
        }
      });

      updatePlayPauseButtons(audioService.isPlaying());
    } else {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      resetBlink();
      RecyclerView.Adapter adapter = trackList.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Exactly one of play and pause is visible: pause only when gotTrack is true and the service
   * plays this playlist.
   */
  private void updatePlayPauseButtons(boolean gotTrack) {

    boolean play = gotTrack && isPlayingPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (play) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (play) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void setCurrentTime(String time) {

    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Does nothing before currentTimeView has been looked up; afterwards it resets the blinker and
   * leaves the time visible.
   */
  private void resetBlink() {
    if (blinker != null && currentTimeView != null) {
      blinker.reset();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Polls the service every 1000 ms while it is playing and updates the seek bar and time; it
   * stops rescheduling once playback stops, and refreshPlaybackControls starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {

      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Each run flips currentTimeView between visible and invisible, tracked by blinkVisible;
   * startBlink and resetBlink decide when the blinker runs.
   */
  private boolean blinkVisible = false;
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {

        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Stores the text in statusText even when the view is missing, so it is saved across rotation.
   */
  private void setTrackTitle(String title) {
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Makes index current, hands the playlist to the service and sends PLAY for that index. The item
   * comes from the adapter, so nothing plays before the adapter exists or without a bound service.
   * trackTitleView is dropped so the next setTrackTitle looks it up again; an unbound service gets
   * bound with the same intent, otherwise the controls refresh now.
   */
  private void playTrack(int index) {
    // index is zero-based

    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(index);
    }

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.trackIndex = 0;
      audioService.setAutoStart(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

      intent.putExtra("com.IxneNo.extra.TRACK_INDEX", index);

      startService(intent);

      trackTitleView = null;

      if (!serviceBound) {
        serviceStarted = true;
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
      } else {
        refreshPlaybackControls();
      }
    }
  }

  /**
   * Reconciles cache entries for each playlist row with the files on storage and with what the
   * service is playing, off the UI thread. doInBackground returns true when it changed anything,
   * and onPostExecute then redraws the list. It reads the activity's fields directly and stops
   * between rows once cancelled.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio505902 activity;
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] o) {
      boolean result = false;

      if (activity.playlist != null && activity.audioCacheService != null) {

        AudioCacheService cacheService = activity.audioCacheService;

        boolean storageAvailable = false;
        String state = Environment.getExternalStorageState();
        // Read-only storage counts as available here because only file existence is checked.
        storageAvailable = Environment.MEDIA_MOUNTED.equals(state) ||
          Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

        boolean connected = ConnectivityChecker.isConnected();

        if (activity.audioService != null) {
          // When the service plays another list, AudioItem.empty() stands in for the current item.
          boolean audioServicePlaying = activity.playlist.isSameAs(
            activity.audioService.getPlaylist());

          AudioItem item;
          if (audioServicePlaying) {
            item = activity.audioService.getCurrentItem();
          } else {
            item = AudioItem.empty();
          }

          for (int j = 0, len = activity.playlist.size(); j < len && !isCancelled(); j++) {

            AudioItem audioItem = activity.playlist.itemAt(j);
            if (audioItem != null) {

              String itemUrl = audioItem.url;

              boolean isCurrentItem;
              if (item != null && audioItem.url != null && item.url != null) {
                // Urls are normalized and compared ignoring case to tell whether this row is the
                // one playing.
                String newOne = AudioItem.normalizeUrl(audioItem.url);
                String oldOne = AudioItem.normalizeUrl(item.url);
                isCurrentItem = newOne.equalsIgnoreCase(oldOne);
              } else {
                isCurrentItem = false;
              }

              if (cacheService.isInCache(itemUrl)) {
                CacheItem cacheItem = cacheService.getItem(itemUrl);
                // A pinned entry whose file is gone loses its saved flag. An unpinned DOWNLOADED
                // entry is marked saved when its file exists and reset to NONE when it doesn't;
                // both count as a change.
                boolean pinnedOnUI = cacheItem.pinned;
                if (pinnedOnUI) {
                  // look for the associated file
                  boolean found = false;
                  if (storageAvailable && activity.audioCacheService != null &&
                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                    String path = activity.audioCacheService.getPath(cacheItem.fileName);
                    File f = new File(path);
                    found = f.exists();
                  }

                  if (!found) {
                    cacheService.setItemSaved(itemUrl, false);
                    result = true;
                  }
                } else {
                  CacheItem.CacheState cState = cacheItem.state;
                  if (cState == CacheItem.CacheState.DOWNLOADED) {
                    boolean found = false;
                    if (storageAvailable && activity.audioCacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                      String path = activity.audioCacheService.getPath(cacheItem.fileName);
                      File f = new File(path);
                      found = f.exists();
                    }

                    if (found) {
                      cacheService.setItemSaved(itemUrl, true);
                    } else {
                      cacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                    }
                    result = true;
                  }
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // With a connection, QUEUED entries that are downloadable and not streams are
                // resumed. PLAYING or STREAMING left on a row that is not the one playing becomes
                // STOPPED.
                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() &&
                    !audioItem.type.isStream()) {

                    cacheService.download(audioItem.url);
                  }
                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                  cacheState == CacheItem.CacheState.STREAMING) {

                  if (!audioServicePlaying || !isCurrentItem) {
                    cacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                    result = true;
                  }
                }
              }

              // The row being played gets STREAMING, PLAYING or PAUSED from the service's live
              // state.
              if (audioServicePlaying && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    cacheService.setItemState(itemUrl,
                      CacheItem.CacheState.STREAMING);
                    result = true;
                  } else {
                    cacheService.setItemState(itemUrl,
                      CacheItem.CacheState.PLAYING);
                    result = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  cacheService.setItemState(itemUrl,
                    CacheItem.CacheState.PAUSED);
                  result = true;
                }
              }

            }
          }
        } else {
          // Without the playback service only the file checks run; playing states are not
          // corrected.
          for (int j = 0, jLen = activity.playlist.size(); j < jLen && !isCancelled(); j++) {

            AudioItem audioItem = activity.playlist.itemAt(j);
            if (audioItem != null) {

              String itemUrl = audioItem.url;
              if (cacheService.isInCache(itemUrl)) {
                CacheItem cacheItem = cacheService.getItem(itemUrl);
                boolean pinnedOnUI = cacheItem.pinned;
                if (pinnedOnUI) {
                  // look for the associated file
                  boolean found = false;
                  if (storageAvailable && activity.audioCacheService != null &&
                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                    String path = activity.audioCacheService.getPath(cacheItem.fileName);
                    File f = new File(path);
                    found = f.exists();
                  }

                  if (!found) {
                    cacheService.setItemSaved(itemUrl, false);
                    result = true;
                  }
                } else {
                  CacheItem.CacheState cState = cacheItem.state;
                  if (cState == CacheItem.CacheState.DOWNLOADED) {
                    boolean found = false;
                    if (storageAvailable && activity.audioCacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                      String path = activity.audioCacheService.getPath(cacheItem.fileName);
                      File f = new File(path);
                      found = f.exists();
                    }

                    if (found) {
                      cacheService.setItemSaved(itemUrl, true);
                    } else {
                      cacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                    }
                    result = true;
                  }
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }

      return result;
    }

    @Override
    protected final void onPostExecute(Object o) {
      // doInBackground always returns a Boolean, so the cast holds; a cancelled task leaves the
      // list as it is.
      boolean refresh = (Boolean) o;
      if (!isCancelled() && refresh) {
        if (activity.trackList != null) {
          RecyclerView.Adapter adapter = activity.trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Applies the playlist manager's results. Loaded and expanded playlists replace the activity's
   * one, take the stored modes, are synced into the service and shown; a missing saved playlist
   * triggers an expansion; an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String intentAction = intent.getAction();
      if ("com.IxneNo.Audio505902.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {

        // Computed before the swap: true when the service has no playlist or holds one matching
        // the old list, so the service follows the new list below.
        boolean isPlayingPlaylist = audioService != null &&
          (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // Get the Playlist
        Playlist tempPlaylist = Audio505902_PlaylistManager.getCurrentPlaylist();
        if (tempPlaylist != null) {
          playlist = tempPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncWithService(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // A loaded list is saved straight back; the expanded branch skips this because the
          // expand request asked the manager to save.
          savePlaylist();

          if (isPlayingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
          refreshPlaybackControls();

          if (audioService != null && isPlayingPlaylist()) {
            PlaybackState playerState = audioService.getPlaybackState();

            if (playerState == PlaybackState.Paused) {
              startBlink();
            }
          }
        }

      } else if ("com.IxneNo.Audio505902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
        // No usable saved playlist, so it is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("com.IxneNo.Audio505902.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
        boolean isPlayingPlaylist = audioService != null &&
          (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist tempPlaylist = Audio505902_PlaylistManager.getCurrentPlaylist();
        if (tempPlaylist != null) {
          playlist = tempPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncWithService(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (isPlayingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
        }

        stopRefreshProgress();
      } else if ("com.IxneNo.Audio505902.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
      } else if ("com.IxneNo.Audio505902.PlaylistManager.broadcast.ERROR".equals(intentAction)) {

        String s = intent.getStringExtra("com.IxneNo.PlaylistManager.extra.STATUS");

        if (s != null) {
          // Only ERROR_EXPANDING has a reaction; a status string that is not a constant name makes
          // valueOf throw.
          PlaylistStatus status = PlaylistStatus.valueOf(s);

          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    }
  }

  /**
   * Cancels any metadata fetch and clears the pending item, and drops the service reference;
   * unbinding is done in onStop.
   */
  @Override
  public void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingTrackItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {

    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  // save/restore instance variables across device rotations
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // The track info strings, flags and title are written so onCreate can rebuild the dialog and
    // the title line; the dialog's scroll offset is read from its scroll view only while it is
    // showing.
    super.onSaveInstanceState(savedInstanceState);

    if (pendingTrackItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
    if (trackInfoShowing && trackInfoView != null) {
      View v = trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        trackInfoScrollY = v.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Stores the first fully visible row, 0 when none is, plus the playlist's playback state and
   * current index, in this activity's private preferences.
   */
  private void saveScrollPosition() {
    if (trackLayoutManager != null) {
      int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }

      SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
      if (sharedPref != null) {
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.currentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Scrolls to the stored row, or row 0 when none was stored.
   */
  private void restoreScrollPosition() {
    SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
    if (sharedPref != null) {
      int scrollPosition = sharedPref.getInt("listIndex", 0);

      if (trackLayoutManager != null) {
        trackLayoutManager.scrollToPosition(scrollPosition);
      }
    }
  }

  /**
   * The info dialog inflates a new trackInfoView each time it is created, and OK and cancel both
   * clear trackInfoShowing. Cancelling the progress dialog cancels a running fetch and removes the
   * dialog so the next request builds a fresh one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              trackInfoShowing = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              trackInfoShowing = false;
            }
          }).create();
        break;
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;

              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // The info dialog copies the stored strings into its view. The title falls back to
    // track_has_no_title; artist, album, year, the trackInfoShoutcast text and the description
    // each hide their heading, line and text when empty.
    if (id == DIALOG_TRACK_INFO) {
      if (!trackInfoShowing) {
        return;
      }
      if (trackInfoView == null) {
        return;
      }

      TextView textView;
      View labelView;
      View separatorView;
      View descriptionHeadingView;
      View descriptionSeparatorView;
      TextView descriptionTextView;

      textView = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (textView != null) {
        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
          ? trackInfoTitle : getString(R.string.track_has_no_title));
      }

      labelView = trackInfoView.findViewById(R.id.artist_heading);
      separatorView = trackInfoView.findViewById(R.id.artist_line);
      textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (labelView != null) {
          labelView.setVisibility(View.VISIBLE);
        }
        if (separatorView != null) {
          separatorView.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoArtist);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (labelView != null) {
          labelView.setVisibility(View.GONE);
        }
        if (separatorView != null) {
          separatorView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      labelView = trackInfoView.findViewById(R.id.album_heading);
      separatorView = trackInfoView.findViewById(R.id.album_line);
      textView = (TextView)trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (labelView != null) {
          labelView.setVisibility(View.VISIBLE);
        }
        if (separatorView != null) {
          separatorView.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (labelView != null) {
          labelView.setVisibility(View.GONE);
        }
        if (separatorView != null) {
          separatorView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      labelView = trackInfoView.findViewById(R.id.year_heading);
      separatorView = trackInfoView.findViewById(R.id.year_line);
      textView = (TextView)trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (labelView != null) {
          labelView.setVisibility(View.VISIBLE);
        }
        if (separatorView != null) {
          separatorView.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoYear);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (labelView != null) {
          labelView.setVisibility(View.GONE);
        }
        if (separatorView != null) {
          separatorView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
      separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (labelView != null) {
          labelView.setVisibility(View.VISIBLE);
        }
        if (separatorView != null) {
          separatorView.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (labelView != null) {
          labelView.setVisibility(View.GONE);
        }
        if (separatorView != null) {
          separatorView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
      descriptionSeparatorView = trackInfoView.findViewById(R.id.description_line);
      descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (descriptionHeadingView != null) {
          descriptionHeadingView.setVisibility(View.VISIBLE);
        }
        if (descriptionSeparatorView != null) {
          descriptionSeparatorView.setVisibility(View.VISIBLE);
        }
        if (descriptionTextView != null) {
          descriptionTextView.setText(trackInfoDescription);
          descriptionTextView.setVisibility(View.VISIBLE);

          // The scroll restore is posted so it runs after the new text has been laid out.
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
          }
        }
      } else {
        if (descriptionHeadingView != null) {
          descriptionHeadingView.setVisibility(View.GONE);
        }
        if (descriptionSeparatorView != null) {
          descriptionSeparatorView.setVisibility(View.GONE);
        }
        if (descriptionTextView != null) {
          descriptionTextView.setVisibility(View.GONE);
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Preparing the progress dialog starts the fetch for pendingTrackItem. A stream whose url
      // matches lastBadHtml, or is null, shows empty data at once, other streams use
      // StreamMetadataTask; local assets are opened inside the playlist folder and read by
      // AssetMetadataTask; anything else goes to FileMetadataTask with its url.
      if (pendingTrackItem != null) {
        final AudioItem item = pendingTrackItem;
        if (item.type.isStream()) {
          if (!isHtmlChanged(item.url)) {
            showTrackInfo(item, TrackData.empty());
          } else {
            pendingTrackItem = item;

            AudioSourceCallback callback = new AudioSourceCallback(this, item);
            final StreamMetadataTask task = new StreamMetadataTask(callback);
            metadataTask = task;
            task.execute(new String[]{item.url});

          }
        } else {
          pendingTrackItem = item;

          AudioInfoLoadCallback callback = new AudioInfoLoadCallback(this, item);
          // possibly a file url or a file name
          if (item.isLocalAsset()) {
            final AssetMetadataTask task = new AssetMetadataTask(callback);
            metadataTask = task;
            try {
              String s = "";
              String path = item.url;
              // The playlist is still loading when the dialog is restored after a rotation.
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                s = folder + "/";
              }
              s += path;

              // openFd throws an IOException, for example for an asset stored compressed; the
              // catch then shows the dialog with empty data.
              AssetFileDescriptor afd = getAssets().openFd(s);
              task.execute(new AssetFileDescriptor[]{afd});
            } catch (IOException e) {
              e.printStackTrace();
              metadataTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    showTrackInfo(item, TrackData.empty());
                  }
                });
              }
            }
          } else {
            final FileMetadataTask task = new FileMetadataTask(callback);
            metadataTask = task;
            task.execute(new String[]{item.url});
          }
        }
      } else {
        // With no pending item, as after a restore without one, the progress dialog is removed
        // from a posted runnable, after this prepare call returns.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
      }
    }
  }

  /**
   * Callback target of the metadata loads. It clears the load state, then on the handler thread
   * removes the progress dialog, fills the info strings and shows the info dialog. Real data,
   * anything other than the TrackData.empty() instance, adds its description under the title after
   * a blank line and builds the status, listener, peak, maximum and bitrate lines; empty data
   * shows just title and description.
   */
  void showTrackInfo(final AudioItem audioItem, final TrackData trackData) {
    metadataTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {

          removeDialog(DIALOG_GETTING_TRACK_INFO);

          final String lineSeparator = System.getProperty("line.separator");
          if (trackData != null && trackData != TrackData.empty()) {
            String title = trackData.getDescription();
            String s;
            if (title.length() > 0) {
              s = audioItem.title + lineSeparator + lineSeparator + title;
            } else {
              s = audioItem.title;
            }
            trackInfoTitle = s;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";

            String strOnline =
              trackData.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast =
              strOnline +
                lineSeparator +
                getString(R.string.metadata_current_listeners, trackData.currentListeners,
                  trackData.totalListeners) + lineSeparator +
                getString(R.string.metadata_peak_listeners, trackData.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners, trackData.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate, trackData.bitrate);

          } else {
            trackInfoTitle = audioItem.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
          }
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;

          trackInfoShowing = true;
          showDialog(DIALOG_TRACK_INFO);
        }
      });
    }
  }

  /** The metadata load is over: no task runs and no item waits for it. */
  static void endTrackInfoLoad(Audio505902 a) {
    a.metadataTask = null;
    a.pendingTrackItem = null;
  }

  /** The info dialog is built afresh for the next showing, with a new view. */
  static void prepareTrackInfoDialog(Audio505902 a) {
    a.removeDialog(DIALOG_TRACK_INFO);
  }

  /** The new track info opens at the top of the dialog. */
  static void resetTrackInfoScroll(Audio505902 a) {
    a.trackInfoScrollY = 0;
  }

  /**
   * A null url reports unchanged, so such a stream skips the fetch.
   */
  private boolean isHtmlChanged(String url) {
    boolean changed = false;
    if (url != null) {
      if (!url.equals(lastBadHtml)) {
        changed = true;
      }
    }

    return changed;
  }

  /**
   * Binds the playback service with a START intent unless it is bound or a bind is pending, binds
   * the cache service, registers each local receiver once, and syncs the controls with whatever
   * state is available.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerMode = PodcastPreferences.getPlayerMode(this);

    if (!serviceBound && !serviceStarted) {
      serviceStarted = true;
      Intent intent = new Intent("com.IxneNo.audio.action.START", null, this,
        AudioService.class);
      intent.putExtra("com.IxneNo.extra.PLAYER_TYPE", 0);

      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
        "com.IxneNo.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.IxneNo.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.IxneNo.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.IxneNo.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.IxneNo.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcast.registerReceiver(audioReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
        "com.IxneNo.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.IxneNo.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
        "com.IxneNo.Audio505902.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.IxneNo.Audio505902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.IxneNo.Audio505902.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.IxneNo.Audio505902.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.IxneNo.Audio505902.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcast.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    refreshPlaybackControls();
  }

  /**
   * Undoes onStart: saves an expandable playlist unless the manager is already saving or
   * expanding, cancels the cache task, unbinds both services, unregisters the receivers and drops
   * cached views so the next start looks them up again.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable &&
      !Audio505902_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound || serviceStarted) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarted = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioReceiver != null) {
      localBroadcast.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcast.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcast.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;

    stopRefreshProgress();
  }

  @Override
  public void onPause() {
    super.onPause();

    // The list position is stored on every pause so refreshAdapter can return to it.
    saveScrollPosition();
    retainingConfig = false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * When a saved playlist exists, ads resume and the manager's last status decides the refresh:
   * EXPANDED re-expands from resources, SAVED reloads the saved file, and other states do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.resume();

      PlaylistStatus status = Audio505902_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  /**
   * Loads the banner into the same wrapper that onCreate used.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout contentAdWrapper = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, contentAdWrapper);
  }
}
