/*
 * Tests the track context-menu actions that copy a track into the media store and make it the
 * default ringtone, notification or alarm sound, and the share action. The Media provider is
 * installed under authority "media" and records each inserted row, so tests can read the flags set
 * and open the copied file. setUp grants storage, mounts external storage, installs the provider,
 * launches the screen and waits for its three rows. It then records the SetRingtoneService set and
 * error broadcasts in sent. Permission flows are driven through the write-settings app-op, runtime
 * permission answers and activity results with request code 50.
 */
package com.IxneNo;

import android.app.AppOpsManager;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.common.io.ByteStreams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.*;
import static android.media.RingtoneManager.*;
import static android.os.Environment.*;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static com.IxneNo.AudioItem.ItemType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A track as ringtone, notification or alarm sound; sharing a track. */
@RunWith(RobolectricTestRunner.class)
public class SoundsTest {
    /**
     * Ordered like the ringtone manager types, 1, 2 and 4, so item i sets type 1 << i.
     */
    private static final int[] ITEMS = {R.string.audio_context_menu_ringtone,
        R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
    private static final String SET = SetRingtoneService.ACTION_RINGTONE_SET;
    private Audio505902 screen;
    private Media media;
    private final List<String> sent = new ArrayList<>();

    /** The media store's part: keeps each registered row and opens its file. */
    public static class Media extends ContentProvider {
        /**
         * A row's position in this list is its id, so insert and openFile agree on which file a
         * URI names.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // For example, the first insert gets id 0 appended to the table URI.
            return ContentUris.withAppendedId(uri, rows.size() - 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens, read-only, the file path the inserted row stored under DATA.
            File file = new File(rows.get((int) ContentUris.parseId(uri)).getAsString(DATA));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        media = Robolectric.setupContentProvider(Media.class, "media");
        screen = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        // The rows appear only once the playlist has loaded, so tests wait for all three first.
        Host.await(() -> ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount() == 3);
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, filter);
    }

    private void select(int row, int title) {
        screen.onContextItemSelected(Host.contextItem(screen, row, title));
        Host.settle();
    }

    private void canWrite(boolean on) {
        // Allowing or refusing the write-settings app-op for this app decides whether the screen
        // may change system sounds directly.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
            Process.myUid(), screen.getPackageName(), on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The showing confirm dialog, checked to ask with the message. */
    private AlertDialog confirm(int message) {
        // Cast to the support AlertDialog; it fails if the latest dialog is of another kind.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void setsEachKindOfSoundFromTheTrack() throws Exception {
        String[] kinds = {IS_RINGTONE, IS_NOTIFICATION, IS_ALARM};
        String[] files = {"low_tone.ogg", "high_tone.ogg", "two_tones.ogg"};
        for (int i = 0; i < 3; i++) {
            select(i, ITEMS[i]);
            assertEquals(SET, sent.remove(0));
            // Type 1 << i is the ringtone, notification or alarm type, and its default URI must
            // open the same bytes as the matching asset.
            Uri uri = getActualDefaultRingtoneUri(screen, 1 << i);
            assertArrayEquals(ByteStreams.toByteArray(screen.getAssets().open(files[i])),
                ByteStreams.toByteArray(screen.getContentResolver().openInputStream(uri)));
            for (int k = 0; k < 3; k++) {
                // The inserted row i carries true only for its own kind's flag, false for the
                // other two.
                assertEquals(k == i, media.rows.get(i).getAsBoolean(kinds[k]));
            }
        }
        // A local file that does not exist makes the service send ACTION_ERROR rather than SET.
        Host.playlist(Host.track(LOCAL_FILE, "/missing/track.ogg", "Missing", ""));
        select(0, ITEMS[2]);
        assertEquals(SetRingtoneService.ACTION_ERROR, sent.remove(0));
    }

    @Test
    public void writeSettingsAreAskedForFirst() {
        canWrite(false);
        // No, cancel and coming back without the right forget the request; coming back with it sets.
        for (int way = 0; way < 4; way++) {
            select(1, ITEMS[1]);
            AlertDialog confirm = confirm(R.string.write_settings_permission_request);
            if (way == 1) {
                confirm.cancel();
            } else {
                confirm.getButton(way == 0 ? BUTTON_NEGATIVE : BUTTON_POSITIVE).performClick();
            }
            Host.settle();
            if (way >= 2) {
                ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
                assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
                // The settings screen opens for this package, with request code 50.
                assertEquals("package:com.IxneNo", settings.intent.getDataString());
                assertEquals(50, settings.requestCode);
                canWrite(way == 3);
                shadowOf(screen).receiveResult(settings.intent, 0, null);
                Host.settle();
            }
            if (way < 3) {
                canWrite(true);
                screen.onActivityResult(50, 0, null);
                Host.settle();
                assertTrue(sent.isEmpty());
                canWrite(false);
            }
        }
        assertEquals(SET, sent.remove(0));
        assertNotNull(getActualDefaultRingtoneUri(screen, TYPE_NOTIFICATION));
    }

    @Test
    public void storagePermissionIsAskedFor() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // With storage denied, choosing the alarm asks for the storage permission. The refusal and
        // a later code-50 result send nothing, so the alarm stays unset at the end.
        select(2, ITEMS[2]);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE},
            shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        Host.answerPermissions(screen, false);
        screen.onActivityResult(50, 0, null);
        Host.settle();
        assertTrue(sent.isEmpty());

        // When a rationale should be shown, a confirm dialog comes before the request; granting
        // after it sets the notification sound.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        select(1, ITEMS[1]);
        confirm(R.string.file_save_permission_request).getButton(BUTTON_POSITIVE).performClick();
        Host.settle();
        Host.answerPermissions(screen, true);
        assertEquals(SET, sent.remove(0));
        assertNotNull(getActualDefaultRingtoneUri(screen, TYPE_NOTIFICATION));
        assertNull(getActualDefaultRingtoneUri(screen, TYPE_ALARM));
    }

    @Test
    public void refusesWhatCannotBeSet() {
        MenuItem ringtone = Host.contextItem(screen, 0, ITEMS[0]);
        // Without a phone, a toast refuses the ringtone and the item then disappears from the
        // menu. Notification and alarm still send, giving two.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(Host.contextItem(screen, 0, ITEMS[0]));
        select(0, ITEMS[1]);
        select(0, ITEMS[2]);
        assertEquals(2, sent.size());

        // Unmounted storage and a live stream are each refused with a toast, and the sent count
        // stays at two.
        ShadowEnvironment.setExternalStorageState(MEDIA_UNMOUNTED);
        select(0, ITEMS[2]);
        assertEquals("Storage is not available, so the alarm sound can't be set", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        Host.playlist(Host.track(STREAM, "http://127.0.0.1:1/live", "Radio", ""));
        select(0, ITEMS[1]);
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
        assertEquals(2, sent.size());
    }

    @Test
    public void sharesTheTrackOrTheAppName() {
        Host.playlist();
        // With no tracks, the share text names the app.
        assertEquals("Listening to Audio Player", shareFromMenu());

        AudioItem radio = Host.track(STREAM, "http://127.0.0.1:1/live", "Radio", "");
        radio.artist = "Ann";
        radio.year = "1999";
        Host.playlist(radio);
        select(0, R.string.audio_context_menu_share);
        // A stream's share text adds artist and year in parentheses, then the URL.
        assertEquals("Listening to Radio (Ann, 1999) http://127.0.0.1:1/live", shared());

        // Playing, the service's track is shared as the service names it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        Host.settle();
        assertEquals("Listening to Radio http://127.0.0.1:1/live", shareFromMenu());
    }

    private String shareFromMenu() {
        shadowOf(screen).clickMenuItem(R.id.share);
        return shared();
    }

    private String shared() {
        // Each share must start an ACTION_SEND activity; its text extra is what the tests compare.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
