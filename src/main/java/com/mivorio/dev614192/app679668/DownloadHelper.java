/*
 * Track-info task for a live stream. lookUp builds the status-page URL from the stream URL's
 * scheme, host and port, fetches the page, strips its tags and splits the comma list into an
 * ExpandResult. On any failure it returns null and leaves one of the error codes in errorCode.
 * onPostExecute, back on the main thread, then sends the URL and code to onError when the listener
 * supports it, and otherwise hands the result to the base. The url and errorCode fields are
 * written in lookUp and read in onPostExecute, so each instance serves one lookup.
 */
package com.mivorio.dev614192.app679668;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast stream's status page (/7.html on the stream's host):
 * current listeners, status, peak, maximum, unique listeners, bitrate and the current song.
 */
public class DownloadHelper extends TrackInfoTaskBase<String> {

    /** Also told of a failure, with the URL and one of the error codes. */
    public interface CompletionListener extends InfoCallback {
        void onError(String url, int errorCode);
    }

    /**
     * Codes given to onError: I/O failure, a response other than 200, and a body with fewer than
     * seven fields or a non-numeric count.
     */
    static final int ERROR_IO = -1, ERROR_HTTP = -2, ERROR_PARSE = -3;

    private String url;
    private int errorCode;

    public DownloadHelper(InfoCallback listener) {
        super(listener);
    }

    @Override
    protected ExpandResult lookUp(String source) {
        url = source;
        Uri uri = Uri.parse(source);
        // The stream's path and query are dropped. getPort() returns -1 when the URL names no
        // port, and then no ":port" part is added; a port of 8000 adds ":8000".
        String page = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "") + "/7.html";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(page).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any code but 200 is an HTTP error, other 2xx codes included.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP;
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; )
                    body.write(buffer, 0, n);
            }
            // At most seven pieces, so the song title, the last field, keeps its commas: the body
            // "5,1,10,100,4,128,A, B" gives fields[6] = "A, B". Only the numeric fields are
            // trimmed one by one below.
            String[] fields = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7) {
                errorCode = ERROR_PARSE;
                return null;
            }
            // Field order in the page: 0 current listeners, 1 status, 2 peak, 3 maximum, 4 unique,
            // 5 bitrate, 6 song. They are reordered to fit the constructor, which takes status
            // first. The tag fields stay empty for a stream.
            return new ExpandResult(fields[6], Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), null, null, null);
        } catch (NumberFormatException e) {
            errorCode = ERROR_PARSE;
            return null;
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        } finally {
            // Runs on every path, including the early returns above.
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ExpandResult result) {
        // A null result for a listener that is only an InfoCallback goes to the base, so that
        // listener is given null.
        if (result == null && listener instanceof CompletionListener)
            ((CompletionListener) listener).onError(url, errorCode);
        else
            super.onPostExecute(result);
    }
}
