/*
 * Runs once per screen the launcher lists. Each run opens the screen with tracks, picks ringtone,
 * notification or alarm sound from a row's context menu, and checks the result. Checks cover
 * SetRingtoneService's local broadcasts, the default sound RingtoneManager reports and its media
 * row and bytes, toasts, dialogs and permission requests. setUp allows writing settings and mounts
 * storage, but storage permission is only granted where a test calls grantStorage or grants a
 * request. host.services runs the service work the screen started.
 */
package com.selratia.sada_najran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound from the context menu, on every screen the launcher lists. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneJobsTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenHost.screens();
    }

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * ENTRIES, TYPES and FLAGS are parallel arrays indexed by k: 0 ringtone, 1 notification sound,
     * 2 alarm sound.
     */
    private static final int[] ENTRIES = {R.string.audio_context_menu_ringtone,
            R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
    private static final String[] FLAGS = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};

    private final Class<? extends Activity> screen;
    private ScreenHost host;
    private Activity activity;
    /** The SetRingtoneService broadcasts, received with the filter the screens register. */
    private final List<String> results = new ArrayList<>();

    public RingtoneJobsTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        canWrite(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = host.openWithTracks(screen);
        IntentFilter filter = new IntentFilter("com.selratia.sada_najran.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.selratia.sada_najran.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // substring(44) strips the 44-character prefix
                // "com.selratia.sada_najran.SetRingtoneService.", leaving "RINGTONE_SET" or
                // "ERROR".
                results.add(intent.getAction().substring(44));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Waits for the service's answer, then checks the default sound of entry k is row's track. */
    private void assertSet(int k, int row, String body) throws Exception {
        // Exactly one RINGTONE_SET must arrive; the list is cleared so the next call starts empty.
        host.services.until(() -> !results.isEmpty());
        assertEquals("[RINGTONE_SET]", results.toString());
        results.clear();
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPES[k]);
        // The default URI must point at a media row whose title is that row's track title and
        // whose flag column for this sound type is 1.
        try (Cursor c = host.app.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.TITLE, FLAGS[k]}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(host.expectedTitles(screen).get(row) + " 1", c.getString(0) + " " + c.getInt(1));
        }
        try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            // ISO-8859-1 maps each byte to one char, so the stored bytes can be compared with the
            // expected body as strings.
            assertEquals(body, new String(in.readAllBytes(), "ISO-8859-1"));
        }
    }

    private void assertNothingSet(int k) throws Exception {
        // Pending service work is run first, so an empty list and a null default are not just work
        // that has not run yet.
        host.services.run();
        assertTrue(results.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPES[k]));
    }

    /** The app's toggle on the system's write-settings screen. */
    private void canWrite(boolean allowed) {
        // MODE_ERRORED stands for the toggle switched off, and MODE_ALLOWED for switched on.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void grantStorage() {
        shadowOf(host.app).grantPermissions(STORAGE);
    }

    @Test
    public void eachEntrySetsThatSoundForAnAssetAndARemoteFile() throws Exception {
        grantStorage();
        // Row 0 is an asset whose saved sound must equal the tone file's bytes; row 1 is remote
        // and its saved bytes must be the text "ID3 audio bytes".
        String asset = assetText();
        for (int k = 0; k < 3; k++) {
            assertTrue(host.contextItem(activity, 0, ENTRIES[k]));
            assertSet(k, 0, asset);
            assertTrue(host.contextItem(activity, 1, ENTRIES[k]));
            assertSet(k, 1, "ID3 audio bytes");
        }
    }

    @Test
    public void liveStreamAndUnmountedStorageShowTheirToasts() throws Exception {
        grantStorage();
        // Row 2 is a live stream, so choosing alarm sound only shows a toast naming that sound and
        // sets nothing.
        host.contextItem(activity, 2, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNothingSet(2);

        // With storage unmounted, even an asset row cannot be set, and the toast names the
        // notification sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.contextItem(activity, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertNothingSet(1);
    }

    @Test
    public void withoutACellularRadioThereIsNoRingtone() throws Exception {
        // Without storage permission, this first choice starts a storage request; losing the radio
        // afterwards makes the ringtone entry report false.
        host.contextItem(activity, 0, R.string.audio_context_menu_ringtone);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(host.contextItem(activity, 0, R.string.audio_context_menu_ringtone));
        // The radio went while the storage permission was asked for.
        answerStorageRequest(1, PackageManager.PERMISSION_GRANTED);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNothingSet(0);
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenOpensThenTheSoundIsSet() throws Exception {
        grantStorage();
        canWrite(false);
        // Without the write-settings toggle, a dialog explains why. OK opens the system screen for
        // result with request code 50, and nothing is set until a result comes back.
        host.contextItem(activity, 0, R.string.audio_context_menu_notification_sound);
        clickOk(R.string.write_settings_permission_request);
        Intent settings = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(50, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        assertNothingSet(1);

        canWrite(true);
        // The toggle is switched on before the result is delivered, so the screen's check on
        // return passes and the sound is set.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertSet(1, 0, assetText());
    }

    @Test
    public void storagePermissionRefusedSetsNothingGrantedSets() throws Exception {
        // When a rationale should be shown, a dialog comes before the request, with request code
        // 3, and a denial sets nothing.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        host.contextItem(activity, 1, R.string.audio_context_menu_alarm_sound);
        clickOk(R.string.file_save_permission_request);
        answerStorageRequest(3, PackageManager.PERMISSION_DENIED);
        assertNothingSet(2);

        // Without a rationale, the request goes out at once with no dialog, and granting it sets
        // the alarm sound to row 1's remote file.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        host.contextItem(activity, 1, R.string.audio_context_menu_alarm_sound);
        answerStorageRequest(3, PackageManager.PERMISSION_GRANTED);
        assertSet(2, 1, "ID3 audio bytes");
    }

    /** Checks the system's storage permission request and answers it as the user does. */
    private void answerStorageRequest(int requestCode, int result) {
        // getNext removes the request, so the next call sees the following one; the request code
        // must be 1 for ringtone and 3 for alarm.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        assertEquals(STORAGE, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The permission is granted before the result is delivered, so a check the screen
            // makes while handling it already sees the grant.
            grantStorage();
        }
        // The result carries the names and results arrays the way the system's permission screen
        // returns them.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    private String assetText() throws Exception {
        try (InputStream in = host.app.getAssets().open("sada_najran_tone.wav")) {
            return new String(in.readAllBytes(), "ISO-8859-1");
        }
    }

    /** Checks the dialog's message and presses OK. */
    private void clickOk(int message) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the click runs work the button posted to the main looper before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }
}
