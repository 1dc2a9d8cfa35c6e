/*
 * Loads a saved AudioCacheMap on the IntentService worker thread. onHandleIntent reads the file
 * named in EXTRA_FILENAME into a byte array and rebuilds the map through a Parcel and the map's
 * CREATOR. It then broadcasts the outcome, limited to this app's package. Every outcome intent
 * carries the file name back, so a receiver can match the reply to its request.
 */
package com.mivorio.dev614192.app679668;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads an AudioCacheMap written by AudioCacheSaver from the app's files folder. Answers LOADED
 * with the map (an empty one when the file does not exist yet), CANCELLED (no name) or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.mivorio.dev614192.app679668.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.mivorio.dev614192.app679668.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent produces no broadcast at all, so no receiver hears about it.
        if (intent == null)
            return;
        String name = intent.getStringExtra(EXTRA_FILENAME);
        if (name == null || name.length() == 0) {
            sendBroadcast(result("CANCELLED", name));
            return;
        }
        File file = getFileStreamPath(name);
        if (!file.exists()) {
            sendBroadcast(result("LOADED", name).putExtra("com.mivorio.dev614192.app679668.extra.AUDIO_CACHE", new AudioCacheMap()));
            return;
        }
        Parcel parcel = Parcel.obtain();
        try {
            // The whole file is read into memory at once, because Parcel.unmarshall takes the
            // bytes as one array.
            byte[] data = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
            parcel.unmarshall(data, 0, data.length);
            // Rewinds to the start so createFromParcel reads from the first byte that unmarshall
            // placed in the parcel.
            parcel.setDataPosition(0);
            AudioCacheMap map = AudioCacheMap.CREATOR.createFromParcel(parcel);
            sendBroadcast(result("LOADED", name).putExtra("com.mivorio.dev614192.app679668.extra.AUDIO_CACHE", map));
        } catch (IOException | RuntimeException e) {
            // IO failures and runtime errors during parsing both become ERROR, and the parcel is
            // still recycled in finally. A version mismatch is not an error: it arrives as LOADED
            // with an empty map.
            sendBroadcast(result("ERROR", name));
        } finally {
            parcel.recycle();
        }
    }

    private Intent result(String what, String name) {
        Intent i = new Intent(BROADCAST + what);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setPackage(getPackageName());
        i.putExtra(EXTRA_FILENAME, name);
        return i;
    }
}
