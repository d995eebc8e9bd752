/*
 * Copies a playlist track into shared storage and makes it a default system sound. onHandleIntent
 * reads the track, its asset folder and the sound type from the intent. copyAudio writes the audio
 * under the public folder that getDirectory picks, register records that copy in the media store,
 * and RingtoneManager sets the returned URI as the default. A local broadcast reports success, or
 * failure for any missing or non-local track and any IOException.
 */
package com.IxneNo;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the device's default ringtone, notification sound or alarm sound: copies the
 * track's audio (an asset in the playlist's folder, or a file) into the shared storage folder for
 * that kind of sound, registers the copy with the media store as that kind, and sets it as the
 * default. Broadcasts {@link #ACTION_RINGTONE_SET}, or {@link #ACTION_ERROR} when the track can't
 * be copied (a stream or a remote file can't).
 */
public class SetRingtoneService extends IntentService {

    /** The AudioItem to set. */
    static final String EXTRA_AUDIO_ITEM = "com.IxneNo.SetRingtoneService.AUDIO_ITEM";
    /** The playlist's asset folder, null or "" for none. */
    static final String EXTRA_AUDIO_FOLDER = "com.IxneNo.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    static final String EXTRA_RINGTONE_TYPE = "com.IxneNo.SetRingtoneService.RINGTONE_TYPE";

    static final String ACTION_RINGTONE_SET = "com.IxneNo.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.IxneNo.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra, the track is set as the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // The result starts as an error and becomes success only once every step below has
        // finished.
        String action = ACTION_ERROR;
        // Only tracks typed as local assets or local files are tried; anything else, or a missing
        // item, goes straight to the error broadcast.
        if (item != null && (item.type == AudioItem.ItemType.LOCAL_ASSET
            || item.type == AudioItem.ItemType.LOCAL_FILE)) {
            try {
                File file = copyAudio(item, folder, type);
                Uri uri = register(file, item.title, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = ACTION_RINGTONE_SET;
            } catch (IOException e) {
                // Only IOException is caught here. A failed copy has already removed its partial
                // file, and the error broadcast is still sent.
                e.printStackTrace();
            }
        }

        Intent result = new Intent(action);
        // IntentFilter matching needs every category of the intent to be in the filter, so
        // receivers must list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track's audio, under its own file name, into the public folder for the sound type
     * and returns the copy. A failed copy leaves no file.
     */
    private File copyAudio(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        String name;
        if (item.isLocalAsset()) {
            // The folder is a prefix of the asset path. For example, folder "sounds" and url
            // "bell.mp3" open "sounds/bell.mp3"; a null or "" folder opens the url at the top
            // level.
            String prefix = folder != null && !"".equals(folder) ? folder + "/" : "";
            in = getAssets().open(prefix + item.url);
            name = new File(item.url).getName();
        } else {
            String path = item.url.startsWith("file:") ? Uri.parse(item.url).getPath() : item.url;
            in = new FileInputStream(path);
            name = new File(path).getName();
        }

        // Unknown sound types land in the ringtones folder, the default case of getDirectory.
        File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
        dir.mkdirs();
        // The copy keeps the source file name, so an existing file with that name in the folder is
        // overwritten.
        File file = new File(dir, name);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A partial copy is deleted before the error is passed on. The finally then closes the
            // source whether the copy worked or not.
            file.delete();
            throw e;
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * Registers the file with the media store as the given kind of sound, replacing an earlier entry
     * for the same path, and returns its URI (the file's own URI when the store gives none).
     */
    private Uri register(File file, String title, int type) {
        String path = file.getAbsolutePath();
        String name = file.getName();
        // The text after the last dot is taken, lower-cased. "Bell.MP3" gives "mp3"; a name with
        // no dot gives the whole name.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // Only the flag that matches the chosen type is true, so the entry is listed as that one
        // kind of sound and not as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
            type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // The old row for the same path is deleted first, so setting the same file again does not
        // leave duplicate media store entries.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(contentUri, values);
        // When insert returns null, a file URI is returned instead.
        return uri != null ? uri : Uri.fromFile(file);
    }

    /** The public storage folder for the sound type. */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
