/*
 * IntentService handles download intents one at a time on its worker thread, while onStartCommand
 * runs on the main thread and can see a CANCEL for the download in progress. The two threads share
 * currentUri and cancelRequested, both volatile. onHandleIntent sets currentUri and clears the
 * flag before the transfer, the chunk loop polls the flag, and the finally block clears
 * currentUri. Every outcome goes out as a broadcast limited to this package, whose action is the
 * prefix plus the state name and which always carries FROM_URI.
 */
package com.mivorio.dev614192.app679668;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, through a temporary file, and reports DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR. A CANCEL intent for the running uri stops it between chunks.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.mivorio.dev614192.app679668.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.mivorio.dev614192.app679668.FileDownloader.broadcast.";
    private static final String EXTRA = "com.mivorio.dev614192.app679668.extra.";

    /**
     * Uri of the transfer in progress, or null when idle; read on the main thread in
     * onStartCommand.
     */
    private volatile String currentUri;
    private volatile boolean cancelRequested;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Makes the app's folder on external storage, where the audio cache lives.
        getExternalCacheDir();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel has to be caught here: queued behind the running download, it would reach
        // onHandleIntent only after that download ends. A CANCEL for a uri that is not current is
        // ignored, so a queued download that has not started cannot be stopped this way.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null && uri.equals(currentUri))
                cancelRequested = true;
        }
        // The CANCEL intent is still queued as usual; onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        // An empty uri counts as missing too; the ERROR broadcast then carries whatever uri was
        // given, maybe null.
        if (uri == null || uri.length() == 0 || to == null || to.length() == 0) {
            sendBroadcast(error(uri, "No uri or path to download"));
            return;
        }
        File target = new File(to);
        // Without OVERWRITE, a non-empty file at the target counts as done, and DOWNLOADED is sent
        // with no network access. length() is 0 for a missing file, so a missing or empty file is
        // downloaded.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.length() > 0) {
            sendBroadcast(downloaded(uri, to, autoplay));
            return;
        }
        // Set before the connection opens, so a cancel during connecting is seen at the first
        // chunk. Clearing the flag stops a cancel meant for an earlier transfer from ending this
        // one.
        currentUri = uri;
        cancelRequested = false;
        // The result of mkdirs is not checked; if the folder is still missing, the
        // FileOutputStream below throws and the catch sends ERROR.
        target.getAbsoluteFile().getParentFile().mkdirs();
        // A partial download never sits at TO_PATH, where the non-empty check above would take it
        // as complete.
        File temp = new File(to + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // The code checked is the one after redirects; anything outside 2xx is reported as
            // "HTTP <code>".
            if (code < 200 || code > 299) {
                sendBroadcast(error(uri, "HTTP " + code));
                return;
            }
            String type = connection.getContentType();
            // Parameters are stripped and the type lower-cased in Locale.US, so "Text/HTML;
            // charset=UTF-8" becomes "text/html". Entries of the refused list must be lower-case
            // bare types to match. A missing header gives "".
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                sendBroadcast(error(uri, "Unacceptable content type " + type));
                return;
            }
            // DOWNLOADING is sent only after every check has passed.
            sendBroadcast(result("DOWNLOADING", uri).putExtra(EXTRA + "TO_PATH", to));
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // The flag is checked after each read and before its write, so a cancel takes
                    // effect when the next chunk arrives. A stalled read can hold it up to the 30
                    // s read timeout. Closing out here and again in finally is allowed.
                    if (cancelRequested) {
                        out.close();
                        temp.delete();
                        sendBroadcast(result("CANCELLED", uri));
                        return;
                    }
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            // The old target is deleted first so the rename can take its place; if the rename then
            // fails, the old file is already gone and ERROR is sent.
            target.delete();
            if (!temp.renameTo(target)) {
                temp.delete();
                sendBroadcast(error(uri, "Cannot rename " + temp));
                return;
            }
            sendBroadcast(downloaded(uri, to, autoplay));
        } catch (IOException | RuntimeException e) {
            temp.delete();
            sendBroadcast(error(uri, e.toString()));
        } finally {
            if (connection != null)
                connection.disconnect();
            // Cleared on every path, so a later CANCEL for this uri is ignored.
            currentUri = null;
        }
    }

    /**
     * The action is the prefix plus the state name; setPackage limits delivery to this app's own
     * receivers.
     */
    private Intent result(String what, String uri) {
        Intent i = new Intent(BROADCAST + what);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setPackage(getPackageName());
        i.putExtra(EXTRA + "FROM_URI", uri);
        return i;
    }

    private Intent downloaded(String uri, String to, boolean autoplay) {
        return result("DOWNLOADED", uri).putExtra(EXTRA + "TO_PATH", to).putExtra(EXTRA + "AUTOPLAY", autoplay);
    }

    private Intent error(String uri, String message) {
        return result("ERROR", uri).putExtra(EXTRA + "ERROR_MESSAGE", message);
    }
}
