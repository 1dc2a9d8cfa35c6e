/*
 * Handles one intent at a time on the IntentService worker. onHandleIntent reads the track, sound
 * type and asset folder from prefixed extras, and store copies the track's bytes into a new media
 * store entry. The uri store returns becomes the default sound for that type, with open choosing
 * the byte source and copy moving the bytes. Every failure, including a missing track, ends as an
 * ERROR broadcast carrying the exception text instead of escaping the worker.
 */
package com.mivorio.dev614192.app679668;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the media store and makes it the default ringtone, notification or alarm
 * sound, then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev614192.app679668.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // Without this extra, the sound becomes the default ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            if (item == null || item.uri == null)
                throw new IOException("No track");
            Uri uri = store(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (Exception e) {
            // Catches everything, so exactly one result broadcast is sent per intent.
            result = new Intent(PREFIX + "ERROR").putExtra("com.mivorio.dev614192.app679668.extra.ERROR_MESSAGE", e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to receivers in this app's own package.
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    private Uri store(AudioItem item, String folder, int type) throws IOException {
        String segment = Uri.parse(item.uri).getLastPathSegment();
        String extension = MimeTypeMap.getFileExtensionFromUrl(item.uri);
        if (TextUtils.isEmpty(extension))
            extension = "mp3";
        // Replaces every character outside letters, digits, space, dot, underscore and hyphen. For
        // example, the title "Hey: You?" becomes "Hey_ You_", and when the uri has no extension
        // the file is named "Hey_ You_.mp3".
        String name = TextUtils.isEmpty(item.title) ? segment : item.title.replaceAll("[^A-Za-z0-9 ._-]", "_");
        name += "." + extension;
        // The mime lookup uses the lower-cased extension; an unknown extension falls back to
        // audio/mpeg below.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        // Alarm and notification types go to their own public folders; any other type value lands
        // in Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? segment : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri;
        // The source is opened before any media store row or file exists, so an unreachable track
        // fails without writing anything. Try-with-resources closes the source on every path.
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The pending flag keeps the half-written entry hidden until the copy ends and the
                // update below clears it.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null)
                    throw new IOException("The media store refused " + name);
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copy(in, out);
                }
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContentResolver().update(uri, values, null, null);
            } else {
                // Before Android Q, the file is written straight into the public directory and
                // then registered by its path.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Drops any earlier media row for the same path, so rewriting a file of the same
                // name leaves one row, not two.
                getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null)
                    throw new IOException("The media store refused " + name);
            }
        }
        return uri;
    }

    /** Opens the track as AudioService plays it: an asset under the folder, a URL, a file or a content uri. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset())
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        if (AudioItem.isHttp(item.uri)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // Waits at most 15 s to connect and 30 s between reads; a timeout ends as an ERROR
            // broadcast.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            return connection.getInputStream();
        }
        // A leading slash means a file path. Anything else is handed to the content resolver.
        if (item.uri.startsWith("/"))
            return new FileInputStream(item.uri);
        InputStream in = getContentResolver().openInputStream(Uri.parse(item.uri));
        if (in == null)
            throw new IOException("Cannot open " + item.uri);
        return in;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // openOutputStream can return null, and that case ends here as an IOException.
        if (out == null)
            throw new IOException("Cannot write the sound");
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
    }
}
