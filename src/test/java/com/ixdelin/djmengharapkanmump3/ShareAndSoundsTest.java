/*
 * Uses each screen's row context menu and share item, then checks the intents started and the
 * default sounds written to the media store. choose picks a context item by row and group id, then
 * settles. sharedText takes the next started activity and asserts it is a plain-text ACTION_SEND
 * before returning its text. defaultSound reads back the sound set for a type. Permissions, app
 * ops, storage state and phone type are set through Robolectric shadows before the screen acts, so
 * each branch of setting a sound can be reached.
 */
package com.ixdelin.djmengharapkanmump3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * Sharing a track, and setting it as ringtone, notification or alarm sound, from each screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ShareAndSoundsTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AppHost.screens();
    }

    @Rule
    public final AppHost host = new AppHost();

    private final String screenName;
    private final Class<? extends Activity> screenClass;

    public ShareAndSoundsTest(String screenName) throws ClassNotFoundException {
        this.screenName = screenName;
        screenClass = AppHost.screenClass(screenName);
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent it returns, so each call checks the next share
        // in order. A null would fail on getAction.
        Intent shared = shadowOf(host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void choose(Activity screen, int row, int group) {
        // In these tests the group id selects the action. Group 4 shares the row, group 14 makes
        // the row the one that plays, and groups 1, 2 and 3 set the ringtone, notification and
        // alarm sound.
        screen.onContextItemSelected(ScreensTest.contextItem(screen, row, group));
        host.settle();
    }

    /**
     * The folder, name and size of the default sound of the type, as the media store holds it.
     */
    private String defaultSound(int type) throws IOException {
        // A null URI means no default is set for the type, as after a refused permission. Null is
        // then returned without querying.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app(), type);
        if (sound == null) {
            return null;
        }
        ContentResolver resolver = host.app().getContentResolver();
        try (Cursor cursor = resolver.query(sound, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
             InputStream in = resolver.openInputStream(sound)) {
            cursor.moveToFirst();
            // Joins the relative path and display name with a slash, then adds the number of bytes
            // the stream yields, for example "Ringtones/track_1.wav 2044".
            return cursor.getString(0) + "/" + cursor.getString(1) + " " + in.readAllBytes().length;
        }
    }

    @Test
    public void shareARowOrWhatPlays() {
        Activity screen = host.start(screenClass);
        String song = ScreensTest.rowTitles(screen).get(2);

        choose(screen, 2, 4);
        // The shared text holds the row title followed by the track's URI.
        assertEquals(screen.getString(R.string.listening_to, song + " http://localhost:8765/audio/" + screenName + ".wav"),
                sharedText());

        shadowOf(screen).clickMenuItem(R.id.share);
        // Before anything plays, the menu share names the app instead of a track.
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), sharedText());

        // Group 14 on row 0 makes that row the playing track, so the menu share then names its
        // title.
        choose(screen, 0, 14);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, ScreensTest.rowTitles(screen).get(0)), sharedText());
    }

    @Test
    public void aTrackBecomesTheDefaultSound() throws IOException {
        shadowOf(host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = host.start(screenClass);

        choose(screen, 0, 1);
        choose(screen, 2, 2);
        choose(screen, 1, 3);

        // Each sound type lands in its own media store folder, and each row's file keeps its own
        // name.
        assertEquals("Ringtones/track_1.wav 2044", defaultSound(RingtoneManager.TYPE_RINGTONE));
        // the remote song, as the stand-in host serves it
        assertEquals("Notifications/" + screenName + ".wav 4044", defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Alarms/track_2.wav 2044", defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void theSettingsAndStoragePermissionsAreAskedFor() throws IOException {
        AppOpsManager appOps = (AppOpsManager) host.app().getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED for OP_WRITE_SETTINGS leaves the app without the write-settings grant, so
        // setting a sound first opens a dialog that leads to system settings.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app().getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Activity screen = host.start(screenClass);

        choose(screen, 0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // The positive button starts ACTION_MANAGE_WRITE_SETTINGS for a result. Allowing the op
        // before delivering RESULT_OK makes the screen go on to request the storage permission
        // with request code 1.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app().getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Refusing the permission leaves no ringtone set.
        host.answerPermissionRequest(screen, false);
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));

        // With a rationale to show, the second attempt opens a dialog before the request.
        // Confirming it requests again with code 1, and granting sets the ringtone.
        shadowOf(host.app().getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(screen, 0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        host.answerPermissionRequest(screen, true);
        assertEquals("Ringtones/track_1.wav 2044", defaultSound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void whatCannotBeASoundIsRefused() throws IOException {
        shadowOf(host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = host.start(screenClass);

        // Row 3 is the radio entry. It cannot become a notification sound, and the toast names the
        // sound type.
        choose(screen, 3, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // the episode's host is down: the failed copy leaves no sound in the media store
        host.stopServer();
        choose(screen, 4, 3);
        try (Cursor sounds = host.app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, sounds.getCount());
        }

        // With external storage unmounted, setting the alarm ends in a toast naming the alarm
        // sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(screen, 0, 3);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // Without a phone, group 1 (the ringtone entry) is no longer offered, so contextItem
        // returns null.
        shadowOf((TelephonyManager) host.app().getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(ScreensTest.contextItem(screen, 0, 1));
        // None of the refused or failed attempts set a notification or alarm default.
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }
}
