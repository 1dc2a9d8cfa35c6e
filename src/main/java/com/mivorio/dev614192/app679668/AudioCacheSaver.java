/*
 * Saves one map per intent on the IntentService worker thread. The map is flattened into Parcel
 * bytes, written to name.tmp in private app storage and then renamed over name, so the target file
 * is only ever replaced by a complete write. Every outcome ends in exactly one package-local
 * broadcast whose action is BROADCAST plus SAVED, CANCELLED or ERROR.
 */
package com.mivorio.dev614192.app679668;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an AudioCacheMap, as Parcel bytes, to a file in the app's files folder. Answers SAVED,
 * CANCELLED (no name or no map) or ERROR, each with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.mivorio.dev614192.app679668.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.mivorio.dev614192.app679668.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String name = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev614192.app679668.extra.AUDIO_CACHE");
        // An empty name is cancelled like a null one, so no file is ever opened as ".tmp".
        if (name == null || name.length() == 0 || map == null) {
            broadcast("CANCELLED", name);
            return;
        }
        Parcel parcel = Parcel.obtain();
        try {
            map.writeToParcel(parcel, 0);
            byte[] data = parcel.marshall();
            // Writing under a temporary name first means a failed write leaves any earlier saved
            // file untouched.
            FileOutputStream out = openFileOutput(name + ".tmp", MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            // A false result from renameTo becomes an IOException, so it is reported as ERROR like
            // a failed write.
            if (!getFileStreamPath(name + ".tmp").renameTo(getFileStreamPath(name)))
                throw new IOException("Cannot rename " + name + ".tmp");
            broadcast("SAVED", name);
        } catch (IOException e) {
            broadcast("ERROR", name);
        } finally {
            // Runs after SAVED and ERROR alike, returning the parcel obtained above.
            parcel.recycle();
        }
    }

    /**
     * The action is the prefix plus the outcome, for example BROADCAST + "SAVED", and setPackage
     * keeps delivery inside this app.
     */
    private void broadcast(String what, String name) {
        Intent i = new Intent(BROADCAST + what);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setPackage(getPackageName());
        i.putExtra(EXTRA_FILENAME, name);
        sendBroadcast(i);
    }
}
