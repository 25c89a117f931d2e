/*
 * Checks that a ringtone, notification or alarm item in a playlist row's context menu copies the
 * row's track into the matching public directory. It also checks that the copy gets a MediaStore
 * row and becomes that type's default sound, and that SetRingtoneService does the same for a
 * downloaded web track. A Media provider registered under the media authority records every
 * insert, so assertSet can find the row from the id in the default-sound URI. setUp reports
 * storage mounted and grants storage permission before each test, and tests that need a refusal
 * change this before launch. choose and answerStorage hand menu selections and permission answers
 * to the activity and drain the host so the work they start finishes.
 */
package com.TorbeRo;

import static android.media.RingtoneManager.*;
import static android.os.Environment.*;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import java.io.File;
import java.nio.file.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import stubs.StationStub;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * The only permission the activity is expected to request, granted in setUp unless a test
     * denies it.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private Audio86006 activity;
    private Media media;

    /** The system's MediaStore provider: keeps the inserted rows. */
    public static class Media extends ContentProvider {
        /**
         * Insert order gives each row its id: the n-th insert gets id n, which assertSet turns
         * back into index n - 1.
         */
        final List<ContentValues> rows = new ArrayList<>();
        public boolean onCreate() { return true; }
        public String getType(Uri u) { return "audio/mpeg"; }
        public Uri insert(Uri u, ContentValues v) { rows.add(v); return ContentUris.withAppendedId(u, rows.size()); }
        /**
         * query returns null, so rows can't be read back through a resolver; the tests read the
         * list directly.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        public int delete(Uri u, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Storage mounted and permission granted make the default path the one where every step
        // succeeds.
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        media = Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(app).grantPermissions(STORAGE);
        host = new AppHost();
    }

    /** Settings.System.canWrite follows this app op (4.18 has no ShadowSettings.setCanWrite). */
    private void canWrite(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The item's group picks the sound type and its id the playlist row; the assertions show group
     * 1 as ringtone, 2 as notification and 3 as alarm.
     */
    private void choose(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.drain();
    }

    private int answerStorage(int result) {
        // The request must name storage alone; its code is returned so callers can check it
        // matches the group that started it.
        var request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result });
        host.drain();
        return request.requestCode;
    }

    /**
     * Reads the type's current default; null means nothing was set.
     */
    private Uri sound(int type) {
        return getActualDefaultRingtoneUri(app, type);
    }

    /**
     * Where a copied track of this name is expected in a public directory.
     */
    private static File copy(String dir, String name) {
        return new File(getExternalStoragePublicDirectory(dir), name);
    }

    /** The type's default sound is a MediaStore row of the copied track with that type's flag alone. */
    private void assertSet(int type, String dir, String name) throws Exception {
        File file = copy(dir, name);
        // The copy must equal the asset byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets", name)), Files.readAllBytes(file.toPath()));
        // parseId gives the provider id, one more than the row's index in Media.rows.
        ContentValues row = media.rows.get((int) ContentUris.parseId(sound(type)) - 1);
        assertEquals(file.getPath(), row.getAsString(DATA));
        // Names starting with m are the morning asset, the rest the evening one.
        assertEquals(name.startsWith("m") ? "Morning Tone" : "Evening Tone", row.getAsString(TITLE));
        assertEquals("audio/mpeg", row.getAsString(MIME_TYPE));
        // For a ringtone, IS_RINGTONE is true and IS_NOTIFICATION and IS_ALARM false; IS_MUSIC is
        // false for every type.
        assertEquals(type == TYPE_RINGTONE, row.getAsBoolean(IS_RINGTONE));
        assertEquals(type == TYPE_NOTIFICATION, row.getAsBoolean(IS_NOTIFICATION));
        assertEquals(type == TYPE_ALARM, row.getAsBoolean(IS_ALARM));
        assertFalse(row.getAsBoolean(IS_MUSIC));
    }

    @Test
    public void eachContextItemSetsThatSoundToTheCopiedTrack() throws Exception {
        activity = host.launch();
        // Row 0 as ringtone, row 1 as notification, row 0 as alarm; each choice drains before the
        // next, so they run one after another.
        choose(1, 0);
        choose(2, 1);
        choose(3, 0);
        assertSet(TYPE_RINGTONE, DIRECTORY_RINGTONES, "morning_tone.mp3");
        assertSet(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, "evening_tone.mp3");
        assertSet(TYPE_ALARM, DIRECTORY_ALARMS, "morning_tone.mp3");
    }

    @Test
    public void withoutWriteSettingsOkOpensSettingsAndTheGrantsSetTheSound() throws Exception {
        // Both the write-settings op and storage start refused, so the notification choice first
        // shows a dialog.
        canWrite(false);
        shadowOf(app).denyPermissions(STORAGE);
        activity = host.launch();
        choose(2, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK opens the system write-settings screen for this package with request code 50; no
        // sound is set yet.
        host.drain();
        var request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(50, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals("package:com.TorbeRo", request.intent.getDataString());
        assertNull(sound(TYPE_NOTIFICATION));
        // The op is allowed before RESULT_OK arrives, and only then does the activity ask for
        // storage, with code 2 as for the notification group.
        canWrite(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        host.drain();
        // 0 is PERMISSION_GRANTED.
        assertEquals(2, answerStorage(0 /* granted */));
        assertSet(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, "morning_tone.mp3");
    }

    @Test
    public void liveStreamIsRefused() {
        activity = host.launch();
        // Row 2 is the live stream: the alarm choice is refused with a toast naming the alarm
        // sound, and no default is set.
        choose(3, 2);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(sound(TYPE_ALARM));
    }

    @Test
    public void phoneWithoutTelephonyRefusesRingtoneButSetsNotification() throws Exception {
        activity = host.launch();
        // With no phone type, the ringtone choice is refused with the Wi-Fi message, while a
        // notification from the same row still goes through.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 0);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(sound(TYPE_RINGTONE));
        choose(2, 0);
        assertSet(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, "morning_tone.mp3");
    }

    @Test
    public void refusedStoragePermissionSetsNothing() {
        shadowOf(app).denyPermissions(STORAGE);
        activity = host.launch();
        choose(3, 1);
        // -1 is PERMISSION_DENIED; neither a default sound nor a copied file results.
        assertEquals(3, answerStorage(-1 /* denied */));
        assertNull(sound(TYPE_ALARM));
        assertFalse(copy(DIRECTORY_ALARMS, "evening_tone.mp3").exists());
    }

    @Test
    public void webTrackIsDownloadedAndAMissingOneBroadcastsError() throws Exception {
        // The station serves a folder holding only morning_tone.mp3, so missing.mp3 has nothing
        // behind it.
        Path folder = Files.createTempDirectory("station");
        Files.copy(Paths.get("src/main/assets/morning_tone.mp3"), folder.resolve("morning_tone.mp3"));
        StationStub station = AppHost.startStation(folder.toFile());
        List<Intent> got = new ArrayList<>();
        // One receiver collects both the success and the error broadcast, in arrival order.
        IntentFilter filter = new IntentFilter("com.TorbeRo.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.TorbeRo.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { got.add(i); }
        }, filter);
        try {
            for (String name : new String[] { "morning_tone.mp3", "missing.mp3" }) {
                // Each podcast URL goes to the host the station answers; starts are drained one at
                // a time, so the success broadcast comes before the error.
                var item = new AudioItem("http://podcast.example.com/" + name, "Morning Tone", null, AudioItem.Type.PODCAST);
                app.startService(new Intent(app, SetRingtoneService.class)
                        .putExtra("com.TorbeRo.SetRingtoneService.AUDIO_ITEM", item)
                        .putExtra("com.TorbeRo.SetRingtoneService.RINGTONE_TYPE", TYPE_RINGTONE));
                host.drain();
            }
        } finally {
            // Stopped in finally, so the station never outlives the test even when a start throws.
            AppHost.stopStation(station);
        }
        assertSet(TYPE_RINGTONE, DIRECTORY_RINGTONES, "morning_tone.mp3");
        // The success broadcast carries the type and the same URI now set as the default ringtone.
        assertEquals(TYPE_RINGTONE, got.get(0).getIntExtra("com.TorbeRo.SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals(sound(TYPE_RINGTONE),
                got.get(0).getParcelableExtra("com.TorbeRo.SetRingtoneService.RINGTONE_URI"));
        assertEquals("com.TorbeRo.SetRingtoneService.ERROR", got.get(1).getAction());
        assertNotNull(got.get(1).getStringExtra("com.TorbeRo.SetRingtoneService.ERROR_MESSAGE"));
        // Only the track that was found reaches MediaStore; the missing one inserts nothing.
        assertEquals(1, media.rows.size());
    }
}
