/*
 * Sets a track as the default sound of one type, one request at a time on the IntentService worker
 * thread. It reads the track, its asset folder and the sound type from the intent, and inserts a
 * media store row flagged for that type only. It then copies the track's bytes into the row's file
 * and makes the row's uri the default for the type. From Android Q the media store creates the
 * file under RELATIVE_PATH. Before Q the file is written under the public external folder, and any
 * older row for that path is deleted first.
 */
package com.ixdelin.djmengharapkanmump3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes AUDIO_ITEM the default sound of RINGTONE_TYPE (RingtoneManager's TYPE_RINGTONE,
 * TYPE_NOTIFICATION or TYPE_ALARM): the track, an asset of AUDIO_FOLDER or a remote file (its
 * cached copy when there is one), is added to the media store as that kind of sound and copied to
 * the matching folder of external storage. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The extra names and both broadcast actions are this prefix plus a suffix.
     */
    private static final String PREFIX = "com.ixdelin.djmengharapkanmump3.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to TYPE_RINGTONE, which also selects the ringtones folder
        // below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "RINGTONE_SET";
        // Declared outside the try so the catch can remove a row that was inserted before the
        // failure.
        Uri sound = null;
        try {
            // Any type other than alarm or notification goes to the ringtones folder, including
            // the default.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The name is the last path segment of the track's uri, with every character other
            // than a letter, digit, dot, underscore or hyphen turned into an underscore. For
            // example "songs/My Song!.mp3" becomes "My_Song_.mp3". A uri with no slash is used
            // whole, since lastIndexOf then gives -1.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // For each of the three known types exactly one flag is true; IS_MUSIC is false so the
            // copy is not listed as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the sound's folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                sound = resolver.insert(table, values);
                // When insert returns null no stream is opened; the check below turns a missing
                // row or stream into an IOException.
                out = sound != null ? resolver.openOutputStream(sound) : null;
            } else {
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The result of mkdirs is ignored; if the folder is missing, opening the
                // FileOutputStream below throws FileNotFoundException, an IOException.
                target.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                // Removing any row that already names this path keeps a repeated request from
                // leaving two rows for one file.
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{target.getAbsolutePath()});
                sound = resolver.insert(table, values);
                out = new FileOutputStream(target);
            }
            if (sound == null || out == null) {
                throw new IOException("The media store did not take " + name);
            }
            // The input is picked in order. An asset is read under the folder, or from the asset
            // root when the folder is null or empty. When getSource returns the uri unchanged, the
            // remote URL is read. Otherwise the local file that getSource names is read.
            String source = AudioService.getSource(item);
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : source.equals(item.uri) ? new URL(source).openStream() : new FileInputStream(source);
                 OutputStream copy = out) {
                byte[] buffer = new byte[16384];
                // Copies in 16384-byte chunks until read returns -1 at the end of the stream.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    copy.write(buffer, 0, count);
                }
            }
            // Reached only after the whole copy succeeded, so the default never points at a partly
            // written file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException | RuntimeException e) {
            if (sound != null) {
                // Deleting the inserted row keeps a failed sound from staying listed in the media
                // store.
                getContentResolver().delete(sound, null, null);
            }
            result = PREFIX + "ERROR";
        }
        Intent broadcast = new Intent(result);
        // An intent with a category matches only filters that list it, so receivers must add
        // CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
